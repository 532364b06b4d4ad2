/*
 * Activity that creates or edits one shift category and writes it to the shifts database. onCreate
 * starts from fixed defaults, or from values passed as intent extras when "new_record" is false,
 * fills the form and attaches pickers and checkbox handlers. Those handlers write straight into
 * the form's buttons and into the FColor and BColor fields. Saving reads the form back, packs the
 * two checkboxes into Flags, adds or updates the row, and sets a result carrying "needsRefresh".
 * It then broadcasts update requests to seven widget providers. Deleting asks for confirmation
 * only for stored records.
 */
package com.dravonex.myshifts_pro.categories;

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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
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
import com.dravonex.myshifts_pro.Widget1;
import com.dravonex.myshifts_pro.Widget2;
import com.dravonex.myshifts_pro.Widget2_line;
import com.dravonex.myshifts_pro.Widget3;
import com.dravonex.myshifts_pro.Widget3_line;
import com.dravonex.myshifts_pro.Widget4;
import com.dravonex.myshifts_pro.Widget4_line;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.ui.ColorPickerDialog;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CategoryEditor extends Activity {
    public boolean dont_save_now;
    DBHandler_Shifts db_shifts;
    /**
     * Database key of the edited category; set from the extras only when editing, and passed to
     * updateCategory and deleteCategory.
     */
    public int id;
    /**
     * Chooses between addCategory and updateCategory in SaveCategory, and between the confirmation
     * dialog and a plain exit in DoDelete.
     */
    public boolean newRecord;
    public String Code, Title;
    public String StartTime, StopTime;
    /**
     * Colour ints shown by the preview and stored with the category. They come from resources or
     * extras and are replaced by the colour pickers.
     */
    int FColor, BColor;
    public String DateTime;
    public ActionBar actionBar;
    /**
     * Bit value 1 mirrors the exclude-hours checkbox and bit value 2 the break checkbox. For
     * example, both checked gives 3.
     */
    int Flags;
    public String BStartTime, BStopTime;
    /**
     * Owner id stored with the category, taken from the "user_id" preference unless the launching
     * intent carries extras.
     */
    int UserID;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // LocaleHelper.onAttach, because it is attached in place of the plain base context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * For each of seven widget provider classes, collects the ids of all its placed widgets and
     * sends that provider an ACTION_APPWIDGET_UPDATE broadcast with those ids. This lets
     * home-screen widgets redraw after a category changes. Called from the UI thread,
     * runOnUiThread runs the block at once rather than later.
     */
    void UpdateWidget(){
        final Context context = this;
        Runnable r = new Runnable() {
            public void run() {
                Intent widgetUpdateIntent1 = new Intent(context, Widget1.class);
                widgetUpdateIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // A provider with no placed widgets gets an empty id array; the broadcast is still
                // sent.
                widgetUpdateIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(getApplication())
                                .getAppWidgetIds(new ComponentName(getApplication(), Widget1.class)));
                sendBroadcast(widgetUpdateIntent1);

                Intent widgetUpdateIntent2 = new Intent(context, Widget2.class);
                widgetUpdateIntent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetUpdateIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(getApplication())
                                .getAppWidgetIds(new ComponentName(getApplication(), Widget2.class)));

                sendBroadcast(widgetUpdateIntent2);

                Intent widgetUpdateIntent3 = new Intent(context, Widget3.class);
                widgetUpdateIntent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetUpdateIntent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(getApplication())
                                .getAppWidgetIds(new ComponentName(getApplication(), Widget3.class)));
                sendBroadcast(widgetUpdateIntent3);

                Intent widgetUpdateIntent4 = new Intent(context, Widget4.class);
                widgetUpdateIntent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetUpdateIntent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(getApplication())
                                .getAppWidgetIds(new ComponentName(getApplication(), Widget4.class)));
                sendBroadcast(widgetUpdateIntent4);

                //Widget 2,3,4 line
                Intent widgetUpdateIntent5 = new Intent(context, Widget2_line.class);
                widgetUpdateIntent5.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetUpdateIntent5.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(getApplication())
                                .getAppWidgetIds(new ComponentName(getApplication(), Widget2_line.class)));
                sendBroadcast(widgetUpdateIntent5);

                Intent widgetUpdateIntent6 = new Intent(context, Widget3_line.class);
                widgetUpdateIntent6.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetUpdateIntent6.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(getApplication())
                                .getAppWidgetIds(new ComponentName(getApplication(), Widget3_line.class)));
                sendBroadcast(widgetUpdateIntent6);

                Intent widgetUpdateIntent7 = new Intent(context, Widget4_line.class);
                widgetUpdateIntent7.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetUpdateIntent7.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(getApplication())
                                .getAppWidgetIds(new ComponentName(getApplication(), Widget4_line.class)));
                sendBroadcast(widgetUpdateIntent7);

            }
        };

        runOnUiThread(r);
    }

    /**
     * Sets dont_save_now first, as every exit path here does. A stored record gets a yes/no
     * dialog; a new record has nothing in the database, so the activity just closes.
     */
    void DoDelete() {
        dont_save_now = true;
        if (!newRecord) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_delete);
            builder.setMessage(R.string.are_you_sure);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes deletes by id, refreshes the widgets, and reports needsRefresh true
                    // before closing.
                    db_shifts.deleteCategory(id);
                    UpdateWidget();

                    Intent returnIntent = new Intent(CategoryEditor.this, CategoryList.class);
                    returnIntent.putExtra("needsRefresh", true);
                    // setResult has to come before finish for the caller to receive this result.
                    setResult(Activity.RESULT_OK, returnIntent);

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
            Intent returnIntent = new Intent(this, CategoryList.class);
            // needsRefresh is false because the database was not touched.
            returnIntent.putExtra("needsRefresh", false);
            setResult(Activity.RESULT_OK, returnIntent);

            finish();
        }
    }

    /**
     * If SaveCategory returns early because code and title are both empty, nothing is written and
     * no result is set, yet the activity still finishes.
     */
    void DoSave() {
        SaveCategory();
        dont_save_now = true;
        finish();
    }

    /**
     * Reads the category from the views, not from the String fields. The four times come from the
     * button labels, code and title from the EditTexts, and only the colours from FColor and
     * BColor.
     */
    private void SaveCategory() {
        Button tvStartTime = (Button) findViewById(R.id.category_starttime);
        Button tvStopTime = (Button) findViewById(R.id.category_stoptime);
        Button tvBStartTime = (Button) findViewById(R.id.category_bstarttime);
        Button tvBStopTime = (Button) findViewById(R.id.category_bstoptime);

        EditText edCode = (EditText) findViewById(R.id.category_code);
        EditText edTitle = (EditText) findViewById(R.id.category_title);
        // Only both being empty aborts; a code alone or a title alone is enough to save.
        if (edCode.length() == 0 && edTitle.length() == 0) {
            return;
        }
        CheckBox chkExcludeHours = (CheckBox) findViewById(R.id.exclude_hours);
        CheckBox chkBreak = (CheckBox) findViewById(R.id.shift_break);

        // Flags is reset before being rebuilt, so unchecking a box clears its bit. Break alone
        // gives 2 and exclude-hours alone gives 1.
        Flags = 0;

        if (chkExcludeHours.isChecked()) Flags |= 1;
        if (chkBreak.isChecked()) Flags |= 2;

        if (newRecord) {
            // A new record is built with id 0, an update with the id received in the extras. The
            // break times are stored whatever the break checkbox says; bit 2 decides whether they
            // are used.
            db_shifts.addCategory(new myCategory(0, edTitle.getText().toString(), edCode.getText().toString(), 0, FColor, BColor, tvStartTime.getText().toString(), tvStopTime.getText().toString(), Flags, tvBStartTime.getText().toString(), tvBStopTime.getText().toString(), UserID));
        } else {
            db_shifts.updateCategory(new myCategory(id, edTitle.getText().toString(), edCode.getText().toString(), 0, FColor, BColor, tvStartTime.getText().toString(), tvStopTime.getText().toString(), Flags, tvBStartTime.getText().toString(), tvBStopTime.getText().toString(), UserID));
        }

        // The result is set only after the database write, and the widgets are refreshed last so
        // they read the new data.
        Intent returnIntent = new Intent(this, CategoryList.class);
        returnIntent.putExtra("needsRefresh", true);
        setResult(Activity.RESULT_OK, returnIntent);

        UpdateWidget();
    }

    /**
     * Joins the locale's date format and time format for the given context with a single space.
     */
    String DateToStr(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date) +
                " " + DateFormat.getTimeFormat(context).format(date);
    }

    // Forces the overflow menu to show even on devices with a hardware menu key
    private void getOverflowMenu() {
        // Clears the static field sHasPermanentMenuKey by reflection so the overflow button is
        // drawn.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // getDeclaredField throws NoSuchFieldException rather than returning null when the
            // field is absent. That case lands in the catch block and the menu keeps its default
            // behaviour.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id shadows the category id field, so within this method it means the menu
        // item.
        int id = item.getItemId();

        switch (id) {
            // The Up button leaves without saving and without setting a result.
            case android.R.id.home:
                //finish
                dont_save_now = true;
                finish();
                return true;
            case R.id.menu_save:
                DoSave();
                return true;
            case R.id.menu_delete:
                DoDelete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Setup order matters. The layout must be set before any findViewById, defaults are
     * overwritten by the preference and then the extras, and the form is filled only after the
     * listeners are attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setSubtitle(getResources().getString(R.string.work_shifts));

            actionBar.setDisplayHomeAsUpEnabled(true);

            // The overflow hack is applied only when an action bar exists.
            getOverflowMenu();
        }

        setContentView(R.layout.category_editor);
        dont_save_now = true;
        db_shifts = DBHandler_Shifts.getInstance(this);
        // The shared DBHandler_Shifts instance gets InitDB on its writable database before
        // anything is read or written.
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());
        dont_save_now = false;

        // Defaults for a new category: 06:00 to 15:00 with a 10:00 to 11:00 break, black text on
        // white, and no flags.
        newRecord = true;
        FColor = getResources().getColor(R.color.black);
        BColor = getResources().getColor(R.color.white);
        Code = "";
        Title = "";
        StartTime = "06:00";
        StopTime = "15:00";
        BStartTime = "10:00";
        BStopTime = "11:00";
        Flags = 0;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // user_id is kept as a string preference. A non-numeric value makes parseInt throw
        // NumberFormatException; a missing one gives 1.
        UserID = Integer.parseInt(preferences.getString("user_id", "1"));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            newRecord = extras.getBoolean("new_record", true);
            // Whenever any extras exist, "user" replaces the preference value, even for new
            // records. Extras sent without "user" therefore give 1.
            UserID = extras.getInt("user", 1);
            if (!newRecord) {
                // For an edit, every field is replaced. An absent string extra becomes null and an
                // absent int extra becomes 0.
                id = extras.getInt("id");
                Code = extras.getString("Code");
                Title = extras.getString("Title");
                StartTime = extras.getString("StartTime");
                StopTime = extras.getString("StopTime");
                FColor = extras.getInt("FColor");
                BColor = extras.getInt("BColor");
                Flags = extras.getInt("Flags");

                BStartTime = extras.getString("BStartTime");
                BStopTime = extras.getString("BStopTime");
            }
        }

        // Sets the 00:00 to 23:59 pair that CategoryAdapter shows as an all-day category with no
        // time range.
        Button button24 = (Button) findViewById(R.id.category_24);
        button24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button tvStartTime = (Button) findViewById(R.id.category_starttime);
                Button tvStopTime = (Button) findViewById(R.id.category_stoptime);

                tvStartTime.setText("00:00");
                tvStopTime.setText("23:59");
            }
        });

        Button pickFontColor = (Button) findViewById(R.id.font_color);
        pickFontColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current FColor. A selection updates the field and the
                // preview's text colour, and it is written to the database only on save.
                ColorPickerDialog colorPicker = new ColorPickerDialog(CategoryEditor.this, FColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        FColor = color;
                        TextView tvColor = (TextView) findViewById(R.id.category_color);
                        tvColor.setTextColor(FColor);
                    }
                });
                colorPicker.show();
            }
        });

        Button pickBackColor = (Button) findViewById(R.id.back_color);
        pickBackColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same as the font picker, but for BColor and the preview's background.
                ColorPickerDialog colorPicker = new ColorPickerDialog(CategoryEditor.this, BColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        BColor = color;
                        TextView tvColor = (TextView) findViewById(R.id.category_color);
                        tvColor.setBackgroundColor(BColor);
                    }
                });
                colorPicker.show();
            }
        });

        // Start time Listener
        final TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

                Button tvTime = (Button) findViewById(R.id.category_starttime);

                // The calendar serves only for formatting, since hour and minute are all HH:mm
                // reads. Hour 7 and minute 5 become "07:05".
                Calendar cal = new GregorianCalendar();
                cal.set(Calendar.HOUR_OF_DAY, selectedHour);
                cal.set(Calendar.MINUTE, selectedMinute);

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                tvTime.setText(sdf.format(cal.getTime()));
            }
        };

        // Each of the four time buttons opens a 24-hour TimePickerDialog at the time on its own
        // label. Its listener writes the chosen time back into that label.
        Button startTime = (Button) findViewById(R.id.category_starttime);
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button tvTime = (Button) findViewById(R.id.category_starttime);
                String time = tvTime.getText().toString();

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Calendar cal = Calendar.getInstance();
                Date dateTime = null;
                try {
                    // The label is expected in HH:mm form, as written by onCreate and the time
                    // listeners. Only hour and minute of the parsed date are used.
                    dateTime = sdf.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cal.setTime(dateTime);

                TimePickerDialog timePickerDialog = new TimePickerDialog(CategoryEditor.this, timePickerListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        });

        //Stop Time Listener
        final TimePickerDialog.OnTimeSetListener timePickerStopListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

                Button tvTime = (Button) findViewById(R.id.category_stoptime);

                Calendar cal = new GregorianCalendar();
                cal.set(Calendar.HOUR_OF_DAY, selectedHour);
                cal.set(Calendar.MINUTE, selectedMinute);

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                tvTime.setText(sdf.format(cal.getTime()));
            }
        };

        Button stopTime = (Button) findViewById(R.id.category_stoptime);
        stopTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button tvTime = (Button) findViewById(R.id.category_stoptime);
                String time = tvTime.getText().toString();

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Calendar cal = Calendar.getInstance();
                Date dateTime = null;
                try {
                    dateTime = sdf.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cal.setTime(dateTime);

                TimePickerDialog timePickerDialog = new TimePickerDialog(CategoryEditor.this, timePickerStopListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        });

        //Break Start Time Listener
        final TimePickerDialog.OnTimeSetListener timePickerBStartListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

                Button tvTime = (Button) findViewById(R.id.category_bstarttime);

                Calendar cal = new GregorianCalendar();
                cal.set(Calendar.HOUR_OF_DAY, selectedHour);
                cal.set(Calendar.MINUTE, selectedMinute);

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                tvTime.setText(sdf.format(cal.getTime()));

                // After a break start is chosen, the summary line is rebuilt from all four labels.
                // With 06:00, 10:30, 11:00 and 15:00 it reads "(06:00-10:30) - (11:00-15:00)".
                TextView tv = (TextView) findViewById(R.id.total_hours);
                Button btnBStop = (Button) findViewById(R.id.category_bstoptime);
                Button btnStart = (Button) findViewById(R.id.category_starttime);
                Button btnStop = (Button) findViewById(R.id.category_stoptime);
                tv.setText("(" + btnStart.getText() + "-" + tvTime.getText() + ") - (" + btnBStop.getText() + "-" + btnStop.getText() + ")");
            }
        };

        Button bStartTime = (Button) findViewById(R.id.category_bstarttime);
        bStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button tvTime = (Button) findViewById(R.id.category_bstarttime);
                String time = tvTime.getText().toString();
                // An empty break label is parsed as 00:00, so the dialog opens at midnight.
                if (time.length() == 0) time = "00:00";

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Calendar cal = Calendar.getInstance();
                Date dateTime = null;
                try {
                    dateTime = sdf.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cal.setTime(dateTime);

                TimePickerDialog timePickerDialog = new TimePickerDialog(CategoryEditor.this, timePickerBStartListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        });

        //Break Stop Time Listener
        final TimePickerDialog.OnTimeSetListener timePickerBStopListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

                Button tvTime = (Button) findViewById(R.id.category_bstoptime);

                Calendar cal = new GregorianCalendar();
                cal.set(Calendar.HOUR_OF_DAY, selectedHour);
                cal.set(Calendar.MINUTE, selectedMinute);

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                tvTime.setText(sdf.format(cal.getTime()));

                TextView tv = (TextView) findViewById(R.id.total_hours);
                Button btnBStart = (Button) findViewById(R.id.category_bstarttime);
                Button btnStart = (Button) findViewById(R.id.category_starttime);
                Button btnStop = (Button) findViewById(R.id.category_stoptime);
                // Same summary rebuild as for the break start, with the new break stop in the
                // third slot.
                tv.setText("(" + btnStart.getText() + "-" + btnBStart.getText() + ") - (" + tvTime.getText() + "-" + btnStop.getText() + ")");
            }
        };

        Button bStopTime = (Button) findViewById(R.id.category_bstoptime);
        bStopTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button tvTime = (Button) findViewById(R.id.category_bstoptime);
                String time = tvTime.getText().toString();
                // As with the break start, an empty label opens the dialog at 00:00.
                if (time.length() == 0) time = "00:00";

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Calendar cal = Calendar.getInstance();
                Date dateTime = null;
                try {
                    dateTime = sdf.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cal.setTime(dateTime);

                TimePickerDialog timePickerDialog = new TimePickerDialog(CategoryEditor.this, timePickerBStopListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        });

        EditText edCode = (EditText) findViewById(R.id.category_code);
        EditText edTitle = (EditText) findViewById(R.id.category_title);
        TextView tvCode = (TextView) findViewById(R.id.category_color);

        final CheckBox chkExcludeHours = (CheckBox) findViewById(R.id.exclude_hours);
        final CheckBox chkBreak = (CheckBox) findViewById(R.id.shift_break);

        // Shows or hides the break buttons and the summary line as the box is clicked. INVISIBLE
        // keeps their layout space, and the checkbox state reaches Flags only on save.
        chkBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    Button tvBStartTime = (Button) findViewById(R.id.category_bstarttime);
                    Button tvBStopTime = (Button) findViewById(R.id.category_bstoptime);
                    TextView tv = (TextView) findViewById(R.id.total_hours);
                    tvBStartTime.setVisibility(View.VISIBLE);
                    tvBStopTime.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    Button tvBStartTime = (Button) findViewById(R.id.category_bstarttime);
                    Button tvBStopTime = (Button) findViewById(R.id.category_bstoptime);
                    TextView tv = (TextView) findViewById(R.id.total_hours);
                    tvBStartTime.setVisibility(View.INVISIBLE);
                    tvBStopTime.setVisibility(View.INVISIBLE);
                    tv.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The checkboxes are restored from the Flags bits. setChecked does not fire the click
        // listener above, so visibility is set explicitly further down.
        if ((Flags & 1) == 1)
            chkExcludeHours.setChecked(true);
        else
            chkExcludeHours.setChecked(false);

        if ((Flags & 2) == 2)
            chkBreak.setChecked(true);
        else
            chkBreak.setChecked(false);

        TextView tv = (TextView) findViewById(R.id.total_hours);
        // The summary starts from the fields, so an edited record shows its stored break times in
        // the same shape as the list rows.
        tv.setText("(" + StartTime + "-" + BStartTime + ") - (" + BStopTime + "-" + StopTime + ")");
        // Applies the visibility that the click listener would otherwise set, matching the
        // restored break checkbox.
        if (chkBreak.isChecked()) {
            bStartTime.setVisibility(View.VISIBLE);
            bStopTime.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
        } else {
            bStartTime.setVisibility(View.INVISIBLE);
            bStopTime.setVisibility(View.INVISIBLE);
            tv.setVisibility(View.INVISIBLE);
        }

        // Fills the form from the fields. The time buttons then hold the values SaveCategory will
        // read.
        edTitle.setText(Title);
        edCode.setText(Code);

        startTime.setText(StartTime);
        stopTime.setText(StopTime);

        bStartTime.setText(BStartTime);
        bStopTime.setText(BStopTime);

        // Copies each change of the code into the preview. It is attached after
        // edCode.setText(Code), so the initial fill does not reach it.
        edCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                TextView tvColor = (TextView) findViewById(R.id.category_color);
                tvColor.setText(s);
            }
        });

        // The preview is filled here directly, since the watcher missed the initial code. It shows
        // the code in the chosen text and background colours.
        tvCode.setText(Code);
        tvCode.setTextColor(FColor);
        tvCode.setBackgroundColor(BColor);

    }
}
