/*
 * Tests for the shift-pattern screens: PaternList shows and edits one user's ordered list of shift
 * types, and CreateFromPatern repeats a pattern over a date range in the calendar. setUp gives
 * each test an empty database, the ten users seeded by MainMenu, and five shift types whose ids
 * are kept in fields. Screens started for a result are driven through Host helpers: startFor
 * builds the callee, tapRow picks a row, and feedBack hands its result back to the caller. The
 * fill completes asynchronously, so runFill and the last test poll, with a time limit, until its
 * dialog or its rows appear.
 */
package com.dravonex.myshifts_pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myPaternAnal;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.paterns.CreateFromPatern;
import com.dravonex.myshifts_pro.paterns.PaternList;
import com.dravonex.myshifts_pro.shifts.Shifts;
import com.dravonex.myshifts_pro.users.UsersList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dravonex.myshifts_pro.Host.feedBack;
import static com.dravonex.myshifts_pro.Host.idle;
import static com.dravonex.myshifts_pro.Host.openTile;
import static com.dravonex.myshifts_pro.Host.rows;
import static com.dravonex.myshifts_pro.Host.startFor;
import static com.dravonex.myshifts_pro.Host.tapRow;

/** The pattern: PaternList and CreateFromPatern, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PatternsTest {
    DBHandler_Shifts db;
    MainMenu menu;
    /**
     * Ids of the shift types made in setUp: night, day and off belong to user 1, early and late to
     * user 2.
     */
    int night, day, off, early, late;

    @Before
    public void setUp() {
        db = Host.freshDb();
        // Marking the first run done keeps the menu from opening its first-start prompts while it
        // seeds the users.
        Host.firstRunDone();
        // MainMenu seeds the ten users.
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        night = addType("Night", "N", "22:00", "06:00", 1);
        day = addType("Day", "D", "06:00", "15:00", 1);
        off = addType("Off", "O", "00:00", "23:59", 1);
        early = addType("Early", "E", "05:00", "13:00", 2);
        late = addType("Late", "L", "13:00", "21:00", 2);
    }

    private int addType(String title, String code, String start, String stop, int user) {
        // The id passed is 0, so the database assigns the real one.
        db.addCategory(new myCategory(0, title, code, 0, 0xFF000000, 0xFFFFFFFF, start, stop, 0, "", "", user));
        ArrayList<myCategory> all = new ArrayList<>();
        db.getAllCategories(all, -1);
        int id = 0;
        // Takes the highest id among the categories read back as the new type's id, which holds
        // only while each insert gets a larger id than all earlier ones.
        for (myCategory c : all) id = Math.max(id, c.id);
        return id;
    }

    private static List<String> codes(Activity a, int listId) {
        List<String> out = new ArrayList<>();
        // Rows read like "N|Night|22:00 - 06:00", so the first field, here "N", is the type's
        // code.
        for (String r : rows(a, listId)) out.add(r.split("\\|")[0]);
        return out;
    }


    /** Picks a row of the list that a started for a result, and feeds the pick back. */
    private static void pick(Activity a, Class<? extends Activity> cls, int listId, int pos) {
        Activity callee = startFor(a, cls);
        tapRow(callee, listId, pos);
        feedBack(a, callee);
    }

    private void pattern(int user, int... types) {
        // One row per type, appended in the given order; patternOf reads them back in that order.
        for (int t : types) db.addPaternAnal(new myPaternAnal(0, user, t));
    }

    private List<Integer> patternOf(int user) {
        ArrayList<myPaternAnal> l = new ArrayList<>();
        db.getAllPaternsAnal(l, user);
        List<Integer> out = new ArrayList<>();
        for (myPaternAnal p : l) out.add(p.Shift);
        return out;
    }


    /** CreateFromPatern opened from the calendar's 1 March 2025 for user 1. */
    private static CreateFromPatern fillFromFirstMarch() {
        // The date and user travel as int extras, with the month counted from 1, so March is 3.
        Intent i = new Intent(Host.app(), CreateFromPatern.class);
        i.putExtra("day", 1);
        i.putExtra("month", 3);
        i.putExtra("year", 2025);
        i.putExtra("user", 1);
        return Robolectric.buildActivity(CreateFromPatern.class, i).setup().get();
    }

    /** Runs btn_start_operation and waits (bounded) for its completion dialog. */
    private static AlertDialog runFill(CreateFromPatern fill) {
        // The dialog shown before the click, kept so a newly shown one can be told apart.
        Dialog before = ShadowDialog.getLatestDialog();
        fill.findViewById(R.id.btn_start_operation).performClick();
        // Gives the fill at most 20 seconds to show its completion dialog.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end) {
            idle();
            // The pause gives the asynchronous fill time to progress between runs of the main
            // looper.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        idle();
        // Fails here if no new dialog appeared before the time limit.
        assertTrue(ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickDate(Activity a, int buttonId, int year, int month, int day) {
        a.findViewById(buttonId).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so March (3) is passed as 2.
        d.updateDate(year, month - 1, day);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String monthName(int month) {
        // getMonths() is indexed from 0, and its names follow the JVM default locale.
        return new DateFormatSymbols().getMonths()[month - 1];
    }

    private int shiftCount() {
        // Counts every row in the Shifts table, across all users and dates.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Shifts", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    // The third tile shows the user's pattern, in its order, through its shift types.
    @Test
    public void showsTheUsersPattern() {
        pattern(1, night, day, off);
        // User 2's pattern is there to show that the list holds only user 1's types.
        pattern(2, early);
        // Position 2 is the third tile.
        PaternList list = openTile(menu, 2, PaternList.class);
        assertEquals(Arrays.asList("N|Night|22:00 - 06:00", "D|Day|06:00 - 15:00", "O|Off"),
                rows(list, R.id.PaternList));
        // The subtitle keeps a trailing space after the user's name.
        assertEquals("User 1 ", list.getActionBar().getSubtitle().toString());
    }

    // Append (add_new), replace (row, imageEdit), delete (row, imageDelete), switch user.
    @Test
    public void editsThePatternAndSwitchesUser() {
        pattern(1, night, day);
        pattern(2, early, late);
        PaternList list = openTile(menu, 2, PaternList.class);

        // add_new appends the picked type to the end of the pattern.
        shadowOf(list).clickMenuItem(R.id.add_new);
        // Sorted by start time, user 1's types read Off (00:00), Day (06:00), Night (22:00), so
        // position 0 is Off and position 1 is Day.
        pick(list, CategoryList.class, R.id.CategoryList, 0); // Off (types sorted by start time)
        assertEquals(Arrays.asList(night, day, off), patternOf(1));
        assertEquals(Arrays.asList("N", "D", "O"), codes(list, R.id.PaternList));

        // Tapping selects the first row; its edit button then replaces Night with the picked type,
        // giving day, day, off.
        tapRow(list, R.id.PaternList, 0);
        ((ListView) list.findViewById(R.id.PaternList)).getChildAt(0).findViewById(R.id.imageEdit).performClick();
        pick(list, CategoryList.class, R.id.CategoryList, 1); // Day
        assertEquals(Arrays.asList(day, day, off), patternOf(1));

        // Deleting the selected second row removes one of the two Day entries and leaves day, off.
        tapRow(list, R.id.PaternList, 1);
        ((ListView) list.findViewById(R.id.PaternList)).getChildAt(1).findViewById(R.id.imageDelete).performClick();
        assertEquals(Arrays.asList(day, off), patternOf(1));
        assertEquals(Arrays.asList("D", "O"), codes(list, R.id.PaternList));

        list.findViewById(R.id.btn_users).performClick();
        // Position 1 in the users list is user 2; the switch also stores "2" under user_id.
        pick(list, UsersList.class, R.id.UsersList, 1);
        assertEquals(Arrays.asList("E", "L"), codes(list, R.id.PaternList));
        assertEquals("User 2 ", list.getActionBar().getSubtitle().toString());
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(list).getString("user_id", ""));
    }

    // From the calendar, fill a range with another user's pattern, replacing what was there.
    @Test
    public void fillsTheCalendarFromAPattern() {
        pattern(2, early, late, off);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. Shifts opens on the current month, so the
        // test works there.
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1;
        // A Night shift already sits on day 2 for user 1, and the fill has to replace it.
        db.addShift(new myShift(0, 1, String.format("%04d%02d%02d", y, m, 2), night, "22:00 - 06:00", 0, 0, "", "00:00", 0));

        Shifts calendar = Robolectric.buildActivity(Shifts.class).setup().get();
        shadowOf(calendar).clickMenuItem(R.id.menu_patern_add);
        CreateFromPatern fill = startFor(calendar, CreateFromPatern.class);
        fill.findViewById(R.id.btn_users).performClick();
        // Fills user 1's calendar with user 2's pattern, E, L, O.
        pick(fill, UsersList.class, R.id.UsersList, 1);
        assertEquals(Arrays.asList("E", "L", "O"), codes(fill, R.id.PaternList));

        pickDate(fill, R.id.btn_start_day, y, m, 1);
        pickDate(fill, R.id.btn_end_day, y, m, 7);
        assertTrue(Host.texts(fill.getWindow().getDecorView()).contains("End day: 7 " + monthName(m) + " " + y));

        AlertDialog done = runFill(fill);
        // Seven days from day 1 to day 7 give a maximum and final progress of 7.
        assertEquals(7, ((ProgressBar) fill.findViewById(R.id.myProgressBar)).getProgress());
        assertEquals("7 / 7", ((TextView) fill.findViewById(R.id.my_progress)).getText().toString());
        assertEquals("Operation completed", shadowOf(done).getMessage().toString());
        done.getButton(Dialog.BUTTON_POSITIVE).performClick();
        feedBack(calendar, fill);
        idle();

        // Seven rows, not eight: the Night shift on day 2 was replaced, not added to.
        assertEquals(7, shiftCount());
        // The pattern repeats every three days: day d gets index (d-1) mod 3, so day 7 gives index
        // 0, which is E.
        int[] want = {early, late, off, early, late, off, early};
        for (int i = 0; i < 7; i++) assertEquals(want[i], db.getShiftByDate(i + 1, m, y, 1).Shift);
        // The calendar's day cells show "day\ncode".
        assertTrue(Host.texts(calendar.getWindow().getDecorView()).containsAll(
                Arrays.asList("1\nE", "2\nL", "3\nO", "4\nE", "5\nL", "6\nO", "7\nE", "8\n ")));
    }

    // A pattern user with no rows: the toast names that user (not the calendar's), the screen falls
    // back to user 1, and with user 1 empty too the fill writes nothing and reports "No data".
    @Test
    public void emptyPatternNamesItsUserAndFillsNothing() {
        CreateFromPatern fill = fillFromFirstMarch();
        fill.findViewById(R.id.btn_users).performClick();
        // Position 2 in the users list is user 3, who has no pattern.
        pick(fill, UsersList.class, R.id.UsersList, 2);
        assertEquals("No data (User 3 )", ShadowToast.getTextOfLatestToast());

        // User 1 has no pattern either in this test, so the fill has nothing to write.
        AlertDialog done = runFill(fill);
        assertEquals("No data", shadowOf(done).getMessage().toString());
        done.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The result tells the caller that the fill failed, and nothing was written.
        assertTrue(shadowOf(fill).getResultIntent().getBooleanExtra("ErrorExists", false));
        assertEquals(0, shiftCount());
    }

    // The day count across a spring clock change: 1 to 31 March in Athens is 31 days.
    @Test
    public void fillCountsEveryDayAcrossAClockChange() {
        TimeZone saved = TimeZone.getDefault();
        // The spring clock change in this zone falls within March, so a count taken from a time
        // difference would come out an hour short of 31 days.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
        try {
            pattern(1, day, night);
            CreateFromPatern fill = fillFromFirstMarch();
            assertTrue(Host.texts(fill.getWindow().getDecorView()).contains("End day: 31 March 2025"));

            runFill(fill);
            assertEquals("31 / 31", ((TextView) fill.findViewById(R.id.my_progress)).getText().toString());
            assertEquals(31, shiftCount());
            // With the pattern alternating day and night, day 31 has index 30, which is even, so
            // it gets day.
            assertEquals(day, db.getShiftByDate(31, 3, 2025, 1).Shift);
        } finally {
            // The default zone is restored even when an assertion fails.
            TimeZone.setDefault(saved);
        }
    }

    // Leaving the fill screen while it writes: every day is still written, and no dialog is shown
    // on the closed screen.
    @Test
    public void leavingTheFillScreenShowsNoDialogLater() throws InterruptedException {
        pattern(1, day, night);
        CreateFromPatern fill = fillFromFirstMarch();
        Dialog before = ShadowDialog.getLatestDialog();
        fill.findViewById(R.id.btn_start_operation).performClick();
        // The screen is finished right after the fill starts, while it is still writing.
        fill.finish();
        long end = System.currentTimeMillis() + 20000;
        while (shiftCount() < 31 && System.currentTimeMillis() < end) Thread.sleep(20);
        // The extra wait leaves time for any late completion callback to be posted before the
        // looper runs.
        Thread.sleep(200);
        idle();
        assertEquals(31, shiftCount());
        // The dialog shown before the click is still the latest one, so the closed screen showed
        // no new dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
