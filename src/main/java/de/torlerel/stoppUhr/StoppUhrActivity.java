/*
 * A stopwatch screen that keeps its measurement in static fields, so the values outlive any one
 * activity instance. Those fields are written to a private file on every pause and read back when
 * the state is still 'N'. Button clicks move a state machine between stopped, running, paused and
 * showing end time, each under syncObj. Meanwhile a TimeUpdate runnable on the shared handler
 * redraws the total and lap time every 100 ms. Laps and the final total are prepended to the
 * shared result text. The Stop button in state 'Z' hands that text to ZeitSpeicher under a name
 * built from the start time.
 */
package de.torlerel.stoppUhr;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class StoppUhrActivity
        extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The string constant is also the monitor that sichereDaten and leseIniDatei synchronize on,
     * so within the process reading and writing the state file never overlap.
     */
    public final static String FILENAME = "results";
    static protected char      state    = 'N'; // N = not loaded, S = stopped, R = running, P = paused, Z = showing end time
    static protected long      tsStart  = 0;   // TS of start of the measurement
    /**
     * Result lines with the newest first; ergaenzeZeit prepends each lap or total line and reset
     * empties it.
     */
    static protected String    text     = "";
    /**
     * Lock taken by the button handlers and by TimeUpdate around every read or change of the state
     * and timestamps.
     */
    private static final Object syncObj = new Object();
    /**
     * Lap counter, incremented before its line is written, so the first lap is labelled 1; reset
     * sets it back to 0.
     */
    static private int         runde;
    static private   long        tsEnde;      // TS of end from current round
    /**
     * Holds zero or a negative sum of pause lengths, added to the elapsed total; tsAddRunde is the
     * same for the current lap and is cleared on each lap.
     */
    static private   long        tsAddGesamt; // additional time from PAUSE
    static private   long        tsAddRunde;  // additional time from PAUSE (Current round)
    static private   long        tsPause;     // temp for pause
    /**
     * Moment the current lap began; lap times are measured from here.
     */
    static private   long        tsLastLap;   // temp for round time
    /**
     * Each setzeAnsicht replaces the TimeUpdate on this shared handler with its own, which reposts
     * itself every 100 ms.
     */
    static       private Handler h = new Handler();
    /**
     * Selects layout main1 when 1 and main2 otherwise; toggled from the menu and stored in the
     * state file.
     */
    static       private int     view = 1;
    /**
     * Id of the save item that onPrepareOptionsMenu adds by code instead of inflating it.
     */
    private final        int     men_file_save = 6;          /* id of the save menu item */
    private SharedPreferences prefs         = null;
    /**
     * Whether milliseconds are shown; read from the "anzDeci" preference.
     */
    private boolean           anzDeci       = true;
    private int               sizeTxtTime   = 22;
    private int               sizeTxtRound  = 22;
    /**
     * Fallback size, used as the preference default and when applying a size fails.
     */
    private float             defTextSize   = 22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("de.torlerel.stoppUhr", "StoppUhrActivity onCreate()");

        // Zum Starten der Activity
        initActivity();
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets a process that is later killed pick the measurement up again
        // in leseIniDatei.
        sichereDaten();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // update the action bar dynamically
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // data to store?
        super.onPrepareOptionsMenu(m);

        // The save item appears only when stopped with a nonzero start time; removing it first
        // keeps a single copy when the menu is prepared again.
        if (state == 'S' && tsStart > 0) {
            m.removeItem(men_file_save);
            MenuItem mWatch = m.add(0, men_file_save, 0, getString(R.string.Msave));
            mWatch.setShortcut('0', 's');
            mWatch.setIcon(android.R.drawable.ic_menu_save);
        } else {
            m.removeItem(men_file_save);
        }


        return true;
    }

    // Optionen set
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menue_listeZeiten:
                // start new activity
                Intent i = new Intent(this, FileListActivity.class);
                startActivity(i);
                break;
            case R.id.menue_itemPrefs:
                // start PrefActivity
                Intent pref = new Intent(this, PrefsActivity.class);
                startActivity(pref);
                break;
            case R.id.men_flip:
                try {
                    // Flipping rebuilds the whole content view, so setzeAnsicht wires the buttons
                    // again and restarts the update loop.
                    if (view == 1) {
                        view = 2;
                    } else {
                        view = 1;
                    }
                    setzeAnsicht();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menue_mail:
                try {
                    // Any exception from building or starting the share chooser is reported with
                    // the MailError message.
                    sendeEMail(this, text);
                } catch (Exception e) {
                    okMessageBox(getString(R.string.MailError));
                }

                break;
            case R.id.men_GotoMarket:
                try {
                    // Opens a web page; when no app can show it, the ShopError message is shown.
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(
                            "http://stoppuhr.example/googlePlay/PrivacyPolicyStoppWatch.html"));
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    okMessageBox(getString(R.string.ShopError));
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for any changed key: re-reads all values, then applies the text sizes.
        getPreferences();
        setTextSize();
    }

    /**
     * Shows a message that can't be dismissed by back or by touching outside, only by its single
     * OK button.
     */
    public void okMessageBox(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.BOK),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface d, int des) {
                                          d.cancel();
                                      }
                                  });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    protected void initActivity() {
        // The context must be set before leseIniDatei, which may call
        // ZeitSpeicher.migriereDateien.
        ZeitSpeicher.setContext(this); // set context of activity

        // init state and load old data
        leseIniDatei();

        // set new View
        setzeAnsicht();

        // Preferences are registered after the view exists, so setTextSize finds its text views;
        // getPreferences needs prefs already assigned.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        getPreferences();
        setTextSize();
    }

    private void setzeAnsicht() {
        if (view == 1) {
            setContentView(R.layout.main1);
        } else {
            setContentView(R.layout.main2);
        }


        /* listen button */
        createButtons();

        // set state off button
        setzeButtonEnabled();

        // set old text
        TextView txt = findViewById(R.id.txtErgebnis);
        if (txt != null && text != null) {
            txt.setText(text);
        }
        // start periodic update of the time display
        setTextSize();
        // Clearing pending callbacks first keeps a single TimeUpdate loop on the shared handler;
        // without it each flip would add another 100 ms loop.
        h.removeCallbacksAndMessages(null);
        h.post(new TimeUpdate());
    }

    protected void sichereDaten() {
        try {
            Log.i("de.torlerel.stoppUhr", "sichereDaten");
            // Record order is version byte 5, view, text, state, six timestamps, lap count, then
            // subclass data. leseIniDatei reads the same order, so any new field must be added in
            // both places. Write errors are caught below and ignored, leaving the in-memory state
            // as it was.
            synchronized (StoppUhrActivity.FILENAME) {
                DataOutputStream dataOut = new DataOutputStream(
                        openFileOutput(FILENAME, Context.MODE_PRIVATE));
                byte                 VERSION = 5;
                dataOut.writeByte(VERSION); // version

                dataOut.writeInt(view);        // view
                dataOut.writeUTF(text);     // data

                dataOut.writeChar(state);
                dataOut.writeLong(tsStart);        // Start
                dataOut.writeLong(tsEnde);        // Ende
                dataOut.writeLong(tsPause);        // Pause
                dataOut.writeLong(tsAddGesamt);    // AddGesamt
                dataOut.writeLong(tsAddRunde);        // Runde
                dataOut.writeLong(tsLastLap);        // letzte Runde
                dataOut.writeInt(runde);        // Rundennummer

                // save childs
                sichereDatenChilds(dataOut);

                dataOut.close();
            }
        } catch (IOException e) {
        }

    }

    /**
     * Subclasses may append extra fields after the lap counter; here nothing follows it.
     */
    protected void sichereDatenChilds(DataOutputStream dataOut) throws IOException {
        // hook for subclasses, empty here
    }

    /* read old data from file */
    private void leseIniDatei() {
        // Only the first load in a process reads the file; later activity instances find the state
        // already set and keep the in-memory values.
        if (StoppUhrActivity.state == 'N') {
            // Set before reading, so a missing or unreadable file leaves the stopwatch stopped
            // with default values.
            StoppUhrActivity.state = 'S'; // pass default
            FileInputStream   dataIn1 = null;
            DataInputStream   dataIn  = null;

            synchronized (FILENAME) {
                try {
                    // open default input stream
                    dataIn = new DataInputStream(openFileInput(FILENAME));

                    // Read version
                    byte t = dataIn.readByte();
                    // Version 2 and above use the DataOutputStream layout written by sichereDaten;
                    // lower versions use a raw byte layout.
                    if (t >= 2) {
                        StoppUhrActivity.view = dataIn.readInt(); // view
                        StoppUhrActivity.text = dataIn.readUTF(); // text

                        StoppUhrActivity.state = dataIn.readChar();
                        StoppUhrActivity.tsStart = dataIn.readLong();
                        StoppUhrActivity.tsEnde = dataIn.readLong();
                        StoppUhrActivity.tsPause = dataIn.readLong();
                        StoppUhrActivity.tsAddGesamt = dataIn.readLong();
                        StoppUhrActivity.tsAddRunde = dataIn.readLong();
                        StoppUhrActivity.tsLastLap = dataIn.readLong();
                        StoppUhrActivity.runde = dataIn.readInt();

                        // if old file version: use migration
                        if (t < 5) {
                            // Files of versions 2 to 4 trigger a migration of the stored result
                            // files.
                            ZeitSpeicher.migriereDateien();
                        }

                        // stopwatch was running: tell the user it is recovered
                        if (StoppUhrActivity.state == 'R') {
                            // A restored running state keeps its stored tsStart, so time that
                            // passed while the app was gone is counted.
                            okMessageBox(getString(R.string.RecoverMessage));

                        }
                        dataIn.close();
                        dataIn = null;
                    } else {
                        // read old data
                        dataIn.close();
                        dataIn = null;

                        // Raw layout: reopened from the start, one byte skipped, the next byte
                        // taken as view, then up to 64 KiB decoded with the platform charset and
                        // trimmed as the text.
                        dataIn1 = openFileInput(FILENAME);
                        dataIn1.read();
                        view = dataIn1.read();
                        byte[] b = new byte[1024 * 64];
                        dataIn1.read(b);
                        text = new String(b).trim();
                        dataIn1.close();
                        dataIn1 = null;

                    }

                } catch (IOException e) {
                    // On a partial read, fields already assigned keep the values from the file and
                    // the rest keep their defaults.
                    if (dataIn != null) {
                        try {
                            dataIn.close();
                        } catch (IOException e1) {
                        }
                    }
                    if (dataIn1 != null) {
                        try {
                            dataIn1.close();
                        } catch (IOException e1) {
                        }
                    }
                } finally {
                    if (dataIn != null) {
                        try {
                            dataIn.close();
                        } catch (IOException e) {
                        }
                    }
                    if (dataIn1 != null) {
                        try {
                            dataIn1.close();
                        } catch (IOException e) {
                        }
                    }

                } // finally
            } // synchronized
        }
    }

    //////////////////////////////////////////////////////////////////
    // Inner class
    class TimeUpdate implements Runnable {

        @Override
        public void run() {
            // Repeat postDelayed()
            StoppUhrActivity.h.postDelayed(this, 100);
            synchronized (syncObj) {
                // Looked up on each tick because a flip replaces the layout and its views.
                TextView txtZeit = findViewById(R.id.tfZeit);

                // 'R' shows live time, 'P' the time frozen at pause start and 'Z' the end time. 'S'
                // shows the stored end time only if both timestamps are set. Any other state shows
                // the zero text.
                if (StoppUhrActivity.state == 'R') {
                    txtZeit.setText(getZeittext(System.currentTimeMillis()));
                } else if (StoppUhrActivity.state == 'P') {
                    txtZeit.setText(getZeittext(StoppUhrActivity.tsPause));
                } else if (StoppUhrActivity.state == 'Z') {
                    txtZeit.setText(getZeittext(StoppUhrActivity.tsEnde));
                } else if (StoppUhrActivity.state == 'S') {
                    if (StoppUhrActivity.tsEnde != 0 && StoppUhrActivity.tsStart != 0) {
                        txtZeit.setText(getZeittext(StoppUhrActivity.tsEnde));
                    } else {
                        txtZeit.setText("0:00:00.000 (00.000)");
                    }
                } else {
                    txtZeit.setText("0:00:00.000 (00.000)");
                }
            }
        }
    }


    //////////////////////////////////////////////////////////////////
    // create Buttons
    private void createButtons() {
        // START
        Button bStart = findViewById(R.id.BStart);
        bStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (syncObj) {
                    // From 'S' or 'Z', Start clears the results and begins a fresh measurement
                    // whose first lap starts at the same instant.
                    if (state == 'S') // Neustart
                    {
                        state = 'R';
                        reset();
                        tsStart = System.currentTimeMillis();
                        tsLastLap = tsStart;
                    } else if (state == 'Z') // von Zeit anzeigen
                    {
                        state = 'R';
                        reset();
                        tsStart = System.currentTimeMillis();
                        tsLastLap = tsStart;
                    } else if (state == 'R') // Run
                    {
                        state = 'P';
                        // The display freezes at this moment while paused.
                        tsPause = System.currentTimeMillis(); // Savepoint Pause
                    } else if (state == 'P')  // Continue
                    {
                        state = 'R';
                        // Example: start at 1 000, pause at 11 000 (shows 10 s), resume at 14 000,
                        // so both adds grow by -3 000; at 15 000 the total is 15 000 - 1 000 - 3
                        // 000 = 11 000 ms.
                        long tsnow = System.currentTimeMillis();
                        tsAddGesamt += (tsPause - tsnow);    // subtract the pause duration
                        tsAddRunde += (tsPause - tsnow);
                    }
                    setzeButtonEnabled();
                }

            }
        });
        // STOPP
        Button bStopp = findViewById(R.id.BStopp);
        bStopp.setEnabled(false);
        bStopp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (syncObj) {
                    if (state == 'Z')  // von Zeit anzeigen
                    {
                        // In 'Z' this button is labelled Save: the results are stored with the
                        // current text before reset empties it, and the watch returns to 'S'.
                        state = 'S';
                        speichereErgebnisse(StoppUhrActivity.tsStart,
                                            new String(StoppUhrActivity.text));
                        reset();
                        setzeButtonEnabled();
                    } else {
                        // Reached from 'R', the other state in which setzeButtonEnabled enables
                        // this button: stamps the end, prepends the total line and shows the end
                        // time.
                        tsEnde = System.currentTimeMillis();
                        // change the state
                        ergaenzeZeit(true);
                        state = 'Z';
                        setzeButtonEnabled();
                    }
                }
            }
        });
        // RUNDE
        Button bRunde = findViewById(R.id.BRunde);
        bRunde.setEnabled(false);
        bRunde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (syncObj) {
                    // The button is enabled only in 'R'; the lap is measured from tsLastLap, then
                    // a new lap starts at tsEnde with no pause carried over.
                    if (state != 'S') {
                        tsEnde = System.currentTimeMillis();
                        ergaenzeZeit(false);
                        tsLastLap = tsEnde;
                        tsAddRunde = 0;
                    }
                }
            }
        });
    }

    // States
    // S = stopped
    // R = running
    // P = paused
    // Z = showing end time
    private void setzeButtonEnabled() {
        Button bStart      = findViewById(R.id.BStart);
        Button bRunde      = findViewById(R.id.BRunde);
        Button bStopp      = findViewById(R.id.BStopp);
        // The label is reset first each time, since only 'Z' relabels it to Save; a state not
        // handled below leaves the buttons unchanged.
        bStopp.setText(R.string.BStopp);
        if (state == 'S') {
            bStart.setText(getString(R.string.BStart));
            bRunde.setEnabled(false);
            bStopp.setEnabled(false);
        } else if (state == 'Z') {
            bStart.setText(getString(R.string.BStart));
            bRunde.setEnabled(false);
            bStopp.setEnabled(true);
            bStopp.setText(R.string.BSave);
        } else if (state == 'R') {
            bStart.setText(getString(R.string.BPause));
            bRunde.setEnabled(true);
            bStopp.setEnabled(true);
        }
        // Pause
        else if (state == 'P') {
            bStart.setText(getString(R.string.Bweiter));
            bRunde.setEnabled(false);
            bStopp.setEnabled(false);
        }
    }

    private String getZeittext(long timestamp) {
        // calc duration over all
        long dauer = timestamp - tsStart + tsAddGesamt;
        long stunden = dauer / 1000 / 60 / 60;
        long minuten = (dauer - stunden * 60 * 60 * 1000) / 1000 / 60;
        long sekunden = (dauer - stunden * 60 * 60 * 1000 - minuten * 60 * 1000) / 1000;
        long millis = dauer % 1000;

        // of round
        dauer = timestamp - tsLastLap + tsAddRunde;
        long rundeStunden = dauer / 1000 / 60 / 60;
        long rundeMinuten = (dauer - rundeStunden * 60 * 60 * 1000) / 1000 / 60;
        long rundeSekunden = (dauer - rundeStunden * 60 * 60 * 1000 - rundeMinuten * 60 * 1000) / 1000;
        long rundeMillis = dauer % 1000;

        DecimalFormat form00  = new DecimalFormat("00");
        DecimalFormat form000 = new DecimalFormat("000");

        // This local shadows the static result text; the field is not touched here.
        String text;
        text = stunden + ":" + form00.format(minuten) + ":" + form00.format(sekunden);
        if (anzDeci) {
            text = text + "." + form000.format(millis);
        }
        text = text + " (";
        // The lap part drops zero hours and minutes, so a 5 250 ms lap shows as "(05.250)".
        if (rundeStunden > 0) {
            text = text + rundeStunden + ":";
        }
        if (rundeMinuten > 0) {
            text = text + form00.format(rundeMinuten) + ":";
        }
        text = text + form00.format(rundeSekunden);
        if (anzDeci) {
            text = text + "." + form000.format(rundeMillis);
        }
        text = text + ")";

        return text;
    }

    // add timespan to Liste
    private void ergaenzeZeit(boolean Ende) {
        // increase round
        runde++;
        String txtRunde = getString(R.string.BRunde);
        String txtZeit  = getString(R.string.TGesamt);

        // get text
        TextView txt = findViewById(R.id.txtErgebnis);
        // The label is either the total text or the lap text with its number. It is followed by a
        // second space and the time, and the new line goes on top. The assignment also updates the
        // static text that gets saved.
        String prefix = Ende ? txtZeit + ": " : txtRunde + " " + runde + ": ";
        String zeittext = this.getZeittext(tsEnde);
        txt.setText(text = prefix + " " + zeittext + "\n" + text);
        // update
        txt = findViewById(R.id.tfZeit);
        // The time display gets the same string as the recorded line, so both match.
        txt.setText(zeittext);
    }

    public void speichereErgebnisse(long startzeit, String txt) {
        speicherErgebniss(startzeit, txt);
    }

    protected void reset() {
        text = "";
        runde = 0;
        // tsEnde, tsPause and tsLastLap are left as they are; callers that start a run set
        // tsLastLap themselves.
        tsStart = 0;
        tsAddGesamt = 0;
        tsAddRunde = 0;
        TextView t = findViewById(R.id.txtErgebnis);
        t.setText("");

    }


    protected void getPreferences() {
        // anzDeci
        anzDeci = prefs.getBoolean("anzDeci", true);

        // get data
        try {
            // Sizes are stored as strings; a missing or non-numeric value falls back to 22.
            this.sizeTxtTime = Integer.parseInt(
                    prefs.getString("timeTxtSize", "" + (int) this.defTextSize));
        } catch (Exception e) {
            this.sizeTxtTime = 22;
        }

        try {
            this.sizeTxtRound = Integer.parseInt(
                    prefs.getString("roundTxtSize", "" + (int) this.defTextSize));
        } catch (Exception e) {
            this.sizeTxtRound = 22;
        }


    }

    protected void setTextSize() {
        try {
            // If applying either size throws, a message is shown and the time display goes back to
            // defTextSize.
            TextView txt = findViewById(R.id.tfZeit);
            txt.setTextSize(this.sizeTxtTime);
            txt = findViewById(R.id.txtErgebnis);
            txt.setTextSize(this.sizeTxtRound);
        } catch (Exception e) {
            this.okMessageBox("Error: size to small or to great!");
            TextView txt = findViewById(R.id.tfZeit);
            txt.setTextSize(this.defTextSize);
        }

    }


    // Save the result list under a file name derived from the start time
    protected void speicherErgebniss(long tstart, String text) {
        // Errechne Dateinamen
        String datei = ZeitSpeicher.getDateiname(tstart);
        String dateiname;
        // The name is built from the start timestamp; when ZeitSpeicher rejects it, its adjusted
        // form is used.
        if (!ZeitSpeicher.isFilenameValid(datei)) {
            dateiname = ZeitSpeicher.passeNameAn(datei);
        } else {
            dateiname = datei;
        }

        // prepare text
        String copy = new String(text);
        String fstring;
        // When longer than FileListActivity.lTitelZeile, a '#' title line is added holding the
        // text up to the first '(', the newest entry's label and total. ZeitAnzeigeActivity later
        // shows this line without the '#' as an editable title.
        int    pos  = copy.indexOf('(');
        if (copy.length() > FileListActivity.lTitelZeile) {
            fstring = "#" + copy.substring(0, pos) + "\n";
        } else {
            fstring = "";
        }
        copy = fstring + copy;
        // write to
        ZeitSpeicher.speichereErgebniss(dateiname, copy);

    }

    // Senden einer EMail
    public static void sendeEMail(Context con, String text) {
        // Static so ZeitAnzeigeActivity can share through it too; plain-text chooser with the app
        // name as subject.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, con.getText(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        con.startActivity(Intent.createChooser(sendIntent, "Mail"));
    }
}
