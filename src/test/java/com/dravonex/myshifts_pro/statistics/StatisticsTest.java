/*
 * Tests the Statistics screen under Robolectric, which lists one user's month as one row per
 * category with its day count and hours. setUp rebuilds the database with two categories and
 * records the current month and year, and fillMonth then stores shifts that each test reads back
 * through the screen's list adapter with rows(). The tests reach the screen from the main menu
 * tile, from the Shifts calendar menu, by switching user, and with an empty month, and hoursRule
 * checks Statistics.ShiftMinutes directly.
 */
package com.dravonex.myshifts_pro.statistics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.Host;
import com.dravonex.myshifts_pro.MainMenu;
import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.shifts.Shifts;
import com.dravonex.myshifts_pro.users.UsersList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private DBHandler_Shifts db;
    private int month, year;

    @Before
    public void setUp() {
        db = Host.freshDb();
        Host.firstRunDone();
        Robolectric.buildActivity(MainMenu.class).setup(); // seeds the ten users
        // db is taken again after MainMenu's setup, so the categories and shifts below go through
        // the handle taken after the users were seeded.
        db = Host.freshDb();
        // 1 "N": 22:00-06:00 (past midnight) less the 02:00-02:30 break = 7:30 a shift.
        db.addCategory(new myCategory(0, "Night", "N", 0, Color.WHITE, Color.BLUE, "22:00", "06:00", 2, "02:00", "02:30", 1));
        // 2 "V": excludes hours (bit 1), so its days count and its 8 hours don't.
        db.addCategory(new myCategory(0, "Vacation", "V", 0, Color.BLACK, Color.YELLOW, "08:00", "16:00", 1, "", "", 1));
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to match the 1-based month that addShift
        // writes, e.g. March gives 3.
        month = today.get(Calendar.MONTH) + 1;
        year = today.get(Calendar.YEAR);
    }

    /** User 1: N on days 1-3, V on days 4-5; user 2: N on day 10. */
    private void fillMonth(int month, int year) {
        for (int day : new int[]{1, 2, 3}) addShift(1, day, month, year, 1);
        for (int day : new int[]{4, 5}) addShift(1, day, month, year, 2);
        addShift(2, 10, month, year, 1);
    }

    private void addShift(int user, int day, int month, int year, int category) {
        // Dates are stored as eight digits, year then zero-padded month and day, so month 3, day 7
        // becomes yyyy0307.
        db.addShift(new myShift(0, user, String.format("%04d%02d%02d", year, month, day), category, "", 0, 0, "", "", 0));
    }

    /** Each row's texts as "code|title|comments", through the screen's adapter. */
    private static List<String> rows(Activity statistics) {
        ListView list = statistics.findViewById(R.id.StatisticsList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the view to reuse makes the adapter build a fresh row for each
            // position.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.code)).getText() + "|" + ((TextView) row.findViewById(R.id.txtTitle)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.txtComments)).getText());
        }
        return out;
    }

    /**
     * Three Night shifts at 7:30 each give 22:30, and the two Vacation days show 0:00 because that
     * category excludes its hours.
     */
    private static final List<String> USER1 = Arrays.asList("N|Night|3 days, 22:30 hours", "V|Vacation|2 days, 0:00 hours");

    private static final List<String> USER2 = Arrays.asList("N|Night|1 days, 7:30 hours");

    private static String subtitle(Activity activity) {
        // String.valueOf turns a null subtitle into "null", so a missing subtitle fails the
        // contains checks instead of throwing.
        return String.valueOf(activity.getActionBar().getSubtitle());
    }

    @Test
    public void menuTileShowsThisMonthOfThePrefUser() {
        fillMonth(month, year);
        // The stored user_id preference makes the main menu tile open user 2's statistics rather
        // than user 1's.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("user_id", "2").commit();
        Activity menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Activity statistics = Host.openTile(menu, 4, Statistics.class);
        assertEquals(USER2, rows(statistics));
        TextView code = (TextView) ((ListView) statistics.findViewById(R.id.StatisticsList)).getAdapter()
                .getView(0, null, null).findViewById(R.id.code);
        // The code cell takes the category's text colour and fill colour, white on blue for Night.
        assertEquals(Color.WHITE, code.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) code.getBackground()).getColor());
        assertEquals(Host.app().getString(R.string.app_name), String.valueOf(statistics.getActionBar().getTitle()));
        assertTrue(subtitle(statistics), subtitle(statistics).contains("User 2"));
        assertTrue(subtitle(statistics), subtitle(statistics).contains(String.valueOf(year)));

        // The home button in the action bar finishes the screen.
        statistics.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(statistics.isFinishing());
    }

    @Test
    public void calendarMenuOpensTheShownMonthWithExtras() {
        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        // Calendar.add rolls the year back as well, so in January the previous month is December
        // of the year before.
        fillMonth(previous.get(Calendar.MONTH) + 1, previous.get(Calendar.YEAR));
        Activity shifts = Robolectric.buildActivity(Shifts.class).setup().get();
        // Clicking pmonth must move the calendar back one month, because the started intent is
        // expected to carry the previous month.
        shifts.findViewById(R.id.pmonth).performClick();
        shadowOf(shifts).clickMenuItem(R.id.menu_statistics);
        Intent started = shadowOf(shifts).getNextStartedActivity();
        assertEquals(previous.get(Calendar.MONTH) + 1, started.getIntExtra("month", 0));

        // The intent started from Shifts is passed on unchanged, so its extras choose the month
        // shown.
        Activity statistics = Robolectric.buildActivity(Statistics.class, started).setup().get();
        assertEquals(USER1, rows(statistics));
        assertTrue(subtitle(statistics), subtitle(statistics).contains("User 1"));
    }

    @Test
    public void switchingUserShowsTheOtherUsersMonth() {
        fillMonth(month, year);
        // With no extras, the screen is expected to show the current month for user 1.
        Activity statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        assertEquals(USER1, rows(statistics));

        statistics.findViewById(R.id.btn_users).performClick();
        Intent pick = shadowOf(statistics).getNextStartedActivityForResult().intent;
        assertEquals(UsersList.class.getName(), pick.getComponent().getClassName());
        Activity users = Robolectric.buildActivity(UsersList.class, pick).setup().get();
        ListView list = users.findViewById(R.id.UsersList);
        // Position 1 is the second entry in the users list, and the adapter supplies its item id.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1)); // "User 2"
        assertTrue(users.isFinishing());
        // The picked result is delivered by hand, because Robolectric does not pass results
        // between separately built activities.
        shadowOf(statistics).receiveResult(pick, Activity.RESULT_OK, shadowOf(users).getResultIntent());

        assertEquals(USER2, rows(statistics));
        assertTrue(subtitle(statistics), subtitle(statistics).contains("User 2"));
        // Switching user also swaps the users button's background to that user's drawable.
        assertEquals(R.drawable.user2, shadowOf(statistics.findViewById(R.id.btn_users).getBackground()).getCreatedFromResId());
    }

    @Test
    public void emptyMonthShowsNoData() {
        fillMonth(month, year);
        // The extras ask for a month that fillMonth did not fill, so the user has no shifts in it.
        Intent intent = new Intent(Host.app(), Statistics.class).putExtra("month", 2).putExtra("year", 2001).putExtra("user", 1);
        Activity statistics = Robolectric.buildActivity(Statistics.class, intent).setup().get();
        // Running the main looper until idle lets work posted to the main thread finish before the
        // empty view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) statistics.findViewById(R.id.StatisticsList)).getAdapter().getCount());
        TextView empty = statistics.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(Host.app().getString(R.string.no_data), empty.getText().toString());
    }

    private static myCategory category(String start, String stop, int flags, String bStart, String bStop) {
        // Builds a category with id 1 and zero colours, where flags value 1 excludes the hours and
        // value 2 subtracts the break.
        return new myCategory(1, "T", "T", 0, 0, 0, start, stop, flags, bStart, bStop, 1);
    }

    @Test
    public void hoursRule() {
        assertEquals(8 * 60, Statistics.ShiftMinutes(category("08:00", "16:00", 0, "12:00", "12:30"))); // break ignored without bit 2
        assertEquals(7 * 60 + 30, Statistics.ShiftMinutes(category("08:00", "16:00", 2, "12:00", "12:30")));
        // The stop time is earlier than the start, so the shift runs past midnight: 2:15 before
        // midnight plus 6:00 after gives 8:15, or 495 minutes.
        assertEquals(8 * 60 + 15, Statistics.ShiftMinutes(category("21:45", "06:00", 0, "", "")));
        // The 8-hour shift loses a 60-minute break that itself crosses midnight, from 23:30 to
        // 00:30, leaving 420 minutes.
        assertEquals(7 * 60, Statistics.ShiftMinutes(category("20:00", "04:00", 2, "23:30", "00:30"))); // break past midnight
        assertEquals(0, Statistics.ShiftMinutes(category("08:00", "16:00", 1, "", "")));
        // Flags 3 include the exclude bit, so the result is 0 even though a break is also set.
        assertEquals(0, Statistics.ShiftMinutes(category("08:00", "16:00", 3, "12:00", "12:30")));
    }
}
