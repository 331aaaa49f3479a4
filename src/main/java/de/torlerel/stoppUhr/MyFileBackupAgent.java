package de.torlerel.stoppUhr;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class MyFileBackupAgent extends BackupAgentHelper {

  // A key to uniquely identify the set of backup data
  static final String FILES_BACKUP_KEY = "stoppuhrData";

  @Override
  public void onCreate() {
    Log.i("de.torlerel.stoppUhr", "onCreate");
    // FileBackupHelper resolves "results" inside the app's files directory.
    FileBackupHelper helper = new FileBackupHelper(this, "results");
    addHelper(FILES_BACKUP_KEY, helper);
  }


  @Override
  public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                       ParcelFileDescriptor newState) throws IOException {
    // String literals are interned, so every block locking on the literal "results" shares this
    // lock.
    synchronized ("results") {
      Log.i("de.torlerel.stoppUhr", "onBackup");
      super.onBackup(oldState, data, newState);
    }
  }

  @Override
  public void onRestore(BackupDataInput data, int appVersionCode,
                        ParcelFileDescriptor newState) throws IOException {
    // This is the same lock as onBackup, so a restore never overlaps a backup.
    synchronized ("results") {
      Log.i("de.torlerel.stoppUhr", "onRestore");
      super.onRestore(data, appVersionCode, newState);
    }
  }
}
