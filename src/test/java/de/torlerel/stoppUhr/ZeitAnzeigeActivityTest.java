/*
 * Tests the screen for one saved result. Before each test one result is saved, the list is opened
 * through the watch, its only button is clicked and the started ZeitAnzeigeActivity is built; each
 * test uses that controller. The text after '#' on the first line fills the title field and the
 * rest fills the result view. Pause writes the file back, save writes an edited title and
 * finishes, delete removes the file, and mail sends the list.
 */
package de.torlerel.stoppUhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZeitAnzeigeActivityTest {

    private static final String LISTE = "Gesamt:  0:00:12.300 (00.400)\nRunde 1:  0:00:11.900 (11.900)\n";

    private File datei;
    private ActivityController<ZeitAnzeigeActivity> anzeige;

    @Before
    public void oeffneErgebnis() throws Exception {
        StoppUhrActivity uhr = App.neu();
        ZeitSpeicher.speichereErgebniss("1700000000000.tim", "#Erster\n" + LISTE);
        datei = new File(ZeitSpeicher.getStdPath(), "1700000000000.tim");
        FileListActivity liste = FileListActivityTest.liste(uhr);
        ((LinearLayout) liste.findViewById(R.id.fileList)).getChildAt(0).performClick();
        anzeige = App.folge(liste, ZeitAnzeigeActivity.class);
    }

    @Test
    public void showsTitleAndListAndKeepsFileOnPause() throws Exception {
        ZeitAnzeigeActivity a = anzeige.get();
        assertEquals("Erster", ((EditText) a.findViewById(R.id.anzeigeEditText1)).getText().toString());
        assertEquals(LISTE, ((TextView) a.findViewById(R.id.anzeigeTxtErgebnis)).getText().toString());
        anzeige.pause();
        // An unchanged pause rewrites the same content.
        assertEquals("#Erster\n" + LISTE, App.ergebnis(datei));
    }

    @Test
    public void saveWritesEditedTitle() throws Exception {
        ZeitAnzeigeActivity a = anzeige.get();
        ((EditText) a.findViewById(R.id.anzeigeEditText1)).setText("Lauf 2");
        App.waehle(a, R.id.menue2_save);
        assertTrue(a.isFinishing());
        // The new title replaces the '#' line; the list below it is kept.
        assertEquals("#Lauf 2\n" + LISTE, App.ergebnis(datei));
    }

    @Test
    public void deleteRemovesFileForGood() {
        App.waehle(anzeige.get(), R.id.menue2_del);
        // Checked after pause, so pausing must not write the deleted file back.
        anzeige.pause();
        assertFalse(datei.exists());
    }

    @Test
    public void mailSendsListAndHomeCloses() {
        ZeitAnzeigeActivity a = anzeige.get();
        App.waehle(a, R.id.menue2_mail);
        // The mailed text is the list with its final newline trimmed.
        assertEquals(LISTE.trim(), App.gewaehlt(a).getStringExtra(Intent.EXTRA_TEXT));
        App.waehle(a, android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
