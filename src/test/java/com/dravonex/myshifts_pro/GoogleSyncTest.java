/*
 * Robolectric tests drive the sync screen, shift editor, pattern screen and month calendar against
 * a calendar content provider registered by Host, then read the provider's events and the shift
 * rows back to check that user 1's shifts were written, updated or removed as calendar events.
 * Before each test, setUp builds a fresh database with two categories, marks the first-run prompts
 * as answered, and records the id of the one primary calendar. Helpers add shifts by a yyyyMMdd
 * key, insert bare events, read every event into an id-ordered map, and turn times into epoch
 * minutes so they can be compared. Work done off the main thread is awaited by polling for its
 * completion dialog while idling the main looper.
 */
package com.dravonex.myshifts_pro;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.googleCalendar.GoogleSync;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myPaternAnal;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.paterns.CreateFromPatern;
import com.dravonex.myshifts_pro.shifts.ShiftEditor;
import com.dravonex.myshifts_pro.shifts.Shifts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dravonex.myshifts_pro.Host.idle;

/** Google Calendar sync of user 1's shifts, on the stand-in calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSyncTest {
    /**
     * Events table of the calendar provider; addEvent inserts here and events() reads every row
     * back from here.
     */
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    /**
     * Category ids that the two addCategory calls in setUp are expected to receive, in insertion
     * order, on a database that freshDb has just emptied.
     */
    private static final int DAY = 1, OFF = 2;

    private final Application app = Host.app();
    /**
     * The default preferences the activities read; tests set google_calendar_sync, pick_account
     * and run_once here before opening a screen.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private DBHandler_Shifts db;
    /**
     * Row id of the calendar that Host.calendarHost inserts; every event a test writes or expects
     * carries this calendar_id.
     */
    private long primary;

    @Before
    public void setUp() {
        // Must run first so the categories below land in an empty table and get ids 1 and 2.
        db = Host.freshDb();
        Host.firstRunDone();
        // Registers the provider and inserts the calendar row, which the query below needs.
        Host.calendarHost();
        // Category 1: title "Day", short name "D", hours 08:00 to 16:00; refresh expects its
        // shifts as timed events titled "Day".
        db.addCategory(new myCategory(0, "Day", "D", 8, 0xFF000000, 0xFFFFFFFF, "08:00", "16:00", 0, "", "", 1));
        // Category 2 has an empty title and short name "O"; the tests expect its events titled "O"
        // and marked all-day.
        db.addCategory(new myCategory(0, "", "O", 0, 0xFF000000, 0xFFFFFFFF, "00:00", "23:59", 0, "", "", 1));
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                new String[]{"_id"}, "account_name = ?", new String[]{Host.ACCOUNT}, null)) {
            // No emptiness check: the calendar row inserted by calendarHost is expected to exist,
            // or getLong fails.
            c.moveToFirst();
            primary = c.getLong(0);
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void grant() {
        // Only some tests call this; missingPermissionOffersSettingsOrTurnsSyncOff runs with
        // neither permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }


    /** Waits (bounded) for a worker to end with its completion dialog; returns that dialog. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds; each round idles the main looper so work
        // the worker posted back, including showing the dialog, gets to run.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(25);
            idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test when the bound runs out before any dialog appears.
        assertNotNull("no completion dialog", dialog);
        return dialog;
    }

    /**
     * Builds the yyyyMMdd key; hmer(2030, 3, 10) gives "20300310", which the helpers below split
     * back by substring.
     */
    private static String hmer(int y, int m, int d) {
        return String.format("%04d%02d%02d", y, m, d);
    }

    /**
     * Inserts the shift and then looks it up by day, month, year and user to learn its row id. A
     * googleId of 0 leaves the shift unlinked, the value the tests expect after Clear.
     */
    private int addShift(String hmer, int user, int cat, String times, String comments, long googleId) {
        db.addShift(new myShift(0, user, hmer, cat, times, 8, 0, comments, "00:00", googleId));
        // For "20300310": y = 2030 from chars 0 to 3, m = 3 from chars 4 and 5; the day comes from
        // char 6 on.
        int y = Integer.parseInt(hmer.substring(0, 4)), m = Integer.parseInt(hmer.substring(4, 6));
        return db.getShiftByDate(Integer.parseInt(hmer.substring(6)), m, y, user).id;
    }

    /**
     * Reloads the row each call, so GoogleId shows what an activity stored after this test's setup
     * ran.
     */
    private myShift shift(String hmer, int user) {
        return db.getShiftByDate(Integer.parseInt(hmer.substring(6)), Integer.parseInt(hmer.substring(4, 6)),
                Integer.parseInt(hmer.substring(0, 4)), user);
    }

    /** An event already in the primary calendar, as the host holds it. */
    private long addEvent(String title) {
        // Only calendar_id and title are set; the other columns stay empty, which is why a later
        // test expects a null description.
        ContentValues v = new ContentValues();
        v.put("calendar_id", primary);
        v.put("title", title);
        // parseId reads the new row's id from the end of the URI that insert returns.
        return ContentUris.parseId(app.getContentResolver().insert(EVENTS, v));
    }

    /** The host calendar's events by id: "title|description|allDay|calendar_id|dtstart|dtend|eventTimezone". */
    private TreeMap<Long, String[]> events() {
        // A TreeMap keeps ids ascending, so keySet comparisons with lists such as (a, b) rely on
        // earlier inserts having smaller ids.
        TreeMap<Long, String[]> out = new TreeMap<>();
        try (Cursor c = app.getContentResolver().query(EVENTS,
                new String[]{"_id", "title", "description", "allDay", "calendar_id", "dtstart", "dtend", "eventTimezone"}, null, null, null)) {
            // Array slots: 0 title, 1 description, 2 allDay, 3 calendar_id, 4 dtstart, 5 dtend, 6
            // eventTimezone.
            while (c.moveToNext())
                out.put(c.getLong(0), new String[]{c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7)});
        }
        return out;
    }

    /** Epoch minute of y-m-d h:min in the zone. */
    private static long minute(TimeZone zone, int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance(zone);
        // clear() drops the current time's seconds and milliseconds so the result is an exact
        // minute; Calendar months count from 0, hence m - 1.
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c.getTimeInMillis() / 60000;
    }

    private static long minuteOf(String millis) {
        // dtstart and dtend arrive as millisecond strings; dividing by 60000 compares them at
        // minute precision.
        return Long.parseLong(millis) / 60000;
    }

    private GoogleSync openSync() {
        // setup() runs create, start and resume, so the screen is fully shown when it returns.
        return Robolectric.buildActivity(GoogleSync.class).setup().get();
    }

    // ---- jobs ----------------------------------------------------------------------------------

    /** Job 1: MainMenu opens the sync screen; it asks for permission, then for an account, then shows its actions. */
    @Test
    public void openSyncScreen() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        shadowOf(menu).clickMenuItem(R.id.menu_google_calendar);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(GoogleSync.class.getName(), open.getComponent().getClassName());

        // No permission has been granted yet, so the screen asks for calendar access with code 110
        // and finishes at once.
        GoogleSync denied = Robolectric.buildActivity(GoogleSync.class, open).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        assertEquals(110, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        assertTrue(denied.isFinishing());

        grant();
        // Undoes what firstRunDone stored so the screen must start the account picker.
        prefs.edit().putBoolean("pick_account", false).remove("account_name").commit();
        GoogleSync sync = Robolectric.buildActivity(GoogleSync.class, open).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(sync).getNextStartedActivityForResult();
        // The picker is started for a result with code 4; handing back Host.ACCOUNT stores both
        // preferences and keeps the screen open.
        assertEquals(4, picker.requestCode);
        shadowOf(sync).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, Host.ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));

        assertTrue(prefs.getBoolean("pick_account", false));
        assertEquals(Host.ACCOUNT, prefs.getString("account_name", ""));
        assertTrue(!sync.isFinishing());
        // The three texts are compared in view order, starting from the content root.
        assertEquals(Arrays.asList(app.getString(R.string.google_sync_info), app.getString(R.string.google_refresh),
                app.getString(R.string.google_clear)), Host.texts(sync.findViewById(android.R.id.content)));
    }

    /** Job 2: Refresh writes each of user 1's shifts as an event of the primary calendar and links it. */
    @Test
    public void refreshWritesUser1sShifts() throws Exception {
        grant();
        // The 12th's shift is linked to this event; refresh must rewrite it in place rather than
        // add a new one.
        long old = addEvent("Old");
        addShift(hmer(2030, 3, 10), 1, DAY, "08:00 - 16:00", "keys", 0);
        addShift(hmer(2030, 3, 11), 1, OFF, "00:00 - 23:59", "", 0);
        addShift(hmer(2030, 3, 12), 1, DAY, "08:00 - 16:00", "", old);
        // User 2's shift must be skipped and stay unlinked.
        addShift(hmer(2030, 3, 13), 2, DAY, "08:00 - 16:00", "", 0);
        GoogleSync sync = openSync();

        sync.findViewById(R.id.viewRefresh).performClick();
        // Checked right after the click, before the worker ends: progress is shown, the info text
        // is hidden and Clear is disabled.
        assertEquals(View.VISIBLE, sync.findViewById(R.id.google_progress).getVisibility());
        assertEquals(View.GONE, sync.findViewById(R.id.google_calendar_text).getVisibility());
        assertTrue(!sync.findViewById(R.id.viewClear).isEnabled());
        AlertDialog done = awaitDialog();

        assertEquals(app.getString(R.string.op_completed), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, sync.findViewById(R.id.google_progress).getVisibility());
        assertTrue(sync.findViewById(R.id.viewRefresh).isEnabled());

        TreeMap<Long, String[]> events = events();
        // Three events: new ones for the 10th and 11th, plus "Old" reused for the 12th; none for
        // user 2.
        assertEquals(3, events.size());
        TimeZone local = TimeZone.getDefault(), utc = TimeZone.getTimeZone("UTC");
        String[] timed = events.get(shift(hmer(2030, 3, 10), 1).GoogleId);
        // Timed event: title "Day", description from the shift's comments, allDay "0", in the
        // primary calendar.
        assertEquals(Arrays.asList("Day", "keys", "0", String.valueOf(primary)), Arrays.asList(timed).subList(0, 4));
        // Start and end are 08:00 and 16:00 on the 10th in the default time zone.
        assertEquals(minute(local, 2030, 3, 10, 8, 0), minuteOf(timed[4]));
        assertEquals(minute(local, 2030, 3, 10, 16, 0), minuteOf(timed[5]));
        // The OFF shift becomes an all-day event titled "O", running from UTC midnight of the 11th
        // to UTC midnight of the 12th with zone "UTC", though the shift ends at 23:59.
        String[] allDay = events.get(shift(hmer(2030, 3, 11), 1).GoogleId);
        assertEquals(Arrays.asList("O", "", "1", String.valueOf(primary)), Arrays.asList(allDay).subList(0, 4));
        assertEquals(minute(utc, 2030, 3, 11, 0, 0), minuteOf(allDay[4]));
        assertEquals(minute(utc, 2030, 3, 12, 0, 0), minuteOf(allDay[5]));
        assertEquals("UTC", allDay[6]);
        // The link is kept and the event's title changed from "Old" to "Day".
        assertEquals(old, shift(hmer(2030, 3, 12), 1).GoogleId);
        assertEquals("Day", events.get(old)[0]);
        assertEquals(0, shift(hmer(2030, 3, 13), 2).GoogleId);
    }

    /** Refresh and Clear without WRITE_CALENDAR: the settings dialog instead, nothing written; Cancel closes. */
    @Test
    public void actionsWithoutWritePermissionOfferSettings() {
        grant();
        addShift(hmer(2030, 3, 10), 1, DAY, "08:00 - 16:00", "", 0);
        GoogleSync sync = openSync();
        // Denied after the screen opens, so it stays up and only its two actions find the
        // permission missing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);

        // Both actions show the same permissions dialog and never show the progress bar.
        for (int action : new int[]{R.id.viewRefresh, R.id.viewClear}) {
            sync.findViewById(action).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.google_calendar_permissions), shadowOf(ask).getMessage().toString());
            assertEquals(View.GONE, sync.findViewById(R.id.google_progress).getVisibility());
        }
        // The positive button opens the app's details page in system settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(sync).getNextStartedActivity().getAction());
        // A second round: the negative button finishes the screen.
        sync.findViewById(R.id.viewRefresh).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(sync.isFinishing());
        // Nothing was written and the shift stays unlinked.
        assertEquals(0, events().size());
        assertEquals(0, shift(hmer(2030, 3, 10), 1).GoogleId);
    }

    /** Job 3: Clear deletes every linked event and unlinks the shifts. */
    @Test
    public void clearDeletesLinkedEvents() throws Exception {
        grant();
        // other is linked to no shift, so Clear must leave it.
        long a = addEvent("A"), b = addEvent("B"), other = addEvent("not a shift");
        addShift(hmer(2030, 3, 10), 1, DAY, "08:00 - 16:00", "", a);
        addShift(hmer(2030, 3, 11), 1, OFF, "00:00 - 23:59", "", b);
        // An unlinked shift; there is nothing of it to delete.
        addShift(hmer(2030, 3, 12), 1, DAY, "08:00 - 16:00", "", 0);
        GoogleSync sync = openSync();

        sync.findViewById(R.id.viewClear).performClick();
        awaitDialog();

        // Only the unlinked event survives.
        assertEquals(Arrays.asList(other), Arrays.asList(events().keySet().toArray()));
        assertEquals(0, shift(hmer(2030, 3, 10), 1).GoogleId);
        assertEquals(0, shift(hmer(2030, 3, 11), 1).GoogleId);
    }

    /**
     * Opens the editor on the given day of March 2030 for the given user.
     */
    private ShiftEditor editor(int user, int day) {
        return Robolectric.buildActivity(ShiftEditor.class, new Intent(app, ShiftEditor.class).putExtra("user", user)
                .putExtra("day", day).putExtra("month", 3).putExtra("year", 2030)).setup().get();
    }

    /** Taps the editor's type button, picks the type in CategoryList and hands its answer back. */
    private void pickType(ShiftEditor editor, int type) {
        // The type button starts CategoryList for a result; the test builds that list itself,
        // clicks the row whose category id matches, and hands the list's result back to the
        // editor.
        editor.findViewById(R.id.shift_category).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        CategoryList list = Robolectric.buildActivity(CategoryList.class, pick.intent).setup().get();
        ListView rows = list.findViewById(R.id.CategoryList);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((myCategory) rows.getAdapter().getItem(i)).id == type) shadowOf(rows).performItemClick(i);
        shadowOf(editor).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private void save(ShiftEditor editor, String comments) {
        ((EditText) editor.findViewById(R.id.shift_sxolia)).setText(comments);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
    }

    private void delete(ShiftEditor editor) {
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        // Confirms the delete dialog; idle lets the work it posts run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Job 4: with sync on, ShiftEditor's save adds then updates the event, and its delete removes it. */
    @Test
    public void shiftEditorMirrorsEdits() {
        grant();
        prefs.edit().putBoolean("google_calendar_sync", true).commit();
        // No shift exists yet on the 10th, so saving creates it and its event.
        ShiftEditor editor = editor(1, 10);
        pickType(editor, DAY);
        save(editor, "keys");
        long id = shift(hmer(2030, 3, 10), 1).GoogleId;
        assertEquals(Arrays.asList("Day", "keys"), Arrays.asList(events().get(id)).subList(0, 2));

        // A fresh editor opens the saved shift; saving again updates the same event, so the count
        // stays 1.
        save(editor(1, 10), "no keys");
        assertEquals(1, events().size());
        assertEquals("no keys", events().get(id)[1]);

        // Deleting the shift removes its event.
        delete(editor(1, 10));
        assertEquals(0, events().size());
    }

    /** Only user 1's shifts are mirrored, and only while google_calendar_sync is on. */
    @Test
    public void editorMirrorsOnlyUser1WhileSyncIsOn() {
        grant();
        // Two linked events already in the calendar, both titled "Day".
        long a = addEvent("Day"), b = addEvent("Day");
        addShift(hmer(2030, 3, 11), 1, DAY, "08:00 - 16:00", "", a);
        addShift(hmer(2030, 3, 12), 1, DAY, "08:00 - 16:00", "", b);
        // With sync off, creating the 10th, changing the 11th and deleting the 12th must all leave
        // the events as they were.
        ShiftEditor editor = editor(1, 10);                             // sync off
        pickType(editor, DAY);
        save(editor, "");
        save(editor(1, 11), "changed");
        delete(editor(1, 12));
        prefs.edit().putBoolean("google_calendar_sync", true).commit();
        // With sync on, saving user 2's shift must still write no event.
        editor = editor(2, 10);                                         // sync on, user 2
        pickType(editor, DAY);
        save(editor, "");

        assertEquals(Arrays.asList(a, b), Arrays.asList(events().keySet().toArray()));
        // The description is still null as addEvent left it, so the "changed" comment never
        // reached the event.
        assertEquals(null, events().get(a)[1]);
        // Both shifts on the 10th, user 1's saved with sync off and user 2's saved with sync on,
        // are checked together through their summed links.
        assertEquals(0, shift(hmer(2030, 3, 10), 1).GoogleId + shift(hmer(2030, 3, 10), 2).GoogleId);
    }

    /** Job 4: CreateFromPatern replaces the events of the days it rewrites. */
    @Test
    public void patternReplacesEventsOfItsDays() throws Exception {
        grant();
        prefs.edit().putBoolean("google_calendar_sync", true).commit();
        // Pattern rows for user 1, OFF then DAY; applied from the 30th, they give the 30th OFF and
        // the 31st DAY.
        db.addPaternAnal(new myPaternAnal(0, 1, OFF));
        db.addPaternAnal(new myPaternAnal(0, 1, DAY));
        // Linked to the DAY shift the pattern overwrites on the 30th; only two events remain
        // afterward, so this one was replaced.
        long old = addEvent("Old");
        addShift(hmer(2030, 3, 30), 1, DAY, "08:00 - 16:00", "", old);
        Intent start = new Intent(app, CreateFromPatern.class).putExtra("user", 1).putExtra("day", 30)
                .putExtra("month", 3).putExtra("year", 2030);             // to the month's end, the 31st
        CreateFromPatern screen = Robolectric.buildActivity(CreateFromPatern.class, start).setup().get();

        screen.findViewById(R.id.btn_start_operation).performClick();
        awaitDialog();

        TreeMap<Long, String[]> events = events();
        // Two events: "O" on the 30th and "Day" on the 31st, each linked to its new shift.
        assertEquals(2, events.size());
        assertEquals("O", events.get(shift(hmer(2030, 3, 30), 1).GoogleId)[0]);
        assertEquals("Day", events.get(shift(hmer(2030, 3, 31), 1).GoogleId)[0]);
    }

    /** Job 4: the calendar's delete-month removes the events of that month only. */
    @Test
    public void deleteMonthRemovesItsEvents() {
        grant();
        prefs.edit().putBoolean("google_calendar_sync", true).commit();
        // Uses the current month, the one the calendar is expected to open on; next is set to the
        // 1st and moved on one month, giving the first day of the following month.
        Calendar now = Calendar.getInstance(), next = Calendar.getInstance();
        next.set(Calendar.DATE, 1);
        next.add(Calendar.MONTH, 1);
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1;
        addShift(hmer(y, m, 1), 1, DAY, "08:00 - 16:00", "", addEvent("first"));
        // The 28th exists in every month, so this shift is always inside the current month.
        addShift(hmer(y, m, 28), 1, OFF, "00:00 - 23:59", "", addEvent("late"));
        long kept = addEvent("next month");
        addShift(hmer(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, 1), 1, DAY, "08:00 - 16:00", "", kept);

        Shifts calendar = Robolectric.buildActivity(Shifts.class).setup().get();
        // The menu's delete with its confirmation clears the month shown.
        shadowOf(calendar).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Only the next month's event survives.
        assertEquals(Arrays.asList(kept), Arrays.asList(events().keySet().toArray()));
    }

    /** Job 5: the calendar's first-run prompt turns sync on and opens the sync screen. */
    @Test
    public void firstRunPromptEnablesSyncAndOpensIt() {
        grant();
        // run_once false makes the calendar show its first-run prompt when it opens.
        prefs.edit().putBoolean("run_once", false).commit();
        Shifts calendar = Robolectric.buildActivity(Shifts.class).setup().get();

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.google_calendar_sync_on), shadowOf(ask).getMessage().toString());
        // Yes turns sync on and sets run_once, then a second dialog offers to sync now.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("google_calendar_sync", false));
        assertTrue(prefs.getBoolean("run_once", false));

        AlertDialog now = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.google_calendar_sync_now), shadowOf(now).getMessage().toString());
        // Yes on the second dialog starts the sync screen.
        now.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(GoogleSync.class.getName(), shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 5: with sync on and WRITE_CALENDAR missing, the calendar offers the settings page; Cancel turns sync off. */
    @Test
    public void missingPermissionOffersSettingsOrTurnsSyncOff() {
        // This test grants no permission, so WRITE_CALENDAR is missing when the calendar opens.
        prefs.edit().putBoolean("google_calendar_sync", true).commit();
        Shifts calendar = Robolectric.buildActivity(Shifts.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.google_calendar_permissions), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(calendar).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Choosing settings leaves sync on.
        assertTrue(prefs.getBoolean("google_calendar_sync", false));

        // A second launch shows the same dialog; Cancel there turns sync off.
        Robolectric.buildActivity(Shifts.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(!prefs.getBoolean("google_calendar_sync", true));
    }
}
