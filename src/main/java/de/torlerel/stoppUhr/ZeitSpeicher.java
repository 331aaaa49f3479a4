package de.torlerel.stoppUhr;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Vector;

public class ZeitSpeicher
{
	public static Context context = null;
	public static void setContext(Context context) {
		ZeitSpeicher.context = context;
	}

	public static Vector<File> listFiles() {
		Vector<File> fileNames = new Vector<File>();
		File dir = getStdPath();
		if (dir!= null) {
		    File[] files = dir.listFiles();
		    for (int i = 0; i < files.length; i++) {
		      fileNames.add(files[i]);
		    }
		}
		return fileNames;
	}
	
	/**
	 * Ergebnis speichern
	 * 
	 * @param dateiname
	 * @param inhalt
	 */
	public static void speichereErgebniss(String dateiname, String inhalt) {
		try {
			File dir = getStdPath();
			if (dir != null && dir.exists()) {
				File datei = new File(dir, dateiname);
				FileOutputStream os = new FileOutputStream(datei);
				// Java's "UTF-16" writer puts a byte order mark first, so these files must be read
				// back as UTF-16.
				OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-16");
				try {
					osw.write(inhalt);
					osw.close();
				} finally {
					os.close();
				}
			}
		} catch (IOException e) {
			// ignore
		}
	}
	
	public static void loescheErgebnis(String dateiname) {
		File dir = getStdPath();
		if (dir != null && dir.exists()) {
		    File datei = new File(dir, dateiname);
		    if (datei.exists()) {
			    datei.delete();	
		    }
		}
	}

	/**
	 * Lese alle gespeicherten Ergebnisse ein und speichere sie erneut im UTF-16-Format
	 */
	public static void migriereDateien() {
		Vector<File> files = listFiles();
		for (Iterator<File> ite = files.iterator(); ite.hasNext();) {
			File file = ite.next();
			// Each file is read as default-charset bytes, so this expects files still in the old
			// format; a file already in UTF-16 would be decoded wrongly. A file that cannot be read
			// is left as it is.
			String inhalt = leseErgebnissAlt(file.getName());
			if (inhalt != null) {
				speichereErgebniss(file.getName(), inhalt);
			}
		}
	}
	
	/**
	 * Lese ein Ergebnis im alten Format (Standardzeichensatz) aus dem Standardverzeichnis
	 * 
	 * @param dateiname
	 * @return der Inhalt, oder null, wenn das Lesen scheitert
	 */
	public static String leseErgebnissAlt(String dateiname) {
		String r;
		try {
			File dir = getStdPath();
			if (dir != null) {
				File datei = new File(dir, dateiname);
				if (datei.exists()) {
					FileInputStream is = new FileInputStream(datei);
					try {
						BufferedInputStream isb = new BufferedInputStream(is);
						byte[] puffer = new byte[(int) datei.length()];
						int z = isb.read(puffer);
						r = new String(puffer, 0, z);
					} finally {
						is.close();
					}
				} else
					r = "";
			} else {
				r = "";
			}
		} catch (IOException e1) {
			r = null;
		}
		return r;
	}

	/**
	 * Ermittlung des Verzeichnisses auf der SD-Karte für gespeicherte Ergebnisse
	 * 
	 * @return
	 */
	protected static File getStdPathSDCard() {
		File r;
		File sdcard = Environment.getExternalStorageDirectory();
		r = new File(sdcard, "Android/data/de.torlerel.stopwatch");
		r.mkdirs();
		r = new File(sdcard, "Android/data/de.torlerel.stopwatch");
		return r;
	}

	/**
	 * Ermittlung des Standardverzeichnisses, in dem die gespeicherten
	 * Ergebnisse landen sollen.
	 * 
	 * @return
	 */
	public static File getStdPath() {
		// Stays null until setContext has run; callers then save nothing and list no files.
		File r = null;

		if (context != null) {
			File filesDir = context.getFilesDir();
			// Results live in a "files" subfolder inside getFilesDir(), created on every call.
			File datadir = new File(filesDir, "files");
			datadir.mkdirs();
			r = new File(filesDir, "files");
		}
		
		return r;
	}
	
	/**
	 * Prüfe, ob ein SD-Karte verfügbar ist, ggf. nur "geschützt"
	 * 
	 * @param nurschreibbar
	 * @return
	 */
	public static boolean isSDKarteOK(boolean nurschreibbar) {
		// Stand der SD-Karte erfragen:
		boolean r;
		String state = Environment.getExternalStorageState();
		// A read-only card counts as usable only when write access is not required.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Ihr könnt en SD-Karte bringen und en SD-Karte abholen
			r = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Sie Karte können sie ablesen, aber nicht löschen
			r = !nurschreibbar;
		} else {
			// die SD-Karte ist nicht vorhanden
			r = false;
		}

		return r;
	}

	/**
	 * Prüfe, ob sich der angegebenen Name als Dateiname eignet
	 * 
	 * @param name
	 * @return
	 */
	public static boolean isFilenameValid(String name) {
		boolean r;
		File datei = new File(name);
		try {
			// createNewFile returns false for an existing file, so an existing name counts as
			// invalid.
			r = datei.createNewFile();
			if (r) {
				datei.delete();
			}
		} catch (IOException ex) {
			r = false;
		}
		return r;
	}

	/**
	 * Passe den angegebenen Dateinamen so an, dass er sich als Dateiname eignet
	 * 
	 * @param name
	 * @return
	 */
	public static String passeNameAn(String name) {
		String r;
		char[] zVerboten = {'/', '\n', '\r', '\t', (char) 0, '\f', '`', '?', '*',
				'\\', '<', '>', '|', '\"', ':'};
		// The slash becomes a dash before the loop, which would otherwise turn it into a space;
		// "12/05" yields "12-05".
		r = name.replace('/', '-');
		for (int i = 0; i < zVerboten.length; i++) {
			r = r.replace(zVerboten[i], ' ');
		}
		return r;
	}

	/**
	 * Berechne den erzeugen Dateinamen aus einer Zeit
	 * 
	 * @param d
	 * @return
	 */
	public static String getDateiname(long d) {
		// A value of 1000 gives "1000.tim".
		return d + ".tim";
	}

}
