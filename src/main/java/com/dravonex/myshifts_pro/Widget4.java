/*
 * Draws a home-screen widget that shows one user's shifts as a month calendar grid of 42 day
 * cells, six rows of seven, and schedules a midnight alarm when the first instance is added. Both
 * onUpdate and onReceive reach the Integer-taking updateAppWidget, which reads preferences, sets
 * up the database, builds the title and positions a shared calendar cursor on the week start
 * before the first of the current month. It then calls FillView once per cell in grid order. Each
 * FillView call labels and colours one cell from the cursor's date and then advances the cursor by
 * a day, so the calls must run in cell order on a freshly positioned cursor.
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

public class Widget4 extends AppWidgetProvider {

    int SelectedDay;
    int SelectedMonth;
    int OldSelection;
    int SelectedDayOfWeek;
    int UserID;
    int RepDays;

    public String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
    DBHandler_Shifts db_shifts;
    Context mContext;

    ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<myPaternAnal>();
    ArrayList<myCategory> myCategories = new ArrayList<myCategory>();

    int item;
    int dayFColor;
    int dayBColor;
    String[] weekdays;
    String[] weekdaysF;
    String[] months;
    int calFColor;
    int calBColor;
    boolean CanUpdate;

    /**
     * Day cursor shared by updateAppWidget and FillView; updateAppWidget positions it and every
     * FillView call moves it forward one day.
     */
    private Calendar myCalendar;
    /**
     * Zero-based month (Calendar.MONTH) of today, used by FillView to grey out the leading and
     * trailing days that belong to the neighbouring months.
     */
    int currentMonth;

    private PendingIntent service = null;
    /**
     * Longest weekday label allowed in a cell, read from preferences on every update; weekday
     * names longer than this are cut to this many characters.
     */
    int MaxCharsInCell;
    int SelectedYear = 0;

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

        // Schedule the day change service for the next midnight
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // Zeroing seconds, minutes and the 12-hour HOUR field and forcing AM gives 00:00:00 today,
        // so the one-day add that follows lands on the coming midnight; for example, 15:40 on the
        // 10th becomes 00:00:00 on the 11th.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);

        cal.add(Calendar.DATE, 1);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Request code 0 with FLAG_CANCEL_CURRENT makes a fresh PendingIntent for the service and
        // cancels any earlier one with the same code and intent, and set() arms a single wake-up
        // alarm for that time.
        if (manager != null)
            manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    PendingIntent.getService(
                            context,
                            0,
                            new Intent(
                                    context,
                                    DayChangeService.class),
                            PendingIntent.FLAG_CANCEL_CURRENT));

    }

    /**
     * Fills one grid cell, id, for the day the cursor is on, using the shifts of MyUserID, and
     * leaves the cursor on the next day. Example: with MaxCharsInCell 2 and the cursor on Monday
     * the 5th, the label starts as "Mo\n5\n".
     */
    void FillView(RemoteViews views, int id, int MyUserID) {

        int ViewToChange = 0;
        int colorDay = mContext.getResources().getColor(R.color.black);
        int colorDayBkgr = mContext.getResources().getColor(R.color.light_gray);

        // The array from getShortWeekdays is indexed by the Calendar day constants 1 to 7, so
        // DAY_OF_WEEK can index it directly.
        String displayName = weekdays[myCalendar.get(Calendar.DAY_OF_WEEK)];
        if (displayName.length() > MaxCharsInCell)
            displayName = displayName.substring(0, MaxCharsInCell);

        displayName += "\n" + String.valueOf(myCalendar.get(Calendar.DAY_OF_MONTH)) + "\n";

        // Indicator view that belongs to this day cell
        switch (id) {
            case R.id.w_textView1: {
                ViewToChange = R.id.i_textView1;
                break;
            }
            case R.id.w_textView2: {
                ViewToChange = R.id.i_textView2;
                break;
            }
            case R.id.w_textView3: {
                ViewToChange = R.id.i_textView3;
                break;
            }
            case R.id.w_textView4: {
                ViewToChange = R.id.i_textView4;
                break;
            }
            case R.id.w_textView5: {
                ViewToChange = R.id.i_textView5;
                break;
            }
            case R.id.w_textView6: {
                ViewToChange = R.id.i_textView6;
                break;
            }
            case R.id.w_textView7: {
                ViewToChange = R.id.i_textView7;
                break;
            }
            case R.id.w_textView8: {
                ViewToChange = R.id.i_textView8;
                break;
            }
            case R.id.w_textView9: {
                ViewToChange = R.id.i_textView9;
                break;
            }
            case R.id.w_textView10: {
                ViewToChange = R.id.i_textView10;
                break;
            }
            case R.id.w_textView11: {
                ViewToChange = R.id.i_textView11;
                break;
            }
            case R.id.w_textView12: {
                ViewToChange = R.id.i_textView12;
                break;
            }
            case R.id.w_textView13: {
                ViewToChange = R.id.i_textView13;
                break;
            }
            case R.id.w_textView14: {
                ViewToChange = R.id.i_textView14;
                break;
            }
            case R.id.w_textView15: {
                ViewToChange = R.id.i_textView15;
                break;
            }
            case R.id.w_textView16: {
                ViewToChange = R.id.i_textView16;
                break;
            }
            case R.id.w_textView17: {
                ViewToChange = R.id.i_textView17;
                break;
            }
            case R.id.w_textView18: {
                ViewToChange = R.id.i_textView18;
                break;
            }
            case R.id.w_textView19: {
                ViewToChange = R.id.i_textView19;
                break;
            }
            case R.id.w_textView20: {
                ViewToChange = R.id.i_textView20;
                break;
            }
            case R.id.w_textView21: {
                ViewToChange = R.id.i_textView21;
                break;
            }
            case R.id.w_textView22: {
                ViewToChange = R.id.i_textView22;
                break;
            }
            case R.id.w_textView23: {
                ViewToChange = R.id.i_textView23;
                break;
            }
            case R.id.w_textView24: {
                ViewToChange = R.id.i_textView24;
                break;
            }
            case R.id.w_textView25: {
                ViewToChange = R.id.i_textView25;
                break;
            }
            case R.id.w_textView26: {
                ViewToChange = R.id.i_textView26;
                break;
            }
            case R.id.w_textView27: {
                ViewToChange = R.id.i_textView27;
                break;
            }
            case R.id.w_textView28: {
                ViewToChange = R.id.i_textView28;
                break;
            }
            case R.id.w_textView29: {
                ViewToChange = R.id.i_textView29;
                break;
            }
            case R.id.w_textView30: {
                ViewToChange = R.id.i_textView30;
                break;
            }
            case R.id.w_textView31: {
                ViewToChange = R.id.i_textView31;
                break;
            }
            case R.id.w_textView32: {
                ViewToChange = R.id.i_textView32;
                break;
            }
            case R.id.w_textView33: {
                ViewToChange = R.id.i_textView33;
                break;
            }
            case R.id.w_textView34: {
                ViewToChange = R.id.i_textView34;
                break;
            }
            case R.id.w_textView35: {
                ViewToChange = R.id.i_textView35;
                break;
            }
            case R.id.w_textView36: {
                ViewToChange = R.id.i_textView36;
                break;
            }
            case R.id.w_textView37: {
                ViewToChange = R.id.i_textView37;
                break;
            }
            case R.id.w_textView38: {
                ViewToChange = R.id.i_textView38;
                break;
            }
            case R.id.w_textView39: {
                ViewToChange = R.id.i_textView39;
                break;
            }
            case R.id.w_textView40: {
                ViewToChange = R.id.i_textView40;
                break;
            }
            case R.id.w_textView41: {
                ViewToChange = R.id.i_textView41;
                break;
            }
            case R.id.w_textView42: {
                ViewToChange = R.id.i_textView42;
                break;
            }
        }

        // Both branches set the text colour, the cell background and the indicator background, so
        // every cell gets a known default before any shift colours are applied; days outside the
        // current month use the Color constants, in-month days use the app's colour resources.
        if (currentMonth != myCalendar.get(Calendar.MONTH)) {
            colorDay = Color.BLACK;
            colorDayBkgr = Color.LTGRAY;

            views.setInt(id,
                    "setTextColor",
                    colorDay);

            views.setInt(id,
                    "setBackgroundColor",
                    colorDayBkgr);

            views.setInt(ViewToChange,
                    "setBackgroundColor",
                    colorDayBkgr);

        } else {

            views.setInt(id,
                    "setTextColor",
                    colorDay);

            views.setInt(id,
                    "setBackgroundColor",
                    colorDayBkgr);


            views.setInt(ViewToChange,
                    "setBackgroundColor",
                    colorDayBkgr);

        }

        // Calendar.MONTH is zero-based, so 1 is added; a day in March is looked up as month 3.
        myShift thisShift = db_shifts.getShiftByDate(myCalendar.get(Calendar.DAY_OF_MONTH), myCalendar.get(Calendar.MONTH) + 1, myCalendar.get(Calendar.YEAR), MyUserID);
        if (thisShift != null) {

            myCategory thisCat = db_shifts.getCategory(thisShift.Shift);
            // Only a category whose id is not -1 changes the cell; otherwise the plain weekday and
            // date label and the default colours stay.
            if (thisCat.id!=-1) {

                // The label is rebuilt so that the category code takes the third line, e.g.
                // "Mo\n5\nN" for a category with code N.
                displayName = weekdays[myCalendar.get(Calendar.DAY_OF_WEEK)];
                if (displayName.length() > MaxCharsInCell)
                    displayName = displayName.substring(0, MaxCharsInCell);

                displayName += "\n" + String.valueOf(myCalendar.get(Calendar.DAY_OF_MONTH))
                        + "\n" + thisCat.Code;

                // Days of the neighbouring months keep the grey look even when they have a shift;
                // only the colour fields of the fetched category object are overwritten here.
                if (currentMonth != myCalendar.get(Calendar.MONTH)) {
                    thisCat.FColor= Color.BLACK;
                    thisCat.BColor= Color.LTGRAY;
                }

                views.setTextColor(id, thisCat.FColor);

                views.setInt(id,
                        "setBackgroundColor",
                        thisCat.BColor);
                // Days with notes get a red indicator
                if (thisShift.Sxolia.length() > 0)
                    views.setInt(ViewToChange,
                            "setBackgroundColor",
                            Color.RED);
                else
                    views.setInt(ViewToChange,
                            "setBackgroundColor",
                            thisCat.BColor);
            }
        }

        views.setTextViewText(id, displayName);
        // This advance is what moves the next call to the next cell's date; calling FillView twice
        // for one cell would shift every later cell by a day.
        myCalendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Pushes the bare widget4 layout with no title or day cells filled; the calls in onReceive and
     * onUpdate pass an Integer, which Java matches exactly to the Integer overload below instead
     * of this int one.
     */
    public void updateAppWidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget4);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // Only an update broadcast that names a single widget through EXTRA_APPWIDGET_ID is
        // handled here; super.onReceive still runs afterwards, and AppWidgetProvider turns an
        // update broadcast carrying EXTRA_APPWIDGET_IDS into an onUpdate call.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            Integer appWidgetId = 0;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing id reads as INVALID_APPWIDGET_ID, so such a broadcast draws nothing in
                // this branch.
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    updateAppWidget(ctx, appWidgetManager, appWidgetId);
                }
            }
        }
        super.onReceive(ctx, intent);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {

        Integer currentWidgetId;
        // Each widget instance is redrawn on its own, with its own user preference, through the
        // full Integer-argument update.
        for (int i = 0; i < appWidgetIds.length; i++) {
            currentWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, currentWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    /**
     * Rebuilds the whole widget for one instance: per-widget user, database setup, click target,
     * title and all 42 cells, then hands the finished RemoteViews to the manager in one call.
     */
    void updateAppWidget(Context ctx, AppWidgetManager appWidgetManager, Integer appWidgetId) {
        SharedPreferences my_prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The user is stored per widget under "user_id_" plus the widget id, with 1 as the
        // fallback when no value was saved.
        UserID = my_prefs.getInt("user_id_" + appWidgetId, 1);

        // These fields are reset on every update because the provider's instance state is reused
        // across calls.
        RepDays = 1;
        CanUpdate = true;
        db_shifts = DBHandler_Shifts.getInstance(ctx);
        mContext = ctx;
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());
        // The preference is stored as a string and parsed; a value that is not a number makes
        // parseInt throw NumberFormatException and the widget is not updated.
        MaxCharsInCell = Integer.parseInt(my_prefs.getString("max_chars_in_day_cell", "2"));
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget4);
        // A tap anywhere on the grid opens the activity chosen in RunMain.
        views.setOnClickPendingIntent(R.id.main_grid, RunMain(ctx));

        // Weekday and month names come from the default locale, so the cell labels follow the
        // device language.
        weekdays = new DateFormatSymbols().getShortWeekdays();
        months = new DateFormatSymbols().getMonths();
        weekdaysF = new DateFormatSymbols().getWeekdays();

        myCalendar = Calendar.getInstance();
        myCalendar.setTimeInMillis(System.currentTimeMillis());
        // currentMonth is read after moving to the first of the month so that the month is the one
        // being shown, not one changed by stepping back.
        myCalendar.set(Calendar.DATE, 1);
        currentMonth = myCalendar.get(Calendar.MONTH);

        // Move back to the configured first day of the week
        int firstDayOfWeek = Integer.parseInt(my_prefs.getString("FirstDayOfWeek", "2"));
        // The preference must hold a Calendar day constant from 1 to 7, or this loop never stops;
        // the default "2" is Calendar.MONDAY. Example: if the 1st is a Thursday (5) and weeks
        // start on Monday, the cursor steps back three days to the preceding Monday, and if the
        // 1st already matches the cursor stays put.
        while (myCalendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek)
            myCalendar.add(Calendar.DATE, -1);

        myUser thisUser = db_shifts.getUser(UserID);
        // The title shows the app name followed by the user's Epon and, when it isn't empty, Ono
        // in parentheses.
        if (thisUser.Ono.length() > 0) {
            views.setTextViewText(R.id.w_title, ctx.getResources().getString(R.string.app_name) + " (" + thisUser.Epon + " " + thisUser.Ono + ")");
        } else {
            views.setTextViewText(R.id.w_title, ctx.getResources().getString(R.string.app_name) + " (" + thisUser.Epon + ")");
        }

        // Forty-two calls in order cover six weeks; each call consumes one day from the cursor, so
        // row one starts on the week start found above.
        FillView(views, R.id.w_textView1, UserID);
        FillView(views, R.id.w_textView2, UserID);
        FillView(views, R.id.w_textView3, UserID);
        FillView(views, R.id.w_textView4, UserID);
        FillView(views, R.id.w_textView5, UserID);
        FillView(views, R.id.w_textView6, UserID);
        FillView(views, R.id.w_textView7, UserID);

        FillView(views, R.id.w_textView8, UserID);
        FillView(views, R.id.w_textView9, UserID);
        FillView(views, R.id.w_textView10, UserID);
        FillView(views, R.id.w_textView11, UserID);
        FillView(views, R.id.w_textView12, UserID);
        FillView(views, R.id.w_textView13, UserID);
        FillView(views, R.id.w_textView14, UserID);

        FillView(views, R.id.w_textView15, UserID);
        FillView(views, R.id.w_textView16, UserID);
        FillView(views, R.id.w_textView17, UserID);
        FillView(views, R.id.w_textView18, UserID);
        FillView(views, R.id.w_textView19, UserID);
        FillView(views, R.id.w_textView20, UserID);
        FillView(views, R.id.w_textView21, UserID);

        FillView(views, R.id.w_textView22, UserID);
        FillView(views, R.id.w_textView23, UserID);
        FillView(views, R.id.w_textView24, UserID);
        FillView(views, R.id.w_textView25, UserID);
        FillView(views, R.id.w_textView26, UserID);
        FillView(views, R.id.w_textView27, UserID);
        FillView(views, R.id.w_textView28, UserID);

        FillView(views, R.id.w_textView29, UserID);
        FillView(views, R.id.w_textView30, UserID);
        FillView(views, R.id.w_textView31, UserID);
        FillView(views, R.id.w_textView32, UserID);
        FillView(views, R.id.w_textView33, UserID);
        FillView(views, R.id.w_textView34, UserID);
        FillView(views, R.id.w_textView35, UserID);

        FillView(views, R.id.w_textView36, UserID);
        FillView(views, R.id.w_textView37, UserID);
        FillView(views, R.id.w_textView38, UserID);
        FillView(views, R.id.w_textView39, UserID);
        FillView(views, R.id.w_textView40, UserID);
        FillView(views, R.id.w_textView41, UserID);
        FillView(views, R.id.w_textView42, UserID);

        // Nothing is shown until this call; all cell changes build up in the single RemoteViews
        // object first.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds the tap target for the grid: the Shifts activity when the "fromWidgetToCalendar"
     * preference is on, otherwise MainMenu.
     */
    public PendingIntent RunMain(Context ctx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean directStart =
                sharedPreferences.getBoolean("fromWidgetToCalendar", false);

        Intent launchIntent;

        if (directStart)
            launchIntent = new Intent(ctx, Shifts.class);
        else
            launchIntent = new Intent(ctx, MainMenu.class);

        // A fixed action is set on the launch intent before it is wrapped.
        launchIntent.setAction("LAUNCH_ACTIVITY");

        // FLAG_UPDATE_CURRENT with request code 0 lets a matching existing PendingIntent be reused
        // with the newest extras instead of a new one being created on every update.
        return PendingIntent.getActivity(
                        ctx, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT
                );
    }

}
