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

public class Widget2_line extends AppWidgetProvider {
    /**
     * Returned by ReadSavedData whenever the saved file is missing or cannot be read.
     */
    public String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
    TextView[] text;
    /**
     * Date cursor with a 1-based month (1..12); onUpdate sets it to the current date and
     * MakeNextDay moves it forward one day at a time.
     */
    int today_m, today_d, today_y;
    int MaxCharsInCell;
    boolean CanUpdate;
    int RepDays;
    DBHandler_Shifts db_shifts;
    ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<>();
    ArrayList<myCategory> myCategories = new ArrayList<>();
    /**
     * Filled in onUpdate from DateFormatSymbols; getFullDate indexes these arrays, so they must be
     * set before any FillLine call.
     */
    String[] weekdaysF;
    String[] months;
    int OldSelection;
    int item;
    int SelectedDayOfWeek;
    int SelectedDay;
    int SelectedMonth;
    int SelectedYear = 0;
    int calFColor, calBColor;
    int dayFColor, dayBColor;
    private PendingIntent service = null;

    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Runs when the first instance of this widget is placed, and schedules a single wakeup at the
     * next local midnight.
     */
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Set the alarm here.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Zeroing seconds, minutes and the 12-hour HOUR with AM gives 00:00 today; adding one day
        // moves it to the coming midnight. For example, enabling at 15:40 makes the alarm fire at
        // 00:00 the next day.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for DayChangeService, so
            // enabling again does not leave two alarms. AlarmManager.set is one-shot, so this call
            // schedules only one run.
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getService(context, 0, new Intent(context, DayChangeService.class), PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Expects a 1-based month. Leap years follow the Gregorian rule: 2024 and 2000 give 29, while
     * 1900 gives 28 because it is divisible by 100 but not by 400.
     */
    public int GetMaxDays(int SelectedMonth, int year) {
        int max = 0;
        if (SelectedMonth == 2) { //February 28 days(constant)... 29 days(every 4 years)...
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
                max = 29;
            else
                max = 28;
        } else { //Other months
            if (SelectedMonth == 4 || SelectedMonth == 6 || SelectedMonth == 9 || SelectedMonth == 11)
                max = 30;
            else
                max = 31;
        }
        return max;
    }

    /**
     * Expects a 0-based month, as Calendar uses, and returns Calendar.SUNDAY (1) to
     * Calendar.SATURDAY (7) for the 1st of that month. The other fields start from the current
     * time but do not affect the weekday.
     */
    public int getFirstDay(int m, int y) {
        GregorianCalendar c = new GregorianCalendar();
        c.set(GregorianCalendar.DATE, 1);
        c.set(GregorianCalendar.MONTH, m);
        c.set(GregorianCalendar.YEAR, y);
        return c.get(GregorianCalendar.DAY_OF_WEEK);
    }

    /**
     * Takes a 1-based month and turns it to 0-based for both getFirstDay and the months array.
     */
    public String getFullDate(int d, int m, int y) {
        m--;
        int dayOfWeek = getFirstDay(m, y);

        // Steps from the weekday of the 1st forward d-1 days, wrapping Saturday (7) back to Sunday
        // (1). If the 1st is a Tuesday (3) and d is 10, nine steps give 4,5,6,7,1,2,3,4,5, which
        // is Thursday.
        for (int i = 1; i < d; i++) {
            dayOfWeek++;
            if (dayOfWeek > Calendar.SATURDAY)
                dayOfWeek = Calendar.SUNDAY;
        }
        // getShortWeekdays is indexed by the Calendar constants 1..7, so dayOfWeek can be used
        // directly.
        return weekdaysF[dayOfWeek] + " " + String.valueOf(d) + " " + months[m] + " " + String.valueOf(y);
    }

    /**
     * Fills the first widget line for one date; FillLine2 and FillLine3 do the same for the second
     * and third rows' view ids. It needs db_shifts to have been set by onUpdate.
     */
    void FillLine1(Context context, RemoteViews remoteViews, int d, int m, int y, int userID) {
        // Starts from black on light gray with empty title and comments, so a day with no shift or
        // no category shows these defaults.
        remoteViews.setInt(R.id.code1, "setTextColor", context.getResources().getColor(R.color.black));
        remoteViews.setInt(R.id.code1, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remoteViews.setTextViewText(R.id.txtTitle1, "");
        remoteViews.setTextViewText(R.id.txtComments1, "");
        String code = "", title = "";
        String alarms = "";
        myShift tmpShift = db_shifts.getShiftByDate(d, m, y, userID);
        if (tmpShift != null) {
            myCategory myCat = db_shifts.getCategory(tmpShift.Shift);
            // An id of -1 means no matching category, so the code stays empty and the default
            // colours remain.
            if (myCat.id != -1) {
                code = myCat.Code;
                title = myCat.Title;
                remoteViews.setTextColor(R.id.code1, myCat.FColor);
                remoteViews.setInt(R.id.code1, "setBackgroundColor", myCat.BColor);
            }
            // A shift stored as the whole day, 00:00 - 23:59, shows only its title; any other
            // range is appended, e.g. "Title - 07:00 - 15:00".
            if (tmpShift.StartStopTime.equals("00:00 - 23:59"))
                remoteViews.setTextViewText(R.id.txtTitle1, title);
            else
                remoteViews.setTextViewText(R.id.txtTitle1, title + " - " + tmpShift.StartStopTime);
            remoteViews.setTextViewText(R.id.txtComments1, tmpShift.Sxolia);

            boolean AlarmReady = false;

            // The alarm switch is stored as an int preference, so it is read through IntToBool;
            // with alarms off, alarms stays empty and the alarm views are hidden below.
            if (IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)))) {
                alarms = db_shifts.getAlarmByCategory(tmpShift.Shift);
                if (alarms.length() > 0) AlarmReady = true;
            }

            if (AlarmReady)
                remoteViews.setTextViewText(R.id.txtAlarms1, alarms);
        }

        remoteViews.setTextViewText(R.id.code1, code);
        remoteViews.setTextViewText(R.id.txtHmer1, getFullDate(d, m, y));

        // Visibility depends only on whether alarm text was found, which also covers dates with no
        // shift.
        if (alarms.length() > 0) {
            remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.txtAlarms1, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.imageView1, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.txtAlarms1, View.INVISIBLE);
        }
    }

    /**
     * Same steps as FillLine1, applied to the second line's views.
     */
    void FillLine2(Context context, RemoteViews remoteViews, int d, int m, int y, int userID) {
        remoteViews.setInt(R.id.code2, "setTextColor", context.getResources().getColor(R.color.black));
        remoteViews.setInt(R.id.code2, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remoteViews.setTextViewText(R.id.txtTitle2, "");
        remoteViews.setTextViewText(R.id.txtComments2, "");

        String code = "", title = "";
        String alarms = "";
        myShift tmpShift = db_shifts.getShiftByDate(d, m, y, userID);

        if (tmpShift != null) {
            myCategory myCat = db_shifts.getCategory(tmpShift.Shift);
            if (myCat.id != -1) {
                code = myCat.Code;
                title = myCat.Title;
                remoteViews.setTextColor(R.id.code2, myCat.FColor);
                remoteViews.setInt(R.id.code2, "setBackgroundColor", myCat.BColor);
            }
            if (tmpShift.StartStopTime.equals("00:00 - 23:59"))
                remoteViews.setTextViewText(R.id.txtTitle2, title);
            else
                remoteViews.setTextViewText(R.id.txtTitle2, title + " - " + tmpShift.StartStopTime);
            remoteViews.setTextViewText(R.id.txtComments2, tmpShift.Sxolia);

            boolean AlarmReady = false;

            if (IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)))) {
                alarms = db_shifts.getAlarmByCategory(tmpShift.Shift);
                if (alarms.length() > 0) AlarmReady = true;
            }

            if (AlarmReady)
                remoteViews.setTextViewText(R.id.txtAlarms2, alarms);
        }

        remoteViews.setTextViewText(R.id.code2, code);
        remoteViews.setTextViewText(R.id.txtHmer2, getFullDate(d, m, y));

        if (alarms.length() > 0) {
            remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.txtAlarms2, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.imageView2, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.txtAlarms2, View.INVISIBLE);
        }
    }

    /**
     * Same steps as FillLine1, applied to the third line's views.
     */
    void FillLine3(Context context, RemoteViews remoteViews, int d, int m, int y, int userID) {
        remoteViews.setInt(R.id.code3, "setTextColor", context.getResources().getColor(R.color.black));
        remoteViews.setInt(R.id.code3, "setBackgroundColor", context.getResources().getColor(R.color.light_gray));
        remoteViews.setTextViewText(R.id.txtTitle3, "");
        remoteViews.setTextViewText(R.id.txtComments3, "");

        String code = "", title = "";
        String alarms = "";
        myShift tmpShift = db_shifts.getShiftByDate(d, m, y, userID);

        if (tmpShift != null) {
            myCategory myCat = db_shifts.getCategory(tmpShift.Shift);
            if (myCat.id != -1) {
                code = myCat.Code;
                title = myCat.Title;
                remoteViews.setTextColor(R.id.code3, myCat.FColor);
                remoteViews.setInt(R.id.code3, "setBackgroundColor", myCat.BColor);
            }
            if (tmpShift.StartStopTime.equals("00:00 - 23:59"))
                remoteViews.setTextViewText(R.id.txtTitle3, title);
            else
                remoteViews.setTextViewText(R.id.txtTitle3, title + " - " + tmpShift.StartStopTime);
            remoteViews.setTextViewText(R.id.txtComments3, tmpShift.Sxolia);

            boolean AlarmReady = false;
            if (IntToBool(PreferenceManager.getDefaultSharedPreferences(context).getInt("EnableAlarm", BoolToInt(false)))) {
                alarms = db_shifts.getAlarmByCategory(tmpShift.Shift);
                if (alarms.length() > 0) AlarmReady = true;
            }
            if (AlarmReady)
                remoteViews.setTextViewText(R.id.txtAlarms3, alarms);
        }

        remoteViews.setTextViewText(R.id.code3, code);
        remoteViews.setTextViewText(R.id.txtHmer3, getFullDate(d, m, y));

        if (alarms.length() > 0) {
            remoteViews.setViewVisibility(R.id.imageView3, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.txtAlarms3, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.imageView3, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.txtAlarms3, View.INVISIBLE);
        }
    }

    /**
     * Advances the 1-based date cursor by one day, rolling into the next month and year. For
     * example, 31/12/2023 becomes 1/1/2024, and 28/2/2024 becomes 29/2/2024 because 2024 is a leap
     * year.
     */
    void MakeNextDay() {
        int MaxDays = GetMaxDays(today_m, today_y);
        today_d++;
        if (today_d > MaxDays) {
            today_d = 1;
            today_m++;
            if (today_m > 12) {
                today_m = 1;
                today_y++;
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // One RemoteViews is built and then pushed through the component name, so every instance
        // of this widget shows the same content.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget2_line);

        // Tapping the grid or any of the three lines opens the same activity. The choice comes
        // from the fromWidgetToCalendar preference.
        remoteViews.setOnClickPendingIntent(R.id.main_grid, RunMain(context));

        remoteViews.setOnClickPendingIntent(R.id.line1b, RunAlarms(context));
        remoteViews.setOnClickPendingIntent(R.id.line2b, RunAlarms(context));
        remoteViews.setOnClickPendingIntent(R.id.line3b, RunAlarms(context));

        RepDays = 1;
        CanUpdate = true;

        db_shifts = DBHandler_Shifts.getInstance(context);
        // The database handle must be ready before the user lookup and the FillLine calls below.
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

        // Stored as a string preference with a default of "3", so it is parsed here.
        MaxCharsInCell = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("max_chars_in_day_cell", "3"));

        Calendar tmpCal = Calendar.getInstance();

        weekdaysF = new DateFormatSymbols().getShortWeekdays();
        months = new DateFormatSymbols().getShortMonths();
        // Calendar.MONTH is 0-based, so 1 is added to match GetMaxDays and getFullDate.
        today_m = tmpCal.get(Calendar.MONTH) + 1;
        today_y = tmpCal.get(Calendar.YEAR);
        today_d = tmpCal.get(Calendar.DATE);

        // Always reads user 1; the title shows Epon, followed by Ono when Ono is not empty.
        myUser tmpUser = db_shifts.getUser(1);

        if (tmpUser.Ono.length() > 0)
            remoteViews.setTextViewText(R.id.w_title, context.getResources().getString(R.string.app_name) + " (" + tmpUser.Epon + " " + tmpUser.Ono + ")");
        else
            remoteViews.setTextViewText(R.id.w_title, context.getResources().getString(R.string.app_name) + " (" + tmpUser.Epon + ")");

        // One line per day: today, tomorrow and the day after
        FillLine1(context, remoteViews, today_d, today_m, today_y, 1);
        // The order matters: each FillLine reads the cursor, and MakeNextDay moves it on, giving
        // today, tomorrow and the day after.
        MakeNextDay();
        FillLine2(context, remoteViews, today_d, today_m, today_y, 1);
        MakeNextDay();
        FillLine3(context, remoteViews, today_d, today_m, today_y, 1);
        MakeNextDay();
        pushWidgetUpdate(context, remoteViews);
    }

    /**
     * Reads the first line of system.dat under the external storage folder system_O02. A missing
     * file or a read error returns DefaultData, while an empty file returns null from readLine.
     */
    public String ReadSavedData() {
        File root = Environment.getExternalStorageDirectory();
        String str = "";

        try {
            FileInputStream f = new FileInputStream(root.getAbsolutePath() + "/system_O02/" + "system.dat");
            DataInputStream in = new DataInputStream(f);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            try {
                str = br.readLine();
            } catch (IOException e) {
                str = DefaultData;
            }

        } catch (FileNotFoundException e) {
            str = DefaultData;
        }
        return str;
    }

    /**
     * Returns the versionCode of the named package, or 0 when the package manager does not know
     * it.
     */
    private int appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        int intVersionCode = 0;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            intVersionCode = context.getPackageManager().getPackageInfo(uri, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return intVersionCode;
    }

    /**
     * Opens Shifts when fromWidgetToCalendar is true, and MainMenu otherwise. The fixed action and
     * request code 0 with FLAG_UPDATE_CURRENT reuse one pending intent for each target activity.
     */
    public PendingIntent RunMain(Context context) {
        Intent Intent_Main;

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fromWidgetToCalendar", false))
            Intent_Main = new Intent(context, Shifts.class);
        else
            Intent_Main = new Intent(context, MainMenu.class);

        Intent_Main.setAction("LAUNCH_ACTIVITY");
        return PendingIntent.getActivity(context, 0, Intent_Main, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the same intent as RunMain, so the three line taps open the same activity as the
     * grid.
     */
    public PendingIntent RunAlarms(Context context) {
        Intent Intent_Main;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fromWidgetToCalendar", false))
            Intent_Main = new Intent(context, Shifts.class);
        else
            Intent_Main = new Intent(context, MainMenu.class);

        Intent_Main.setAction("LAUNCH_ACTIVITY");
        return PendingIntent.getActivity(context, 0, Intent_Main, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Updating by ComponentName replaces the views of all instances of this provider at once.
     */
    public void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
        ComponentName myWidget = new ComponentName(context, Widget2_line.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(myWidget, remoteViews);
    }

    /**
     * BoolToInt and IntToBool convert between booleans and the 1/0 ints used for the EnableAlarm
     * preference; any non-zero int counts as true.
     */
    public int BoolToInt(boolean bool) {
        return bool ? 1 : 0;
    }

    public boolean IntToBool(int value) {
        return value != 0;
    }
}
