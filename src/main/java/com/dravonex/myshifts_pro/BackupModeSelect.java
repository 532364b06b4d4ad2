/*
 * Presents a chooser of storage targets for a database backup or restore and reports the choice
 * back to the activity that started it. onCreate reads the incoming "mode" extra only to pick the
 * action bar subtitle, then wires five image buttons. Each button sets RESULT_OK with an intent
 * whose "mode" extra names the target, then closes the screen. The outgoing "mode" reuses the
 * incoming key with a different meaning, and the caller only receives it when it started this
 * screen for a result.
 */
package com.dravonex.myshifts_pro;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.dravonex.myshifts_pro.helpers.LocaleHelper;

import java.lang.reflect.Field;

public class BackupModeSelect extends Activity {

    ActionBar actionBar;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Forces the action bar to show an overflow button by using reflection to clear the private
     * static ViewConfiguration field sHasPermanentMenuKey, which records whether the device has a
     * hardware menu key. Any exception, such as the field not being present or access being
     * refused, is printed and otherwise ignored, so the screen still opens.
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(false);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing "mode" key falls back to 1 and shows the backup subtitle, and any
                // value other than 1 shows the restore subtitle. With no extras at all, no
                // subtitle is set.
                int mode = extras.getInt("mode", 1);
                if (mode == 1) { // backup
                    actionBar.setSubtitle(getResources().getString(R.string.backup_db));
                } else { // restore
                    actionBar.setSubtitle(getResources().getString(R.string.restore_db));
                }
            }

            getOverflowMenu();
        }
        // The layout has to be inflated before the findViewById calls below, which would otherwise
        // return null and fail at setOnClickListener.
        setContentView(R.layout.backup_mode_select);

        ImageView btn_sd = (ImageView) findViewById(R.id.btn_sd);
        btn_sd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackupModeSelect.this, MainMenu.class);
                // Result values per button: 1 for btn_sd, 2 for btn_dropbox, 3 for btn_onedrive, 4
                // for btn_gdrive and 5 for btn_box.
                intent.putExtra("mode", 1);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        ImageView btn_dropbox = (ImageView) findViewById(R.id.btn_dropbox);
        btn_dropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackupModeSelect.this, MainMenu.class);
                intent.putExtra("mode", 2);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        ImageView btn_onedrive = (ImageView) findViewById(R.id.btn_onedrive);
        btn_onedrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackupModeSelect.this, MainMenu.class);
                intent.putExtra("mode", 3);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        ImageView btn_gdrive = (ImageView) findViewById(R.id.btn_gdrive);
        btn_gdrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackupModeSelect.this, MainMenu.class);
                intent.putExtra("mode", 4);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        ImageView btn_box = (ImageView) findViewById(R.id.btn_box);
        btn_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackupModeSelect.this, MainMenu.class);
                intent.putExtra("mode", 5);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
