/*
 * Drives the main watch screen through clicks, menu items and preference changes, then checks
 * texts, static fields and files. The static fields state, text and tsStart outlive activity
 * instances and are shared with the test. So a test that starts the activity again sets state to
 * 'N', and sometimes clears text, to act like a new process. The state letters seen here are 'S'
 * after saving or at rest, 'R' while running and 'Z' with a result waiting to be saved. Helpers
 * read texts, click views, tell the layouts apart and count queued time updates.
 */
package de.torlerel.stoppUhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StoppUhrActivityTest {

    private static String text(StoppUhrActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void klick(StoppUhrActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean istMain2(StoppUhrActivity a) {
        View zeit = a.findViewById(R.id.tfZeit);
        // The flipped layout is recognised by tfZeit being the second child of its parent.
        return ((ViewGroup) zeit.getParent()).indexOfChild(zeit) == 1;
    }

    /** TimeUpdates waiting in the main queue. */
    private static int zeitTakte() {
        StringBuilder queue = new StringBuilder();
        // Looper.dump writes every queued message; each TimeUpdate name found counts one tick.
        Looper.getMainLooper().dump(queue::append, "");
        // The -1 limit keeps trailing empty parts, so "a TimeUpdate" splits into 2 parts and gives
        // 1.
        return queue.toString().split("TimeUpdate", -1).length - 1;
    }

    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startShowsWatchAndMenu() throws Exception {
        StoppUhrActivity a = App.neu();
        // Total as H:MM:SS.mmm, with the current lap time in parentheses.
        assertEquals("0:00:00.000 (00.000)", text(a, R.id.tfZeit));
        assertEquals("Start", text(a, R.id.BStart));
        assertFalse(a.findViewById(R.id.BStopp).isEnabled());
        assertEquals("", text(a, R.id.txtErgebnis));
        Toolbar bar = a.findViewById(androidx.appcompat.R.id.action_bar);
        assertNotNull(bar.getMenu().findItem(R.id.men_flip));
    }

    @Test
    public void measureLapPauseStopAndRestart() throws Exception {
        StoppUhrActivity a = App.neu();
        klick(a, R.id.BStart);
        assertEquals("Pause", text(a, R.id.BStart));
        // Real time must pass so the lap is not zero.
        Thread.sleep(20);
        klick(a, R.id.BRunde);
        klick(a, R.id.BStart);
        assertEquals("Weiter", text(a, R.id.BStart));
        assertFalse(a.findViewById(R.id.BRunde).isEnabled());
        // The watch is paused here; since the total later still matches 0:00:00.ddd, these 1000 ms
        // are not counted.
        Thread.sleep(1000);
        klick(a, R.id.BStart);
        klick(a, R.id.BStopp);

        assertEquals('Z', StoppUhrActivity.state);
        assertEquals("Speichern", text(a, R.id.BStopp));
        String[] zeilen = text(a, R.id.txtErgebnis).split("\n");
        // Only the total and Runde 1 lines; the stop click adds no lap line of its own.
        assertEquals(2, zeilen.length);
        assertTrue(zeilen[0], zeilen[0].matches("Gesamt:  0:00:00\\.\\d{3} \\(00\\.\\d{3}\\)"));
        assertTrue(zeilen[1], zeilen[1].matches("Runde 1:  0:00:00\\.\\d{3} \\(00\\.\\d{3}\\)"));
        App.idle(200);
        // Once stopped, the display shows the total without its label.
        assertEquals(zeilen[0].substring("Gesamt:  ".length()), text(a, R.id.tfZeit));

        // Start from 'Z' drops the unsaved result and runs again.
        klick(a, R.id.BStart);
        assertEquals('R', StoppUhrActivity.state);
        assertEquals("", text(a, R.id.txtErgebnis));
    }

    @Test
    public void saveWritesResultFileAndStops() throws Exception {
        StoppUhrActivity a = App.neu();
        klick(a, R.id.BStart);
        // tsStart is read now because the saved file is named after it.
        long start = StoppUhrActivity.tsStart;
        klick(a, R.id.BRunde);
        klick(a, R.id.BStopp);
        String liste = StoppUhrActivity.text;
        // The second BStopp click, now labelled Speichern, saves.
        klick(a, R.id.BStopp);

        assertEquals('S', StoppUhrActivity.state);
        assertEquals("Start", text(a, R.id.BStart));
        File datei = new File(ZeitSpeicher.getStdPath(), start + ".tim");
        // The title is the text before the first '(', e.g. "Gesamt:  0:00:00.012 " with its
        // trailing space, followed by a newline and the whole list.
        assertEquals("#" + liste.substring(0, liste.indexOf('(')) + "\n" + liste, App.ergebnis(datei));
    }

    @Test
    public void stateIsKeptAndRunningWatchIsRecovered() throws Exception {
        App.zustand(5, 1, "", 'S', 0, 0, 0);
        ActivityController<StoppUhrActivity> c = App.starte();
        klick(c.get(), R.id.BStart);
        klick(c.get(), R.id.BRunde);
        String liste = StoppUhrActivity.text;
        // Pausing writes the state file; state and text are then cleared as a new process would
        // find them.
        c.pause();
        StoppUhrActivity.state = 'N';
        StoppUhrActivity.text = "";

        StoppUhrActivity b = App.starte().get();
        assertEquals('R', StoppUhrActivity.state);
        assertEquals(liste, text(b, R.id.txtErgebnis));
        assertEquals("Pause", text(b, R.id.BStart));
        // The restore is reported in a dialog.
        assertEquals("Die laufende Stoppuhr wurde wiederhergestellt", dialogText());
    }

    @Test
    public void legacyStateFileIsReadAsBytes() throws Exception {
        // A state file without the current layout: two raw bytes, then plain text.
        try (FileOutputStream out = App.context().openFileOutput(StoppUhrActivity.FILENAME, 0)) {
            out.write(new byte[] {1, 2});
            out.write("Runde 1:  0:00:01.000 (01.000)".getBytes());
        }
        StoppUhrActivity.state = 'N';
        StoppUhrActivity a = App.starte().get();
        // The watch comes up stopped, in the flipped layout, showing the text.
        assertEquals('S', StoppUhrActivity.state);
        assertTrue(istMain2(a));
        assertEquals("Runde 1:  0:00:01.000 (01.000)", text(a, R.id.txtErgebnis));
    }

    @Test
    public void olderVersionsMigrateResultsToUtf16() throws Exception {
        // ZeitSpeicher needs a context before getStdPath, since no activity has started yet.
        ZeitSpeicher.setContext(App.context());
        File datei = new File(ZeitSpeicher.getStdPath(), "1000.tim");
        // Written in the platform charset; after a start with version 4 the file must read back as
        // UTF-16 with the same text.
        Files.write(datei.toPath(), "#Lauf\nGesamt:  0:00:01.000 (01.000)".getBytes());
        App.zustand(4, 1, "", 'S', 0, 0, 0);
        App.starte();
        assertEquals("#Lauf\nGesamt:  0:00:01.000 (01.000)", App.ergebnis(datei));
    }

    @Test
    public void flipSwitchesLayoutAndIsKept() throws Exception {
        App.zustand(5, 1, "", 'S', 0, 0, 0);
        ActivityController<StoppUhrActivity> c = App.starte();
        App.waehle(c.get(), R.id.men_flip);
        assertTrue(istMain2(c.get()));
        assertEquals("Start", text(c.get(), R.id.BStart));
        // Flipping must leave exactly one time update queued, not a second tick.
        assertEquals(1, zeitTakte());
        c.pause();
        StoppUhrActivity.state = 'N';
        // The flipped view survives a restart through the state file.
        assertTrue(istMain2(App.starte().get()));
    }

    @Test
    public void mailSendsResultText() throws Exception {
        // Text stored in the state file is what the mail menu sends.
        App.zustand(5, 1, "Runde 1:  0:00:01.000 (01.000)", 'S', 0, 0, 0);
        StoppUhrActivity a = App.starte().get();
        App.waehle(a, R.id.menue_mail);
        Intent send = App.gewaehlt(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Runde 1:  0:00:01.000 (01.000)", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void privacyPolicyOpensAddressOrShowsShopError() throws Exception {
        StoppUhrActivity a = App.neu();
        App.waehle(a, R.id.men_GotoMarket);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://stoppuhr.example/googlePlay/PrivacyPolicyStoppWatch.html",
                     view.getDataString());

        // checkActivities(true) makes startActivity throw when nothing can handle the intent; the
        // app answers with a dialog.
        shadowOf(a.getApplication()).checkActivities(true);
        App.waehle(a, R.id.men_GotoMarket);
        assertEquals("Keine App kann die Adresse öffnen", dialogText());
    }

    @Test
    public void settingsOpenAndApplyAtOnce() throws Exception {
        StoppUhrActivity a = App.neu();
        App.waehle(a, R.id.menue_itemPrefs);
        PreferenceActivity prefs = App.folge(a, PrefsActivity.class).get();
        for (String key : new String[] {"anzDeci", "timeTxtSize", "roundTxtSize"}) {
            assertNotNull(key, prefs.findPreference(key));
        }

        // Committing in the settings screen applies to the running watch at once; 40 sp times
        // scaledDensity gives the expected pixels.
        PreferenceManager.getDefaultSharedPreferences(prefs).edit().putString("timeTxtSize", "40").commit();
        float scale = a.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(40 * scale, ((TextView) a.findViewById(R.id.tfZeit)).getTextSize(), 0.01);
    }

    @Test
    public void nonNumericTextSizeFallsBackTo22() throws Exception {
        StoppUhrActivity a = App.neu();
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString("roundTxtSize", "gross").commit();
        float scale = a.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(22 * scale, ((TextView) a.findViewById(R.id.txtErgebnis)).getTextSize(), 0.01);
    }

    @Test
    public void timeTextShowsHoursLapAndOptionalMilliseconds() throws Exception {
        // 3723456 ms is 1 h 2 min 3.456 s; the lap 65432 ms shows as 01:05.432.
        long start = 1000, ende = start + 3723456;
        // State 'Z' freezes the display at ende minus start.
        App.zustand(5, 1, "", 'Z', start, ende, ende - 65432);
        StoppUhrActivity a = App.starte().get();
        assertEquals("1:02:03.456 (01:05.432)", text(a, R.id.tfZeit));
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("anzDeci", false).commit();
        // 200 ms lets the display redraw after decimals are switched off.
        App.idle(200);
        assertEquals("1:02:03 (01:05)", text(a, R.id.tfZeit));
    }
}
