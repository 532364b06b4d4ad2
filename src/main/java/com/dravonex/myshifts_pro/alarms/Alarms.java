/*
 * Lists the stored alarms and holds a master on/off checkbox. onCreate loads the checkbox from the
 * default preferences key EnableAlarm and fills the list from the database. Tapping a row or
 * choosing add opens Alarm_Editor with request code 1, passing the row's fields as extras. A
 * RESULT_OK carrying needsRefresh reloads the list. On every pause the checkbox is stored back as
 * 1 or 0 and AlarmService is started.
 */
package com.dravonex.myshifts_pro.alarms;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Alarms extends Activity implements AdapterView.OnItemClickListener {

    public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
    /**
     * Header offset subtracted from list positions. At 0, positions map straight to indices in
     * myAlarms.
     */
    public int UseHeader = 0;
    public int SavedPos;
    public int ScrollPos;
    public CheckBox Alarm_checkbox;
    public boolean NotificationExists = false;
    public boolean multiSelect;
    public String orderBy;
    DBHandler_Shifts db_Alarms;

    ActionBar actionBar;

    /**
     * Static list replaced on each UpdateMyList. DoAlarmEditor reads rows from it by position.
     */
    static ArrayList<myAlarm> myAlarms = new ArrayList<>();

    AlarmAdapter alarmAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // add_new opens a blank editor; the 0 position is ignored for new records.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.add_new:
                DoAlarmEditor(0, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Forces the overflow menu to show even on devices with a hardware menu key
    private void getOverflowMenu() {

        // Same reflection as in Alarm_Editor. A missing field throws and only prints the stack
        // trace.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field fld = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey"); //$NON-NLS-1$
            if (fld != null) {
                fld.setAccessible(true);
                fld.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the checkbox as 1 or 0 and commits synchronously before starting AlarmService. The
     * service receives ignoreAlarm as the string "true".
     */
    @Override
    protected void onPause() {
        CheckBox alarm_enable = (CheckBox) findViewById(R.id.alarms_enabled);
        int EnableAlarm;
        if (alarm_enable.isChecked()) {
            EnableAlarm = 1;
        } else {
            EnableAlarm = 0;
        }
        // Save command to Preferences
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(Alarms.this).edit();
        settings.putInt("EnableAlarm", EnableAlarm);
        settings.commit();

        alarm_enable.setChecked(IntToBool(EnableAlarm));


        if (EnableAlarm == 1) {
            NotificationExists = true;
        } else {
            NotificationExists = false;
        }

        Intent intent_service = new Intent(this, AlarmService.class);
        intent_service.putExtra("ignoreAlarm", "true");
        startService(intent_service);

        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setSubtitle(getResources().getString(R.string.alarm_settings));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        getOverflowMenu();

        setContentView(R.layout.activity_alarms);

        multiSelect = false;

        db_Alarms = DBHandler_Shifts.getInstance(this);
        DBHandler_Shifts.InitDB(db_Alarms.getWritableDatabase());

        // Display Alarm
        SharedPreferences settings_all = PreferenceManager.getDefaultSharedPreferences(Alarms.this);
        // The setting is stored as an int; the default 0 maps to unchecked.
        boolean EnableAlarm = IntToBool(settings_all.getInt("EnableAlarm", BoolToInt(false)));

        CheckBox alarm_enabled = (CheckBox) findViewById(R.id.alarms_enabled);
        alarm_enabled.setChecked(EnableAlarm);
        // End display Alarm

        UpdateMyList();
    }

    /**
     * Reloads all alarms, passing an empty string argument, and builds a new adapter. The first
     * visible position is read before the adapter is replaced and restored after, keeping the
     * scroll place.
     */
    public void UpdateMyList() {
        // Lets show the who list
        myAlarms = db_Alarms.getAllAlarms("");

        ListView AlarmList = (ListView) findViewById(R.id.AlarmList);
        ScrollPos = AlarmList.getFirstVisiblePosition();

        myAlarms.size();

        // multiSelect is set false in onCreate, so single choice is used unless it is changed.
        if (multiSelect)
            AlarmList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        else
            AlarmList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        alarmAdapter = new AlarmAdapter(Alarms.this, R.layout.list_row_alarms, myAlarms);

        AlarmList.setAdapter(alarmAdapter);

        AlarmList.setOnItemClickListener(Alarms.this);

        // Remember last scroll pos
        AlarmList.setSelection(ScrollPos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Editor exits through home set no result, so they trigger no reload.
        if (requestCode == 1) {// Select record
            if (resultCode == RESULT_OK) {
                boolean needsRefresh = data.getBooleanExtra("needsRefresh", false);
                if (needsRefresh) {
                    UpdateMyList();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_alarms, menu);
        return true;
    }

    /**
     * For existing rows, copies myAlarms[pos - UseHeader] into the extras keys that
     * Alarm_Editor.onCreate reads: date_time, title, id, flags, enabled, shift, code, fcolor and
     * bcolor.
     */
    public void DoAlarmEditor(int pos, boolean new_record) {

        Intent intent = new Intent(Alarms.this, Alarm_Editor.class);
        intent.putExtra("new_record", new_record);

        if (!new_record) {

            intent.putExtra("date_time", myAlarms.get(pos - UseHeader).datetime);
            intent.putExtra("title", myAlarms.get(pos - UseHeader).title);
            intent.putExtra("id", myAlarms.get(pos - UseHeader).id);

            intent.putExtra("flags", myAlarms.get(pos - UseHeader).flags);
            intent.putExtra("enabled", myAlarms.get(pos - UseHeader).enabled);
            intent.putExtra("shift", myAlarms.get(pos - UseHeader).shift);

            intent.putExtra("code", myAlarms.get(pos - UseHeader).Code);
            intent.putExtra("fcolor", myAlarms.get(pos - UseHeader).FColor);
            intent.putExtra("bcolor", myAlarms.get(pos - UseHeader).BColor);

        }

        startActivityForResult(intent, 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Equivalent to position >= UseHeader, so header rows are skipped; with 0, every row
        // opens.
        if (position > UseHeader - 1) {

            SavedPos = position;

            DoAlarmEditor(position, false);
        }

    }

    public int BoolToInt(boolean value) {
        if (value == true)
            return 1;
        else
            return 0;
    }

    /**
     * Any nonzero value is true.
     */
    public boolean IntToBool(int value) {
        if (value == 0)
            return false;
        else
            return true;
    }
}
