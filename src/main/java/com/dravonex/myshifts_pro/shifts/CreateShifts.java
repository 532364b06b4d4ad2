/*
 * Runs an editor form for a shift category. onCreate opens the shifts database and initialises it,
 * adds an up button to the action bar, and wires the start and stop buttons to 24-hour time
 * pickers that write the chosen time back onto the button as HH:mm. It then loads the launch
 * values into the views. Edits to the code field are mirrored live into the colour view. Every
 * view change happens on the UI thread inside listeners created in onCreate.
 */
package com.dravonex.myshifts_pro.shifts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Editor screen for a shift category's title, code, start time and stop time. onCreate fills the
 * public fields from the launching intent's extras of the same names and copies them into the
 * views.
 */
public class CreateShifts extends Activity {

    /**
     * These four hold the extras as received; the listeners update only the views, never these
     * fields.
     */
    public String Title;
    public String Code;
    public String StartTime;
    public String StopTime;
    public ActionBar actionBar;
    /**
     * Set in onCreate from the shared DBHandler_Shifts instance.
     */
    DBHandler_Shifts db_shifts;

    /**
     * Builds a Yes/No confirmation from string resources and shows it at once. Both buttons only
     * dismiss the dialog, and it needs a live activity window.
     */
    void DoCreate() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.menu_delete);

        alertDialogBuilder
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    // Forces the overflow menu to show even on devices with a hardware menu key
    private void getOverflowMenu() {

        // sHasPermanentMenuKey is a private ViewConfiguration field reached by reflection. If it
        // cannot be found or set, the exception is printed and the menu keeps its default
        // behaviour.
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
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow just finishes this activity, returning to whatever is below it in the back
        // stack. Other items get the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context through LocaleHelper before attaching means the resources and
        // strings used later come from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_editor);

        setTitle(R.string.app_name);

        Context context = getApplication().getBaseContext();

        db_shifts = DBHandler_Shifts.getInstance(this);

        // getWritableDatabase can create or upgrade the database file. InitDB then runs on it
        // synchronously, on the main thread, before any view is filled.
        SQLiteDatabase db = db_shifts.getWritableDatabase();

        DBHandler_Shifts.InitDB(db);

        // This local hides the actionBar field, so the field is not assigned here.
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The overflow-menu tweak runs only when an action bar exists.
            getOverflowMenu();
        }

        // The calendar starts at the current date and time, and only the hour and minute are
        // replaced. Formatting with HH:mm keeps just those two, so hour 7 and minute 5 become
        // 07:05.
        TimePickerDialog.OnTimeSetListener otsl_starttime = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker,
                                  int hourOfDay,
                                  int minutes) {
                Button txtView = (Button) findViewById(R.id.category_starttime);
                Calendar calendar = new GregorianCalendar();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minutes);
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                txtView.setText(formatter.format(calendar.getTime()));
            }
        };

        Button st_cb = (Button) findViewById(R.id.category_starttime);
        st_cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens at the time shown on the button: "22:30" parses to hour 22 and
                // minute 30. If the text is empty or not HH:mm, the ParseException is printed and
                // cal keeps the current time, so the picker opens at now.
                Button txtView = (Button) findViewById(R.id.category_starttime);
                String stTime = txtView.getText().toString();

                SimpleDateFormat smpl = new SimpleDateFormat("HH:mm");
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                Date date;
                try {
                    date = smpl.parse(stTime);
                    cal.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The final true selects the 24-hour picker, matching the HH:mm text.
                new TimePickerDialog(CreateShifts.this,
                        otsl_starttime,
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), true).show();
            }
        });

        // Same as the start-time listener, but writes onto the stop-time button.
        TimePickerDialog.OnTimeSetListener otsl_stoptime = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker,
                                  int hourOfDay,
                                  int minutes) {
                Button txtView = (Button) findViewById(R.id.category_stoptime);
                Calendar calendar = new GregorianCalendar();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minutes);
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                txtView.setText(formatter.format(calendar.getTime()));
            }
        };

        Button sp_cb = (Button) findViewById(R.id.category_stoptime);
        sp_cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same parse-or-now fallback as the start button, read from the stop-time text.
                Button txtView = (Button) findViewById(R.id.category_stoptime);
                String stTime = txtView.getText().toString();

                SimpleDateFormat smpl = new SimpleDateFormat("HH:mm");
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                Date date;
                try {
                    date = smpl.parse(stTime);
                    cal.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                new TimePickerDialog(CreateShifts.this,
                        otsl_stoptime,
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), true).show();
            }
        });

        EditText cat_code = (EditText) findViewById(R.id.category_code);
        EditText cat_title = (EditText) findViewById(R.id.category_title);
        TextView cat_color = (TextView) findViewById(R.id.category_color);

        // getStringExtra returns null for an absent extra. A TextView shows null as empty text,
        // and empty time text makes the pickers open at the current time.
        Title = getIntent().getStringExtra("Title");
        Code = getIntent().getStringExtra("Code");
        StartTime = getIntent().getStringExtra("StartTime");
        StopTime = getIntent().getStringExtra("StopTime");

        cat_title.setText(Title);
        cat_code.setText(Code);
        st_cb.setText(StartTime);
        sp_cb.setText(StopTime);

        // The watcher is attached after cat_code's text was set, so loading the initial code does
        // not trigger it. Only later edits reach afterTextChanged.
        cat_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The colour view is looked up again on each edit and gets the full current code
                // text, e.g. typing "N" after "A" shows "AN".
                TextView cat_color = (TextView) findViewById(R.id.category_color);
                cat_color.setText(s);
            }
        });

        // Fills the colour view with the loaded code, since the watcher never saw the initial
        // setText.
        cat_color.setText(Code);
    }



}
