package com.dravonex.myshifts_pro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copies the raw database file between the app's database path and a folder under destinationPath
 * or sourcePath, always under the file name myShifts.
 */
public class DbExportImport {
    public static final String TAG = "com.dravonex.myshifts_pro.db.DbExportImport";

    public static final String PACKAGE_NAME = "com.dravonex.myshifts_pro";
    public static final String DATABASE_NAME = "myShifts";
    /**
     * Resolved once, when the class is loaded.
     */
    public static final File DATABASE_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "Backup_" + DATABASE_NAME);
    protected static final File IMPORT_FILE = new File(DATABASE_DIRECTORY, DATABASE_NAME);

    /**
     * Opens the database so that it exists and InitDB has run, then closes it so that the file is
     * not held open during the copy. Returns false only on IOException.
     */
    public static boolean exportDb(Context context, String destinationPath) {
        // Prepare the database for copying and make sure the database file is unlocked.
        SQLiteDatabase db = DBHandler_Shifts.getInstance(context).getWritableDatabase();
        DBHandler_Shifts.InitDB(db);
        db.close(); // close the database
        File data = new File(context.getDatabasePath(DATABASE_NAME).getAbsolutePath());
        File backupDir = new File(destinationPath);
        File backupDB = new File(backupDir, DATABASE_NAME);

        if (!backupDir.exists())
            backupDir.mkdirs();

        try {
            backupDB.createNewFile();
            // The source read here is data, the database file itself.
            copyFile(data, backupDB);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites the app's database file with sourcePath/myShifts. Returns false without touching
     * anything if that file is missing.
     */
    public static boolean restoreDb(Context context, String sourcePath) {
        // Prepare the database for copying and make sure the database file is unlocked.
        SQLiteDatabase db = DBHandler_Shifts.getInstance(context).getWritableDatabase();
        DBHandler_Shifts.InitDB(db);
        db.close(); // close the database

        File data = new File(context.getDatabasePath(DATABASE_NAME).getAbsolutePath());
        File importDB = new File(sourcePath, DATABASE_NAME);

        if (!importDB.exists()) { // Can't find the backup file
            Log.e(TAG, "File does not exist");
            return false;
        }

        try {
            // createNewFile does nothing when the file already exists; the copy then truncates it.
            data.createNewFile();
            copyFile(importDB, data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Copies a file to a new location on the device.
     *
     * @param src  The file to be copied.
     * @param dest The location to send the file.
     * @throws IOException Unable to copy the file.
     */
    private static void copyFile(final File src, final File dest) throws IOException {
        final FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dest).getChannel();
            // Copies from offset 0 into a destination that FileOutputStream has already truncated.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
