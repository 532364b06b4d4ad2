/*
 * Edits the shift stored for one user on one day. onCreate reads the date, user and a repeat count
 * ("multi") from the launching intent, loads any existing shift through DBHandler_Shifts and fills
 * the form, and the category button opens CategoryList with request code 1, whose result
 * onActivityResult applies. SaveShift writes the record as an add or an update, then repeats it
 * over the following days when multi > 1. It mirrors each write to the calendar through
 * myGoogleCalendar only when the "google_calendar_sync" preference is on and WRITE_CALENDAR is
 * granted, and then refreshes the home-screen widgets. Save and delete finish the activity with a
 * "needsRefresh" extra for the caller.
 */
package com.dravonex.myshifts_pro.shifts;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.Widget1;
import com.dravonex.myshifts_pro.Widget2;
import com.dravonex.myshifts_pro.Widget2_line;
import com.dravonex.myshifts_pro.Widget3;
import com.dravonex.myshifts_pro.Widget3_line;
import com.dravonex.myshifts_pro.Widget4;
import com.dravonex.myshifts_pro.Widget4_line;
import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.googleCalendar.myGoogleCalendar;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myShift;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Form state lives in fields rather than views: onCreate fills them, the listeners change ShiftID,
 * multi and RealEnd, and SaveShift reads the visible text fields together with these values when
 * it writes.
 */
public class ShiftEditor extends Activity {

    public ActionBar actionBar;
    /**
     * newRecord is true when no shift exists yet for the date, which decides between addShift and
     * updateShift in SaveShift and between confirming and just returning in DoDelete.
     */
    public boolean newRecord, dont_save_now;
    /**
     * RecID is the row id of the loaded shift (-1 when new), ShiftID is the selected category id
     * (-1 when none), Flags uses bit value 1 to mark extra hours, and multi is the number of
     * consecutive days to write starting at day/month/year.
     */
    int UserID, day, month, year, RecID, ShiftID, Hours, Flags, multi;
    DBHandler_Shifts db_shifts;
    /**
     * Hmer holds the date as a yyyyMMdd string built with "%04d%02d%02d", so year 2014, month 3,
     * day 7 becomes "20140307"; RealEnd holds an "HH:mm" time or an empty string when no category
     * is set.
     */
    public String Hmer, StartStopTime, Sxolia, RealEnd;

    ArrayList<myCategory> categoriesList;

    /**
     * Calendar event id of the loaded shift, handed to deleteFromCalendar and updateToCalendar; it
     * keeps the long default 0 when the date had no stored shift.
     */
    private long currentGoogleId;

    @Override
    protected void attachBaseContext(Context base) {
        // The activity's base context is whatever LocaleHelper.onAttach returns for the given
        // context, so every resource lookup below goes through that wrapped context.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * For seven widget provider classes in turn, it asks AppWidgetManager for the ids of their
     * placed instances and broadcasts ACTION_APPWIDGET_UPDATE with those ids to that provider; a
     * provider with no placed widgets gets an empty id array. The work is posted through
     * runOnUiThread.
     */
    void UpdateWidget() {
        final Context context = this;
        runOnUiThread(new Runnable() {
            public void run() {

                Intent updateIntent = new Intent(context, Widget1.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                int[] appWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(), Widget1.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                sendBroadcast(updateIntent);

                updateIntent = new Intent(context, Widget2.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                appWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(), Widget2.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                sendBroadcast(updateIntent);

                updateIntent = new Intent(context, Widget3.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                appWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(), Widget3.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                sendBroadcast(updateIntent);

                updateIntent = new Intent(context, Widget4.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                appWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(), Widget4.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                sendBroadcast(updateIntent);

                updateIntent = new Intent(context, Widget2_line.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                appWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(), Widget2_line.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                sendBroadcast(updateIntent);

                updateIntent = new Intent(context, Widget3_line.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                appWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(), Widget3_line.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                sendBroadcast(updateIntent);

                updateIntent = new Intent(context, Widget4_line.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                appWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(), Widget4_line.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                sendBroadcast(updateIntent);
            }
        });
    }

    /**
     * For a stored shift it asks for confirmation before deleting anything, while a record that
     * was never saved has nothing to delete, so it finishes at once with needsRefresh false.
     */
    void DoDelete() {
        dont_save_now = true;
        if (!newRecord) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.menu_delete);
            alert.setMessage(R.string.are_you_sure);

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ShiftEditor.this);
                    // Only UserID 1 has its calendar event removed; for other users, or without
                    // permission, only the database row is deleted.
                    if (UserID == 1 && settings.getBoolean("google_calendar_sync", false)) {
                        if (ActivityCompat.checkSelfPermission(ShiftEditor.this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            Log.e(getClass().getSimpleName(), "No permission to do this");
                        } else {
                            try {
                                myGoogleCalendar google = new myGoogleCalendar();
                                google.deleteFromCalendar(ShiftEditor.this, currentGoogleId);
                            } catch (Exception ex) {
                                Log.e("ShiftEditor", "Error:" + ex.toString());
                            }
                        }
                    }

                    // The row is deleted even when the calendar removal was skipped or threw,
                    // because that failure is only logged.
                    db_shifts.deleteShift(RecID);

                    UpdateWidget();

                    Intent result = new Intent(ShiftEditor.this, Shifts.class);
                    result.putExtra("needsRefresh", true);
                    setResult(Activity.RESULT_OK, result);
                    finish();

                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled - do nothing
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } else {
            // nothing - just return result
            Intent result = new Intent(this, Shifts.class);
            result.putExtra("needsRefresh", false);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    /**
     * Writes the form and then closes, always reporting needsRefresh true so the caller reloads
     * its list.
     */
    void DoSave() {
        SaveShift();
        dont_save_now = true;
        Intent result = new Intent(this, Shifts.class);
        result.putExtra("needsRefresh", true);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Builds the shift from the on-screen start/stop text, notes and real-end button text plus the
     * field values, stores it as new or updated, optionally copies it to the following days, and
     * refreshes widgets once at the end.
     */
    private void SaveShift() {
        TextView txtStartStopTime = (TextView) findViewById(R.id.shift_StartStopTime);
        EditText txtSxolia = (EditText) findViewById(R.id.shift_sxolia);
        Button txtRealEnd = (Button) findViewById(R.id.shift_real_end);
        CheckBox extraHours = (CheckBox) findViewById(R.id.extraHours);

        // set flags var
        Flags = 0;
        // When extra hours is unchecked the button text is forced to "00:00" before it is read
        // below, so a shift without the flag is stored with a real end of "00:00".
        if (extraHours.isChecked())
            Flags |= 1;
        else
            txtRealEnd.setText("00:00");

        // A new row is built with id 0 and GoogleId 0L; GoogleId then becomes the id returned by
        // addToCalendar, or stays 0 when sync is off, permission is missing or the call throws, so
        // the database insert happens in every case.
        if (newRecord) {
            myShift shift = new myShift(0, UserID, Hmer, ShiftID, txtStartStopTime.getText().toString(),
                    Hours, Flags, txtSxolia.getText().toString(), txtRealEnd.getText().toString(), 0L);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            if (settings.getBoolean("google_calendar_sync", false)) {
                if (ActivityCompat.checkSelfPermission(ShiftEditor.this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(getClass().getSimpleName(), "No permission to do this");
                    shift.GoogleId = 0;
                } else {
                    try {
                        myGoogleCalendar google = new myGoogleCalendar();
                        shift.GoogleId = google.addToCalendar(this, shift);
                    } catch (Exception ex) {
                        shift.GoogleId = 0;
                        Log.e("ShiftEditor", "Error:" + ex.toString());
                    }
                }
            } else {
                shift.GoogleId = 0;
            }

            db_shifts.addShift(shift);
        } else {
            // The update keeps RecID and currentGoogleId so that updateToCalendar and updateShift
            // target the existing event and row; calendar failures are only logged and the
            // database update still runs.
            myShift shift = new myShift(RecID, UserID, Hmer, ShiftID, txtStartStopTime.getText().toString(),
                    Hours, Flags, txtSxolia.getText().toString(), txtRealEnd.getText().toString(), currentGoogleId);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            if (settings.getBoolean("google_calendar_sync", false)) {
                if (ActivityCompat.checkSelfPermission(ShiftEditor.this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(getClass().getSimpleName(), "No permission to do this");
                } else {
                    try {
                        myGoogleCalendar google = new myGoogleCalendar();
                        google.updateToCalendar(this, shift);
                    } catch (Exception ex) {
                        Log.e("ShiftEditor", "Error:" + ex.toString());
                    }
                }
            }

            db_shifts.updateShift(shift);
        }

        // Set multi shift
        if (multi > 1) {
            // temps
            int tempDay = day, tempMonth = month, tempYear = year;
            // save the shift to each following day
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // The loop starts at 1 because the first day was already written above, so multi 3
            // writes two more days. The date rolls over by month length: 30 April 2023 with multi
            // 3 steps to day 31, which is over 30, so it moves to 1 May and then 2 May. 31
            // December moves to 1 January of the next year.
            for (int i = 1; i < multi; i++) {

                tempDay++;
                int maxDay = GetMaxDays(tempMonth, tempYear);

                if (tempDay > maxDay) {
                    tempMonth++;
                    if (tempMonth > 12) {
                        tempMonth = 1;
                        tempYear++;
                        tempDay = 1;
                    } else
                        tempDay = 1;
                }

                // Hmer is overwritten for each copied day, so after the loop the field holds the
                // last written date rather than the one the editor opened with.
                Hmer = String.format("%04d%02d%02d", tempYear, tempMonth, tempDay);

                // Check if there is a shift
                myShift check_shift = db_shifts.getShiftByDate(tempDay, tempMonth, tempYear, UserID);
                // An existing shift on the target day is replaced. Its calendar event is removed
                // only when it belongs to user 1 and sync is on, and its row is deleted before the
                // new one is inserted, leaving one shift per day for the user.
                if (check_shift != null) {
                    if (check_shift.UserId == 1 && settings.getBoolean("google_calendar_sync", false)) {
                        if (ActivityCompat.checkSelfPermission(ShiftEditor.this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            Log.e(getClass().getSimpleName(), "No permission to do this");
                        } else {
                            try {
                                myGoogleCalendar google = new myGoogleCalendar();
                                google.deleteFromCalendar(this, check_shift.GoogleId);
                            } catch (Exception ex) {
                                Log.e("ShiftEditor", "Error:" + ex.toString());
                            }
                        }
                    }

                    db_shifts.deleteShift(check_shift.id);
                }

                // Each copy reuses the same category, times, flags, notes and real end as the
                // first day and gets its own calendar event id in the same way as a new record.
                myShift shift = new myShift(0, UserID, Hmer, ShiftID, txtStartStopTime.getText().toString(),
                        Hours, Flags, txtSxolia.getText().toString(), txtRealEnd.getText().toString(), 0L);

                if (settings.getBoolean("google_calendar_sync", false)) {
                    if (ActivityCompat.checkSelfPermission(ShiftEditor.this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                        Log.e(getClass().getSimpleName(), "No permission to do this");
                        shift.GoogleId = 0;
                    } else {
                        try {
                            myGoogleCalendar google = new myGoogleCalendar();
                            shift.GoogleId = google.addToCalendar(this, shift);
                        } catch (Exception ex) {
                            shift.GoogleId = 0;
                            Log.e("ShiftEditor", "Error:" + ex.toString());
                        }
                    }
                } else {
                    shift.GoogleId = 0;
                }

                db_shifts.addShift(shift);
            }
        }

        UpdateWidget();
    }

    /**
     * Returns the length of a month using the Gregorian leap rule: February has 29 days in 2024
     * and 2000 but 28 in 1900 and 2023. A month outside 1 to 12 yields 1, so the day-rollover loop
     * in SaveShift moves to the next month after a single day.
     */
    public int GetMaxDays(int month, int year) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                if (((year % 4 == 0) && ((year % 100) != 0)) || ((year % 400) == 0)) {
                    return 29;
                } else {
                    return 28;
                }
            default:
                return 1;
        }
    }

    /**
     * Joins the context's locale date format and time format of the same Date with a single space.
     */
    String DateToStr(Context context, Date theDate) {
        String s = DateFormat.getDateFormat(context).format(theDate);
        String s1 = DateFormat.getTimeFormat(context).format(theDate);
        return s + " " + s1;
    }

    /**
     * Uses reflection on ViewConfiguration's private static "sHasPermanentMenuKey" field and sets
     * it to false on the current configuration, so the action bar treats the device as having no
     * hardware menu key and shows its overflow button. If the field cannot be found or set,
     * getDeclaredField or setBoolean throws and the stack trace is printed without stopping the
     * activity.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is used by both CategoryList launches in onCreate, so every category pick
        // arrives here.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            boolean select_record = data.getBooleanExtra("select_record", false);
            if (select_record) {
                // The result carries the category id, a "multi" count defaulting to 1 (which
                // replaces the one from the launching intent), and Code, Title, StartTime and
                // StopTime strings for display.
                ShiftID = data.getIntExtra("id", -1);

                multi = data.getIntExtra("multi", 1);

                Button btnShift = (Button) findViewById(R.id.shift_category);
                TextView txtStartStopTime = (TextView) findViewById(R.id.shift_StartStopTime);
                CheckBox extraHours = (CheckBox) findViewById(R.id.extraHours);

                // A category is now chosen, so the extra-hours checkbox, hidden for shifts without
                // a category, becomes usable.
                extraHours.setVisibility(View.VISIBLE);

                // The label is "Code - Title" when the category has a non-empty code and just the
                // title otherwise, the same rule onCreate uses.
                if (data.getStringExtra("Code").length() > 0)
                    btnShift.setText(data.getStringExtra("Code") + " - " + data.getStringExtra("Title"));
                else
                    btnShift.setText(data.getStringExtra("Title"));
                txtStartStopTime.setText(data.getStringExtra("StartTime") + " - " + data.getStringExtra("StopTime"));

                // A multi-day request skips manual saving: the shift is written across all days
                // and the editor closes as soon as the category is picked.
                if (multi > 1)
                    DoSave();

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shift_editor, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Save and delete each end the activity through their own result path, whereas Home/Up
        // finishes without calling setResult, so the caller receives Activity's default
        // RESULT_CANCELED and nothing is saved.
        switch (id) {
            case R.id.menu_save:
                DoSave();
                return true;
            case R.id.menu_delete:
                DoDelete();
                return true;
            case android.R.id.home:
                dont_save_now = true;
                finish();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Computes the minutes between the category's stop time and RealEnd and writes them to the
     * sum_extra_hours label, treating a real end earlier than the stop time as past midnight. With
     * stop 22:00 and real end 23:30 the result is 90. With real end 01:00 it is 1440 + 60 - 1320 =
     * 180.
     */
    void UpdateExtraMinutes() {

        // get category
        myCategory category = db_shifts.getCategory(ShiftID);

        // getCategory is expected to return a category with id -1 when ShiftID matches none, in
        // which case start and stop fall back to "00:00".
        String strStartTime = "00:00", strStopTime = "00:00";
        if (category.id != -1) {
            strStartTime = category.StartTime;
            strStopTime = category.StopTime;
        }

        String strRealEnd = RealEnd;

        String[] strStartTimeParts = strStartTime.split(":");
        String[] strStopTimeParts = strStopTime.split(":");
        String[] strRealEndParts = strRealEnd.split(":");

        int total_minutes = 0;
        int lt_start = 0, lt_stop = 0, lt_realend = 0;

        // Get Login time
        int hour = 0, minute = 0;
        // Parsing runs in sequence inside one try, so a bad value leaves that minute total and
        // every later one at 0; an empty RealEnd splits into one empty part, fails to parse and
        // counts as 00:00.
        try {
            hour = Integer.parseInt(strStartTimeParts[0]);
            minute = Integer.parseInt(strStartTimeParts[1]);
            lt_start = hour * 60 + minute;
            hour = Integer.parseInt(strStopTimeParts[0]);
            minute = Integer.parseInt(strStopTimeParts[1]);
            lt_stop = hour * 60 + minute;
            hour = Integer.parseInt(strRealEndParts[0]);
            minute = Integer.parseInt(strRealEndParts[1]);
            lt_realend = hour * 60 + minute;
        } catch (Exception e) {
            Log.e("Parse error", e.toString());
        }

        // An equal real end and stop time leaves total_minutes at 0.
        if (lt_realend > lt_stop)
            total_minutes = lt_realend - lt_stop;
        else if (lt_realend < lt_stop) {
            // A stop time of 15:00 with a real end of 14:00 first gives 1440 + 840 - 900 = 1380,
            // which is over 480, so it falls back to 840 - 900 = -60.
            total_minutes = 1440 + lt_realend - lt_stop;
            // more than 8 hours past midnight counts as leaving early, not overtime
            if (total_minutes > 480)
                total_minutes = lt_realend - lt_stop;
        }

        TextView sumExtraHours = (TextView) findViewById(R.id.sum_extra_hours);
        // A negative result is shown as zero overtime with the raw figure in brackets, for example
        // "0 (-60 minutes)" with the localized word for minutes.
        if (total_minutes < 0) {
            sumExtraHours.setText("0 (" + String.valueOf(total_minutes) + " " + getResources().getString(R.string.minutes) + ")");
        } else {
            sumExtraHours.setText(String.valueOf(total_minutes) + " " + getResources().getString(R.string.minutes));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString((R.string.app_name)));
            actionBar.setDisplayHomeAsUpEnabled(true);

            getOverflowMenu();
        }

        // The layout must be set before any findViewById call below; the action bar setup above
        // does not touch views.
        setContentView(R.layout.shift_editor);

        dont_save_now = true;

        setTitle(R.string.app_name);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.getInt("back_image", 8);

        getApplication().getBaseContext();

        db_shifts = DBHandler_Shifts.getInstance(this);

        // Opening the writable database creates or upgrades it, and InitDB is run on it before any
        // shift or category query in this method.
        SQLiteDatabase db = db_shifts.getWritableDatabase();
        DBHandler_Shifts.InitDB(db);

        dont_save_now = false;

        // Default Values
        newRecord = true;
        // The "user_id" preference is stored as a string and parsed here; it only applies when the
        // intent has no extras, since otherwise the "user" extra (default 1) replaces it.
        UserID = Integer.parseInt(sharedPrefs.getString("user_id", "1"));
        Hmer = "";
        ShiftID = -1;
        RecID = -1;
        multi = 1;
        StartStopTime = "";
        Flags = 0;
        Sxolia = "";
        RealEnd = "00:00";

        CheckBox extraHours = (CheckBox) findViewById(R.id.extraHours);
        extraHours.setVisibility(View.INVISIBLE);

        // Without extras, day, month and year stay 0 and no lookup runs, so the form opens empty
        // as a new record with an empty Hmer.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            UserID = extras.getInt("user", 1);
            day = extras.getInt("day", 1);
            month = extras.getInt("month", 1);
            year = extras.getInt("year", 2014);
            multi = extras.getInt("multi", 1);

            if (actionBar != null) {
                actionBar.setSubtitle(extras.getString("full_date"));
            }

            // At most one shift per user per date is expected, so a null result means a new record
            // for that date.
            myShift shift_to_modify = db_shifts.getShiftByDate(day, month, year, UserID);

            if (shift_to_modify == null) {// Create new
                newRecord = true;
                Hmer = String.format("%04d%02d%02d", year, month, day);
            } else { // update existing
                newRecord = false;
                RecID = shift_to_modify.id;
                Flags = shift_to_modify.Flags;
                Sxolia = shift_to_modify.Sxolia;
                Hmer = shift_to_modify.Hmer;
                ShiftID = shift_to_modify.Shift;
                Hours = shift_to_modify.Hours;
                StartStopTime = shift_to_modify.StartStopTime;
                RealEnd = shift_to_modify.RealEnd;
                currentGoogleId = shift_to_modify.GoogleId;

                // The extra-hours checkbox only becomes visible for a loaded shift that has a
                // category, since overtime is measured against the category's stop time.
                if (ShiftID != -1) {
                    extraHours.setVisibility(View.VISIBLE);
                }
            }
        }

        final Button txtRealEnd = (Button) findViewById(R.id.shift_real_end);
        final TextView txtStrRealEnd = (TextView) findViewById(R.id.str_shift_real_end);
        TextView sumExtraHours = (TextView) findViewById(R.id.sum_extra_hours);

        // Bit value 1 of the stored Flags restores the checked box and shows the real-end button
        // and minutes label; UpdateExtraMinutes runs here on the stored RealEnd, which the
        // category block below leaves unchanged while the flag is set and RealEnd is not empty.
        if ((Flags & 1) == 1) { // CheckBox is checked!
            extraHours.setChecked(true);
            // recalculate minutes
            UpdateExtraMinutes();

            txtStrRealEnd.setVisibility(View.VISIBLE);
            txtRealEnd.setVisibility(View.VISIBLE);
            sumExtraHours.setVisibility(View.VISIBLE);
        } else {
            extraHours.setChecked(false);
            txtStrRealEnd.setVisibility(View.INVISIBLE);
            txtRealEnd.setVisibility(View.INVISIBLE);
            sumExtraHours.setVisibility(View.INVISIBLE);
        }

        // Checking the box sets RealEnd to the category's stop time (or "00:00" without one), so
        // overtime starts at 0 minutes; unchecking only hides the controls, and SaveShift resets
        // the stored real end to "00:00".
        extraHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox extraHours = (CheckBox) v;
                if (extraHours.isChecked()) {
                    // set shift end time as real end
                    RealEnd = "00:00";

                    myCategory category = db_shifts.getCategory(ShiftID);

                    if (category.id != -1) {
                        RealEnd = category.StopTime;
                    }

                    Button txtRealEnd = (Button) findViewById(R.id.shift_real_end);
                    txtRealEnd.setText(RealEnd);

                    TextView sumExtraHours = (TextView) findViewById(R.id.sum_extra_hours);
                    sumExtraHours.setText("0 " + getResources().getString((R.string.minutes)));

                    TextView txtStrRealEnd = (TextView) findViewById(R.id.str_shift_real_end);
                    txtStrRealEnd.setVisibility(View.VISIBLE);
                    txtRealEnd.setVisibility(View.VISIBLE);
                    sumExtraHours.setVisibility(View.VISIBLE);

                } else {
                    RealEnd = "00:00";
                    Button txtRealEnd = (Button) findViewById(R.id.shift_real_end);

                    TextView txtStrRealEnd = (TextView) findViewById(R.id.str_shift_real_end);
                    TextView sumExtraHours = (TextView) findViewById(R.id.sum_extra_hours);
                    txtStrRealEnd.setVisibility(View.INVISIBLE);
                    txtRealEnd.setVisibility(View.INVISIBLE);
                    sumExtraHours.setVisibility(View.INVISIBLE);
                }
            }
        });

        // time picker for the real end time
        TimePickerDialog.OnTimeSetListener otsl_realend = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The picked time is formatted as zero-padded 24-hour "HH:mm", so 7:05 becomes
                // "07:05", which is the format UpdateExtraMinutes and the click handler below
                // parse.
                Button txtRealEnd = (Button) findViewById(R.id.shift_real_end);

                Calendar calendar = new GregorianCalendar();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay); //set the hour value
                calendar.set(Calendar.MINUTE, minute); //set the minute value

                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                Date date = calendar.getTime();
                RealEnd = df.format(date);

                txtRealEnd.setText(RealEnd);

                UpdateExtraMinutes();
            }
        };

        // The picker opens at the time currently on the button, in 24-hour mode, and hands the
        // chosen time to otsl_realend.
        txtRealEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button txtRealEnd = (Button) findViewById(R.id.shift_real_end);

                String dateInString = txtRealEnd.getText().toString();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Calendar cal = Calendar.getInstance();

                Date date = null;
                // Text that is not HH:mm leaves the picker at the current time.
                try {
                    date = sdf.parse(dateInString);
                    cal.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                TimePickerDialog tpd = new TimePickerDialog(ShiftEditor.this, otsl_realend, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                tpd.show();
            }
        });

        // The same lookup drives both the category label and the default real end, so ShiftID must
        // already hold the loaded value at this point.
        final Button btnShift = (Button) findViewById(R.id.shift_category);
        // Get shift info
        myCategory category = db_shifts.getCategory(ShiftID);
        // Shift title
        if (category.id != -1) {
            // check if saved as real end
            if ((Flags & 1) != 1 || RealEnd.length() == 0) {
                // Without the extra-hours flag, or with an empty stored value, the real end shown
                // defaults to the category's stop time, so checking the box later starts from zero
                // overtime.
                RealEnd = category.StopTime;
            }

            if (category.Code.length() > 0)
                btnShift.setText(category.Code + " - " + category.Title);
            else
                btnShift.setText(category.Title);
        } else {
            // With no category, RealEnd becomes empty; UpdateExtraMinutes then fails to parse it
            // and counts it as midnight.
            RealEnd = "";
            btnShift.setText(getResources().getString(R.string.select_shift));
        }

        // listener
        btnShift.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens CategoryList in selection mode for this user, and the pick comes back
                // through onActivityResult with request code 1.
                Intent categoryList = new Intent(ShiftEditor.this, CategoryList.class);
                categoryList.putExtra("select_record", true);
                categoryList.putExtra("caller", "ShiftEditor");
                categoryList.putExtra("user", UserID);
                startActivityForResult(categoryList, 1);
            }
        });

        TextView txtStartStopTime = (TextView) findViewById(R.id.shift_StartStopTime);
        EditText txtSxolia = (EditText) findViewById(R.id.shift_sxolia);

        // The loaded text is put into the views, because SaveShift reads these views rather than
        // the StartStopTime and Sxolia fields.
        txtStartStopTime.setText(StartStopTime);
        txtSxolia.setText(Sxolia);
        txtRealEnd.setText(RealEnd);

        if (multi > 1) {
            // if multi
            Intent categoryList = new Intent(ShiftEditor.this, CategoryList.class);
            // When several days were requested the category picker opens straight away, and the
            // "multi" value it returns then drives the immediate save in onActivityResult.
            categoryList.putExtra("select_record", true);
            categoryList.putExtra("multi", multi);
            categoryList.putExtra("caller", "ShiftEditor");
            categoryList.putExtra("user", UserID);
            startActivityForResult(categoryList, 1);
        }
    }

}
