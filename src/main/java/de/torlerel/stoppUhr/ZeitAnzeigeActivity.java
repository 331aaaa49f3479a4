/*
 * Shows one stored result: the first line of the passed text, less a leading '#', goes into an
 * editable title field and the remaining lines go into the result view. On pause or Save the title
 * is written back with a '#' prefix ahead of the lines, replacing the file via ZeitSpeicher.
 * Delete removes the file and clears sichern so the following pause writes nothing.
 */
package de.torlerel.stoppUhr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ZeitAnzeigeActivity extends AppCompatActivity {
	public static final String EXTRA_TEXT     = "ZeitAnzeigeActivity.text";
	public static final String EXTRA_FILENAME = "ZeitAnzeigeActivity.Filename";
	private String objTxt      = "";
	private String objFilename = "";
	private boolean sichern    = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anzeige);

		ActionBar action = getSupportActionBar();
		action.setDisplayHomeAsUpEnabled(true);

		// Read information from Intent
		objFilename = (String) getIntent().getExtras().get(ZeitAnzeigeActivity.EXTRA_FILENAME);
		objTxt = (String) getIntent().getExtras().get(ZeitAnzeigeActivity.EXTRA_TEXT);

		String[] daten = objTxt.split("\n");

		EditText txtEdit = findViewById(R.id.anzeigeEditText1);
		if (daten.length > 0) {
			String t = "";
			// The length check avoids charAt on an empty first line.
			if (daten[0].length() > 0 && daten[0].charAt(0) == '#') {
				t = daten[0];
				t = t.substring(1, t.length());
			} else {
				t = daten[0];
			}
			txtEdit.setText(t);

		} else {
			txtEdit.setText("");
		}

		String text = "";
		// Lines from the second onward are joined again, each with a trailing newline.
		for (int i = 1; i < daten.length; i++) {
			text += daten[i] + "\n";
		}

		TextView txt = findViewById(R.id.anzeigeTxtErgebnis);
		txt.setText(text);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// geht zur vorherigen Activity
				ZeitAnzeigeActivity.this.finish();
				return true;
			case R.id.menue2_mail:
				try {
					String text = ((TextView) findViewById(R.id.anzeigeTxtErgebnis)).getText()
							.toString()
							.trim();
					// Sende EMail
					StoppUhrActivity.sendeEMail(this, text);
				} catch (Exception e) {
					// MessageBox
					this.okMessageBox(getString(R.string.MailError));
				}
				break;
			case R.id.menue2_save:
				// Save changes
				sichereAenderungen();
				this.finish();
				break;
			case R.id.menue2_del:
				// Locking on the filename orders a delete against sichereAenderungen on the same
				// String object.
				synchronized (this.objFilename) {
					// Cleared before deleting so the onPause that follows finish doesn't write the
					// file again.
					this.sichern = false;
					// delete Files
					ZeitSpeicher.loescheErgebnis(this.objFilename);
				}
				this.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void okMessageBox(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(title);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.BOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int des) {
						d.cancel();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sichereAenderungen();
	}

	// aktuellen Stand der Datei in folder ablegen
	protected void sichereAenderungen() {
		synchronized (this.objFilename) {
			if (this.sichern) {
				// Lese Editfeld
				EditText txtEdit = findViewById(R.id.anzeigeEditText1);

				// Lese alle Zeilen des Textfeldes
				TextView txt    = findViewById(R.id.anzeigeTxtErgebnis);
				// The title gets its '#' back to match the layout written by speicherErgebniss,
				// even if the file had no title line before.
				String   string = "#" + txtEdit.getText() + "\n" + txt.getText();

				// Sichere den geaenderten Text
				ZeitSpeicher.speichereErgebniss(this.objFilename, string);
			}
		}
	}
}
