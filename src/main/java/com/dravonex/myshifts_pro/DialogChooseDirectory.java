/*
 * Lets the user walk folders one level at a time inside an AlertDialog and reports the folder
 * being shown when OK is pressed. The constructor builds and shows the dialog itself. The current
 * folder lives in the mutable field dir: row taps replace it, fill() redraws the rows and title
 * from it, and the OK listener reads it at press time. fill() sets the dialog's title, so it can
 * only run once dialog has been assigned.
 */
package com.dravonex.myshifts_pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows a dialog in which the user walks the folders, starting at startDir (external storage when
 * null), and picks one. OK hands the shown folder's path to the Result; Cancel calls nothing.
 */
public class DialogChooseDirectory {
    public interface Result {
        void onChooseDirectory(String dir);
    }

    /**
     * The folder on screen. It starts at startDir, each row tap moves it, and OK reads it.
     */
    private File dir;
    private final String title;
    private final ArrayAdapter<String> adapter;
    private final AlertDialog dialog;

    public DialogChooseDirectory(Context context, final Result result, String startDir, String title) {
        this.title = title;
        // A null startDir falls back to the external storage root.
        dir = (startDir == null) ? Environment.getExternalStorageDirectory() : new File(startDir);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The list view only exists once the dialog is shown, so the real row-tap listener is
        // installed after show() below.
        builder.setAdapter(adapter, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // OK reports the absolute path of whatever folder is on screen at that moment,
                // including the start folder if nothing was tapped.
                result.onChooseDirectory(dir.getAbsolutePath());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        // Rows and the path title are filled before the first show, so the dialog never appears
        // empty.
        fill();
        dialog.show();

        // A tap on a row opens that folder ("..": the parent) and keeps the dialog open.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                // ".." is only offered when a parent exists, so getParentFile() is not null here.
                // Example: on /storage/emulated/0, tapping "Download" gives
                // /storage/emulated/0/Download.
                dir = name.equals("..") ? dir.getParentFile() : new File(dir, name);
                fill();
            }
        });
    }

    private void fill() {
        adapter.clear();
        // At the filesystem root there is no parent, so no ".." row is added.
        if (dir.getParentFile() != null) adapter.add("..");
        File[] folders = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        // listFiles returns null when the folder can't be listed; then only ".." (if any) is
        // shown.
        if (folders != null) {
            // File ordering compares path names, so subfolders appear in name order.
            Arrays.sort(folders);
            for (File f : folders) adapter.add(f.getName());
        }
        // The title carries the full path, so the user can see where the list is.
        dialog.setTitle(title + ": " + dir.getAbsolutePath());
    }
}
