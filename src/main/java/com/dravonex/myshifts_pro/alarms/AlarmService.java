/*
 * Runs one pass of the alarm cycle on devices before Android O. If the EnableAlarm preference is
 * on and the start intent does not carry ignoreAlarm "true", it opens the Alarm screen for the
 * alarm stored at the current HH:mm. It then walks every stored alarm and arms or cancels its next
 * occurrence. Each armed PendingIntent broadcasts to AlarmReceiver, which starts this service
 * again, so the cycle keeps itself going.
 */
package com.dravonex.myshifts_pro.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmService extends Service {
    /**
     * Produces the current time as a two-digit 24-hour string such as "07:05", which is looked up
     * against the stored alarm times.
     */
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("HH:mm");

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void checkAlarm() {
        DBHandler_Shifts db = DBHandler_Shifts.getInstance(this);
        SQLiteDatabase database = db.getWritableDatabase();
        DBHandler_Shifts.InitDB(database);

        // At most one alarm is shown per pass; a null result means none is stored for this minute,
        // and nothing is launched.
        myAlarm myAlarm = db.getAlarmByTime(_sdfWatchTime.format(new Date()));
        if (myAlarm != null) {
            Intent i = new Intent(this, Alarm.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("txt", myAlarm.Code + "\n" + myAlarm.title + "\n" + myAlarm.datetime);
            i.putExtra("fcolor", myAlarm.FColor);
            i.putExtra("bcolor", myAlarm.BColor);
            i.putExtra("flags", myAlarm.flags);
            startActivity(i);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(getClass().getSimpleName(), "Alarm service started");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Stored as an int, and any non-zero value counts as enabled; a missing key reads as 0, so
        // alarms start out off.
        boolean enableAlarm = IntToBool(preferences.getInt("EnableAlarm", BoolToInt(false)));

        boolean ignoreAlarm = false;

        // A null intent or missing extra leaves ignoreAlarm false; only the string "true", in any
        // letter case, skips showing the alarm.
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().getString("ignoreAlarm", "false").equalsIgnoreCase("true")) {
                    ignoreAlarm = true;
                }
            }
        }

        // Showing runs before re-arming: an alarm firing at 07:00:03 is found by checkAlarm, then
        // setAlarm sees 07:00 today as past and arms 07:00 tomorrow.
        if (enableAlarm && !ignoreAlarm) {
            checkAlarm();
        }

        DBHandler_Shifts db = DBHandler_Shifts.getInstance(this);
        SQLiteDatabase database = db.getWritableDatabase();
        DBHandler_Shifts.InitDB(database);
        ArrayList<myAlarm> alarms = new ArrayList<>();

        alarms = db.getAllAlarms("");
        if (alarms.size() > 0) {
            for (int i = 0; i < alarms.size(); i++) {
                // Each stored time needs two numeric parts split by a colon, or the split or
                // parseInt throws. With the global preference off, every alarm takes the cancel
                // path.
                String[] datetime = alarms.get(i).datetime.split(":");
                setAlarm(enableAlarm && IntToBool(alarms.get(i).enabled), Integer.parseInt(datetime[0]), Integer.parseInt(datetime[1]));
            }
        }

        // The work is done, so the service stops. Not restarted if killed. The next alarm broadcast
        // starts it again.
        stopSelf(startId);
        return START_NOT_STICKY;
    }


    /**
     * Finds the next wall-clock occurrence of hour:minutes and either arms or cancels it under
     * request code hour*100+minutes. Returns false only when no AlarmManager is available.
     */
    public boolean setAlarm(boolean enable, int hour, int minutes) {
        Log.d(getClass().getSimpleName(), "setAlarm");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            long nowTime = System.currentTimeMillis();
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTimeInMillis(nowTime);

            Calendar settingCal = Calendar.getInstance();
            settingCal.setTimeInMillis(nowTime);
            settingCal.set(Calendar.MILLISECOND, 0);
            settingCal.set(Calendar.SECOND, 0);
            settingCal.set(Calendar.MINUTE, minutes);
            settingCal.set(Calendar.HOUR_OF_DAY, hour);
            // nowCal keeps its seconds and milliseconds, so today's time counts as past unless now
            // is exactly on the minute; at 08:30, 07:00 moves to tomorrow while 09:15 stays today.
            if (settingCal.before(nowCal) || settingCal.equals(nowCal)) {
                settingCal.add(Calendar.DAY_OF_MONTH, 1);
            }

            String logStr = String.format("Alarm at %d-%d-%d time=%d:%d", settingCal.get(Calendar.DAY_OF_MONTH), settingCal.get(Calendar.MONTH), settingCal.get(Calendar.YEAR), settingCal.get(Calendar.HOUR_OF_DAY), settingCal.get(Calendar.MINUTE));

            if (enable) {
                Log.d(getClass().getSimpleName(), "setting " + logStr);
                // one request code per alarm time (HHMM)
                int hour_Code_Min_Code = (hour * 100) + minutes;

                // For 7:05 the request code is 705, so two stored alarms at the same time share
                // one PendingIntent and one scheduled alarm.
                PendingIntent pi = PendingIntent.getBroadcast(this, hour_Code_Min_Code, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pi);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setAlarmClock gives an exact alarm clock on Lollipop and later; older
                    // versions use an RTC_WAKEUP alarm that wakes the device.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(settingCal.getTimeInMillis(), pi), pi);
                }
                else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, settingCal.getTimeInMillis(), pi);
                }

                return true;
            } else {
                Intent intent = new Intent(this, AlarmReceiver.class);
                int hour_Code_Min_Code = (hour * 100) + minutes;
                // FLAG_NO_CREATE only looks up an existing PendingIntent, so nothing is created
                // when there is nothing to cancel. Cancelling the PendingIntent itself makes this
                // lookup return null on later passes.
                if (PendingIntent.getBroadcast(this, hour_Code_Min_Code, intent, PendingIntent.FLAG_NO_CREATE) != null) {
                    PendingIntent pi = PendingIntent.getBroadcast(this, hour_Code_Min_Code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Log.d(getClass().getSimpleName(), "canceling " + logStr);
                    alarmManager.cancel(pi);
                    pi.cancel();
                }
                return true;
            }
        } else {
            return false;
        }
    }

    public int BoolToInt(boolean val) {
        return val ? 1 : 0;
    }
    public boolean IntToBool(int val) {
        return val != 0;
    }

}
