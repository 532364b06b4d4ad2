/*
 * Home-screen widget provider that lists six days in a row, starting today, for user 1 in the
 * shift database. Each row shows the shift category code in that category's colors, the title and
 * hours, comments and any alarm text. onUpdate builds one RemoteViews and sets the
 * today_d/today_m/today_y cursor to the current date. It then alternates FillLineN calls with
 * MakeNextDay, so that call order is what gives each row its date. Each FillLineN formats its date
 * through getFullDate, which needs the weekdaysF and months arrays that onUpdate fills first.
 * onEnabled schedules a wake-up alarm for the next midnight that starts DayChangeService.
 */
package com.dravonex.myshifts_pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myPaternAnal;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.models.myUser;
import com.dravonex.myshifts_pro.services.DayChangeService;
import com.dravonex.myshifts_pro.shifts.Shifts;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An AppWidgetProvider is a BroadcastReceiver, and the platform normally creates a new instance
 * for each broadcast. So the instance fields below hold nothing between updates, and onUpdate has
 * to set up the database handle, the arrays and the date cursor each time.
 */
public class Widget4_line extends AppWidgetProvider {
    /**
     * Fallback value that ReadSavedData returns when the saved file is missing or its read fails.
     */
    public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
    static ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<myPaternAnal>();
    static ArrayList<myCategory> myCategories = new ArrayList<myCategory>();
    /**
     * today_d, today_m and today_y form the date cursor that MakeNextDay moves forward; today_m is
     * 1-based, from 1 to 12.
     */
    int OldSelection, SelectedDay, SelectedYear, SelectedMonth, item, today_m, today_d, today_y, RepDays,
            calFColor, calBColor, dayBColor, dayFColor, SelectedDayOfWeek, MaxCharsInCell;
    TextView[] text;
    DBHandler_Shifts db_shifts;
    boolean CanUpdate;
    /**
     * weekdaysF is indexed by Calendar day constants (Sunday is 1, Saturday is 7), and months is
     * indexed by a zero-based month.
     */
    String[] months, weekdays, weekdaysF;

    private PendingIntent service = null;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Builds the trigger time for the first midnight after now.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // HOUR is the 12-hour field, so HOUR 0 together with AM_PM set to AM gives 00:00 of the
        // current day.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);

        // Midnight of today has already passed, so one day is added to reach the coming midnight.
        calendar.add(Calendar.DATE, 1);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarm != null) {

            Intent intent = new Intent(context, DayChangeService.class);

            // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the
            // same service intent before creating a new one, so enabling again replaces the
            // earlier one rather than reusing it.
            PendingIntent operation = PendingIntent.getService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // set schedules a single firing, and RTC_WAKEUP wakes the device at that wall-clock
            // time.
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class is what dispatches widget broadcasts to onUpdate, onEnabled, onDeleted
        // and onDisabled.
        super.onReceive(context, intent);
    }

    /**
     * Takes a 1-based month (February is 2), unlike getFirstDay, which takes a zero-based month.
     */
    public int GetMaxDays(int mon, int year) {
        int max;
        if (mon == 2) {  // February
            // && binds tighter than ||, so the test reads as (divisible by 4 and not by 100) or
            // divisible by 400. For example, 1900 gives 28 and 2000 gives 29.
            if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0)
                // 29 days if leap year
                max = 29;
            else
                // 28 days
                max = 28;
        } else if (mon == 4 || mon == 6 || mon == 9 || mon == 11) {
            max = 30;
        } else {
            max = 31;
        }
        return max;
    }

    /**
     * Takes a zero-based month and returns Calendar.SUNDAY (1) through Calendar.SATURDAY (7) for
     * the first day of that month.
     */
    public int getFirstDay(int month, int year) {
        Calendar cal = new GregorianCalendar();
        // The day is set to 1 before the month. Otherwise, on the 31st, setting a shorter month
        // would let the lenient calendar roll over into the next month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Takes a 1-based month and returns the short weekday, the day, the short month name and the
     * year, for example "Fri 10 <month> <year>".
     */
    public String getFullDate(int dayOfMonth, int month, int year) {
        // The month is made zero-based here because both getFirstDay and the months array expect
        // that form.
        month--;
        int dayOfWeek = getFirstDay(month, year);
        // Counts forward from the weekday of the 1st and wraps Saturday back to Sunday. For
        // example, if the 1st is a Wednesday (4), nine steps for day 10 go 5, 6, 7, 1, 2, 3, 4, 5,
        // 6, which is Friday.
        for (int i = 1; i < dayOfMonth; i++) {
            dayOfWeek++;
            if (dayOfWeek > Calendar.SATURDAY) {
                dayOfWeek = Calendar.SUNDAY;
            }
        }
        // Both arrays are filled in onUpdate, so calling this earlier would dereference null
        // arrays.
        return weekdaysF[dayOfWeek] + " " + String.valueOf(dayOfMonth) + " " + months[month] + " " + String.valueOf(year);
    }

    /**
     * Fills row 1 for one date; FillLine2 through FillLine6 repeat the same steps on their own
     * view ids. The row is first reset to defaults, then filled from the shift, its category and
     * its alarm, if they exist. Finally the date label is set and the alarm views are shown or
     * hidden.
     */
    void FillLine1(Context context, RemoteViews remoteView, int day, int month, int year, int user) {
        boolean alarmsEnabled = false;

        // These defaults are set first, so a day with no shift, or with no known category, ends up
        // with an empty code cell in black on light gray and no title or comments.
        remoteView.setInt(R.id.code1, "setTextColor", context.getResources().getColor(R.color.black));
        remoteView.setInt(R.id.code1, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remoteView.setTextViewText(R.id.txtTitle1, "");
        remoteView.setTextViewText(R.id.txtComments1, "");

        String txt = "", code = "";
        myShift shift = db_shifts.getShiftByDate(day, month, year, user);
        if (shift != null) {
            myCategory category = db_shifts.getCategory(shift.Shift);
            // The code treats id -1 as "no matching category": the code and title stay empty and
            // the colors keep their defaults, while the hours and comments are still shown.
            if (category.id != -1) {
                code = category.Code;
                txt = category.Title;
                remoteView.setTextColor(R.id.code1, category.FColor);
                remoteView.setInt(R.id.code1, "setBackgroundColor", category.BColor);
            }
            // A time of exactly "00:00 - 23:59" counts as the whole day and shows the title alone.
            // Any other time is appended, for example "Title - 08:00 - 16:00".
            if (shift.StartStopTime.equals("00:00 - 23:59")) {
                remoteView.setTextViewText(R.id.txtTitle1, txt);
            } else {
                remoteView.setTextViewText(R.id.txtTitle1, txt + " - " + shift.StartStopTime);
            }
            remoteView.setTextViewText(R.id.txtComments1, shift.Sxolia);
            // EnableAlarm is stored as an int and read with a default of 0, so IntToBool gives
            // false unless a nonzero value was saved.
            if (IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)))) {
                txt = db_shifts.getAlarmByCategory(shift.Shift);
                // An empty alarm string leaves alarmsEnabled false, so the icon and the alarm text
                // stay hidden.
                if (txt.length() > 0) {
                    alarmsEnabled = true;
                    remoteView.setTextViewText(R.id.txtAlarms1, txt);
                }
            }
        }
        remoteView.setTextViewText(R.id.code1, code);
        remoteView.setTextViewText(R.id.txtHmer1, getFullDate(day, month, year));

        // INVISIBLE rather than GONE keeps the space of the icon and the text in the row layout.
        if (alarmsEnabled) {
            remoteView.setViewVisibility(R.id.imageView1, View.VISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms1, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.imageView1, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms1, View.INVISIBLE);
        }
    }

    /**
     * Same steps as FillLine1, applied to the row-2 views.
     */
    void FillLine2(Context context, RemoteViews remoteView, int day, int month, int year, int user) {
        boolean alarmsEnabled = false;

        remoteView.setInt(R.id.code2, "setTextColor", context.getResources().getColor(R.color.black));
        remoteView.setInt(R.id.code2, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remoteView.setTextViewText(R.id.txtTitle2, "");
        remoteView.setTextViewText(R.id.txtComments2, "");

        String txt = "", code = "";
        myShift shift = db_shifts.getShiftByDate(day, month, year, user);
        if (shift != null) {
            myCategory category = db_shifts.getCategory(shift.Shift);
            if (category.id != -1) {
                code = category.Code;
                txt = category.Title;
                remoteView.setTextColor(R.id.code2, category.FColor);
                remoteView.setInt(R.id.code2, "setBackgroundColor", category.BColor);
            }
            // Only this row checks for an empty time. When the time is empty, the title keeps the
            // blank text set above, even if a category was found.
            if (shift.StartStopTime.length() > 0) {
                if (shift.StartStopTime.equals("00:00 - 23:59")) {
                    remoteView.setTextViewText(R.id.txtTitle2, txt);
                } else {
                    remoteView.setTextViewText(R.id.txtTitle2, txt + " - " + shift.StartStopTime);
                }
            }
            remoteView.setTextViewText(R.id.txtComments2, shift.Sxolia);
            if (IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)))) {
                txt = db_shifts.getAlarmByCategory(shift.Shift);
                if (txt.length() > 0) {
                    alarmsEnabled = true;
                    remoteView.setTextViewText(R.id.txtAlarms2, txt);
                }
            }
        }
        remoteView.setTextViewText(R.id.code2, code);
        remoteView.setTextViewText(R.id.txtHmer2, getFullDate(day, month, year));

        if (alarmsEnabled) {
            remoteView.setViewVisibility(R.id.imageView2, View.VISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms2, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.imageView2, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms2, View.INVISIBLE);
        }
    }

    /**
     * Same steps as FillLine1, applied to the row-3 views.
     */
    void FillLine3(Context context, RemoteViews remoteView, int day, int month, int year, int user) {
        boolean alarmsEnabled = false;

        remoteView.setInt(R.id.code3, "setTextColor", context.getResources().getColor(R.color.black));
        remoteView.setInt(R.id.code3, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remoteView.setTextViewText(R.id.txtTitle3, "");
        remoteView.setTextViewText(R.id.txtComments3, "");

        String txt = "", code = "";
        myShift shift = db_shifts.getShiftByDate(day, month, year, user);
        if (shift != null) {
            myCategory category = db_shifts.getCategory(shift.Shift);
            if (category.id != -1) {
                code = category.Code;
                txt = category.Title;
                remoteView.setTextColor(R.id.code3, category.FColor);
                remoteView.setInt(R.id.code3, "setBackgroundColor", category.BColor);
            }
            if (shift.StartStopTime.equals("00:00 - 23:59")) {
                remoteView.setTextViewText(R.id.txtTitle3, txt);
            } else {
                remoteView.setTextViewText(R.id.txtTitle3, txt + " - " + shift.StartStopTime);
            }
            remoteView.setTextViewText(R.id.txtComments3, shift.Sxolia);
            if (IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)))) {
                txt = db_shifts.getAlarmByCategory(shift.Shift);
                if (txt.length() > 0) {
                    alarmsEnabled = true;
                    remoteView.setTextViewText(R.id.txtAlarms3, txt);
                }
            }
        }
        remoteView.setTextViewText(R.id.code3, code);
        remoteView.setTextViewText(R.id.txtHmer3, getFullDate(day, month, year));

        if (alarmsEnabled) {
            remoteView.setViewVisibility(R.id.imageView3, View.VISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms3, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.imageView3, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms3, View.INVISIBLE);
        }
    }

    /**
     * Same steps as FillLine1, applied to the row-4 views.
     */
    void FillLine4(Context context, RemoteViews remoteView, int day, int month, int year, int user) {
        boolean alarmsEnabled = false;

        remoteView.setInt(R.id.code4, "setTextColor", context.getResources().getColor(R.color.black));
        remoteView.setInt(R.id.code4, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remoteView.setTextViewText(R.id.txtTitle4, "");
        remoteView.setTextViewText(R.id.txtComments4, "");

        String txt = "", code = "";
        myShift shift = db_shifts.getShiftByDate(day, month, year, user);
        if (shift != null) {
            myCategory category = db_shifts.getCategory(shift.Shift);
            if (category.id != -1) {
                code = category.Code;
                txt = category.Title;
                remoteView.setTextColor(R.id.code4, category.FColor);
                remoteView.setInt(R.id.code4, "setBackgroundColor", category.BColor);
            }
            if (shift.StartStopTime.equals("00:00 - 23:59")) {
                remoteView.setTextViewText(R.id.txtTitle4, txt);
            } else {
                remoteView.setTextViewText(R.id.txtTitle4, txt + " - " + shift.StartStopTime);
            }
            remoteView.setTextViewText(R.id.txtComments4, shift.Sxolia);

            if (IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)))) {
                txt = db_shifts.getAlarmByCategory(shift.Shift);
                if (txt.length() > 0) {
                    alarmsEnabled = true;
                    remoteView.setTextViewText(R.id.txtAlarms4, txt);
                }
            }
        }
        remoteView.setTextViewText(R.id.code4, code);
        remoteView.setTextViewText(R.id.txtHmer4, getFullDate(day, month, year));

        if (alarmsEnabled) {
            remoteView.setViewVisibility(R.id.imageView4, View.VISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms4, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.imageView4, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms4, View.INVISIBLE);
        }
    }

    /**
     * Same steps as FillLine1, applied to the row-5 views.
     */
    void FillLine5(Context context, RemoteViews remoteView, int day, int month, int year, int user) {
        boolean alarmsEnabled = false;

        remoteView.setInt(R.id.code5, "setTextColor", context.getResources().getColor(R.color.black));
        remoteView.setInt(R.id.code5, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remoteView.setTextViewText(R.id.txtTitle5, "");
        remoteView.setTextViewText(R.id.txtComments5, "");

        String txt = "", code = "";
        myShift shift = db_shifts.getShiftByDate(day, month, year, user);
        if (shift != null) {
            myCategory category = db_shifts.getCategory(shift.Shift);
            if (category.id != -1) {
                code = category.Code;
                txt = category.Title;
                remoteView.setTextColor(R.id.code5, category.FColor);
                remoteView.setInt(R.id.code5, "setBackgroundColor", category.BColor);
            }
            if (shift.StartStopTime.equals("00:00 - 23:59")) {
                remoteView.setTextViewText(R.id.txtTitle5, txt);
            } else {
                remoteView.setTextViewText(R.id.txtTitle5, txt + " - " + shift.StartStopTime);
            }
            remoteView.setTextViewText(R.id.txtComments5, shift.Sxolia);

            if (IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)))) {
                txt = db_shifts.getAlarmByCategory(shift.Shift);
                if (txt.length() > 0) {
                    alarmsEnabled = true;
                    remoteView.setTextViewText(R.id.txtAlarms5, txt);
                }
            }
        }
        remoteView.setTextViewText(R.id.code5, code);
        remoteView.setTextViewText(R.id.txtHmer5, getFullDate(day, month, year));

        if (alarmsEnabled) {
            remoteView.setViewVisibility(R.id.imageView5, View.VISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms5, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.imageView5, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms5, View.INVISIBLE);
        }
    }

    /**
     * Same steps as FillLine1, applied to the row-6 views.
     */
    void FillLine6(Context context, RemoteViews remoteView, int day, int month, int year, int user) {
        boolean alarmsEnabled = false;

        remoteView.setInt(R.id.code6, "setTextColor", context.getResources().getColor(R.color.black));
        remoteView.setInt(R.id.code6, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remoteView.setTextViewText(R.id.txtTitle6, "");
        remoteView.setTextViewText(R.id.txtComments6, "");

        String txt = "", code = "";
        myShift shift = db_shifts.getShiftByDate(day, month, year, user);
        if (shift != null) {
            myCategory category = db_shifts.getCategory(shift.Shift);
            if (category.id != -1) {
                code = category.Code;
                txt = category.Title;
                remoteView.setTextColor(R.id.code6, category.FColor);
                remoteView.setInt(R.id.code6, "setBackgroundColor", category.BColor);
            }
            if (shift.StartStopTime.equals("00:00 - 23:59")) {
                remoteView.setTextViewText(R.id.txtTitle6, txt);
            } else {
                remoteView.setTextViewText(R.id.txtTitle6, txt + " - " + shift.StartStopTime);
            }
            remoteView.setTextViewText(R.id.txtComments6, shift.Sxolia);

            if (IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)))) {
                txt = db_shifts.getAlarmByCategory(shift.Shift);
                if (txt.length() > 0) {
                    alarmsEnabled = true;
                    remoteView.setTextViewText(R.id.txtAlarms6, txt);
                }
            }

        }
        remoteView.setTextViewText(R.id.code6, code);
        remoteView.setTextViewText(R.id.txtHmer6, getFullDate(day, month, year));

        if (alarmsEnabled) {
            remoteView.setViewVisibility(R.id.imageView6, View.VISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms6, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.imageView6, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.txtAlarms6, View.INVISIBLE);
        }
    }

    /**
     * Moves the today_* cursor forward by one calendar day, using GetMaxDays for the month length.
     * For example, day 28 of month 2 in a non-leap year becomes day 1 of month 3.
     */
    void MakeNextDay() {
        //Check if next month or year

        int max = GetMaxDays(today_m, today_y);

        today_d += 1;
        // On overflow the day wraps to 1 and the month moves on; month 13 then wraps to 1 of the
        // next year, so 31/12 becomes 1/1 of the following year.
        if (today_d > max) {
            today_d = 1;
            today_m += 1;
            if (today_m > 12) {
                today_m = 1;
                today_y += 1;
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // One RemoteViews is built for every widget instance; pushWidgetUpdate applies it through
        // the component name rather than through appWidgetIds.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget4_line);
        // The grid and all six rows get PendingIntents built the same way, so a tap anywhere opens
        // the same screen.
        remoteView.setOnClickPendingIntent(R.id.main_grid, RunMain(context));
        remoteView.setOnClickPendingIntent(R.id.line1b, RunAlarms(context));
        remoteView.setOnClickPendingIntent(R.id.line2b, RunAlarms(context));
        remoteView.setOnClickPendingIntent(R.id.line3b, RunAlarms(context));
        remoteView.setOnClickPendingIntent(R.id.line4b, RunAlarms(context));
        remoteView.setOnClickPendingIntent(R.id.line5b, RunAlarms(context));
        remoteView.setOnClickPendingIntent(R.id.line6b, RunAlarms(context));

        RepDays = 1;
        CanUpdate = true;

        // ---------------------------------------------------
        db_shifts = DBHandler_Shifts.getInstance(context);
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());
        myUser user = null;

        // The preference is stored as a string with a default of "3". A non-numeric value makes
        // parseInt throw a NumberFormatException, and the update stops there.
        MaxCharsInCell = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("max_chars_in_day_cell", "3"));


        Calendar calendar = Calendar.getInstance();
        // Both arrays come from the default locale. Index 0 of the short weekdays is unused, which
        // matches the 1-based Calendar day constants used by getFullDate.
        weekdaysF = new DateFormatSymbols().getShortWeekdays();
        months = new DateFormatSymbols().getShortMonths();

        // Calendar.MONTH is zero-based, so 1 is added to keep the cursor 1-based as GetMaxDays
        // expects.
        today_m = calendar.get(Calendar.MONTH) + 1;
        today_y = calendar.get(Calendar.YEAR);
        today_d = calendar.get(Calendar.DAY_OF_MONTH);

        // Only user 1 is shown. The title adds Epon, and adds Ono only when it is not empty.
        user = db_shifts.getUser(1);
        if (user.Ono.length() > 0) {
            remoteView.setTextViewText(R.id.w_title,
                    context.getResources().getString(R.string.app_name) + " (" + user.Epon + " " + user.Ono + ")");
        } else {
            remoteView.setTextViewText(R.id.w_title,
                    context.getResources().getString(R.string.app_name) + " (" + user.Epon + ")");
        }

        // Each FillLine call reads the cursor before the next MakeNextDay advances it, so row 1 is
        // today and row 6 is five days later; reordering these calls shifts the dates.
        FillLine1(context, remoteView, today_d, today_m, today_y, 1);
        MakeNextDay();
        FillLine2(context, remoteView, today_d, today_m, today_y, 1);
        MakeNextDay();
        FillLine3(context, remoteView, today_d, today_m, today_y, 1);
        MakeNextDay();
        FillLine4(context, remoteView, today_d, today_m, today_y, 1);
        MakeNextDay();
        FillLine5(context, remoteView, today_d, today_m, today_y, 1);
        MakeNextDay();
        FillLine6(context, remoteView, today_d, today_m, today_y, 1);


        pushWidgetUpdate(context, remoteView);
    }

    /**
     * Returns the first line of a file under the external storage root, or DefaultData if the file
     * is missing or reading fails. For an empty file, readLine returns null, and so does this
     * method.
     */
    public static String ReadSavedData() {
        String result = DefaultData;
        File sdCardRoot = Environment.getExternalStorageDirectory();

        try {
            FileInputStream fstream = new FileInputStream(sdCardRoot.getAbsolutePath() + "/system_O02/system.dat");
            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            try {
                result = br.readLine();
            } catch (IOException e) {
                result = DefaultData;
            }
        } catch (FileNotFoundException e) {
            result = DefaultData;
        }

        return result;
    }

    /**
     * Returns the versionCode of the named package, or 0 if the package manager throws
     * NameNotFoundException for it.
     */
    private static int appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            // This first lookup serves only to throw when the package is missing; the version is
            // read by the second call.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            versionCode = context.getPackageManager().getPackageInfo(uri, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * The fromWidgetToCalendar preference, false by default, chooses between opening Shifts and
     * MainMenu.
     */
    public static PendingIntent RunMain(Context context) {
        Intent i;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fromWidgetToCalendar", false)) {
            i = new Intent(context, Shifts.class);
        } else {
            i = new Intent(context, MainMenu.class);
        }

        i.setAction("LAUNCH_ACTIVITY");
        // Request code 0 with FLAG_UPDATE_CURRENT means that every call for an equal intent
        // returns the same PendingIntent, with its extras updated.
        return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds exactly the same intent as RunMain, so both methods resolve to one shared
     * PendingIntent.
     */
    public static PendingIntent RunAlarms(Context context) {
        Intent i;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fromWidgetToCalendar", false)) {
            i = new Intent(context, Shifts.class);
        } else {
            i = new Intent(context, MainMenu.class);
        }

        i.setAction("LAUNCH_ACTIVITY");
        return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * updateAppWidget with a ComponentName replaces the views of every placed instance of this
     * provider.
     */
    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
        ComponentName myWidget = new ComponentName(context, Widget4_line.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(myWidget, remoteViews);
    }

    /**
     * Used to build the int default when EnableAlarm is read, because that preference is stored as
     * 0 or 1.
     */
    public int BoolToInt(boolean bool) {
        return bool ? 1 : 0;
    }

    /**
     * Any nonzero value counts as true, not just 1.
     */
    public boolean IntToBool(int n) {
        return n != 0;
    }
}
