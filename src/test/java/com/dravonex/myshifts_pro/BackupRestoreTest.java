/*
 * Drives backup and restore through MainMenu and BackupModeSelect the way a user would. Cloud
 * files are expected under a temporary folder named by the cloudstorage.root property, and folder
 * backups go through DialogChooseDirectory on external storage. Each test records the note "kept"
 * before backing up, adds a later note, restores, and checks that only "kept" remains, together
 * with the widget update broadcasts. Cloud work ends in a toast from a worker thread, so those
 * tests poll the main looper for the toast.
 */
package com.dravonex.myshifts_pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravonex.myshifts_pro.models.myNote;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore: choose backup or restore, folder backup and restore, cloud backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * A new empty folder for every test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    private MainMenu menu;

    @Before
    public void setUp() {
        // The property is set before MainMenu is built and cleared in tearDown, so later test
        // classes don't inherit it.
        System.setProperty("cloudstorage.root", cloud.getRoot().getPath());
        Host.freshDb();
        // Marks the first run as done before building MainMenu.
        Host.firstRunDone();
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // "kept" is the one note that every backup must carry and every restore must bring back.
        Host.freshDb().addNote(new myNote(0, "kept", "backed up", "2024-01-01 10:00", 1, 0));
    }

    @After
    public void tearDown() {
        System.clearProperty("cloudstorage.root");
    }

    private static String text(int id) {
        return Host.app().getString(id);
    }

    /** The note titles a fresh database helper reads. */
    private static List<String> notes() {
        List<String> out = new ArrayList<>();
        for (myNote note : Host.freshDb().getAllNotes("")) out.add(note.getTitle());
        return out;
    }

    /** Runs the main looper until the worker thread's last toast is one of these (bounded). */
    private static String awaitToast(String... ends) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round runs what the worker thread
        // posted to the main looper, then checks the newest toast.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String latest = ShadowToast.getTextOfLatestToast();
            if (Arrays.asList(ends).contains(latest)) return latest;
            Thread.sleep(20);
        }
        fail("no toast of " + Arrays.toString(ends) + ", last: " + ShadowToast.getTextOfLatestToast());
        // fail throws, so this return is never reached; Java still requires one.
        return null;
    }

    /** Opens BackupModeSelect from the request, taps a button and hands its result to MainMenu. */
    private void choose(ShadowActivity.IntentForResult request, int button) {
        Activity select = Robolectric.buildActivity(BackupModeSelect.class, request.intent).setup().get();
        select.findViewById(button).performClick();
        // Every choice button is expected to finish BackupModeSelect.
        assertTrue(select.isFinishing());
        // This clears the previous choice's toast, so awaitToast can't match a stale "backup_ok".
        ShadowToast.reset();
        // The result is delivered against the original request intent, which is how MainMenu gets
        // the matching request code.
        shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    }

    private File cloudFile(String service) {
        // The expected backup file for a service, under its folder in the temporary root.
        return new File(cloud.getRoot(), service + "/my_work_shifts/myShifts");
    }

    @Test
    public void backupTileAndMenusRouteTheFiveChoices() throws Exception {
        shadowOf(menu).clickMenuItem(R.id.menu_restore_db);
        ShadowActivity.IntentForResult restore = shadowOf(menu).getNextStartedActivityForResult();
        // Restore uses request code 2 and mode 2; backup uses 1 and 1.
        assertEquals(2, restore.requestCode);
        assertEquals(2, restore.intent.getIntExtra("mode", 0));
        shadowOf(menu).clickMenuItem(R.id.menu_backup_db);
        ShadowActivity.IntentForResult backup = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(1, backup.requestCode);
        assertEquals(1, backup.intent.getIntExtra("mode", 0));
        ((GridView) menu.findViewById(R.id.gridview)).performItemClick(null, 7, 7);
        ShadowActivity.IntentForResult tile = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(1, tile.requestCode);
        assertEquals(1, tile.intent.getIntExtra("mode", 0));

        choose(tile, R.id.btn_sd); // mode 1: the folder path, not supported from Android 11 on
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.not_supported) + "...", ShadowToast.getTextOfLatestToast());

        // Modes 2 to 5: Services 1 (Dropbox), 4 (OneDrive), 3 (Google Drive), 2 (Box).
        int[] buttons = {R.id.btn_dropbox, R.id.btn_onedrive, R.id.btn_gdrive, R.id.btn_box};
        String[] services = {"Dropbox", "OneDrive", "GoogleDrive", "Box"};
        for (int i = 0; i < buttons.length; i++) {
            // Checking for absence first proves that this choice wrote the file.
            assertFalse(services[i], cloudFile(services[i]).exists());
            choose(tile, buttons[i]);
            // Waiting for either outcome means a failure shows up as a mismatched message rather
            // than a timeout.
            assertEquals(text(R.string.backup_ok), awaitToast(text(R.string.backup_ok), text(R.string.backup_failed)));
            assertTrue(services[i], cloudFile(services[i]).isFile());
        }
    }

    /** Taps the folder's row in DialogChooseDirectory (which starts at external storage), then OK. */
    private static void chooseFolder(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        ListAdapter adapter = list.getAdapter();
        int row = 0;
        while (!name.equals(adapter.getItem(row))) row++;
        // The tap moves the dialog into the folder, and OK then reports that folder.
        list.performItemClick(null, row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the backup or restore work posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderBackupAndRestoreBringTheDataBack() {
        File folder = new File(Environment.getExternalStorageDirectory(), "backups");
        // mkdirs returning true shows the folder did not exist before.
        assertTrue(folder.mkdirs());
        menu.DoBackupSDNow();
        chooseFolder("backups");
        assertTrue(new File(folder, "myShifts").isFile());
        // A successful folder backup reports its folder path under the success text.
        assertEquals(text(R.string.backup_ok) + "\n" + folder.getAbsolutePath(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A note written after the backup, which the restore must drop.
        Host.freshDb().addNote(new myNote(0, "later", "after the backup", "2024-01-02 10:00", 1, 0));
        assertEquals(Arrays.asList("kept", "later"), notes());
        // Clears the broadcasts so that only the restore's widget updates are compared.
        shadowOf(Host.app()).clearBroadcastIntents();
        menu.DoRestoreSDNow();
        chooseFolder("backups");
        assertEquals(text(R.string.restore_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A restore sends the same widget updates MainMenuJobsTest expects from its own jobs.
        assertEquals(MainMenuJobsTest.WIDGETS, MainMenuJobsTest.widgetUpdates());
        assertEquals(Arrays.asList("kept"), notes());
    }

    @Test
    public void cloudBackupAndRestoreBringTheDataBack() throws Exception {
        shadowOf(menu).clickMenuItem(R.id.menu_backup_db);
        choose(shadowOf(menu).getNextStartedActivityForResult(), R.id.btn_gdrive);
        assertEquals(text(R.string.backup_ok), awaitToast(text(R.string.backup_ok), text(R.string.backup_failed)));

        Host.freshDb().addNote(new myNote(0, "later", "after the backup", "2024-01-02 10:00", 1, 0));
        shadowOf(Host.app()).clearBroadcastIntents();
        shadowOf(menu).clickMenuItem(R.id.menu_restore_db);
        choose(shadowOf(menu).getNextStartedActivityForResult(), R.id.btn_gdrive);
        assertEquals(text(R.string.restore_ok), awaitToast(text(R.string.restore_ok), text(R.string.restore_failed)));
        assertEquals(MainMenuJobsTest.WIDGETS, MainMenuJobsTest.widgetUpdates());
        assertEquals(Arrays.asList("kept"), notes());
    }

    @Test
    public void restoreWithoutABackupFailsAndKeepsTheData() throws Exception {
        // Nothing was ever backed up to Box here, so the cloud restore has no file to read.
        shadowOf(menu).clickMenuItem(R.id.menu_restore_db);
        choose(shadowOf(menu).getNextStartedActivityForResult(), R.id.btn_box);
        assertEquals(text(R.string.restore_failed), awaitToast(text(R.string.restore_ok), text(R.string.restore_failed)));

        // An empty folder holds no myShifts file, so the folder restore fails too.
        File empty = new File(Environment.getExternalStorageDirectory(), "empty");
        assertTrue(empty.mkdirs());
        menu.DoRestoreSDNow();
        chooseFolder("empty");
        assertEquals(text(R.string.restore_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither failed restore touched the database.
        assertEquals(Arrays.asList("kept"), notes());
    }
}
