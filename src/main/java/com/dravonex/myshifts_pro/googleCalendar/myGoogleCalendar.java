/*
 * Mirrors the user's shifts as events in the device calendar through the CalendarContract
 * provider. addToCalendar and updateToCalendar return early unless the shift belongs to user 1 and
 * the "google_calendar_sync" preference is on. They then open the shift database and pass it to
 * addShiftToCalendar or updateShiftToCalendar. Those methods read the shift's category for times
 * and title, find the primary calendar of the account named in preferences with getCalendarId, and
 * insert or update one event row. Insert returns the new event id, while update and delete address
 * events by the shift's GoogleId. deleteMonthFromCalendar walks each day of a month, using
 * GetMaxDays for the length.
 */
package com.dravonex.myshifts_pro.googleCalendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myShift;

import java.util.Calendar;
import java.util.TimeZone;

public class myGoogleCalendar {

    public myGoogleCalendar() {

    }

    /**
     * Takes a 1-based month (1 to 12) and applies the Gregorian leap rule to February: 2024 gives
     * 29, 1900 gives 28 (divisible by 100 but not 400), 2000 gives 29. Any other month value gives
     * 1 rather than an error, so a loop from 1 to the result runs exactly once.
     */
    public int GetMaxDays(int month, int year){
        int MaxDays = 0;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                MaxDays = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                MaxDays = 30;
                break;
            case 2:
                if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
                    MaxDays = 29;
                } else {
                    MaxDays = 28;
                }
                break;
            default:
                MaxDays = 1;
                break;
        }
        return MaxDays;
    }

    /**
     * Because month goes straight to GetMaxDays, it is 1-based here. The method returns without
     * touching the provider when sync is off or WRITE_CALENDAR is not granted.
     */
    public void deleteMonthFromCalendar( Context context, int month, int year){

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        if (!SP.getBoolean("google_calendar_sync", false))
            return;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            Log.e(getClass().getSimpleName(), "No permission to do this");
            return;
        }

        DBHandler_Shifts db = DBHandler_Shifts.getInstance(context);
        DBHandler_Shifts.InitDB(db.getWritableDatabase());

        // The bound is recomputed on each pass, but it stays constant for a given month and year.
        for (int day = 1; day <= GetMaxDays(month, year); day++) {
            myShift shift = db.getShiftByDate(day, month, year, 1);
            if (shift != null) {
                // A GoogleId of 0 is skipped because addShiftToCalendar returns 0 whenever no
                // event was created.
                if (shift.GoogleId != 0){
                    deleteFromCalendar(context, shift.GoogleId);
                }
            }
        }
    }

    /**
     * The event's _ID is appended to the events URI. The logged count is 0 when no such event
     * exists. Only the sync preference is checked here, not the calendar permission.
     */
    public void deleteFromCalendar(Context context, long eventID){

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        if (!SP.getBoolean("google_calendar_sync", false))
            return;

        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
        int rows = context.getContentResolver().delete(deleteUri, null, null);
        Log.i(getClass().getSimpleName(), "Rows deleted: " + rows);
    }

    /**
     * Overwrites the event at shift.GoogleId with values recomputed from the category, using the
     * same steps as addShiftToCalendar. It returns without updating when the category lookup
     * yields id -1 or "pick_account" is off.
     */
    public void updateShiftToCalendar(Context context, DBHandler_Shifts db, myShift shift){
        myCategory cat = db.getCategory(shift.Shift);
        if (cat.id == -1){
            Log.e(getClass().getSimpleName(), "Shift ID is null");
            return;
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String accName = "";

        if (SP.getBoolean("pick_account", false)) {
            accName = SP.getString("account_name", "");
        } else {
            Log.e("myGoogleCalendar", "pick_account = false");
            return;
        }

        // A result of -1, which comes from an empty account name or no primary calendar, is still
        // written as CALENDAR_ID below.
        long calID = getCalendarId(context, accName);
        Log.e("test", "calId="+calID);

        ContentValues values = new ContentValues();

        Calendar beginTime;
        Calendar finishTime;

        // A category spanning exactly 00:00 to 23:59 becomes an all-day event. Its times are built
        // in UTC so DTSTART falls on midnight UTC. Every other shift uses the device's default
        // time zone.
        if (cat.StartTime.equals("00:00") && cat.StopTime.equals("23:59")){
            values.put(CalendarContract.Events.ALL_DAY, 1);

            beginTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            finishTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } else {
            values.put(CalendarContract.Events.ALL_DAY, 0);

            beginTime = Calendar.getInstance();
            finishTime = Calendar.getInstance();
        }

        // Hmer is read as yyyyMMdd. For example, "20240305" gives year 2024, month 2 (Calendar
        // months are zero-based, so March) and day 5.
        int year = Integer.parseInt(shift.Hmer.substring(0,4));
        int month = Integer.parseInt(shift.Hmer.substring(4,6)) - 1;
        int day = Integer.parseInt(shift.Hmer.substring(6,8));

        String[] StartHour = cat.StartTime.split(":");
        String[] StopHour = cat.StopTime.split(":");

        // clear() drops the current time, including seconds and milliseconds, so each event starts
        // and ends on a whole minute.
        beginTime.clear();
        finishTime.clear();
        beginTime.set(year,month,day, Integer.parseInt(StartHour[0]), Integer.parseInt(StartHour[1]) );
        finishTime.set(year,month,day, Integer.parseInt(StopHour[0]), Integer.parseInt(StopHour[1]) );

        // An overnight shift from 22:00 to 06:00 ends before it starts, so the end moves to 06:00
        // the next day. For an all-day event, 23:59 is not before 00:00, and the next step sets
        // the end instead. There, day + 1 past the month's end rolls over under Calendar's lenient
        // default, so 31 Jan ends at 1 Feb.
        if (finishTime.before(beginTime))
            finishTime.add(Calendar.DAY_OF_MONTH, 1);
        // An all-day event ends at the next midnight, UTC.
        if (values.getAsInteger(CalendarContract.Events.ALL_DAY) == 1)
            finishTime.set(year, month, day + 1, 0, 0);

        values.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, finishTime.getTimeInMillis());

        // When the category has an empty title, its code is used as the event title.
        if (cat.Title.isEmpty())
            values.put(CalendarContract.Events.TITLE, cat.Code);
        else
            values.put(CalendarContract.Events.TITLE, cat.Title);

        values.put(CalendarContract.Events.DESCRIPTION, shift.Sxolia);
        values.put(CalendarContract.Events.CALENDAR_ID, calID);
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        // The event's zone is "UTC" for all-day events and the device default otherwise, matching
        // the zone the times were built in.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, beginTime.getTimeZone().getID());

        values.put(CalendarContract.Events.HAS_ALARM, 0);

        int rows = 0;

        // Any provider exception shows a toast and leaves rows at 0.
        try {
            Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, shift.GoogleId);
            rows = context.getContentResolver().update(updateUri, values, null, null);
        }catch(Exception e){
            Toast.makeText(context, context.getResources().getString(R.string.calendar) + " " + context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            Log.e("calendar", e.toString());
        }

        Log.i(getClass().getSimpleName(), "Rows updated: " + rows);
    }

    /**
     * This is the update entry point. It acts only for UserId 1 with sync enabled, and it leaves
     * the account and category checks to updateShiftToCalendar.
     */
    public void updateToCalendar(Context context, myShift shift){
        if (shift.UserId != 1)
            return;

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        if (!SP.getBoolean("google_calendar_sync", false))
            return;

        DBHandler_Shifts db = DBHandler_Shifts.getInstance(context);
        DBHandler_Shifts.InitDB(db.getWritableDatabase());

        updateShiftToCalendar(context, db, shift);
    }

    /**
     * Returns the new event's _ID, or 0 in each of these cases: WRITE_CALENDAR not granted,
     * "pick_account" off, a category id of -1, an insert that throws, or a null URI. The checks
     * run in that order before any provider write.
     */
    public long addShiftToCalendar(Context context, DBHandler_Shifts db, myShift shift){

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String accName = SP.getString("account_name", "");
        String accType = SP.getString("account_type","");

        if (!SP.getBoolean("pick_account", false)) {
            Log.e("myGoogleCalendar", "pick_account = false");
            return 0;
        }

        long calID = getCalendarId(context, accName);
        Log.e("test", "calId="+calID);

        myCategory cat = db.getCategory(shift.Shift);
        if (cat.id == -1){
            Log.e(getClass().getSimpleName(), "Shift ID is null");
            return 0;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();

        Calendar beginTime;
        Calendar finishTime;

        if (cat.StartTime.equals("00:00") && cat.StopTime.equals("23:59")){
            values.put(CalendarContract.Events.ALL_DAY, 1);

            beginTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            finishTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } else {
            values.put(CalendarContract.Events.ALL_DAY, 0);

            beginTime = Calendar.getInstance();
            finishTime = Calendar.getInstance();
        }

        int year = Integer.parseInt(shift.Hmer.substring(0,4));
        int month = Integer.parseInt(shift.Hmer.substring(4,6)) - 1;
        int day = Integer.parseInt(shift.Hmer.substring(6,8));

        String[] StartHour = cat.StartTime.split(":");
        String[] StopHour = cat.StopTime.split(":");

        beginTime.clear();
        finishTime.clear();
        beginTime.set(year,month,day, Integer.parseInt(StartHour[0]), Integer.parseInt(StartHour[1]) );
        finishTime.set(year,month,day, Integer.parseInt(StopHour[0]), Integer.parseInt(StopHour[1]) );

        if (finishTime.before(beginTime))
            finishTime.add(Calendar.DAY_OF_MONTH, 1);
        // An all-day event ends at the next midnight, UTC.
        if (values.getAsInteger(CalendarContract.Events.ALL_DAY) == 1)
            finishTime.set(year, month, day + 1, 0, 0);

        values.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, finishTime.getTimeInMillis());

        if (cat.Title.isEmpty())
            values.put(CalendarContract.Events.TITLE, cat.Code);
        else
            values.put(CalendarContract.Events.TITLE, cat.Title);

        values.put(CalendarContract.Events.DESCRIPTION, shift.Sxolia);
        values.put(CalendarContract.Events.CALENDAR_ID, calID);
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, beginTime.getTimeZone().getID());

        values.put(CalendarContract.Events.HAS_ALARM, 0);

        Uri uri = null;

        try {
            uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        }catch(Exception e) {
            try {
                // Shown on the main thread, whichever thread inserts.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getResources().getString(R.string.calendar) + " " + context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show());
            }catch (Exception e1){
                Log.e("Calendar", e.toString());
            }
            Log.e("Calendar", e.toString());
        }

        // The provider returns the new row's URI, whose last segment is its _ID. For example, a
        // URI ending in "/events/57" yields 57.
        if (uri != null) {
            if (uri.getLastPathSegment() != null) {
                return Long.parseLong(uri.getLastPathSegment());
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }



    /**
     * Looks up calendars whose ACCOUNT_NAME matches and returns the _ID of the first row marked
     * primary. It returns -1 for a null or empty name, a null cursor, or no primary row. The
     * cursor is closed on both the found and not-found paths.
     */
    private static long getCalendarId(Context context, String accountName) {
        if (accountName == null || accountName.isEmpty()){
            return -1;
        }

        ContentResolver cr = context.getContentResolver();
        Cursor cursor;
        String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY};

        String selection = CalendarContract.Calendars.ACCOUNT_NAME + " = ?";
        String[] selectionArgs = new String[]{accountName};
        cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            long mId;
            String isPrimary;

            do {
                // IS_PRIMARY is read as a string, so a null or any value other than "1" is passed
                // over.
                isPrimary = cursor.getString(1);
                if (isPrimary != null && isPrimary.equals("1")) {

                    mId = cursor.getLong(0);

                    cursor.close();
                    return mId;
                }
            } while(cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return -1;
    }

    /**
     * This is the insert entry point. It returns 0 without touching the provider when the shift is
     * not user 1's or sync is off.
     */
    public long addToCalendar(Context context, myShift shift){
        if (shift.UserId != 1)
            return 0;

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        if (!SP.getBoolean("google_calendar_sync", false))
            return 0;

        DBHandler_Shifts db = DBHandler_Shifts.getInstance(context);
        DBHandler_Shifts.InitDB(db.getWritableDatabase());

        return addShiftToCalendar(context, db, shift);
    }
}
