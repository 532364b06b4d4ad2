/*
 * Renders a home-screen widget listing today and the next three days for user 1. For each day it
 * shows the shift category code, colours, title, time range, comments and, optionally, alarm text,
 * all read from DBHandler_Shifts. onUpdate builds a single RemoteViews and pushes it to every
 * instance of this provider. It keeps the day being drawn in the today_* fields, which MakeNextDay
 * advances between the four FillLine calls, so those calls must run in order. onEnabled schedules
 * DayChangeService for the coming midnight.
 */
package com.dravonex.myshifts_pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * AppWidgetProvider callbacks run on a fresh receiver instance for each broadcast, so every field
 * here is refilled inside onUpdate before use rather than kept between updates.
 */
public class Widget3_line extends AppWidgetProvider
{
    int calBColor, calFColor, dayBColor, dayFColor, RepDays;
    String[] weekdays, weekdaysF, months;

    /**
     * today_d, today_m and today_y hold the day currently being drawn, with a 1-based month;
     * onUpdate sets them to the real date and MakeNextDay moves them forward.
     */
    int SelectedDay, SelectedMonth, today_d, today_m, today_y, SelectedDayOfWeek, item;
    public String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
    DBHandler_Shifts db_shifts;


    ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<>();
    ArrayList<myCategory> myCategories = new ArrayList<>();

    private PendingIntent service = null;

    boolean CanUpdate;
    int OldSelection;
    int MaxCharsInCell;
    TextView text[];
    int SelectedYear = 0;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context)
    {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);
    }

    /**
     * Runs when the first instance of this widget is placed, so the midnight alarm is set up once
     * rather than on every update.
     */
    @Override
    public void onEnabled(Context context)
    {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);

        // Schedule the day change service for the coming midnight
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Zeroing SECOND, MINUTE and HOUR and forcing AM gives 00:00 of the current day; adding
        // one day then gives the next midnight. For example, a call at 15:30 resolves to 00:00 of
        // the following day.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.add(Calendar.DATE, 1);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null)
        {
            // The alarm fires once, and RTC_WAKEUP wakes the device to start DayChangeService.
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 for that
            // service before creating this one.
            mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    PendingIntent.getService(context, 0, new Intent(context, DayChangeService.class),
                            PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and onDeleted, so removing this call would stop those callbacks.
        super.onReceive(context, intent);

    }


    /**
     * Takes a 1-based month and returns its length, using the Gregorian leap rule for February.
     * For example, y=100 gives 28 because it is divisible by 100 but not by 400, while y=400 gives
     * 29. Any month other than 2, 4, 6, 9 or 11 gets 31, including out-of-range values.
     */
    public int GetMaxDays(int m, int y)
    {
        int maxday = 31;
        if (m == 2)
        {
            if ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0)
            {
                maxday = 29;
            }
            else
            {
                maxday = 28;
            }
        }
        else
        {
            if (m == 4 || m == 6 || m == 9 || m == 11)
            {
                maxday = 30;
            }
        }
        return maxday;
    }


    /**
     * Expects a 0-based month, as Calendar uses. It returns the Calendar day-of-week constant
     * (SUNDAY=1 to SATURDAY=7) of that month's first day.
     */
    public int getFirstDay(int month, int year)
    {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Takes a 1-based month and builds text of the form "weekday day month year" from the
     * localized short names. The weekday is found by stepping forward from the first of the month
     * rather than by asking Calendar for the day itself.
     */
    public String getFullDate(int d, int m, int y)
    {
        // Converting to 0-based here serves both getFirstDay and the 0-indexed months array from
        // getShortMonths.
        m--;
        int dayOfWeek = getFirstDay(m, y);

        // This advances d-1 days with a wrap from SATURDAY to SUNDAY. For example, if the 1st is a
        // Tuesday (3), then d=9 takes eight steps: 4, 5, 6, 7, 1, 2, 3, 4, ending on Wednesday.
        for (int i = 1; i < d; i++)
        {
            dayOfWeek++;
            if (dayOfWeek > Calendar.SATURDAY)
            {
                dayOfWeek = Calendar.SUNDAY;
            }
        }

        // getShortWeekdays is indexed by Calendar day-of-week (1..7), so dayOfWeek indexes it
        // directly. weekdaysF and months must already be filled by onUpdate, or this line fails on
        // null.
        String str = weekdaysF[dayOfWeek];
        str += " ";
        str += String.valueOf(d);
        str += " ";
        str += months[m];
        str += " ";
        str += String.valueOf(y);

        return str;
    }

    /**
     * Fills the first row of the widget for one date. Defaults are written first, so a date with
     * no shift shows an empty code on light gray with blank title and comments. FillLine2 to
     * FillLine4 do the same thing for their own view ids.
     */
    void FillLine1(Context context, RemoteViews remote, int shiftDay, int shiftMonth, int shiftYear, int userID)
    {
        String code = "";
        String title = "";
        boolean enableAlarms = false;
        remote.setInt(R.id.code1, "setTextColor", context.getResources().getColor(R.color.black));
        remote.setInt(R.id.code1, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remote.setTextViewText(R.id.txtTitle1, "");
        remote.setTextViewText(R.id.txtComments1, "");
        myShift shift = db_shifts.getShiftByDate(shiftDay, shiftMonth, shiftYear, userID);
        if (shift != null)
        {
            // A category id of -1 leaves code and title empty and the default colours in place,
            // but the time, comments and alarms below are still shown.
            myCategory category = db_shifts.getCategory(shift.Shift);
            if (category.id != -1)
            {
                code = category.Code;
                title = category.Title;
                remote.setTextColor(R.id.code1, category.FColor);
                remote.setInt(R.id.code1, "setBackgroundColor", category.BColor);
            }
            // A shift covering the whole day, "00:00 - 23:59", shows only its title; any other
            // range is appended, for example "Night - 22:00 - 06:00".
            if (shift.StartStopTime.equals("00:00 - 23:59"))
            {
                remote.setTextViewText(R.id.txtTitle1, title);
            }
            else
            {
                remote.setTextViewText(R.id.txtTitle1, title + " - " + shift.StartStopTime);
            }
            remote.setTextViewText(R.id.txtComments1, shift.Sxolia);
            // The preference is stored as an int, so it is read with getInt and converted; a
            // missing key means disabled.
            boolean enableAlarm = IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)));
            if (enableAlarm)
            {
                // Alarm text is shown only when the setting is on and the category has a non-empty
                // alarm string; otherwise the icon and text are hidden below.
                String alarms = db_shifts.getAlarmByCategory(shift.Shift);
                if (alarms.length() > 0)
                {
                    remote.setTextViewText(R.id.txtAlarms1, alarms);
                    enableAlarms = true;
                }
            }
        }

        remote.setTextViewText(R.id.code1, code);
        // getFullDate needs weekdaysF and months, which onUpdate fills before calling any FillLine
        // method.
        remote.setTextViewText(R.id.txtHmer1, getFullDate(shiftDay, shiftMonth, shiftYear));
        if (enableAlarms)
        {
            remote.setViewVisibility(R.id.imageView1, View.VISIBLE);
            remote.setViewVisibility(R.id.txtAlarms1, View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the row's layout space, so rows with and without
            // alarms line up.
            remote.setViewVisibility(R.id.imageView1, View.INVISIBLE);
            remote.setViewVisibility(R.id.txtAlarms1, View.INVISIBLE);
        }
    }

    /**
     * Same logic as FillLine1, applied to the second row's views.
     */
    void FillLine2(Context context, RemoteViews remote, int shiftDay, int shiftMonth, int shiftYear, int userID)
    {
        String code = "";
        String title = "";
        boolean enableAlarms = false;
        remote.setInt(R.id.code2, "setTextColor", context.getResources().getColor(R.color.black));
        remote.setInt(R.id.code2, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remote.setTextViewText(R.id.txtTitle2, "");
        remote.setTextViewText(R.id.txtComments2, "");
        myShift shift = db_shifts.getShiftByDate(shiftDay, shiftMonth, shiftYear, userID);
        if (shift != null)
        {
            myCategory category = db_shifts.getCategory(shift.Shift);
            if (category.id != -1)
            {
                code = category.Code;
                title = category.Title;
                remote.setTextColor(R.id.code2, category.FColor);
                remote.setInt(R.id.code2, "setBackgroundColor", category.BColor);
            }
            if (shift.StartStopTime.equals("00:00 - 23:59"))
            {
                remote.setTextViewText(R.id.txtTitle2, title);
            }
            else
            {
                remote.setTextViewText(R.id.txtTitle2, title + " - " + shift.StartStopTime);
            }
            remote.setTextViewText(R.id.txtComments2, shift.Sxolia);

            boolean enableAlarm = IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)));
            if (enableAlarm)
            {
                String alarms = db_shifts.getAlarmByCategory(shift.Shift);
                if (alarms.length() > 0)
                {
                    remote.setTextViewText(R.id.txtAlarms2, alarms);
                    enableAlarms = true;
                }
            }
        }

        remote.setTextViewText(R.id.code2, code);
        remote.setTextViewText(R.id.txtHmer2, getFullDate(shiftDay, shiftMonth, shiftYear));
        if (enableAlarms)
        {
            remote.setViewVisibility(R.id.imageView2, View.VISIBLE);
            remote.setViewVisibility(R.id.txtAlarms2, View.VISIBLE);
        }
        else
        {
            remote.setViewVisibility(R.id.imageView2, View.INVISIBLE);
            remote.setViewVisibility(R.id.txtAlarms2, View.INVISIBLE);
        }
    }

    /**
     * Same logic as FillLine1, applied to the third row's views.
     */
    void FillLine3(Context context, RemoteViews remote, int shiftDay, int shiftMonth, int shiftYear, int userID)
    {
        String code = "";
        String title = "";
        boolean enableAlarms = false;
        remote.setInt(R.id.code3, "setTextColor", context.getResources().getColor(R.color.black));
        remote.setInt(R.id.code3, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remote.setTextViewText(R.id.txtTitle3, "");
        remote.setTextViewText(R.id.txtComments3, "");
        myShift shift = db_shifts.getShiftByDate(shiftDay, shiftMonth, shiftYear, userID);
        if (shift != null)
        {
            myCategory category = db_shifts.getCategory(shift.Shift);
            if (category.id != -1)
            {
                code = category.Code;
                title = category.Title;
                remote.setTextColor(R.id.code3, category.FColor);
                remote.setInt(R.id.code3, "setBackgroundColor", category.BColor);
            }
            if (shift.StartStopTime.equals("00:00 - 23:59"))
            {
                remote.setTextViewText(R.id.txtTitle3, title);
            }
            else
            {
                remote.setTextViewText(R.id.txtTitle3, title + " - " + shift.StartStopTime);
            }
            remote.setTextViewText(R.id.txtComments3, shift.Sxolia);

            boolean enableAlarm = IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)));
            if (enableAlarm)
            {
                String alarms = db_shifts.getAlarmByCategory(shift.Shift);
                if (alarms.length() > 0)
                {
                    remote.setTextViewText(R.id.txtAlarms3, alarms);
                    enableAlarms = true;
                }
            }
        }

        remote.setTextViewText(R.id.code3, code);
        remote.setTextViewText(R.id.txtHmer3, getFullDate(shiftDay, shiftMonth, shiftYear));
        if (enableAlarms)
        {
            remote.setViewVisibility(R.id.imageView3, View.VISIBLE);
            remote.setViewVisibility(R.id.txtAlarms3, View.VISIBLE);
        }
        else
        {
            remote.setViewVisibility(R.id.imageView3, View.INVISIBLE);
            remote.setViewVisibility(R.id.txtAlarms3, View.INVISIBLE);
        }
    }

    /**
     * Same logic as FillLine1, applied to the fourth row's views.
     */
    void FillLine4(Context context, RemoteViews remote, int shiftDay, int shiftMonth, int shiftYear, int userID)
    {
        String code = "";
        String title = "";
        boolean enableAlarms = false;
        remote.setInt(R.id.code4, "setTextColor", context.getResources().getColor(R.color.black));
        remote.setInt(R.id.code4, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remote.setTextViewText(R.id.txtTitle4, "");
        remote.setTextViewText(R.id.txtComments4, "");
        myShift shift = db_shifts.getShiftByDate(shiftDay, shiftMonth, shiftYear, userID);
        if (shift != null)
        {
            myCategory category = db_shifts.getCategory(shift.Shift);
            if (category.id != -1)
            {
                code = category.Code;
                title = category.Title;
                remote.setTextColor(R.id.code4, category.FColor);
                remote.setInt(R.id.code4, "setBackgroundColor", category.BColor);
            }
            if (shift.StartStopTime.equals("00:00 - 23:59"))
            {
                remote.setTextViewText(R.id.txtTitle4, title);
            }
            else
            {
                remote.setTextViewText(R.id.txtTitle4, title + " - " + shift.StartStopTime);
            }
            remote.setTextViewText(R.id.txtComments4, shift.Sxolia);

            boolean enableAlarm = IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)));
            if (enableAlarm)
            {
                String alarms = db_shifts.getAlarmByCategory(shift.Shift);
                if (alarms.length() > 0)
                {
                    remote.setTextViewText(R.id.txtAlarms4, alarms);
                    enableAlarms = true;
                }
            }
        }

        remote.setTextViewText(R.id.code4, code);
        remote.setTextViewText(R.id.txtHmer4, getFullDate(shiftDay, shiftMonth, shiftYear));
        if (enableAlarms)
        {
            remote.setViewVisibility(R.id.imageView4, View.VISIBLE);
            remote.setViewVisibility(R.id.txtAlarms4, View.VISIBLE);
        }
        else
        {
            remote.setViewVisibility(R.id.imageView4, View.INVISIBLE);
            remote.setViewVisibility(R.id.txtAlarms4, View.INVISIBLE);
        }
    }

    /**
     * Moves today_d, today_m and today_y forward by one calendar day, with the month kept 1-based
     * as GetMaxDays expects. For example, day 28 of month 2 in a non-leap year becomes day 1 of
     * month 3, and day 31 of month 12 becomes day 1 of month 1 in the next year.
     */
    void MakeNextDay()
    {
        int maxDays = GetMaxDays(today_m, today_y);
        today_d++;
        if (today_d > maxDays)
        {
            today_d = 1;

            today_m++;
            if (today_m > 12)
            {
                today_m = 1;
                today_y++;
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);


        // One RemoteViews describes the whole layout; it is sent at the end through
        // pushWidgetUpdate, not per entry of appWidgetIds.
        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.widget3_line);
        remote.setOnClickPendingIntent(R.id.main_grid, RunMain(context));

        // Each of the four rows gets its own click target, so tapping a row opens the same screen
        // as tapping the grid.
        remote.setOnClickPendingIntent(R.id.line1b, RunAlarms(context));
        remote.setOnClickPendingIntent(R.id.line2b, RunAlarms(context));
        remote.setOnClickPendingIntent(R.id.line3b, RunAlarms(context));
        remote.setOnClickPendingIntent(R.id.line4b, RunAlarms(context));

        RepDays = 1;
        CanUpdate = true;

        db_shifts = DBHandler_Shifts.getInstance(context);
        // Database setup runs before the getUser and getShiftByDate queries below, since those
        // read from it.
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

        // The preference is stored as a string, so a value that is not a number makes parseInt
        // throw and aborts the update.
        MaxCharsInCell = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("max_chars_in_day_cell", "3"));

        Calendar c = Calendar.getInstance();
        // getShortWeekdays is indexed by Calendar day-of-week constants, with index 0 empty, which
        // matches the values getFullDate produces. getShortMonths is indexed 0 to 11.
        weekdaysF = new DateFormatSymbols().getShortWeekdays();
        months = new DateFormatSymbols().getShortMonths();

        // Calendar.MONTH is 0-based, so 1 is added to match the 1-based month used by GetMaxDays,
        // MakeNextDay and the database lookups.
        today_m = c.get(Calendar.MONTH) + 1;
        today_y = c.get(Calendar.YEAR);
        today_d = c.get(Calendar.DATE);

        // The widget always shows user 1; the title carries that user's Epon and, when non-empty,
        // Ono.
        myUser user = db_shifts.getUser(1);

        String text = "";
        if (user.Ono.length() > 0)
        {
            text = context.getResources().getString(R.string.app_name) + " (" + user.Epon + " " + user.Ono + ")";
        }
        else
        {
            text = context.getResources().getString(R.string.app_name) + " (" + user.Epon + ")";
        }
        remote.setTextViewText(R.id.w_title, text);

        // Show today and the next three days
        FillLine1(context, remote, today_d, today_m, today_y, 1);
        MakeNextDay();
        FillLine2(context, remote, today_d, today_m, today_y, 1);
        MakeNextDay();
        FillLine3(context, remote, today_d, today_m, today_y, 1);
        MakeNextDay();
        FillLine4(context, remote, today_d, today_m, today_y, 1);

        pushWidgetUpdate(context, remote);
    }

    /**
     * Opens Shifts when the "fromWidgetToCalendar" preference is set, otherwise MainMenu.
     */
    public PendingIntent RunMain(Context context)
    {
        Intent remoteIntent;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fromWidgetToCalendar", false))
        {
            remoteIntent = new Intent(context, Shifts.class);
        }
        else
        {
            remoteIntent = new Intent(context, MainMenu.class);
        }

        remoteIntent.setAction("LAUNCH_ACTIVITY");
        // Request code 0 with the same action and target means the system treats this and
        // RunAlarms' result as the same PendingIntent, and FLAG_UPDATE_CURRENT makes the latest
        // intent replace the stored one.
        return PendingIntent.getActivity(context, 0, remoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds exactly the same intent as RunMain, so tapping a row opens the same screen as tapping
     * the grid.
     */
    public PendingIntent RunAlarms(Context context)
    {
        Intent remoteIntent;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fromWidgetToCalendar", false))
        {
            remoteIntent = new Intent(context, Shifts.class);
        }
        else
        {
            remoteIntent = new Intent(context, MainMenu.class);
        }

        remoteIntent.setAction("LAUNCH_ACTIVITY");
        return PendingIntent.getActivity(context, 0, remoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void pushWidgetUpdate(Context context, RemoteViews remoteViews)
    {
        // Updating by ComponentName applies the views to every placed instance of this provider at
        // once.
        ComponentName myWidget = new ComponentName(context, Widget3_line.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(myWidget, remoteViews);
    }

    public int BoolToInt(boolean value)
    {
        return value ? 1 : 0;
    }

    /**
     * Any non-zero value counts as true, so stored values other than 0 and 1 still read as
     * enabled.
     */
    public boolean IntToBool(int value)
    {
        return value != 0;
    }
}
