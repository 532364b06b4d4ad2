/*
 * Tests the month screen under Robolectric against a fresh database that setUp seeds before each
 * test with two users and one category. Each test opens the screen (directly, from the main menu
 * tile, or through a result intent) and drives it with clicks, touch events, menu items and date
 * pickers. It then checks grid cells, the action bar, the comments line, database rows, started
 * intents or written files. Dates come from the real current day, so neighbouring months are
 * worked out by hand with December and January wraps. The click helper runs Host.idle after each
 * tap so assertions see the finished update.
 */
package com.dravonex.myshifts_pro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.models.myUser;
import com.dravonex.myshifts_pro.paterns.CreateFromPatern;
import com.dravonex.myshifts_pro.shifts.ShiftEditor;
import com.dravonex.myshifts_pro.shifts.Shifts;
import com.dravonex.myshifts_pro.statistics.Statistics;
import com.dravonex.myshifts_pro.ui.TextViewX;
import com.dravonex.myshifts_pro.users.UsersList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dravonex.myshifts_pro.Host.idle;

/** The month screen (shifts.Shifts): its jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class ShiftsTest {
    static final int FORE = 0xffffffff, BACK = 0xff0000ff;
    /**
     * Expected texts are built from English month names; index 0 is January, which is why callers
     * pass a 1-based month minus one.
     */
    static final String[] MONTHS = new DateFormatSymbols(Locale.ENGLISH).getMonths();
    static final String[] SHORT_MONTHS = new DateFormatSymbols(Locale.ENGLISH).getShortMonths();

    DBHandler_Shifts db;
    SharedPreferences prefs;
    /**
     * Today's day of month, 1-based month and year, read once in setUp so every test in a run uses
     * the same "today".
     */
    int td, tm, ty;
    int day; // category "D - Day", 07:00-15:00, of user 1

    @Before
    public void setUp() {
        // A fresh database per test keeps shifts added by one test out of the next.
        db = Host.freshDb();
        Host.firstRunDone();
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // Users get ids 1 and 2; the tests use these ids as the user field of shifts and as the
        // stored user_id.
        db.addUser(new myUser(1, -1, "Anna", "Berg", "", 0, 0, 0));
        db.addUser(new myUser(2, -1, "Bob", "Cole", "", 0, 0, 0));
        db.addCategory(new myCategory(0, "Day", "D", 8, FORE, BACK, "07:00", "15:00", 0, "", "", 1));
        // The category was added with id 0, but the tests refer to it as 1, the id the first
        // stored category is expected to get.
        day = 1;
        Calendar now = Calendar.getInstance();
        td = now.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based; adding one matches the 1-based months used in shift dates,
        // maxDays and fullDate.
        tm = now.get(Calendar.MONTH) + 1;
        ty = now.get(Calendar.YEAR);
    }

    private void addShift(int user, int d, int m, int y, int category, String comment, int flags, String realEnd) {
        // The date is stored as a zero-padded yyyyMMdd string, e.g. y=2021, m=1, d=31 gives
        // "20210131".
        db.addShift(new myShift(0, user, String.format("%04d%02d%02d", y, m, d), category, "", 0, flags, comment, realEnd, 0L));
    }

    private void addShift(int user, int d, int category, String comment) {
        // Shorthand for a shift in the current month and year with no flags and a real end of
        // "00:00".
        addShift(user, d, tm, ty, category, comment, 0, "00:00");
    }

    private Shifts start() {
        // setup() takes the activity through create, start and resume, so the grid is drawn before
        // it returns.
        return Robolectric.buildActivity(Shifts.class).setup().get();
    }


    private static void click(View v) {
        v.performClick();
        idle();
    }

    /** The visible day cell of the grid whose tag is that day. */
    private static TextViewX cell(Shifts s, int d) {
        GridLayout grid = s.findViewById(R.id.grid1);
        for (int k = 7; k < grid.getChildCount(); k++) {
            View v = grid.getChildAt(k);
            if (v.getVisibility() == View.VISIBLE && Integer.valueOf(d).equals(v.getTag())) return (TextViewX) v;
        }
        throw new AssertionError("no cell for day " + d);
    }

    private static List<TextViewX> visibleDays(Shifts s) {
        // Its size equals the number of days in the shown month, because each day has exactly one
        // visible cell.
        GridLayout grid = s.findViewById(R.id.grid1);
        List<TextViewX> out = new ArrayList<>();
        for (int k = 7; k < grid.getChildCount(); k++)
            if (grid.getChildAt(k).getVisibility() == View.VISIBLE) out.add((TextViewX) grid.getChildAt(k));
        return out;
    }

    private static int background(TextViewX v) throws Exception {
        // Reads the private field by reflection; a rename of mBackgroundColor makes this throw and
        // the test fail.
        Field f = TextViewX.class.getDeclaredField("mBackgroundColor");
        f.setAccessible(true);
        return f.getInt(v);
    }

    private static String text(Shifts s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static String fullDate(int d, int m, int y) {
        // Matches the subtitle format, e.g. fullDate(29, 2, 2020) gives "29 February 2020".
        return d + " " + MONTHS[m - 1] + " " + y;
    }

    private static int maxDays(int m, int y) {
        Calendar c = Calendar.getInstance();
        // clear() resets every other field so only year and month decide the result, e.g.
        // maxDays(2, 2021) is 28 and maxDays(2, 2020) is 29.
        c.clear();
        c.set(y, m - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static void pickDate(View opener, int y, int m0, int d) {
        click(opener);
        // m0 is zero-based, as DatePickerDialog.updateDate expects. The latest dialog must be the
        // picker that the opener just showed.
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dpd.updateDate(y, m0, d);
        click(dpd.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void mainMenuTileOpensTheStoredUsersMonth() throws Exception {
        prefs.edit().putString("user_id", "2").commit();
        // Picks a day other than today: 2 when today is the 1st, otherwise 1.
        int other = td == 1 ? 2 : 1;
        addShift(2, td, day, "bring keys");
        // The stored user is 2, so this shift of user 1 must not show on the grid.
        addShift(1, other, day, "");

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        GridView tiles = menu.findViewById(R.id.gridview);
        // Clicks the first tile with the view its own adapter builds for position 0.
        tiles.performItemClick(tiles.getAdapter().getView(0, null, tiles), 0, 0);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(Shifts.class.getName(), open.getComponent().getClassName());
        // The screen is built from the intent the menu started, so any extras it carries reach the
        // screen.
        Shifts s = Robolectric.buildActivity(Shifts.class, open).setup().get();

        GridLayout grid = s.findViewById(R.id.grid1);
        // The week starts on Monday at child 0 and ends with Sunday at child 6.
        assertEquals(" Mon ", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals(" Sun ", ((TextView) grid.getChildAt(6)).getText().toString());
        assertEquals(s.getResources().getColor(R.color.red_fire), ((TextView) grid.getChildAt(6)).getCurrentTextColor());
        assertEquals(s.getResources().getColor(R.color.blue), ((TextView) grid.getChildAt(0)).getCurrentTextColor());
        assertEquals(maxDays(tm, ty), visibleDays(s).size());

        TextViewX today = cell(s, td);
        // A cell reads day, newline, category code; a day with no shift keeps a space after the
        // newline.
        assertEquals(td + "\nD", today.getText().toString());
        assertEquals(FORE, today.getCurrentTextColor());
        assertEquals(BACK, background(today));
        // DrawComment marks that the day's shift has a comment; the shift on the other day has an
        // empty one.
        assertTrue(today.DrawComment);
        assertEquals(other + "\n ", cell(s, other).getText().toString());
        assertFalse(cell(s, other).DrawComment);
        // With no tap yet, the selected day is today, so its comment fills the comments line.
        assertEquals(s.getString(R.string.sxolia) + " : bring keys", text(s, R.id.comments));

        // The title carries the stored user's first and last name.
        assertEquals("my Work Shifts (Bob Cole)", s.getActionBar().getTitle().toString());
        assertEquals(fullDate(td, tm, ty), s.getActionBar().getSubtitle().toString());
        assertEquals(SHORT_MONTHS[tm - 1] + " " + ty, text(s, R.id.btn_month_year));

        // A widget tap opens the calendar when fromWidgetToCalendar is on.
        prefs.edit().putBoolean("fromWidgetToCalendar", true).commit();
        // RunMain builds a PendingIntent; its saved intent must target the month screen once
        // fromWidgetToCalendar is set.
        PendingIntent tap = new Widget1().RunMain(Host.app());
        assertEquals(Shifts.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void arrowsSwipeDatePickersAndTodayMoveTheMonth() {
        Shifts s = start();
        // Next and previous month with the year wrapped, e.g. tm = 12 gives nm = 1 and ny = ty +
        // 1.
        int nm = tm == 12 ? 1 : tm + 1, ny = tm == 12 ? ty + 1 : ty;
        int pm = tm == 1 ? 12 : tm - 1, py = tm == 1 ? ty - 1 : ty;

        click(s.findViewById(R.id.nmonth));
        assertEquals(SHORT_MONTHS[nm - 1] + " " + ny, text(s, R.id.btn_month_year));
        click(s.findViewById(R.id.pmonth));
        // Two steps back from the next month land on the previous month.
        click(s.findViewById(R.id.pmonth));
        assertEquals(SHORT_MONTHS[pm - 1] + " " + py, text(s, R.id.btn_month_year));

        // A right-to-left swipe across the comments line goes to the next month.
        int[] at = new int[2];
        s.findViewById(R.id.comments).getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Down at x = 350 and up at x = 50 on the same y, just inside the comments line, 50 ms
        // apart: a 300 px leftward swipe that moves from the previous month back to the current
        // one.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, at[1] + 2, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, at[1] + 2, 0));
        idle();
        assertEquals(SHORT_MONTHS[tm - 1] + " " + ty, text(s, R.id.btn_month_year));

        // m0 = 0 is January, so this selects 31 January 2021.
        pickDate(s.findViewById(R.id.btn_goto_date), 2021, 0, 31);
        assertEquals("Jan 2021", text(s, R.id.btn_month_year));
        assertEquals(fullDate(31, 1, 2021), s.getActionBar().getSubtitle().toString());

        click(s.findViewById(R.id.btn_month_year));
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month-year button opens a picker preset to the selected date, not the first of the
        // month.
        assertEquals(2021, shadowOf(dpd).getYear());
        assertEquals(31, shadowOf(dpd).getDayOfMonth());
        // 29 February 2020 exists because 2020 is a leap year.
        dpd.updateDate(2020, 1, 29);
        click(dpd.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(fullDate(29, 2, 2020), s.getActionBar().getSubtitle().toString());

        click(s.findViewById(R.id.btn_today));
        assertEquals(fullDate(td, tm, ty), s.getActionBar().getSubtitle().toString());
    }

    // A month step wraps the year and clamps the kept day to the month length.
    @Test
    public void monthStepsWrapTheYearAndClampTheDay() {
        Shifts s = start();
        // Starting on the 31st makes each month step test whether the kept day survives.
        pickDate(s.findViewById(R.id.btn_goto_date), 2021, 0, 31);
        click(s.findViewById(R.id.pmonth));
        assertEquals(fullDate(31, 12, 2020), s.getActionBar().getSubtitle().toString());
        click(s.findViewById(R.id.nmonth));
        click(s.findViewById(R.id.nmonth));
        // From 31 January, February 2021 has only 28 days, so the day is clamped to 28.
        assertEquals(fullDate(28, 2, 2021), s.getActionBar().getSubtitle().toString());
        // The grid also shrinks to 28 visible day cells.
        assertEquals(28, visibleDays(s).size());
        // February 2021 starts on a Monday: day 1 is the first cell under " Mon ".
        assertEquals(1, ((GridLayout) s.findViewById(R.id.grid1)).getChildAt(7).getTag());
    }

    // Past days are struck (use_cross off) or crossed (on), none with delete_past_days off.
    @Test
    public void pastDaysAreStruckOrCrossedPerSettings() {
        Shifts s = start();
        // Today itself is never marked as past.
        assertFalse(cell(s, td).DrawSingle || cell(s, td).DrawCross);
        // Guarded because on the 1st there is no earlier day in the month.
        if (td > 1) assertTrue(cell(s, td - 1).DrawSingle);

        click(s.findViewById(R.id.pmonth));
        // Every day of the previous month is past; with use_cross unset, each is struck with a
        // single line.
        for (TextViewX c : visibleDays(s)) assertTrue(c.DrawSingle && !c.DrawCross);

        prefs.edit().putBoolean("use_cross", true).commit();
        click(s.findViewById(R.id.nmonth));
        click(s.findViewById(R.id.nmonth));
        // Two steps forward reach the next month, where no day is past, so nothing is marked.
        for (TextViewX c : visibleDays(s)) assertFalse(c.DrawSingle || c.DrawCross);
        click(s.findViewById(R.id.pmonth));
        click(s.findViewById(R.id.pmonth));
        // Back in the previous month with use_cross on, each past day is crossed instead of
        // struck.
        for (TextViewX c : visibleDays(s)) assertTrue(c.DrawCross && !c.DrawSingle);

        prefs.edit().putBoolean("delete_past_days", false).commit();
        click(s.findViewById(R.id.nmonth));
        // A forward-and-back step redraws the same month so the changed setting takes effect.
        click(s.findViewById(R.id.pmonth));
        for (TextViewX c : visibleDays(s)) assertFalse(c.DrawSingle || c.DrawCross);
    }

    @Test
    public void tappingADaySelectsItAndShowsItsComments() {
        // Day 10 gets a commented shift for user 1, the user shown by default.
        addShift(1, 10, day, "swap with Anna");
        Shifts s = start();

        click(cell(s, 10));
        assertEquals(fullDate(10, tm, ty), s.getActionBar().getSubtitle().toString());
        assertEquals(s.getString(R.string.sxolia) + " : swap with Anna", text(s, R.id.comments));
        assertTrue(cell(s, 10).DrawSelected);

        // Day 11 has no shift, so selecting it empties the comments line and moves the highlight
        // off day 10.
        click(cell(s, 11));
        assertEquals("", text(s, R.id.comments));
        assertFalse(cell(s, 10).DrawSelected);
        assertTrue(cell(s, 11).DrawSelected);
    }

    @Test
    public void gridButtonShowsTheDayListAndARowOpensTheEditor() {
        addShift(1, 3, day, "late");
        Shifts s = start();

        click(s.findViewById(R.id.btn_grid));
        // A default of 1 makes the check fail if the toggle wrote nothing.
        assertEquals(0, prefs.getInt("my_grid_visible", 1));
        ListView list = s.findViewById(R.id.list1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.grid1).getVisibility());
        ListAdapter rows = list.getAdapter();
        // The list has one row per day of the month.
        assertEquals(maxDays(tm, ty), rows.getCount());
        // Positions are zero-based, so position 2 is day 3, which holds the shift.
        View row = rows.getView(2, null, list);
        assertEquals("D", ((TextView) row.findViewById(R.id.code)).getText().toString());
        assertEquals(FORE, ((TextView) row.findViewById(R.id.code)).getCurrentTextColor());
        // The row title is the category name followed by its start and end times in parentheses.
        assertEquals("Day (07:00 - 15:00)", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("late", ((TextView) row.findViewById(R.id.txtComments)).getText().toString());

        list.performItemClick(row, 2, 2);
        // Clicking a row starts the editor for a result, with the row's day number in the "day"
        // extra.
        IntentForResult edit = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(ShiftEditor.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(3, edit.intent.getIntExtra("day", 0));
        // The editor, built from that intent, shows the category as code and name and loads the
        // stored comment.
        ShiftEditor e = Robolectric.buildActivity(ShiftEditor.class, edit.intent).setup().get();
        assertEquals("D - Day", ((Button) e.findViewById(R.id.shift_category)).getText().toString());
        assertEquals("late", ((TextView) e.findViewById(R.id.shift_sxolia)).getText().toString());

        click(s.findViewById(R.id.btn_grid));
        // A default of 0 makes this check fail unless the second tap wrote 1 back.
        assertEquals(1, prefs.getInt("my_grid_visible", 0));
        assertEquals(View.VISIBLE, s.findViewById(R.id.grid1).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void deleteMonthRemovesOnlyTheUsersShiftsOfTheShownMonth() {
        // Next month and year with December wrapped to January.
        int nm = tm == 12 ? 1 : tm + 1, ny = tm == 12 ? ty + 1 : ty;
        addShift(1, 3, day, "");
        addShift(1, 20, day, "");
        addShift(2, 3, day, "");
        // A shift of user 1 on day 3 of the next month, which the delete must leave in place.
        addShift(1, 3, nm, ny, day, "", 0, "00:00");
        Shifts s = start();
        // Precondition: the shift is on the grid before the delete.
        assertEquals("3\nD", cell(s, 3).getText().toString());

        shadowOf(s).clickMenuItem(R.id.menu_delete);
        // The delete waits for its confirmation dialog; only the positive button carries it out.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        assertNull(db.getShiftByDate(3, tm, ty, 1));
        assertNull(db.getShiftByDate(20, tm, ty, 1));
        // User 2's shift on the same day survives, so the delete is limited to the shown user.
        assertTrue(db.getShiftByDate(3, tm, ty, 2) != null);
        assertTrue(db.getShiftByDate(3, nm, ny, 1) != null);
        assertEquals("3\n ", cell(s, 3).getText().toString());
        // After the delete, the selected date returns to today.
        assertEquals(fullDate(td, tm, ty), s.getActionBar().getSubtitle().toString());
    }

    // DBHandler_Shifts' CSV rows: every row has the header's nine columns.
    @Test
    public void csvExportWritesTheMonthIntoTheChosenFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "exports");
        // mkdirs returns false when the folder already exists, so isDirectory accepts a folder
        // left from an earlier run.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        addShift(1, 1, tm, ty, day, "early", 0, "00:00");
        // Category 99 has no row in the database, the flags are 1 and the real end is 18:00; the
        // export must still write this day.
        addShift(1, 2, tm, ty, 99, "lost", 1, "18:00");
        Shifts s = start();

        shadowOf(s).clickMenuItem(R.id.menu_csv);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = chooser.getListView();
        int pos = -1;
        // Finds the chooser entry named "exports"; pos stays -1 if the folder is not listed.
        for (int i = 0; i < folders.getAdapter().getCount(); i++)
            if ("exports".equals(folders.getAdapter().getItem(i))) pos = i;
        folders.performItemClick(null, pos, pos);
        click(chooser.getButton(AlertDialog.BUTTON_POSITIVE));

        // The file name uses the month without zero padding, e.g. 2021_1_work_shifts.csv.
        File csv = new File(folder, ty + "_" + tm + "_work_shifts.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one line per day of the month, including days with no shift.
        assertEquals(1 + maxDays(tm, ty), lines.size());
        // A limit of -1 keeps trailing empty fields, so a line of eight commas still counts as
        // nine columns.
        for (String line : lines) assertEquals(line, 9, line.split(",", -1).length);
        String[] first = lines.get(1).split(",", -1);
        // The first column ends with the full date, after other text and a space.
        assertTrue(first[0].endsWith(" " + fullDate(1, tm, ty)));
        // The other eight columns of day 1 are code, name, start, end, two empty columns, comment
        // and real end.
        assertEquals("D,Day,07:00,15:00,,,early,00:00", lines.get(1).substring(first[0].length() + 1));
        String[] unknown = lines.get(2).split(",", -1);
        // With no matching category, the comment and real end still fill the last two columns.
        assertEquals("lost", unknown[7]);
        assertEquals("18:00", unknown[8]);
        // Day 3 has no shift, so every column after the first is empty.
        assertEquals(",,,,,,,,", lines.get(3).substring(lines.get(3).indexOf(',')));

        // The success dialog shows the platform OK text, a newline, and the full folder path.
        assertEquals(s.getString(android.R.string.ok) + "\n" + folder.getAbsolutePath(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Error path of job 9: nothing is written while external storage is not mounted.
    @Test
    public void csvExportReportsAnErrorWhenStorageIsNotMounted() {
        // Unmounted storage makes the export stop before writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Shifts s = start();
        shadowOf(s).clickMenuItem(R.id.menu_csv);
        // The chooser is confirmed without picking any folder.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(s.getString(R.string.error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The check looks at the storage root, since no folder was chosen.
        assertFalse(new File(Environment.getExternalStorageDirectory(), ty + "_" + tm + "_work_shifts.csv").exists());
    }

    @Test
    public void shareSendsOneLinePerDayThroughTheChooser() {
        // AsyncTask work then runs on the calling thread, so the shared text is ready after
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A second category, code O, with 0 hours; it gets the next id, 2, which the day-2 shift
        // uses.
        db.addCategory(new myCategory(0, "Off", "O", 0, FORE, BACK, "00:00", "23:59", 0, "", "", 1));
        addShift(1, 1, day, "early");
        addShift(1, 2, 2, "holiday");
        Shifts s = start();

        shadowOf(s).clickMenuItem(R.id.menu_share);
        idle();
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("my Work Shifts " + MONTHS[tm - 1] + " " + ty + "\n"));
        assertTrue(text.contains("\n" + fullDate(1, tm, ty) + ": D (07:00 - 15:00) early\n"));
        // The O line shows the code and comment with no times in parentheses, unlike the D line.
        assertTrue(text.contains("\n" + fullDate(2, tm, ty) + ": O holiday\n"));
        // A day with no shift ends right after the colon.
        assertTrue(text.contains("\n" + fullDate(3, tm, ty) + ":\n"));
        int dayLines = 0;
        for (String line : text.split("\n"))
            if (line.matches("\\d+ " + MONTHS[tm - 1] + " " + ty + ":.*")) dayLines++;
        assertEquals(maxDays(tm, ty), dayLines);
    }

    @Test
    public void usersButtonSwitchesToThePickedUsersMonth() {
        addShift(2, 4, day, "");
        Shifts s = start();
        // Before the switch, user 2's shift on day 4 does not show.
        assertEquals("4\n ", cell(s, 4).getText().toString());

        click(s.findViewById(R.id.btn_users));
        IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(UsersList.class.getName(), pick.intent.getComponent().getClassName());
        UsersList users = Robolectric.buildActivity(UsersList.class, pick.intent).setup().get();
        ListView list = users.findViewById(R.id.UsersList);
        // Position 1 is the second listed user, Bob Cole with id 2.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(users.isFinishing());
        // Passes the list's result code and intent back to the screen, as the system would when
        // the list finishes.
        shadowOf(s).receiveResult(pick.intent, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        idle();

        // The pick is saved as the string "2" in user_id, which later starts also read.
        assertEquals("2", prefs.getString("user_id", ""));
        assertEquals("my Work Shifts (Bob Cole)", s.getActionBar().getTitle().toString());
        assertEquals("4\nD", cell(s, 4).getText().toString());
    }

    @Test
    public void statisticsSettingsAndPatternMenusOpenTheirScreens() {
        Shifts s = start();
        // Moving to the next month first shows the extras carry the shown month, not today's.
        click(s.findViewById(R.id.nmonth));
        int nm = tm == 12 ? 1 : tm + 1, ny = tm == 12 ? ty + 1 : ty;

        shadowOf(s).clickMenuItem(R.id.menu_statistics);
        Intent stats = shadowOf(s).getNextStartedActivity();
        assertEquals(Statistics.class.getName(), stats.getComponent().getClassName());
        assertEquals(nm, stats.getIntExtra("month", 0));
        assertEquals(ny, stats.getIntExtra("year", 0));
        assertEquals(1, stats.getIntExtra("user", 0));
        // Building Statistics checks that it can start with those extras.
        Robolectric.buildActivity(Statistics.class, stats).setup();

        shadowOf(s).clickMenuItem(R.id.menu_patern_add);
        IntentForResult pattern = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(CreateFromPatern.class.getName(), pattern.intent.getComponent().getClassName());
        assertEquals(nm, pattern.intent.getIntExtra("month", 0));
        assertEquals(1, pattern.intent.getIntExtra("user", 0));

        shadowOf(s).clickMenuItem(R.id.menu_settings);
        IntentForResult settings = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), settings.intent.getComponent().getClassName());
        Robolectric.buildActivity(Settings.class, settings.intent).setup();
        // What changed meanwhile shows once Settings returns.
        prefs.edit().putString("max_chars_in_day_cell", "2").commit();
        addShift(1, 5, nm, ny, day, "", 0, "00:00");
        // Even a cancelled result must make the screen reload preferences and shifts.
        shadowOf(s).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        idle();
        // Headers are cut to the two-character limit, so " Mon " becomes " Mo ".
        assertEquals(" Mo ", ((TextView) ((GridLayout) s.findViewById(R.id.grid1)).getChildAt(0)).getText().toString());
        assertEquals("5\nD", cell(s, 5).getText().toString());
    }
}
