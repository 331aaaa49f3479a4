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
    // FileBackupHelper resolves the state file inside the app's files directory.
    FileBackupHelper helper = new FileBackupHelper(this, StoppUhrActivity.FILENAME);
    addHelper(FILES_BACKUP_KEY, helper);
  }


  @Override
  public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                       ParcelFileDescriptor newState) throws IOException {
    // StoppUhrActivity reads and writes the state file under the same lock.
    synchronized (StoppUhrActivity.FILENAME) {
      Log.i("de.torlerel.stoppUhr", "onBackup");
      super.onBackup(oldState, data, newState);
    }
  }

  @Override
  public void onRestore(BackupDataInput data, int appVersionCode,
                        ParcelFileDescriptor newState) throws IOException {
    // This is the same lock as onBackup, so a restore never overlaps a backup.
    synchronized (StoppUhrActivity.FILENAME) {
      Log.i("de.torlerel.stoppUhr", "onRestore");
      super.onRestore(data, appVersionCode, newState);
    }
  }
}
