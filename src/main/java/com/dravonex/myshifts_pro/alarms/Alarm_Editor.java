/*
 * Creates or edits one alarm record. onCreate reads the alarm's fields from the launching intent's
 * extras, or uses defaults for a new record, and shows them in the form. For an existing alarm it
 * also cancels any pending broadcast registered for its HH:mm time. The shift button opens the
 * category list with request code 1, and onActivityResult copies the picked category into the
 * Selected* fields and the shift label. Saving reads the form back into the fields, packs the
 * checkboxes into a bit mask, inserts or updates the row, returns a refresh result to the caller
 * and asks the three widget types to redraw.
 */
package com.dravonex.myshifts_pro.alarms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.Widget2_line;
import com.dravonex.myshifts_pro.Widget3_line;
import com.dravonex.myshifts_pro.Widget4_line;
import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myAlarm;
import com.dravonex.myshifts_pro.models.myCategory;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Alarm_Editor extends Activity {

    /**
     * Shared database handler obtained in onCreate. It is used both for category lookups and for
     * alarm inserts, updates and deletes.
     */
    DBHandler_Shifts db_alarms;

    /**
     * Time text in "HH:mm" form, defaulting to "00:00". onCreate splits it on ':' and parses both
     * halves as integers.
     */
    public String DateTime;
    /**
     * Id of the chosen category, where -1 means none is chosen. SaveAlarm refuses to write while
     * it is still -1.
     */
    public int SelectedShift;
    public int SelectedFColor;
    public int SelectedBColor;
    public String SelectedCode;
    /**
     * Bit mask where 1 is vibrator, 2 is sound and 4 is increasing sound. New records start at 2.
     */
    public int Flags;
    public int Enabled;
    public String Title;
    public int id;

    public boolean UseVibrator;
    public boolean UseSounds;
    public boolean SoundInc;

    public boolean dont_save_now;
    /**
     * True unless the extras carry new_record=false. It decides between addAlarm and updateAlarm,
     * and whether deleting needs a confirmation.
     */
    public boolean newRecord;

    public ActionBar actionBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes the base context through LocaleHelper before anything else uses it, so resources
        // are loaded from the context that helper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to each of the three widget providers in turn. Each broadcast
     * carries the ids of that provider's placed widgets, so every instance redraws after an alarm
     * is written or deleted.
     */
    void UpdateWidget() {
        Intent intentWidget2 = new Intent(this, Widget2_line.class);
        intentWidget2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Ids are looked up per provider class, because a broadcast only reaches the widgets
        // listed in its own id array.
        int[] myWidgetIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), Widget2_line.class));
        intentWidget2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, myWidgetIds);

        sendBroadcast(intentWidget2);

        Intent intentWidget3 = new Intent(this, Widget3_line.class);
        intentWidget3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        myWidgetIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), Widget3_line.class));
        intentWidget3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, myWidgetIds);

        sendBroadcast(intentWidget3);

        Intent intentWidget4 = new Intent(this, Widget4_line.class);
        intentWidget4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        myWidgetIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), Widget4_line.class));
        intentWidget4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, myWidgetIds);

        sendBroadcast(intentWidget4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the category picker started by the shift button in onCreate.
        if (requestCode == 1) {// Select record
            if (resultCode == RESULT_OK) {
                Boolean needsRefresh = data.getBooleanExtra("needsRefresh", false);

                // select_record true means a row was picked; its id, code and colours come back as
                // extras.
                boolean use_record = data.getBooleanExtra("select_record", false);

                if (use_record) {
                    int id = data.getIntExtra("id", -1);
                    if (id != -1) {
                        SelectedShift = id;

                        SelectedCode = data.getStringExtra("Code");
                        SelectedFColor = data.getIntExtra("FColor", -1);
                        SelectedBColor = data.getIntExtra("BColor", -1);

                        TextView et_SelectedShift = findViewById(R.id.shift);
                        // The label is styled from the database row rather than the returned
                        // extras. A returned id of -1 is treated as not found and leaves the label
                        // unchanged.
                        myCategory selectedShift = db_alarms.getCategory(SelectedShift);
                        if (selectedShift.id != -1) {
                            et_SelectedShift.setTextColor(selectedShift.FColor);
                            et_SelectedShift.setBackgroundColor(selectedShift.BColor);
                            et_SelectedShift.setText(selectedShift.Code);
                        }

                        EditText Title = findViewById(R.id.alarm_title);
                        // Fills the title only when it is empty, so a typed title survives picking
                        // another shift.
                        if (Title.length() == 0) {
                            Title.setText(selectedShift.Title);
                        }

                        TextView DateTime = findViewById(R.id.alarm_date_time);
                        // Replaces the time with the category's start time. The time button later
                        // parses this text as HH:mm.
                        DateTime.setText(selectedShift.StartTime);


                        UpdateShift();
                    }
                }

                if (needsRefresh) {
                    UpdateShift();
                }
            }
        }
    }

    /**
     * Redraws the shift label from SelectedShift. A value of -1 clears the text; otherwise the
     * category is loaded and, when found, its colours and code are applied.
     */
    void UpdateShift() {
        TextView Shift_code = findViewById(R.id.shift);
        if (SelectedShift == -1) {
            Shift_code.setText("");
        } else {
            myCategory selectedShift = db_alarms.getCategory(SelectedShift);
            if (selectedShift.id != -1) {
                Shift_code.setTextColor(selectedShift.FColor);
                Shift_code.setBackgroundColor(selectedShift.BColor);
                Shift_code.setText(selectedShift.Code);
            }
        }
    }

    /**
     * Existing records are deleted only after a yes/no dialog. A new record has nothing stored, so
     * it just finishes with needsRefresh false.
     */
    void DoDelete() {
        dont_save_now = true;
        if (!newRecord) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Alarm_Editor.this);
            builder.setTitle(R.string.menu_delete);
            builder.setMessage(R.string.are_you_sure);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes by the id received in the extras when the editor was opened.
                    db_alarms.deleteAlarm(id);

                    Intent intent = new Intent(Alarm_Editor.this, Alarms.class);
                    intent.putExtra("needsRefresh", true);
                    // RESULT_OK with needsRefresh true makes Alarms reload its list in
                    // onActivityResult.
                    setResult(RESULT_OK, intent);

                    UpdateWidget();

                    finish();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Nothing was stored, so the caller is told it need not reload.
            Intent intent = new Intent(Alarm_Editor.this, Alarms.class);
            intent.putExtra("needsRefresh", false);
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Finishes only when SaveAlarm returns 0. On -1 the activity stays open behind the "select
     * shift" dialog.
     */
    void DoSave() {

        if (SaveAlarm() == 0) {
            dont_save_now = true;
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns -1 without writing when no shift is chosen, otherwise 0 after the insert or update.
     */
    private int SaveAlarm() {

        if (SelectedShift == -1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Alarm_Editor.this);
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(R.string.select_shift);

            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create().show();

            return -1;
        }

        // --- Save this Alarm ---
        EditText Title = findViewById(R.id.alarm_title);
        TextView DateTime = findViewById(R.id.alarm_date_time);
        // Keeps the label text, which comes either from the time picker or from the chosen shift's
        // start time.
        this.DateTime = DateTime.getText().toString();

        CheckBox use_vibrator = findViewById(R.id.use_vibrator);
        CheckBox use_sounds = findViewById(R.id.use_sounds);
        CheckBox sound_inc = findViewById(R.id.sound_inc);

        // Rebuilt from scratch on each save. For example, with vibrator and increasing sound
        // checked the mask is 1 | 4 = 5.
        Flags = 0;
        if (use_vibrator.isChecked())
            Flags |= 1;
        if (use_sounds.isChecked())
            Flags |= 2;
        if (sound_inc.isChecked())
            Flags |= 4;

        // An empty title becomes the time text, for example "07:30".
        if (Title.length() == 0) {
            Title.setText(DateTime.getText().toString());
        }


        CheckBox alarm_enabled = findViewById(R.id.alarm_enabled);
        if (alarm_enabled.isChecked())
            Enabled = 1;
        else
            Enabled = 0;

        // New records pass 0 as the id; updates pass the id taken from the extras.
        if (newRecord) {
            db_alarms.addAlarm(new myAlarm(0, Title.getText().toString(), this.DateTime, Flags, Enabled, SelectedShift, SelectedCode, SelectedFColor, SelectedBColor));
        } else {
            db_alarms.updateAlarm(new myAlarm(id, Title.getText().toString(), this.DateTime, Flags, Enabled, SelectedShift, SelectedCode, SelectedFColor, SelectedBColor));
        }

        // The result is set here, before DoSave calls finish, so the list activity receives it.
        Intent intent = new Intent(Alarm_Editor.this, Alarms.class);
        intent.putExtra("needsRefresh", true);
        setResult(RESULT_OK, intent);

        UpdateWidget();

        return 0;
    }

    /**
     * Joins the device's locale date format and time format with a single space between them.
     */
    String DateToStr(Context context, Date date) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        String dateStr = dateFormat.format(date);

        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        String timeStr = timeFormat.format(date);

        return dateStr + " " + timeStr;
    }

    // Forces the overflow menu to show even on devices with a hardware menu key
    private void getOverflowMenu() {

        // Sets ViewConfiguration's private static sHasPermanentMenuKey to false by reflection. If
        // the field does not exist, getDeclaredField throws, and the catch below only prints the
        // stack trace.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes without saving or setting a result. Save and delete return true directly,
        // and the break falls through to the final return true.
        switch (item.getItemId()) {
            case android.R.id.home:
                dont_save_now = true;
                finish();
                break;
            case R.id.menu_save:
                DoSave();
                return true;
            case R.id.menu_delete:
                DoDelete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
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

        setContentView(R.layout.alarm_editor);

        dont_save_now = true;

        setTitle(R.string.app_name);

        getApplication().getBaseContext();

        // Shared handler instance. InitDB runs on the writable database before any read in this
        // activity.
        db_alarms = DBHandler_Shifts.getInstance(this);
        DBHandler_Shifts.InitDB(db_alarms.getWritableDatabase());

        dont_save_now = false;

        //Get bundle DATA
        newRecord = true;

        // Defaults for a new alarm, overwritten below when the extras say new_record is false.
        DateTime = "00:00";
        Flags = 0;
        SelectedShift = -1;
        Enabled = 0;
        Title = "";

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key defaults to true, so an intent without this flag opens a blank alarm.
            newRecord = bundle.getBoolean("new_record", true);

            if (!newRecord) {
                id = bundle.getInt("id");
                DateTime = bundle.getString("date_time");
                Flags = bundle.getInt("flags");
                SelectedShift = bundle.getInt("shift");
                Enabled = bundle.getInt("enabled");
                Title = bundle.getString("title");

                SelectedCode = bundle.getString("code");
                SelectedFColor = bundle.getInt("fcolor");
                SelectedBColor = bundle.getInt("bcolor");

                // Cancel the pending alarm scheduled for this time, if any
                String[] dt = DateTime.split(":");
                // For example, "07:30" gives Hour 7 and Minute 30.
                int Hour = Integer.parseInt(dt[0]);
                int Minute = Integer.parseInt(dt[1]);

                long current_time = System.currentTimeMillis();
                java.util.Calendar current_calendar = java.util.Calendar.getInstance();
                current_calendar.setTimeInMillis(current_time);

                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTimeInMillis(current_time);

                calendar.set(java.util.Calendar.MILLISECOND, 0);
                calendar.set(java.util.Calendar.SECOND, 0);
                calendar.set(java.util.Calendar.MINUTE, Minute);
                calendar.set(java.util.Calendar.HOUR_OF_DAY, Hour);

                // Finds the next occurrence of the alarm time. If today's HH:mm is at or before
                // now it moves to tomorrow, so at 09:00 an alarm at 07:30 resolves to tomorrow
                // 07:30. The result is used only in the log text.
                if (calendar.before(current_calendar) || calendar.equals(current_calendar)) {
                    calendar.add(java.util.Calendar.DATE, 1);
                }
                // Calendar.MONTH is zero-based, so the logged month number is one below the
                // calendar month.
                String DebugStr = String.format("Alarm at %d-%d-%d time=%d:%d", calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

                Intent intent = new Intent(this, AlarmReceiver.class);
                // Encodes the time as a request code, so 07:30 becomes 730. PendingIntent matching
                // uses this code together with the AlarmReceiver intent, so it finds only a
                // broadcast registered under 730.
                int RequestCode = Hour * 100 + Minute;
                // FLAG_NO_CREATE returns null when no match exists, so probing never creates a new
                // PendingIntent.
                PendingIntent alarmUpIntent1 = PendingIntent.getBroadcast(this, RequestCode, intent, PendingIntent.FLAG_NO_CREATE);

                if (alarmUpIntent1 != null) {
                    // Fetches the matching PendingIntent, cancels it in AlarmManager, then cancels
                    // the PendingIntent itself so a later FLAG_NO_CREATE probe finds nothing.
                    alarmUpIntent1 = PendingIntent.getBroadcast(this, RequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Log.d(getClass().getSimpleName(), "canceling " + DebugStr);

                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    if (am != null) {
                        am.cancel(alarmUpIntent1);
                    }
                    alarmUpIntent1.cancel();


                }


            }
        }

        // New alarms start enabled with sound only (flag 2).
        if (newRecord) {
            Enabled = 1;
        }
        if (newRecord) {
            Flags = 2;
        }


        // --- Show Alarm Data ----
        TextView Datetime = findViewById(R.id.alarm_date_time);
        EditText Title1 = findViewById(R.id.alarm_title);
        CheckBox alarm_enabled = findViewById(R.id.alarm_enabled);
        // The booleans are only ever set to true here and otherwise keep their default of false.
        if ((Flags & 1) == 1) UseVibrator = true;
        if ((Flags & 2) == 2) UseSounds = true;
        if ((Flags & 4) == 4) SoundInc = true;
        CheckBox use_vibrator = findViewById(R.id.use_vibrator);
        CheckBox use_sounds = findViewById(R.id.use_sounds);
        CheckBox sound_inc = findViewById(R.id.sound_inc);
        use_vibrator.setChecked(UseVibrator);
        use_sounds.setChecked(UseSounds);
        sound_inc.setChecked(SoundInc);

        Datetime.setText(DateTime);

        Title1.setText(Title);
        if (Enabled == 1) {
            alarm_enabled.setChecked(true);
        } else {
            alarm_enabled.setChecked(false);
        }

        // Draws the shift label from SelectedShift, which is -1 for new records.
        UpdateShift();

        Button ShiftSelect = findViewById(R.id.alarm_select_shift);

        // Starts the picker with request code 1, which onActivityResult handles.
        ShiftSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Alarm_Editor.this, CategoryList.class);
                intent.putExtra("select_record", true);
                intent.putExtra("caller", "AlarmEditor");
                startActivityForResult(intent, 1);
            }
        });

        // Time Picker
        TimePickerDialog.OnTimeSetListener otsl_starttime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                TextView DateTime = findViewById(R.id.alarm_date_time);
                Calendar c = new GregorianCalendar();
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);

                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                String currentTime = df.format(c.getTime());

                DateTime.setText(currentTime);
            }
        };

        Button btn_set_StartTime = findViewById(R.id.btn_alarm_date_time);
        btn_set_StartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Parses the current label as HH:mm so the dialog opens at the shown time.
                TextView DateTime = findViewById(R.id.alarm_date_time);
                String oldTime = DateTime.getText().toString();

                SimpleDateFormat df = new SimpleDateFormat("HH:mm");

                Calendar mcurrentTime = Calendar.getInstance();
                Date date = null;
                try {
                    date = df.parse(oldTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mcurrentTime.setTime(date);

                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);


                // The last argument true shows the picker in 24-hour mode, matching the HH:mm
                // format.
                TimePickerDialog mTimePicker = new TimePickerDialog(Alarm_Editor.this, otsl_starttime, hour, minute, true);
                mTimePicker.show();
            }
        });
    }
}
