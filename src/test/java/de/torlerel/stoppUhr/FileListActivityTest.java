/*
 * Tests the result list screen. Before each test a fresh stopped watch starts and two results are
 * saved; their file names are start times in ms, so "Erster" is older than "Zweiter". liste opens
 * the list through the watch menu. knoepfe returns the button container, wische fakes a horizontal
 * swipe, and exportiere selects export and checks that the CSV file matches the shared text. The
 * tests reach the export and delete-all items by the plain ids 2 and 1.
 */
package de.torlerel.stoppUhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

    /**
     * The '#' line holds the title; the rest is the total line and one lap line.
     */
    static final String ERSTER = "#Erster\nGesamt:  0:00:12.300 (00.400)\nRunde 1:  0:00:11.900 (11.900)\n";

    private StoppUhrActivity uhr;

    @Before
    public void speichereZwei() throws Exception {
        uhr = App.neu();
        ZeitSpeicher.speichereErgebniss("1700000000000.tim", ERSTER);
        ZeitSpeicher.speichereErgebniss("1700000100000.tim", "#Zweiter\nGesamt:  0:00:05.000 (05.000)\n");
    }

    /**
     * Package-visible so ZeitAnzeigeActivityTest can open the list the same way.
     */
    static FileListActivity liste(StoppUhrActivity uhr) {
        App.waehle(uhr, R.id.menue_listeZeiten);
        return App.folge(uhr, FileListActivity.class).get();
    }

    private static LinearLayout knoepfe(FileListActivity liste) {
        return liste.findViewById(R.id.fileList);
    }

    private static void wische(LinearLayout view, float vonX, float nachX) {
        // Five pixels above the bottom edge keeps the touch inside the list view.
        float y = view.getHeight() - 5;
        // Only a down and an up event, 10 ms apart, with no move events between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, vonX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, nachX, y, 0));
    }

    private String exportiere(FileListActivity liste) throws Exception {
        // In these tests id 2 is export and id 1 is delete-all.
        App.waehle(liste, 2);
        File csv = new File(liste.getFilesDir(), "csv/export.csv");
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // The chooser's EXTRA_TEXT must equal the file content byte for byte.
        assertEquals(text, App.gewaehlt(liste).getStringExtra(Intent.EXTRA_TEXT));
        return text;
    }

    @Test
    public void listShowsNewestFirstAndClosesByHomeOrSwipe() {
        FileListActivity liste = liste(uhr);
        LinearLayout k = knoepfe(liste);
        assertEquals(2, k.getChildCount());
        // 1700000100000 sorts before 1700000000000 because newest comes first; each button text
        // ends with a space and the title.
        assertTrue(((Button) k.getChildAt(0)).getText().toString().endsWith(" Zweiter"));
        assertTrue(((Button) k.getChildAt(1)).getText().toString().endsWith(" Erster"));
        // Deleting the file behind the second button means its click must start no activity.
        new File(ZeitSpeicher.getStdPath(), "1700000000000.tim").delete();
        k.getChildAt(1).performClick();
        assertNull(shadowOf(liste).getNextStartedActivity());
        App.waehle(liste, android.R.id.home);
        assertTrue(liste.isFinishing());

        liste = liste(uhr);
        // Right-to-left (200 to 10) must not close the list; only left-to-right does.
        wische(knoepfe(liste), 200, 10);
        assertTrue(!liste.isFinishing());
        wische(knoepfe(liste), 10, 200);
        assertTrue(liste.isFinishing());
    }

    @Test
    public void deleteAllAsksThenEmptiesList() {
        FileListActivity liste = liste(uhr);
        App.waehle(liste, 1);
        AlertDialog frage = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alle gespeicherten Ergebnisse löschen?", shadowOf(frage).getMessage().toString());
        frage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion's posted work finish before the file list and the buttons are counted.
        App.idle(0);
        assertEquals(0, ZeitSpeicher.listFiles().size());
        assertEquals(0, knoepfe(liste).getChildCount());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void exportWritesCsvWithLapColumnsAndSendsIt() throws Exception {
        // Both separators are static fields set directly, so this test does not depend on how the
        // locale would choose them.
        FileListActivity.CSVSEP = ";";
        FileListActivity.decSEP = ",";
        // Rows end in CRLF; row 0 is the header, then one row per result.
        String[] zeilen = exportiere(liste(uhr)).split("\r\n");
        // After the four fixed columns, each lap adds a total column and a lap-time column.
        assertEquals("Speicherzeitpunkt;Name;Gesamtzeit;Rundenzeit letzte Runde;"
                     + "Runde 1 Gesamtzeit;Rundenzeit;", zeilen[0]);
        // Row order is not asserted, so both rows are joined and searched.
        String rows = zeilen[1] + "\n" + zeilen[2];
        // decSEP changes only the short lap values: "0:00:12.300" keeps its point while "00.400"
        // becomes "0,400".
        assertTrue(rows, rows.contains(";Erster;0:00:12.300;0,400;0:00:11.900;11,900;"));
        assertTrue(rows, rows.contains(";Zweiter;0:00:05.000;05,000;"));
    }

    @Test
    public void exportTakesOneLineResultAndStopsAtUnreadableEntry() throws Exception {
        // With decimals off, start, stop and save give a third, one-line result: header plus three
        // rows make 4 lines.
        PreferenceManager.getDefaultSharedPreferences(uhr).edit().putBoolean("anzDeci", false).commit();
        for (int id : new int[] {R.id.BStart, R.id.BStopp, R.id.BStopp}) {
            uhr.findViewById(id).performClick();
        }
        FileListActivity liste = liste(uhr);
        assertEquals(4, exportiere(liste).split("\r\n").length);

        File dir = ZeitSpeicher.getStdPath();
        // listFiles order is unspecified, so directories d0, d1, … are added until one comes
        // first; it cannot be read and results follow it.
        for (int i = 0; !dir.listFiles()[0].isDirectory(); i++) {
            new File(dir, "d" + i).mkdir(); // cannot be read, and results follow it
        }
        App.waehle(liste, 2);
        // Export stops at that entry and shares nothing.
        assertNull(shadowOf(liste).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void exportUsesCommaAndPointWhereTheLocaleHasADecimalPoint() throws Exception {
        // Without set separators, en-US gives commas between fields and points in the lap values.
        String csv = exportiere(liste(uhr));
        assertTrue(csv, csv.contains(",Erster,0:00:12.300,0.400,0:00:11.900,11.900,\r\n"));
    }
}
