/*
 * Exercises the alarm feature through its screens, receivers, job and service under Robolectric.
 * It covers the Alarms list and its EnableAlarm switch, Alarm_Editor with CategoryList in select
 * mode, registration with AlarmManager, job 9999 scheduled by AlarmReceiver, the boot receiver and
 * MainMenu, and the Alarm ringing screen. An alarm is tied to a shift type: the tests show it
 * rings only when user 1 has a shift of that type today and the switch is on, and that ignoreAlarm
 * "true" only registers. Started services and pending jobs are taken from the shadows and run
 * explicitly through runService and runJob.
 */
package com.dravonex.myshifts_pro.alarms;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.Host;
import com.dravonex.myshifts_pro.MainMenu;
import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myAlarm;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.receivers.StartUpBootReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarms: list, global switch, editor, ringing, re-registration. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Night's colours, reused for every alarm addAlarm writes, so rows and the ringing screen can
     * be checked against them.
     */
    private static final int FG = Color.WHITE;
    private static final int BG = Color.rgb(0, 0, 160);

    private DBHandler_Shifts db;
    private Application app;
    /** Id of the "Night" shift type (code N, starts 22:00). */
    private int night;

    @Before
    public void setUp() {
        db = Host.freshDb();
        Host.firstRunDone();
        app = Host.app();
        db.addCategory(new myCategory(0, "Night", "N", 8, FG, BG, "22:00", "06:00", 0, "", "", 1));
        db.addCategory(new myCategory(0, "Day", "D", 8, Color.BLACK, Color.YELLOW, "07:00", "15:00", 0, "", "", 1));
        // Night was added first to a fresh database, so its id is 1. Day's id is 2, which tests
        // use as night + 1.
        night = 1;
    }

    // ---- jobs ----

    @Test
    public void listFromMainMenuShowsRowsAndSwitch() {
        setEnableAlarm(1);
        addAlarm("Night call", "21:30", 2, 1);
        addAlarm("Spare", "07:15", 2, 0);

        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Tile 3 opens the Alarms list.
        Alarms alarms = Host.openTile(main, 3, Alarms.class);
        assertTrue(((CheckBox) alarms.findViewById(R.id.alarms_enabled)).isChecked());
        ListView list = alarms.findViewById(R.id.AlarmList);
        assertEquals(2, list.getAdapter().getCount());
        // Spare at 07:15 comes first, ahead of Night call at 21:30.
        View first = row(list, 0);   // ordered by time
        assertEquals("07:15", text(first, R.id.txtDateTime));
        assertEquals("Spare", text(first, R.id.text1));
        // txtEnabled is shown only for an enabled alarm: Spare (enabled 0) hides it and Night call
        // shows it.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.txtEnabled).getVisibility());
        View second = row(list, 1);
        assertEquals("Night call", text(second, R.id.text1));
        assertEquals(View.VISIBLE, second.findViewById(R.id.txtEnabled).getVisibility());
        TextView code = second.findViewById(R.id.code);
        assertEquals("N", code.getText().toString());
        assertEquals(FG, code.getCurrentTextColor());
        // The code cell uses the type colours stored with the alarm row.
        assertEquals(BG, ((ColorDrawable) code.getBackground()).getColor());
    }

    @Test
    public void switchIsStoredOnLeavingAndServiceRegistersOrCancels() {
        addAlarm("Night call", "21:30", 2, 1);
        addAlarm("Spare", "07:15", 2, 0);
        ActivityController<Alarms> c = Robolectric.buildActivity(Alarms.class).setup();
        CheckBox all = c.get().findViewById(R.id.alarms_enabled);
        // Unchecked, since EnableAlarm was never set in this test.
        assertFalse(all.isChecked());

        all.performClick();
        // The switch is stored when the screen pauses, so the preference is read after c.pause().
        c.pause();
        assertEquals(1, prefs().getInt("EnableAlarm", -1));
        // Leaving starts AlarmService with ignoreAlarm "true", which registers without ringing.
        // Only the enabled alarm ends up registered.
        runService(shadowOf(app).getNextStartedService());
        List<ScheduledAlarm> set = scheduled();
        assertEquals(1, set.size());
        assertRegistered(set.get(0), 21, 30);

        // Resumed before the second click, so the next pause stores the new value.
        c.resume();
        all.performClick();
        c.pause();
        assertEquals(0, prefs().getInt("EnableAlarm", -1));
        runService(shadowOf(app).getNextStartedService());
        // With the switch off, the service leaves nothing registered.
        assertEquals(0, scheduled().size());
    }

    @Test
    public void addAlarmWithTimeTitleShiftAndOptions() {
        Alarms alarms = Robolectric.buildActivity(Alarms.class).setup().get();
        shadowOf(alarms).clickMenuItem(R.id.add_new);
        // The add menu opens the editor for a result. The recorded intent is used both to build
        // the editor and to hand its result back.
        ShadowActivity.IntentForResult forEditor = shadowOf(alarms).getNextStartedActivityForResult();
        Alarm_Editor editor = Robolectric.buildActivity(Alarm_Editor.class, forEditor.intent).setup().get();
        // A new alarm starts at 00:00, enabled, with sound on.
        assertEquals("00:00", text(editor, R.id.alarm_date_time));
        assertTrue(checkBox(editor, R.id.alarm_enabled).isChecked());
        assertTrue(checkBox(editor, R.id.use_sounds).isChecked());

        // shift type through CategoryList in select mode: fills code, empty title and start time
        editor.findViewById(R.id.alarm_select_shift).performClick();
        ShadowActivity.IntentForResult forList = shadowOf(editor).getNextStartedActivityForResult();
        // Select mode is asked for through the select_record extra.
        assertTrue(forList.intent.getBooleanExtra("select_record", false));
        CategoryList categories = Robolectric.buildActivity(CategoryList.class, forList.intent).setup().get();
        ((ListView) categories.findViewById(R.id.CategoryList)).performItemClick(null, 1, 0); // Night (22:00)
        // A tap in select mode finishes the list with a result, which is then fed to the editor by
        // hand.
        assertTrue(categories.isFinishing());
        shadowOf(editor).receiveResult(forList.intent, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        assertEquals("N", text(editor, R.id.shift));
        assertEquals("Night", text(editor, R.id.alarm_title));
        // Picking a type fills the code, the title from the type's name and the time from its
        // start.
        assertEquals("22:00", text(editor, R.id.alarm_date_time));

        editor.findViewById(R.id.btn_alarm_date_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set in the dialog and confirmed with OK, as a user would.
        picker.updateTime(21, 5);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("21:05", text(editor, R.id.alarm_date_time));
        ((EditText) editor.findViewById(R.id.alarm_title)).setText("Early call");
        checkBox(editor, R.id.use_vibrator).performClick();
        checkBox(editor, R.id.sound_inc).performClick();

        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertTrue(editor.isFinishing());
        ArrayList<myAlarm> rows = db.getAllAlarms("");
        assertEquals(1, rows.size());
        myAlarm a = rows.get(0);
        assertEquals("Early call", a.title);
        assertEquals("21:05", a.datetime);
        // Sound (2) is on by default, and ticking use_vibrator adds 1 and sound_inc adds 4, so the
        // flags are 7.
        assertEquals(1 | 2 | 4, a.flags);
        assertEquals(1, a.enabled);
        // The type's id, code and colours are copied into the alarm row.
        assertEquals(night, a.shift);
        assertEquals("N", a.Code);
        assertEquals(FG, a.FColor);
        assertEquals(BG, a.BColor);
        List<String> widgets = new ArrayList<>();
        // Only update broadcasts are kept. Exactly the three line widgets, in this order, are
        // asked to redraw after a save.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()))
                widgets.add(i.getComponent().getShortClassName());
        assertEquals(List.of(".Widget2_line", ".Widget3_line", ".Widget4_line"), widgets);

        // Feeding the editor's result back makes the list show the new alarm.
        shadowOf(alarms).receiveResult(forEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Early call", text(row(alarms.findViewById(R.id.AlarmList), 0), R.id.text1));
    }

    @Test
    public void editAlarmFromRowCancelsItsRegistrationAndSaves() {
        setEnableAlarm(1);
        addAlarm("Night call", "21:30", 3, 1);
        // Registers the alarm the way leaving the list does, without ringing.
        runService(new Intent(app, AlarmService.class).putExtra("ignoreAlarm", "true"));
        assertEquals(1, scheduled().size());

        Alarms alarms = Robolectric.buildActivity(Alarms.class).setup().get();
        ((ListView) alarms.findViewById(R.id.AlarmList)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult forEditor = shadowOf(alarms).getNextStartedActivityForResult();
        Alarm_Editor editor = Robolectric.buildActivity(Alarm_Editor.class, forEditor.intent).setup().get();
        // Opening an existing alarm cancels its registered PendingIntent before anything is saved.
        assertTrue(shadowOf(scheduled().get(0).operation).isCanceled());
        assertEquals("21:30", text(editor, R.id.alarm_date_time));
        assertEquals("Night call", text(editor, R.id.alarm_title));
        assertEquals("N", text(editor, R.id.shift));
        // Flags 3 mean vibrate and sound, without rising volume.
        assertTrue(checkBox(editor, R.id.use_vibrator).isChecked());
        assertFalse(checkBox(editor, R.id.sound_inc).isChecked());

        ((EditText) editor.findViewById(R.id.alarm_title)).setText("Night watch");
        // Unticks enabled, so the saved row has enabled 0.
        checkBox(editor, R.id.alarm_enabled).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        ArrayList<myAlarm> rows = db.getAllAlarms("");
        assertEquals(1, rows.size());
        assertEquals("Night watch", rows.get(0).title);
        assertEquals(0, rows.get(0).enabled);
        // Editing only the title and enabled leaves the flags unchanged.
        assertEquals(3, rows.get(0).flags);

        shadowOf(alarms).receiveResult(forEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        View r = row(alarms.findViewById(R.id.AlarmList), 0);
        assertEquals("Night watch", text(r, R.id.text1));
        assertEquals(View.INVISIBLE, r.findViewById(R.id.txtEnabled).getVisibility());
    }

    @Test
    public void deleteAlarmAfterConfirming() {
        addAlarm("Night call", "21:30", 2, 1);
        Alarms alarms = Robolectric.buildActivity(Alarms.class).setup().get();
        ((ListView) alarms.findViewById(R.id.AlarmList)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult forEditor = shadowOf(alarms).getNextStartedActivityForResult();
        Alarm_Editor editor = Robolectric.buildActivity(Alarm_Editor.class, forEditor.intent).setup().get();

        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.are_you_sure), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Queued main-looper work is run before checking that the editor finished and the row is
        // gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(0, db.getAllAlarms("").size());

        shadowOf(alarms).receiveResult(forEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(0, ((ListView) alarms.findViewById(R.id.AlarmList)).getAdapter().getCount());
    }

    @Test
    public void ringsAtItsTimeOnADayOfItsShiftType() {
        setEnableAlarm(1);
        canOpenAlarmSound();
        // The alarm is set to the current minute, so the receiver treats it as due now.
        String now = freshMinute();
        addAlarm("Early call", now, 1 | 2, 1);
        shiftToday(night);

        // AlarmReceiver does not ring itself; it leaves job 9999 for AlarmServiceJob, and that job
        // is run next.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        JobInfo job = jobs().getPendingJob(9999);
        assertEquals(AlarmServiceJob.class.getName(), job.getService().getClassName());
        runJob(job);

        Intent ring = shadowOf(app).getNextStartedActivity();
        assertNotNull(ring);
        assertEquals(Alarm.class.getName(), ring.getComponent().getClassName());
        // The text joins code, title and time with newlines.
        assertEquals("N\nEarly call\n" + now, ring.getStringExtra("txt"));
        assertEquals(3, ring.getIntExtra("flags", 0));
        List<ScheduledAlarm> set = scheduled();   // the next day is registered
        assertEquals(1, set.size());
        // After ringing, the alarm is registered again for the same minute tomorrow, since today's
        // has already begun.
        assertEquals(nextAt(now), set.get(0).getAlarmClockInfo().getTriggerTime());

        Alarm screen = Robolectric.buildActivity(Alarm.class, ring).setup().get();
        TextView lines = screen.findViewById(R.id.txtAlarm);
        assertEquals("N\nEarly call\n" + now, lines.getText().toString());
        assertEquals(FG, lines.getCurrentTextColor());
        assertEquals(BG, ((ColorDrawable) lines.getBackground()).getColor());
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertTrue(screen.ringtone.isPlaying());
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Without flag 4 the alarm stream goes straight to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void rebootAndAppStartScheduleTheRegistrationJob() {
        setEnableAlarm(1);
        addAlarm("Night call", "21:30", 2, 1);

        // the host delivers BOOT_COMPLETED to the receiver the manifest declares for it
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Exactly one receiver in the manifest is declared for BOOT_COMPLETED.
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, found.size());
        assertEquals(StartUpBootReceiver.class.getName(), found.get(0).activityInfo.name);
        // That receiver is then run directly with the boot intent.
        new StartUpBootReceiver().onReceive(app, boot);
        JobInfo job = jobs().getPendingJob(9999);
        assertEquals(AlarmServiceJob.class.getName(), job.getService().getClassName());
        runJob(job);
        assertEquals(1, scheduled().size());
        assertRegistered(scheduled().get(0), 21, 30);

        // Building MainMenu schedules the same job id with ignoreAlarm "true", so app start only
        // re-registers.
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        job = ((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(9999);
        assertEquals(AlarmServiceJob.class.getName(), job.getService().getClassName());
        assertEquals("true", job.getExtras().getString("ignoreAlarm"));
    }

    // ---- rules and error paths ----

    @Test
    public void savingWithoutShiftTypeWarnsAndStays() {
        // A new record with no shift type chosen.
        Alarm_Editor editor = Robolectric.buildActivity(Alarm_Editor.class,
                new Intent(app, Alarm_Editor.class).putExtra("new_record", true)).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(app.getString(R.string.select_shift),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A dialog asks for a shift type; the editor stays open and nothing is written.
        assertFalse(editor.isFinishing());
        assertEquals(0, db.getAllAlarms("").size());
    }

    @Test
    public void nothingRingsWithoutItsShiftTodayOrWhenIgnoredOrSwitchedOff() {
        setEnableAlarm(1);
        String now = freshMinute();
        addAlarm("Early call", now, 2, 1);
        // Today's shift is Day, not the alarm's Night type.
        shiftToday(night + 1);                       // today is a Day shift
        // The null extra is AlarmReceiver's form. The alarm is due but today's type differs, so it
        // does not ring yet stays registered.
        runJob((String) null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, scheduled().size());         // still registered for tomorrow

        // Clears every shift, so today holds only the Night shift added next.
        db.getWritableDatabase().delete("Shifts", null, null);
        shiftToday(night);
        // Now the types match, but ignoreAlarm "true" still keeps it from ringing.
        runJob("true");                      // app start's job only registers
        assertNull(shadowOf(app).getNextStartedActivity());

        setEnableAlarm(0);
        // With the switch off, the job neither rings nor leaves any registration.
        runJob((String) null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, scheduled().size());
    }

    @Test
    public void ringingScreenWithoutAlarmSoundStillVibrates() {
        // no sound is registered, so RingtoneManager.getRingtone yields null
        Alarm screen = Robolectric.buildActivity(Alarm.class, ringIntent(1 | 2)).setup().get();
        // No sound could be opened, yet flag 1 still vibrates and the text is shown.
        assertNull(screen.ringtone);
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertEquals("N\nEarly call\n06:00", ((TextView) screen.findViewById(R.id.txtAlarm)).getText().toString());
    }

    @Test
    public void risingVolumeStartsAtOneAndStepsUpEveryFiveSeconds() {
        canOpenAlarmSound();
        // Flags 2|4 mean sound with rising volume and no vibration.
        Alarm screen = Robolectric.buildActivity(Alarm.class, ringIntent(2 | 4)).setup().get();
        assertTrue(screen.ringtone.isPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));   // 1, then the first step
        // Each five-second step raises the volume by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Five minutes gives enough steps to reach the maximum, where the volume stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    // ---- helpers ----

    private void addAlarm(String title, String time, int flags, int enabled) {
        // Every alarm is tied to Night, with its code and colours.
        db.addAlarm(new myAlarm(0, title, time, flags, enabled, night, "N", FG, BG));
    }

    /** User 1's shift today, of the given shift type. */
    private void shiftToday(int category) {
        // User 1's shift keyed by today's date in yyyyMMdd form.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        db.addShift(new myShift(0, 1, today, category, "", 8, 0, "", "", 0));
    }

    /** The current HH:mm, waiting first for a new minute when this one is nearly over. */
    private static String freshMinute() {
        int second = Calendar.getInstance().get(Calendar.SECOND);
        // From second 50 the minute could roll over before the job checks the time, so the helper
        // waits. At second 55 it sleeps 6 s and wakes about 1 s into the next minute.
        if (second >= 50) {
            try {
                Thread.sleep((61 - second) * 1000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    /** The next time the clock shows hh:mm, seconds zeroed. */
    private static long nextAt(String hhmm) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time already reached today, including the current minute at zero seconds, moves to
        // tomorrow. For example, "06:45" asked at 07:00 gives tomorrow 06:45.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    private void assertRegistered(ScheduledAlarm alarm, int hour, int minute) {
        assertEquals(nextAt(String.format("%02d:%02d", hour, minute)), alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The request code is hour*100+minute, so 21:30 gives 2130 and each time of day has its
        // own PendingIntent.
        assertEquals(hour * 100 + minute, shadowOf(alarm.operation).getRequestCode());
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        // The registration is a broadcast PendingIntent to AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Lets RingtoneManager open the default alarm sound. Robolectric keeps stream volumes per
     * AudioManager instance, so the volume the Ringtone (application context) sees is set here.
     */
    private void canOpenAlarmSound() {
        // Volume 3 on the application's AudioManager, the instance the Ringtone uses.
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        // Gives the default alarm Uri a 30 s duration and no prepare delay, so a MediaPlayer can
        // open it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    private Intent ringIntent(int flags) {
        // Fixed text and colours, so only the flags vary between tests.
        return new Intent(app, Alarm.class).putExtra("txt", "N\nEarly call\n06:00")
                .putExtra("fcolor", FG).putExtra("bcolor", BG).putExtra("flags", flags);
    }

    private void runService(Intent intent) {
        // Accepts only AlarmService with ignoreAlarm "true", the form the list and these tests
        // start.
        assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
        assertEquals("true", intent.getStringExtra("ignoreAlarm"));
        Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the job as the scheduler would, with the extras the job was given. */
    private void runJob(JobInfo job) {
        // The parameters carry the job's id and extras, so AlarmServiceJob reads ignoreAlarm as it
        // was scheduled.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        // create() gives the service its context before onStartJob is called directly.
        Robolectric.buildService(AlarmServiceJob.class).create().get().onStartJob(params);
    }

    /** Runs job 9999 as AlarmReceiver (ignoreAlarm null) or MainMenu ("true") schedule it. */
    private void runJob(String ignoreAlarm) {
        // The same job id and service the app schedules.
        JobInfo.Builder b = new JobInfo.Builder(9999, new ComponentName(app, AlarmServiceJob.class));
        // With no extra, the job behaves as when AlarmReceiver scheduled it.
        if (ignoreAlarm != null) {
            PersistableBundle extras = new PersistableBundle();
            extras.putString("ignoreAlarm", ignoreAlarm);
            b.setExtras(extras);
        }
        runJob(b.build());
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private List<ScheduledAlarm> scheduled() {
        // Lists what is still registered with AlarmManager, so counts drop after a cancel.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private void setEnableAlarm(int on) {
        prefs().edit().putInt("EnableAlarm", on).commit();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view with no recycled view, so it reflects the adapter's current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CheckBox checkBox(Activity activity, int id) {
        // The generic findViewById result is taken as a CheckBox; an id of another view type fails
        // where it is used.
        return activity.findViewById(id);
    }
}
