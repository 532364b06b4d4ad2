/*
 * Renders a home-screen widget that shows fourteen consecutive days, starting today, each cell
 * holding a short weekday name, the day number and, when a shift exists, its category code and
 * colours. Both update paths, onUpdate for each id and onReceive for a single id carried in
 * EXTRA_APPWIDGET_ID, lead to updateAppWidget. That method loads preferences, the database handle
 * and locale names into instance fields, then calls FillView and MakeNextDay in turn, so the date
 * fields act as a moving cursor shared between them. onEnabled arms a one-shot alarm that starts
 * DayChangeService at the next midnight.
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

public class Widget2 extends AppWidgetProvider {

    int    item = 0,
            dayBColor,
            dayFColor,
            SelectedDay,
            SelectedMonth,
            SelectedDayOfWeek,
            RepDays,
            OldSelection,
            MaxCharsInCell,
            UserID,
            calFColor,
            calBColor;

    DBHandler_Shifts db_shifts;
    Context mContext;
    boolean CanUpdate;
    /**
     * weekdays holds short names and is indexed directly by Calendar.SUNDAY to Calendar.SATURDAY
     * (1 to 7); index 0 of the array from DateFormatSymbols is unused.
     */
    String[] weekdays, months, weekdaysF;

    public String           DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
    ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<>();
    ArrayList<myCategory>   myCategories = new ArrayList<>();

    int SelectedYear = 0;
    /**
     * Date cursor with a 1-based month; MakeNextDay moves it forward one day after each cell is
     * filled.
     */
    int today_y,today_m,today_d;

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
        // HOUR is the 12-hour field, so setting it to 0 together with AM_PM=AM gives 00:00 today,
        // and adding one day moves that to the coming midnight.
        super.onEnabled(context);
        // Set a one-shot alarm for the coming midnight
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the
            // same service, so enabling again leaves a single alarm.
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getService(context, 0,
                    new Intent(context, DayChangeService.class),
                    PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    /**
     * Expects a 1-based month. February follows the Gregorian leap rule, so year 1900 gives 28 and
     * year 2000 gives 29.
     */
    public int GetMaxDays(int month, int year) {
        int max = 0;
        if (month == 2)
            if ((year % 4 == 0) && !(year % 100 == 0) || (year % 400 == 0)) {
                max = 29;
            } else {
                max = 28;
            }
        else if (month == 4 || month == 6 || month == 9 || month == 11) max = 30;
        else max = 31;
        return max;
    }

    /**
     * Takes a 0-based month, as Calendar.MONTH does, and returns the weekday of the 1st as a
     * Calendar constant, 1 for Sunday to 7 for Saturday.
     */
    public int getFirstDay(int month, int year) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Fills one cell for a date whose month is 1-based. It works out the weekday, writes the
     * weekday and day text, then colours the cell and its paired indicator view from the shift
     * stored for that date and user, if there is one.
     */
    void FillView(RemoteViews view, int viewID, int day, int month, int year, int userID) {
        myCategory cat;
        // Step from the weekday of the 1st to the weekday of the given day
        int dayOfWeek = getFirstDay(month - 1, year);
        // Steps forward day-1 times from the weekday of the 1st, wrapping 7 back to 1. If the 1st
        // is Thursday (5), day 10 takes nine steps: 6,7,1,2,3,4,5,6,7, which is Saturday.
        for (int d = 1; d < day; d++) {
            dayOfWeek++;
            if (dayOfWeek > Calendar.SATURDAY) {
                dayOfWeek = Calendar.SUNDAY;
            }
        }
        int iID = 0;
        String str;
        // Weekday names are cut to MaxCharsInCell characters, so "Wed" with a limit of 2 becomes
        // "We".
        if (weekdays[dayOfWeek].length() > MaxCharsInCell) {
            str = weekdays[dayOfWeek].substring(0, MaxCharsInCell) + "\n";
        } else {
            str = weekdays[dayOfWeek] + "\n";
        }
        str += day + "\n";
        // Each text cell w_textViewN is paired with the indicator i_textViewN that shows the
        // colour strip below or beside it.
        switch (viewID) {
            case R.id.w_textView1:
                iID = R.id.i_textView1;
                break;
            case R.id.w_textView2:
                iID = R.id.i_textView2;
                break;
            case R.id.w_textView3:
                iID = R.id.i_textView3;
                break;
            case R.id.w_textView4:
                iID = R.id.i_textView4;
                break;
            case R.id.w_textView5:
                iID = R.id.i_textView5;
                break;
            case R.id.w_textView6:
                iID = R.id.i_textView6;
                break;
            case R.id.w_textView7:
                iID = R.id.i_textView7;
                break;
            case R.id.w_textView8:
                iID = R.id.i_textView8;
                break;
            case R.id.w_textView9:
                iID = R.id.i_textView9;
                break;
            case R.id.w_textView10:
                iID = R.id.i_textView10;
                break;
            case R.id.w_textView11:
                iID = R.id.i_textView11;
                break;
            case R.id.w_textView12:
                iID = R.id.i_textView12;
                break;
            case R.id.w_textView13:
                iID = R.id.i_textView13;
                break;
            case R.id.w_textView14:
                iID = R.id.i_textView14;
                break;
        }

        // Defaults are set first, so a day with no shift, or whose category id is -1, keeps black
        // text on light gray.
        view.setInt(viewID, "setTextColor", mContext.getResources().getColor(R.color.black));
        view.setInt(viewID, "setBackgroundColor", mContext.getResources().getColor(R.color.light_gray));
        view.setInt(iID, "setBackgroundColor", mContext.getResources().getColor(R.color.light_gray));

        myShift shift = db_shifts.getShiftByDate(day, month, year, userID);
        if (shift != null) {
            cat = db_shifts.getCategory(shift.Shift);
            // Category id -1 marks a shift with no matching category; such a day is shown like an
            // empty one.
            if (cat.id != -1) {
                if (weekdays[dayOfWeek].length() > MaxCharsInCell) {
                    str = weekdays[dayOfWeek].substring(0, MaxCharsInCell) + "\n";
                } else {
                    str = weekdays[dayOfWeek] + "\n";
                }
                str += day + "\n" + cat.Code;
                view.setTextColor(viewID, cat.FColor);
                view.setInt(viewID, "setBackgroundColor", cat.BColor);
                // A non-empty Sxolia string turns the indicator red; otherwise the indicator takes
                // the category background so it blends with the cell.
                if (shift.Sxolia.length() > 0) {
                    view.setInt(iID, "setBackgroundColor", Color.RED);
                } else {
                    view.setInt(iID, "setBackgroundColor", cat.BColor);
                }
            }
        }
        view.setTextViewText(viewID, str);
    }

    /**
     * Uses the 1-based month through GetMaxDays. Day 28 of month 2 in a non-leap year becomes day
     * 1 of month 3, and day 31 of month 12 becomes day 1 of month 1 in the next year.
     */
    void MakeNextDay() {
        int maxDay = GetMaxDays(today_m, today_y);
        today_d++;
        if (today_d > maxDay) {
            today_d = 1;
            today_m++;
            if (today_m > 12) {
                today_m = 1;
                today_y++;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        // Handles broadcasts that name a single widget in EXTRA_APPWIDGET_ID. The super call
        // afterwards still runs the standard dispatch, which calls onUpdate when
        // EXTRA_APPWIDGET_IDS is present.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Bundle bundle = intent.getExtras();
            Integer appWidgetId = 0;
            if (bundle != null) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int i = 0; i < appWidgetIds.length; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    void updateAppWidget(Context context, AppWidgetManager appWidgetManager, Integer appWidgetId) {

        //Retrieve services that we need
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Each widget instance stores its own user under "user_id_" plus its id, falling back to
        // user 1.
        UserID = prefs.getInt("user_id_" + appWidgetId, 1);
        RepDays = 1;
        CanUpdate = true;

        db_shifts = DBHandler_Shifts.getInstance(context);
        mContext = context;
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

        // The preference is stored as a string; a value that is not an integer makes parseInt
        // throw NumberFormatException and the widget is not updated.
        MaxCharsInCell = Integer.parseInt(prefs.getString("max_chars_in_day_cell", "2"));

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget2);

        view.setOnClickPendingIntent(R.id.main_grid, RunMain(context));

        Calendar calendar = Calendar.getInstance();

        // Names come from the default locale at each update, so a language change shows up on the
        // next refresh.
        weekdays = new DateFormatSymbols().getShortWeekdays();
        months = new DateFormatSymbols().getMonths();
        weekdaysF = new DateFormatSymbols().getWeekdays();

        today_m = calendar.get(Calendar.MONTH) + 1;
        today_y = calendar.get(Calendar.YEAR);
        today_d = calendar.get(Calendar.DAY_OF_MONTH);

        myUser mUser = db_shifts.getUser(UserID);
        String OnomaXristi;
        // The title adds mUser.Epon and, when mUser.Ono is non-empty, mUser.Ono after it;
        // otherwise mUser.Epon alone.
        if (mUser.Ono.length() > 0) {
            OnomaXristi = context.getResources().getString(R.string.app_name)+" ("+ mUser.Epon + " " + mUser.Ono + ")";

        }else {
            OnomaXristi = context.getResources().getString(R.string.app_name)+" ("+ mUser.Epon +")";
        }

        view.setTextViewText(R.id.w_title, OnomaXristi);

        // The order matters, because FillView reads the cursor fields when it is called and
        // MakeNextDay changes them. This gives today followed by the next thirteen days, with no
        // advance after the fourteenth cell.
        FillView(view, R.id.w_textView1, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView2, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView3, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView4, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView5, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView6, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView7, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView8, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView9, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView10, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView11, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView12, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView13, today_d,today_m,today_y,UserID);   MakeNextDay();
        FillView(view, R.id.w_textView14, today_d,today_m,today_y,UserID);

        // Nothing appears on screen until the finished RemoteViews is pushed here for this widget
        // id.
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }

    /**
     * Builds the tap action for the whole grid. The "fromWidgetToCalendar" preference chooses
     * between the Shifts screen and MainMenu, and FLAG_UPDATE_CURRENT reuses any existing pending
     * intent for the same target.
     */
    public PendingIntent RunMain(Context con) {
        Intent intent;
        if (PreferenceManager.getDefaultSharedPreferences(con).getBoolean("fromWidgetToCalendar", false)) {
            intent = new Intent(con, Shifts.class);
        } else {
            intent = new Intent(con, MainMenu.class);
        }
        intent.setAction("LAUNCH_ACTIVITY");
        return PendingIntent.getActivity(con, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
