/*
 * Shows the saved stopwatch results as a list of buttons and offers opening one, deleting all of
 * them, or exporting all of them as CSV to share. Each onResume clears the list and starts
 * LoadFileListTask, which reads the files from ZeitSpeicher in the background, labels each with
 * the date from its name and its first line, and then adds one FileButton per file on the UI
 * thread. A button click reads its file again and hands the text to ZeitAnzeigeActivity. The
 * static separators CSVSEP and decSEP are set in onCreate and read by splitFeld and the export. A
 * rightward swipe on the list closes the activity.
 */
package de.torlerel.stoppUhr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

public class FileListActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Column separator for the CSV export; it stays ";" for locales that write decimals with a
     * comma and becomes "," in onCreate otherwise, so a column never collides with a decimal mark.
     */
    public static String CSVSEP = ";";
    public static String decSEP = ",";

    public final static int lTitelZeile = 25;

    /**
     * One button per saved result, labelled with the text built by LoadFileListTask and holding
     * the file it opens.
     */
    protected class FileButton extends AppCompatButton {

        private File file;


        public FileButton(Context context, final FileString s) {
            super(context);
            this.file = s.file;
            setText(s.ersteZeile);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputStreamReader in = null;
                    String text = "";
                    Intent intent = new Intent(FileListActivity.this, ZeitAnzeigeActivity.class);
                    try {
                        in = new InputStreamReader(new FileInputStream(file), "UTF-16");
                        // The buffer is sized in bytes, and UTF-16 needs at least two bytes per
                        // char, so one read fits the whole text; an empty file makes read return
                        // -1, the String constructor throws, and the click does nothing.
                        char[] txt = new char[(int) file.length()];
                        text = new String(txt, 0, in.read(txt));
                        in.close();
                    } catch (Exception e) {
                        return;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {

                            }
                        }
                    }
                    // If reading fails, the detail activity is not opened, so its save on pause
                    // cannot write an empty text over the file.
                    intent.putExtra(ZeitAnzeigeActivity.EXTRA_TEXT, text);
                    intent.putExtra(ZeitAnzeigeActivity.EXTRA_FILENAME, file.getName());
                    startActivity(intent);
                }
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the locale's decimal separator to choose the CSV separators
        DecimalFormat df = new DecimalFormat("0.0");
        // With a German locale 1.5 prints as "1,5", so ";" and "," stay; with an English locale it
        // prints "1.5", switching to "," between columns and "." in numbers.
        String res = df.format(1.5);
        if (res.indexOf(".") >= 0) {
            CSVSEP = ",";
            decSEP = ".";
        }

        setProgressBarIndeterminateVisibility(true);

        setContentView(R.layout.filelist);
        // The touch listener sits on the list container so a swipe there reaches onTouch.
        findViewById(R.id.fileList).setOnTouchListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((LinearLayout) findViewById(R.id.fileList)).removeAllViews();
        new LoadFileListTask(this).execute();
    }

    /**
     * Pairs a result file with the label its button shows.
     */
    class FileString {

        File file;
        String ersteZeile;

        public FileString(File file, String ersteZeile) {
            this.file = file;
            this.ersteZeile = ersteZeile;
        }

    }

    /**
     * Reads and labels all result files off the UI thread; only the UI callbacks touch views.
     */
    private class LoadFileListTask extends AsyncTask<Void, Vector<FileString>, Vector<FileString>> {

        FileListActivity fileListActivity;

        public LoadFileListTask(FileListActivity fileListActivity) {
            this.fileListActivity = fileListActivity;

        }

        boolean first = true;

        protected Vector<FileString> doInBackground(Void... nix) {
            Vector<File> files;
            Vector<FileString> vs = new Vector<FileString>();

            files = ZeitSpeicher.listFiles();
            for (File f : files) {
                String name = f.getName();

                try {
                    // The name part before the first dot must be a millisecond count, e.g.
                    // "12345.tim" gives 12345; any other name throws, is caught, and that file
                    // gets no button.
                    long d = Long.parseLong(name.split("\\.")[0].trim());
                    SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();

                    InputStreamReader in = new InputStreamReader(new FileInputStream(f), "UTF-16");
                    char cbuf[] = new char[(int) f.length()];
                    in.read(cbuf);
                    in.close();
                    String[] zeilen = String.valueOf(cbuf).split("\n");
                    String erstezeile = "";
                    if (zeilen.length > 0) {
                        // The first line loses its first character; an empty first line makes
                        // substring throw, which also skips the file.
                        erstezeile = zeilen[0].trim().substring(1);
                    }
                    String anzeigeStr = sdf.format(new Date(d)) + " " + erstezeile;
                    vs.add(new FileString(f, anzeigeStr));
                } catch (Exception ex) {
                }
            }

            // Newest files first
            Collections.sort(vs, new Comparator<FileString>() {
                @Override
                public int compare(FileString lhs, FileString rhs) {
                    // Names are compared as strings and the order reversed; for timestamps with
                    // the same number of digits this puts the largest, newest one first.
                    return lhs.file.getName().compareTo(rhs.file.getName()) * -1;
                }

            });
            return vs;
        }


        @Override
        protected void onProgressUpdate(Vector<FileString>... values) {
            super.onProgressUpdate(values);
            listeFuellen(values[0], first);
            first = false;

        }

        @Override
        protected void onPostExecute(Vector<FileString> fileStrings) {
            // Runs on the UI thread once the background read is done, adds all buttons and stops
            // the progress spinner.
            listeFuellen(fileStrings, false);
            setProgressBarIndeterminateVisibility(false);
        }

        protected void listeFuellen(Vector<FileString> ss, boolean delFirst) {
            LinearLayout fileList = findViewById(R.id.fileList);
            for (FileString s : ss) {
                fileList.addView(new FileButton(fileListActivity, s));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The ids 1 and 2 here are the cases handled in onOptionsItemSelected.
        menu.add(0, 1, 0, getString(R.string.MdelAll)).setShortcut('0', 'd').setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, 2, 1, getString(R.string.Export2CSV)).setShortcut('1', 'e').setIcon(android.R.drawable.ic_menu_share);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Deletion happens only through the Yes button; the dialog cannot be dismissed by
                // tapping outside it.
                builder.setMessage(getString(R.string.DeleteResults))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.BJa), new DeleteAll(this))
                        .setNegativeButton(getString(R.string.BNein), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case 2:
                String headerCsv;

                // The export lists the storage directory itself and keeps only names ending in
                // ".tim" below.
                File dir = ZeitSpeicher.getStdPath();
                if (dir != null) {
                    StringBuffer res = new StringBuffer();
                    File files[] = dir.listFiles();
                    int max = 0;

                    for (int i = 0; i < files.length; i++) {
                        int cnt;
                        char cbuf[];
                        String name = files[i].getName();
                        try {
                            InputStreamReader in = new InputStreamReader(new FileInputStream(files[i]), "UTF-16");
                            // Each file is read with a single call of at most 128000 chars; cnt is
                            // -1 for an empty file, which then adds no row.
                            cbuf = new char[128000];
                            cnt = in.read(cbuf, 0, 128000);
                            in.close();

                            if (name.endsWith(".tim") && (cnt >= 0)) {
                                SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
                                // The part before ".tim" is the save time in milliseconds,
                                // formatted like the list labels.
                                String t = df.format(new Date(Long.parseLong(name.substring(0, name.indexOf(".tim")))));

                                System.out.println("Datei=" + name);
                                String[] zeilen = String.copyValueOf(cbuf, 0, cnt).split("\n");
                                res.append(t);
                                res.append(CSVSEP);
                                // The first line with its first character dropped becomes the name
                                // column; a one-character line is kept as is.
                                String nam = zeilen[0];
                                if (nam.length() > 1) {
                                    nam = zeilen[0].substring(1);
                                }
                                res.append(nam);
                                res.append(CSVSEP);
                                // The second line becomes the total-time column(s); a result of one
                                // line leaves them empty.
                                res.append(zeilen.length > 1 ? splitFeld(zeilen[1]) : "");
                                res.append(CSVSEP);
                                int rNr = 0;
                                // Lines from the third onward are laps, written from the last line
                                // back to the third; lines that give an empty field are skipped
                                // and not counted.
                                for (int j = zeilen.length - 1; j >= 2; j--) {
                                    String r = splitFeld(zeilen[j]);

                                    if (r.length() > 0) {
                                        res.append(r);
                                        res.append(CSVSEP);
                                        rNr++;
                                    }
                                }
                                // max is the largest lap count over all files, so the header gets
                                // enough lap columns for the longest result.
                                if (rNr > max) {
                                    max = rNr;
                                }
                                res.append("\r\n");
                            }
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            // A read error drops the whole export: res becomes null, the loop
                            // stops, and nothing is written or shared.
                            res = null;
                            break;
                        }
                    }
                    if (res != null) {
                        System.out.println(res);
                        // Four fixed columns, then two per lap; with max = 2 the loop below adds
                        // "Runde 1 Gesamtzeit;Rundenzeit;Runde 2 Gesamtzeit;Rundenzeit;" when the
                        // separator is ";".
                        headerCsv = "Speicherzeitpunkt"
                                + CSVSEP
                                + "Name"
                                + CSVSEP
                                + "Gesamtzeit"
                                + CSVSEP
                                + "Rundenzeit letzte Runde"
                                + CSVSEP;
                        for (int i = 1; i <= max; i++) {
                            headerCsv += "Runde " + i
                                    + " Gesamtzeit"
                                    + CSVSEP + "Rundenzeit"
                                    + CSVSEP;
                        }
                        // The header is added only after all rows, because max is known only then.
                        res.insert(0, headerCsv + "\r\n");

                        File outFile = null;
                        try {
                            if (getBaseContext() != null) {
                                File path = getBaseContext().getFilesDir();
                                // The file goes to a "csv" folder in the app's private files
                                // directory; an old export.csv is removed before the new one is
                                // written.
                                File tmp = new File(path, "csv");
                                tmp.mkdirs();
                                tmp = new File(path, "csv");
                                outFile = new File(tmp, "export.csv");
                                if (outFile.exists()) {
                                    outFile.delete();
                                }

                                // The text is written as UTF-8.
                                FileOutputStream os = new FileOutputStream(outFile);
                                OutputStreamWriter outStream = new OutputStreamWriter(os, "UTF-8");
                                try {
                                    outStream.write(res.toString());
                                    outStream.close();
                                } finally {
                                    os.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // outFile stays null only when getBaseContext() returned null.
                        if (outFile == null) {
                            Toast.makeText(this, "Error create CSV", Toast.LENGTH_LONG).show();
                        } else {
                            // The CSV is shared as plain text in EXTRA_TEXT, not as an attachment
                            // of the written file.
                            Intent showCSV = new Intent();
                            showCSV.setAction(Intent.ACTION_SEND);
                            showCSV.putExtra(Intent.EXTRA_SUBJECT, "StopWatch.csv");
                            showCSV.putExtra(Intent.EXTRA_TEXT, res.toString());
                            showCSV.setType("text/csv");
                            startActivity(Intent.createChooser(showCSV, "Export.csv"));

                        }
                    }
                }
                break;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Turns one result line into a total column and a lap column: e.g. "1: 01:02.5 (00:30.2)"
     * gives "01:02.5", then the separator, then "00:30.2" with decSEP, which loses one leading
     * zero to become "0:30,2" when decSEP is ","; lines without ":", "(" and ")" are returned
     * trimmed as one field.
     */
    private String splitFeld(String alles) {
        String result;

        if ((alles.indexOf(":") >= 0) && (alles.indexOf("(") >= 0) && (alles.indexOf(")") >= 0)) {
            result = alles.substring(alles.indexOf(":") + 1, alles.indexOf("("));
            result = result.trim();
            result += CSVSEP;
            String runde = alles.substring(alles.indexOf("(") + 1, alles.indexOf(")")).trim();
            runde = runde.replace(".", decSEP);
            if (runde.startsWith("00")) {
                return result + runde.substring(1);
            } else {
                return result + runde;
            }

        } else {
            return alles.trim();
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the list container so that the up event arrives
        // after the down event.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downXValue = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Any rightward difference between down and up counts, even a single pixel.
                float currentX = event.getX();

                // Swipe to the right closes the list
                if (downXValue < currentX) {
                    finish();
                }
                break;
        }
        return true;
    }

    /**
     * Deletes every file ZeitSpeicher lists, ignoring failed deletes, then clears the buttons and
     * reloads the list so only what remains is shown.
     */
    class DeleteAll implements DialogInterface.OnClickListener {

        FileListActivity fileListActivity;

        public DeleteAll(FileListActivity fileListActivity) {
            this.fileListActivity = fileListActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Vector<File> files = ZeitSpeicher.listFiles();
            for (File f : files) {
                f.delete();
            }
            ((LinearLayout) findViewById(R.id.fileList)).removeAllViews();
            new LoadFileListTask(fileListActivity).execute();
            dialog.cancel();
        }
    }

    /**
     * Set on ACTION_DOWN and read on the following ACTION_UP.
     */
    private float downXValue;


}
