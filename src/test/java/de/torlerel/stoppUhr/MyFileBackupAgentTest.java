/*
 * Checks that the manifest names MyFileBackupAgent as the backup agent and that, once created, its
 * dispatcher holds under FILES_BACKUP_KEY one helper whose file list is exactly the state file.
 * Private framework fields are read by reflection because no public getter exists.
 */
package de.torlerel.stoppUhr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFileBackupAgentTest {

    @Test
    public void manifestAgentBacksUpStateFile() {
        assertEquals(MyFileBackupAgent.class.getName(), App.context().getApplicationInfo().backupAgentName);
        MyFileBackupAgent agent = Robolectric.buildBackupAgent(MyFileBackupAgent.class).create().get();
        // mHelpers and mFiles are private framework field names; the test breaks if they change.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        BackupHelper helper = helpers.get(MyFileBackupAgent.FILES_BACKUP_KEY);
        assertArrayEquals(new String[] {StoppUhrActivity.FILENAME}, ReflectionHelpers.getField(helper, "mFiles"));
    }
}
