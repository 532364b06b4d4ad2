/*
 * Home-screen widget provider that shows 28 consecutive days for one user, starting today, with
 * each cell holding a short weekday name, the day number and, when a shift is stored, its category
 * code in the category's colours. Both onUpdate and an update broadcast carrying a single widget
 * id lead to updateAppWidget. That method loads preferences, the database handle and locale names
 * into fields, then moves a date cursor (today_d, today_m, today_y) through the 28 cells, calling
 * FillView for each cell and MakeNextDay between cells. When the widget is enabled, onEnabled sets
 * an alarm for the next midnight that starts DayChangeService. Tapping the grid opens either the
 * shifts calendar or the main menu, depending on a preference.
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

public class Widget3 extends AppWidgetProvider {

    public String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";

    ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<>();
    ArrayList<myCategory> myCategories = new ArrayList<>();

    DBHandler_Shifts db_shifts;
    Context mContext;

    /**
     * Locale names from DateFormatSymbols, reloaded on every update; FillView only reads weekdays.
     */
    String[] weekdays, weekdaysF, months;

    int MaxCharsInCell;
    /**
     * Cursor date for the cell being filled, with a 1-based month; updateAppWidget sets it to
     * today and MakeNextDay moves it forward.
     */
    int today_m, today_y, today_d;
    int SelectedYear = 0, SelectedMonth, SelectedDay;
    int SelectedDayOfWeek, OldSelection;
    int dayBColor;
    int dayFColor;

    int calFColor, calBColor;

    int RepDays;
    int UserID;
    int item;

    boolean CanUpdate;

    private PendingIntent service = null;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Sets the alarm time to 00:00 of the following day. HOUR is the 12-hour field, so setting it
     * to 0 with AM gives midnight. For example, 15:20 on the 5th becomes 00:00 on the 6th.
     * FLAG_CANCEL_CURRENT replaces any pending service intent with request code 0, so only one
     * alarm stays registered.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        final Calendar TIME = Calendar.getInstance();
        TIME.setTimeInMillis(System.currentTimeMillis());
        TIME.set(Calendar.SECOND, 0);
        TIME.set(Calendar.MINUTE, 0);
        TIME.set(Calendar.HOUR, 0);
        TIME.set(Calendar.AM_PM, Calendar.AM);
        TIME.add(Calendar.DATE, 1);

        final AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, TIME.getTimeInMillis(),
                    PendingIntent.getService(context, 0,
                            new Intent(context, DayChangeService.class),
                            PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    /**
     * Takes a 1-based month. February follows the Gregorian leap rule: 2024 gives 29, 1900 gives
     * 28 (divisible by 100 but not by 400) and 2000 gives 29 (divisible by 400).
     */
    public int GetMaxDays(int mm, int yy) {
        if (mm == 2)
            if ((yy % 4 == 0) && !(yy % 100 == 0) || (yy % 400 == 0))
                return 29;
            else
                return 28;
        else if ((mm == 4) || (mm == 6) || (mm == 9) || (mm == 11))
            return 30;
        else
            return 31;
    }

    /**
     * Takes a 0-based month, as Calendar does, and returns the weekday of the 1st, from
     * Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
     */
    public int getFirstDay(int month, int year) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Paints one cell for a date with a 1-based month. The weekday is found by starting at the 1st
     * of the month and stepping forward once per day, wrapping from Saturday to Sunday. The loop
     * counts with the field today_d rather than day, which gives the same result because every
     * call in updateAppWidget passes today_d as day. Example: April 2024 starts on Monday (2), and
     * nine steps for the 10th go 3,4,5,6,7,1,2,3,4, which is Wednesday.
     */
    void FillView(RemoteViews view, int textViewId, int day, int month, int year, int id_user) {
        int idblank = 0;
        String text;

        int dayOfWeek = getFirstDay(month - 1, year);
        for (int i = 1; i < today_d; i++)
            if (++dayOfWeek > Calendar.SATURDAY)
                dayOfWeek = Calendar.SUNDAY;

        // getShortWeekdays is indexed 1..7, which matches the Calendar values that dayOfWeek holds.
        String weekdayName = weekdays[dayOfWeek];

        // Cuts the weekday name to the configured width; with the default of 2, "Wed" becomes
        // "We".
        if (weekdayName.length() > MaxCharsInCell)
            weekdayName = weekdayName.substring(0, MaxCharsInCell);

        text = weekdayName + "\n"
                + String.valueOf(day) + "\n";

        // Pairs each day text view with its marker view of the same number. An id outside these 28
        // leaves idblank at 0.
        switch (textViewId) {
            case R.id.w_textView1:
                idblank = R.id.i_textView1;
                break;
            case R.id.w_textView2:
                idblank = R.id.i_textView2;
                break;
            case R.id.w_textView3:
                idblank = R.id.i_textView3;
                break;
            case R.id.w_textView4:
                idblank = R.id.i_textView4;
                break;
            case R.id.w_textView5:
                idblank = R.id.i_textView5;
                break;
            case R.id.w_textView6:
                idblank = R.id.i_textView6;
                break;
            case R.id.w_textView7:
                idblank = R.id.i_textView7;
                break;
            case R.id.w_textView8:
                idblank = R.id.i_textView8;
                break;
            case R.id.w_textView9:
                idblank = R.id.i_textView9;
                break;
            case R.id.w_textView10:
                idblank = R.id.i_textView10;
                break;
            case R.id.w_textView11:
                idblank = R.id.i_textView11;
                break;
            case R.id.w_textView12:
                idblank = R.id.i_textView12;
                break;
            case R.id.w_textView13:
                idblank = R.id.i_textView13;
                break;
            case R.id.w_textView14:
                idblank = R.id.i_textView14;
                break;
            case R.id.w_textView15:
                idblank = R.id.i_textView15;
                break;
            case R.id.w_textView16:
                idblank = R.id.i_textView16;
                break;
            case R.id.w_textView17:
                idblank = R.id.i_textView17;
                break;
            case R.id.w_textView18:
                idblank = R.id.i_textView18;
                break;
            case R.id.w_textView19:
                idblank = R.id.i_textView19;
                break;
            case R.id.w_textView20:
                idblank = R.id.i_textView20;
                break;
            case R.id.w_textView21:
                idblank = R.id.i_textView21;
                break;
            case R.id.w_textView22:
                idblank = R.id.i_textView22;
                break;
            case R.id.w_textView23:
                idblank = R.id.i_textView23;
                break;
            case R.id.w_textView24:
                idblank = R.id.i_textView24;
                break;
            case R.id.w_textView25:
                idblank = R.id.i_textView25;
                break;
            case R.id.w_textView26:
                idblank = R.id.i_textView26;
                break;
            case R.id.w_textView27:
                idblank = R.id.i_textView27;
                break;
            case R.id.w_textView28:
                idblank = R.id.i_textView28;
                break;
        }

        // Defaults are applied first, so a day with no shift, or with a category whose id is -1,
        // shows black on light gray with a gray marker.
        view.setInt(textViewId, "setTextColor", mContext.getResources().getColor(R.color.black));
        view.setInt(textViewId, "setBackgroundColor", mContext.getResources().getColor(R.color.light_gray));
        view.setInt(idblank, "setBackgroundColor", mContext.getResources().getColor(R.color.light_gray));

        myShift shift;
        shift = db_shifts.getShiftByDate(day, month, year, id_user);

        if (shift != null) {
            myCategory category = db_shifts.getCategory(shift.Shift);
            // A category id of -1 is treated as no category, so the cell keeps its default look
            // and its two-line text.
            if (category.id != -1) {
                weekdayName = weekdays[dayOfWeek];

                if (weekdayName.length() > MaxCharsInCell)
                    weekdayName = weekdayName.substring(0, MaxCharsInCell);

                text = weekdayName + "\n"
                        + String.valueOf(day)
                        + "\n" + category.Code;

                // Text and background take the category's colours, and a third line with the
                // category code is added to the text.
                view.setTextColor(textViewId, category.FColor);
                view.setInt(textViewId, "setBackgroundColor", category.BColor);

                // a shift with notes gets a red marker
                if (shift.Sxolia.length() > 0)
                    view.setInt(idblank, "setBackgroundColor", Color.RED);
                else
                    view.setInt(idblank, "setBackgroundColor", category.BColor);
            }
        }
        view.setTextViewText(textViewId, text);
    }

    /**
     * Moves the cursor one day forward, rolling over at month and year ends. The month length is
     * read before the increment, so it belongs to the month being left. Example: 31/12/2024 gives
     * max 31, day 32 overflows, and the cursor becomes 1/1/2025.
     */
    void MakeNextDay() {
        int max = GetMaxDays(today_m, today_y);
        // can go to next day
        if (++today_d > max) {
            today_d = 1;
            if (++today_m > 12) {
                today_m = 1;
                today_y++;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Integer mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    updateAppWidget(context, manager, mAppWidgetId);
                }
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Every listed widget id is redrawn on its own, each with the user stored for that id.
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    /**
     * Rebuilds the whole widget on each call. The fields read by FillView (mContext, db_shifts,
     * weekdays, MaxCharsInCell and the cursor) must all be set before the first FillView call,
     * which is why they are assigned at the top of this method.
     */
    void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                         Integer mAppWidgetId) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Each widget instance keeps its own user under a key suffixed with its id; user 1 is the
        // fallback.
        UserID = settings.getInt("user_id_" + mAppWidgetId, 1);

        RepDays = 1;

        CanUpdate = true;

        db_shifts = DBHandler_Shifts.getInstance(context);
        mContext = context;
        // The database is initialised on every update, before any user or shift lookup.
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The preference is stored as a string, so it is parsed here; a non-numeric value makes
        // parseInt throw before the view is built.
        MaxCharsInCell = Integer.parseInt(sharedPref.getString("max_chars_in_day_cell", "2"));

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget3);

        // Set on every rebuild, because the pushed RemoteViews replaces the previous one, click
        // handler included.
        views.setOnClickPendingIntent(R.id.main_grid, RunMain(context));

        // Get current date
        Calendar time = Calendar.getInstance();

        weekdays = new DateFormatSymbols().getShortWeekdays();
        months = new DateFormatSymbols().getMonths();
        weekdaysF = new DateFormatSymbols().getWeekdays();

        // Calendar months are 0-based; adding 1 gives the 1-based month that GetMaxDays, FillView
        // and the shift lookup use.
        today_m = time.get(Calendar.MONTH) + 1;
        today_y = time.get(Calendar.YEAR);
        today_d = time.get(Calendar.DAY_OF_MONTH);

        myUser user = db_shifts.getUser(UserID);

        // The second name part (Ono) is shown only when it is non-empty, so the title reads either
        // "app (Epon Ono)" or "app (Epon)".
        if (user.Ono.length() > 0) {
            views.setTextViewText(
                    R.id.w_title,
                    context.getResources().getString(R.string.app_name) + " ("
                            + user.Epon + " " + user.Ono + ")");
        } else
            views.setTextViewText(R.id.w_title,
                    context.getResources().getString(R.string.app_name) + " ("
                            + user.Epon + ")");

        // The first cell is today. Each later cell follows one MakeNextDay call, so 27 advances
        // cover today plus the next 27 days, and they roll across month and year ends when needed.
        FillView(views, R.id.w_textView1, today_d, today_m, today_y, UserID);

        MakeNextDay();

        FillView(views, R.id.w_textView2, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView3, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView4, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView5, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView6, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView7, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView8, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView9, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView10, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView11, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView12, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView13, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView14, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView15, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView16, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView17, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView18, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView19, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView20, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView21, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView22, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView23, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView24, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView25, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView26, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView27, today_d, today_m, today_y, UserID);
        MakeNextDay();

        FillView(views, R.id.w_textView28, today_d, today_m, today_y, UserID);

        // Nothing reaches the home screen until this call pushes the finished RemoteViews for this
        // widget id.
        appWidgetManager.updateAppWidget(mAppWidgetId, views);

    }

    /**
     * Chooses the tap target from the fromWidgetToCalendar preference, which defaults to the main
     * menu. With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent that matches
     * the same intent is reused with its extras refreshed. Since the two choices differ in
     * component, they never share one PendingIntent.
     */
    public PendingIntent RunMain(Context context) {

        Intent intent;

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);

        Boolean widgetToCal = sharedPref.getBoolean("fromWidgetToCalendar", false);

        if (widgetToCal)
            intent = new Intent(context, Shifts.class);
        else
            intent = new Intent(context, MainMenu.class);

        intent.setAction("LAUNCH_ACTIVITY");

        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
