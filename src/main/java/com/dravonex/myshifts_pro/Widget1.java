/*
 * Home-screen widget that shows seven consecutive days starting from today for one user, with each
 * cell colored by that day's shift category. updateAppWidget loads the per-widget user and display
 * settings and resets today_d, today_m and today_y to the current date. It then alternates
 * FillView, which reads the shift for those fields from DBHandler_Shifts, with MakeNextDay, which
 * advances them by one day. onEnabled schedules a one-shot alarm for the coming midnight that
 * starts DayChangeService, and tapping the grid opens the screen chosen by RunMain.
 */
package com.dravonex.myshifts_pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myPaternAnal;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.models.myUser;
import com.dravonex.myshifts_pro.services.DayChangeService;
import com.dravonex.myshifts_pro.shifts.Shifts;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Widget1 extends AppWidgetProvider {

    DBHandler_Shifts db_shifts;
    String[] weekdaysF, months, weekdays;
    int RepDays;
    int SelectedDay, SelectedMonth, SelectedYear = 0;
    /**
     * Cursor date walked by updateAppWidget, holding the day of month, the month in the range 1 to
     * 12 and the year. FillView also reads today_d to work out the weekday.
     */
    int today_d, today_m, today_y;
    ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<myPaternAnal>();
    ArrayList<myCategory> myCategories = new ArrayList<myCategory>();
    int SelectedDayOfWeek;
    int calBColor, calFColor, dayFColor, dayBColor;
    int UserID;
    /**
     * Number of leading characters of the short weekday name shown in each cell, taken from the
     * max_chars_in_day_cell preference.
     */
    int MaxCharsInCell;
    int item, OldSelection;

    private PendingIntent service = null;
    boolean CanUpdate;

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

        // Builds the next local midnight. Seconds, minutes and the 12-hour HOUR field go to 0 with
        // AM_PM set to AM, which gives 00:00 of the current day, and then one day is added.
        // Milliseconds are left as they were, so the alarm fires within the first second after
        // midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.add(Calendar.DATE, 1);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            // A one-shot alarm that wakes the device. FLAG_CANCEL_CURRENT with request code 0
            // cancels any existing pending intent for DayChangeService made with that code before
            // creating a new one.
            mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    PendingIntent.getService(context, 0,
                            new Intent(context, DayChangeService.class), PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    /**
     * Days in a month given as 1 to 12, using the Gregorian leap rule: for month 2, year 2000
     * gives 29, 1900 gives 28 and 2024 gives 29. Any month number not listed, including
     * out-of-range ones, gets 31.
     */
    public int GetMaxDays(int iMonth, int iYear) {
        int maxdays;
        if (iMonth == 2) {
            if (iYear % 4 == 0 && iYear % 100 != 0 || iYear % 400 == 0) {
                maxdays = 29;
            } else {
                maxdays = 28;
            }
        } else if (iMonth == 4 || iMonth == 6 || iMonth == 9 || iMonth == 11)
            maxdays = 30;
        else
            maxdays = 31;
        return maxdays;
    }

    /**
     * Takes a zero-based month, as Calendar.MONTH expects, and returns the weekday of that month's
     * first day as a Calendar constant, from 1 for SUNDAY to 7 for SATURDAY.
     */
    public int getFirstDay(int month, int year) {
        int firstday;
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        firstday = cal.get(Calendar.DAY_OF_WEEK);
        return firstday;
    }

    void FillView(Context context, RemoteViews views, int viewID, int day, int month, int year, int UserID) {
        // month arrives as 1 to 12, hence the minus one. The loop then steps the weekday forward
        // once for each day before today_d, wrapping from SATURDAY to SUNDAY. If the first is a
        // Wednesday (4) and today_d is 10, nine steps give 6, a Friday. Callers always pass
        // today_d as day, so the count matches the day being drawn.
        int firstday = getFirstDay(month - 1, year);
        for (int i = 1; i < today_d; i++) {
            firstday++;
            if (firstday > Calendar.SATURDAY)
                firstday = Calendar.SUNDAY;
        }
        String wname = weekdays[firstday];
        // Cell text is the weekday name cut to MaxCharsInCell characters, then the day number,
        // then an empty third line. With a limit of 2, "Fri" on day 10 gives "Fr\n10\n".
        String stext = (wname.length() > MaxCharsInCell ? wname.substring(0, MaxCharsInCell) : wname) + "\n" + String.valueOf(day) + "\n";
        int my_sxolia = 0;
        switch (viewID) {
            case R.id.w_textView1:
                my_sxolia = R.id.i_textView1;
                break;
            case R.id.w_textView2:
                my_sxolia = R.id.i_textView2;
                break;
            case R.id.w_textView3:
                my_sxolia = R.id.i_textView3;
                break;
            case R.id.w_textView4:
                my_sxolia = R.id.i_textView4;
                break;
            case R.id.w_textView5:
                my_sxolia = R.id.i_textView5;
                break;
            case R.id.w_textView6:
                my_sxolia = R.id.i_textView6;
                break;
            case R.id.w_textView7:
                my_sxolia = R.id.i_textView7;
                break;
        }

        // Defaults are applied first, so a day with no shift, or one whose category lookup returns
        // id -1, shows black on light gray with its paired i_textView also light gray.
        views.setInt(viewID, "setTextColor", context.getResources().getColor(R.color.black));
        views.setInt(viewID, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        views.setInt(my_sxolia, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));

        myShift shift = db_shifts.getShiftByDate(day, month, year, UserID);
        if (shift != null) {
            myCategory cat = db_shifts.getCategory(shift.Shift);
            if (cat.id != -1) {
                wname = weekdays[firstday];
                // When a category is found, its Code becomes the third line and its colors replace
                // the defaults. The paired view turns red when the shift's Sxolia text is
                // non-empty, and otherwise takes the category background.
                stext = (wname.length() > MaxCharsInCell ? wname.substring(0, MaxCharsInCell) : wname) + "\n" + String.valueOf(day) + "\n" + cat.Code;
                views.setTextColor(viewID, cat.FColor);
                views.setInt(viewID, "setBackgroundColor", cat.BColor);
                if (shift.Sxolia.length() > 0) {
                    views.setInt(my_sxolia, "setBackgroundColor", Color.RED);
                } else {
                    views.setInt(my_sxolia, "setBackgroundColor", cat.BColor);
                }
            }
        }
        views.setTextViewText(viewID, stext);
    }

    /**
     * Advances the cursor date by one day, using GetMaxDays for the current month. Day 28 of month
     * 2 in a non-leap year moves to day 1 of month 3, and day 31 of month 12 moves to day 1 of
     * month 1 in the next year.
     */
    void MakeNextDay() {
        int maxdays = GetMaxDays(today_m, today_y);
        today_d++;
        if (today_d > maxdays) {
            today_d = 1;
            today_m++;
            if (today_m > 12) {
                today_y++;
                today_m = 1;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An update broadcast carrying a single EXTRA_APPWIDGET_ID redraws just that widget here.
        // super.onReceive afterwards still handles the standard form with EXTRA_APPWIDGET_IDS by
        // calling onUpdate.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            Bundle extras = intent.getExtras();
            if (extras != null) {
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // For each widget that needs an update, get the text that we
        // should display:
        // - Create a RemoteViews object for it
        // - Set the text in the RemoteViews object
        // - Tell the AppWidgetManager to show that views object for the widget.
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    void updateAppWidget(Context context, AppWidgetManager appWidgetManager, Integer appWidgetId) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each widget keeps its own user under the key "user_id_" plus its id, defaulting to user
        // 1.
        UserID = prefs.getInt("user_id_" + appWidgetId, 1);
        RepDays = 1;
        CanUpdate = true;
        db_shifts = DBHandler_Shifts.getInstance(context);
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

        // The preference is stored as a string, so a value that is not an integer throws
        // NumberFormatException here.
        MaxCharsInCell = Integer.parseInt(prefs.getString("max_chars_in_day_cell", "2"));

        // Initialize the RemoteViews object.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1);
        views.setOnClickPendingIntent(R.id.main_grid, RunMain(context));


        Calendar cal = Calendar.getInstance();
        weekdays = new DateFormatSymbols().getShortWeekdays();
        months = new DateFormatSymbols().getMonths();
        weekdaysF = new DateFormatSymbols().getWeekdays();

        today_m = cal.get(Calendar.MONTH) + 1;
        today_y = cal.get(Calendar.YEAR);

        today_d = cal.get(Calendar.DAY_OF_MONTH);

        myUser user = db_shifts.getUser(UserID);
        // The user's Ono is added to the title only when it is non-empty, giving either "(Epon
        // Ono)" or "(Epon)" after the app name.
        if (user.Ono.length() > 0) {
            views.setTextViewText(R.id.w_title, context.getResources().getString(R.string.app_name) + " (" + user.Epon + " " + user.Ono + ")");
        } else {
            views.setTextViewText(R.id.w_title, context.getResources().getString(R.string.app_name) + " (" + user.Epon + ")");
        }

        // These calls must keep alternating with MakeNextDay in this order, because each FillView
        // reads the shared cursor fields as they stand. Cell 1 is today and cell 7 is six days
        // later.
        FillView(context, views, R.id.w_textView1, today_d, today_m, today_y, UserID);
        MakeNextDay();
        FillView(context, views, R.id.w_textView2, today_d, today_m, today_y, UserID);
        MakeNextDay();
        FillView(context, views, R.id.w_textView3, today_d, today_m, today_y, UserID);
        MakeNextDay();
        FillView(context, views, R.id.w_textView4, today_d, today_m, today_y, UserID);
        MakeNextDay();
        FillView(context, views, R.id.w_textView5, today_d, today_m, today_y, UserID);
        MakeNextDay();
        FillView(context, views, R.id.w_textView6, today_d, today_m, today_y, UserID);
        MakeNextDay();
        FillView(context, views, R.id.w_textView7, today_d, today_m, today_y, UserID);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Chooses the tap target from the fromWidgetToCalendar preference, opening Shifts when it is
     * true and MainMenu otherwise. It wraps the target in a PendingIntent with request code 0 and
     * FLAG_UPDATE_CURRENT.
     */
    public PendingIntent RunMain(Context context) {
        Intent intent;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean fromWidget = sp.getBoolean("fromWidgetToCalendar", false);
        if (fromWidget) {
            intent = new Intent(context, Shifts.class);
        } else {
            intent = new Intent(context, MainMenu.class);
        }
        intent.setAction("LAUNCH_ACTIVITY");
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
