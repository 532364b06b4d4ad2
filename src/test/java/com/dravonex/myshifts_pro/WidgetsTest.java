/*
 * Checks the app's seven home-screen widget providers end to end under Robolectric. Widgets are
 * placed through the shadow AppWidgetManager, their RemoteViews are read back as views, and texts
 * and colours are compared with shifts written straight into a fresh database. Two pieces of
 * system behaviour are supplied here: HomeScreen copies a provider-wide update to every placed
 * widget of that provider, and systemDeliversToProviders routes widget broadcasts to new provider
 * instances. Tests then trigger redraws the way the app does: by configuring, by an edit's update
 * broadcast, or by the midnight alarm running DayChangeService.
 */
package com.dravonex.myshifts_pro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myAlarm;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.models.myUser;
import com.dravonex.myshifts_pro.services.DayChangeService;
import com.dravonex.myshifts_pro.shifts.ShiftEditor;
import com.dravonex.myshifts_pro.shifts.Shifts;
import com.dravonex.myshifts_pro.users.SelectUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dravonex.myshifts_pro.Host.idle;

/** The seven home-screen widgets, their configure screen and their refreshes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.HomeScreen.class)
public class WidgetsTest {
    /**
     * The home screen's side of updateAppWidget(ComponentName, RemoteViews), which the line widgets
     * push through and Robolectric leaves undone: as the system's widget service does, the views go
     * to every placed widget of that provider.
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /**
         * Every placed id of the provider gets the same RemoteViews. A provider with no placed
         * widget gets nothing.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            for (int id : getAppWidgetIds(provider)) updateAppWidget(id, views);
        }
    }

    /**
     * Distinct colours for the two shift types, so a cell's colours show which type drew it.
     */
    private static final int FG = 0xFF102030, BG = 0xFF405060, FG_OFF = 0xFFFFFF00, BG_OFF = 0xFF0000AA;
    /**
     * Type ids follow the insertion order in setUp: Day is added first and Off second.
     */
    private static final int DAY = 1, OFF = 2;
    /**
     * Widget titles are this text followed by the user's name in brackets.
     */
    private static final String APP = "my Work Shifts";

    private final Application app = Host.app();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private DBHandler_Shifts db;
    private ShadowAppWidgetManager home;

    @Before
    public void setUp() {
        db = Host.freshDb();
        // The shadow in use is HomeScreen, registered through @Config, so provider-wide updates
        // reach placed widgets.
        home = shadowOf(AppWidgetManager.getInstance(app));
        // User 1 has both names and user 2 only a last name, so titles read "(Smith Anna)" or
        // "(Brown)".
        db.addUser(new myUser(1, 0, "Smith", "Anna", "", 0, 0, 0));
        db.addUser(new myUser(2, 0, "Brown", "", "", 0, 0, 0));
        db.addCategory(new myCategory(0, "Day", "D", 8, FG, BG, "08:00", "16:00", 0, "", "", 1));
        db.addCategory(new myCategory(0, "Off", "O", 0, FG_OFF, BG_OFF, "00:00", "23:59", 0, "", "", 1));
        // Runs again in every test, since each test gets a new application with no receivers
        // registered.
        systemDeliversToProviders();
    }

    /**
     * The system's part: each widget broadcast (update, enabled) addressed to a provider that the
     * manifest declares for APPWIDGET_UPDATE goes to a new instance of that provider, with the
     * application as its context. Robolectric does not do it here: it registers no manifest
     * receiver (the build's test_config.properties names no merged manifest), and it would hand an
     * addressed broadcast to every receiver of the action, with the sender's context.
     */
    private void systemDeliversToProviders() {
        // setPackage limits the query to this app's receivers declared for the update action. One
        // dynamic receiver is then registered per provider found.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        for (ResolveInfo provider : app.getPackageManager().queryBroadcastReceivers(update, 0)) {
            String name = provider.activityInfo.name;
            IntentFilter filter = new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // ENABLED is added so onEnabled can be reached by dayChangeRedrawsEveryWidget.
            filter.addAction(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast with no component reaches every provider. One addressed by
                    // setClass reaches only the receiver registered for that class name.
                    if (intent.getComponent() != null && !intent.getComponent().getClassName().equals(name)) return;
                    // A new provider instance is made per broadcast and given the application, not
                    // the sending context. A provider that can't be instantiated fails the test.
                    try {
                        ((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(app, intent);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }, filter);
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static Calendar day(int offset) {
        // Keeps the current time of day and moves only the date, so day(1) is tomorrow at this
        // clock time.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c;
    }

    private void addShift(Calendar c, int user, int cat, String times, String comments) {
        // The shift's day key is yyyyMMdd. Calendar months start at 0, hence the +1, so March
        // (MONTH 2) is written 03.
        String hmer = String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        db.addShift(new myShift(0, user, hmer, cat, times, 8, 0, comments, "00:00", 0L));
    }

    /** A grid cell: the short weekday cut to two letters, the day, the type's code. */
    private static String cell(Calendar c, String code) {
        // getShortWeekdays is indexed by DAY_OF_WEEK, from 1 to 7, so the day's own name is
        // picked. Longer names are cut to two letters, as the widgets do, so "Mon" becomes "Mo".
        String w = new DateFormatSymbols().getShortWeekdays()[c.get(Calendar.DAY_OF_WEEK)];
        return (w.length() > 2 ? w.substring(0, 2) : w) + "\n" + c.get(Calendar.DATE) + "\n" + code;
    }

    /** A line widget's date: short weekday, day, short month, year. */
    private static String date(Calendar c) {
        DateFormatSymbols s = new DateFormatSymbols();
        // Weekday names use DAY_OF_WEEK directly, while month names use the zero-based MONTH.
        return s.getShortWeekdays()[c.get(Calendar.DAY_OF_WEEK)] + " " + c.get(Calendar.DATE) + " "
                + s.getShortMonths()[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
    }

    private View view(View root, String name) {
        // Ids are looked up by name, so cell ids can be built as strings, such as "w_textView" +
        // 12.
        return root.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private String text(View root, String name) {
        return ((TextView) view(root, name)).getText().toString();
    }

    private static int bg(View v) {
        // Holds only where the background is a plain colour; any other drawable fails the cast.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private int fg(View root, String name) {
        return ((TextView) view(root, name)).getCurrentTextColor();
    }

    private int lightGray() {
        // The grey the widgets use for a day of the shown month with no shift of the chosen user.
        return app.getColor(R.color.light_gray);
    }


    /**
     * Each entry pairs a provider with its layout. todayOf and editRedrawsEveryWidget rely on this
     * order: indexes 0 to 2 are the short grids, 3 is the month grid, and 4 to 6 are the line
     * widgets.
     */
    private static final Object[][] ALL = {
            {Widget1.class, R.layout.widget1}, {Widget2.class, R.layout.widget2},
            {Widget3.class, R.layout.widget3}, {Widget4.class, R.layout.widget4},
            {Widget2_line.class, R.layout.widget2_line}, {Widget3_line.class, R.layout.widget3_line},
            {Widget4_line.class, R.layout.widget4_line}};

    @SuppressWarnings("unchecked")
    private int place(Object[] widget) {
        // createWidget places one widget of that provider with that layout and returns its new id.
        return home.createWidget((Class<? extends AppWidgetProvider>) widget[0], (Integer) widget[1]);
    }

    /** Places all seven widgets; returns their ids in the order of ALL. */
    private int[] placeAll() {
        int[] ids = new int[ALL.length];
        for (int i = 0; i < ALL.length; i++) ids[i] = place(ALL[i]);
        return ids;
    }

    /** What each of the seven widgets shows for today: its first cell or row (code cell for lines). */
    private String todayOf(int i, int id) {
        View v = home.getViewFor(id);
        // Counts back from the 1st to a Monday to find the leading cells of another month. A month
        // starting on a Wednesday gives lead 2, so its 5th day is w_textView7.
        if (i == 3) { // Widget4: the cell of today in the month grid
            Calendar first = day(0);
            first.set(Calendar.DATE, 1);
            int lead = 0;
            while (first.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                first.add(Calendar.DATE, -1);
                lead++;
            }
            return text(v, "w_textView" + (lead + day(0).get(Calendar.DATE)));
        }
        // Grids read their first cell, which is today. Line widgets join the code, title and
        // comments of row 1 with "|", so an empty row reads "||".
        return i < 3 ? text(v, "w_textView1") : text(v, "code1") + "|" + text(v, "txtTitle1") + "|" + text(v, "txtComments1");
    }

    /** The configure screen the host reads from the provider's manifest meta-data, as it does on placing. */
    private String configureScreenOf(Class<?> provider) throws Exception {
        // Loads the XML named by the provider's appwidget-provider meta-data in the manifest.
        XmlResourceParser xml = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider),
                PackageManager.GET_META_DATA).loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlResourceParser.START_TAG) ;
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
    }

    // ---- jobs ----------------------------------------------------------------------------------

    /** Job 1: SelectUser configures a placed grid widget, which redraws for the chosen user. */
    @Test
    public void configureGridWidget() throws Exception {
        // All four grid providers name SelectUser as their configure screen.
        for (Class<?> grid : new Class<?>[]{Widget1.class, Widget2.class, Widget3.class, Widget4.class})
            assertEquals(SelectUser.class.getName(), configureScreenOf(grid));
        int id = home.createWidget(Widget1.class, R.layout.widget1);
        // Mirrors the host's configure intent: the configure action, the screen named in the
        // meta-data, and the new widget's id.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, configureScreenOf(Widget1.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        SelectUser screen = Robolectric.buildActivity(SelectUser.class, configure).setup().get();

        ListView list = screen.findViewById(R.id.UsersList);
        // The two users from setUp; row 1 is Brown, user 2.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(Host.texts(list.getAdapter().getView(1, null, list)).contains("Brown"));
        shadowOf(list).performItemClick(1);

        // The choice is stored per widget under "user_id_" + id, so two widgets can show different
        // users.
        assertEquals(2, prefs.getInt("user_id_" + id, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result must echo the widget id for the host to keep the widget.
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
        idle();
        // The title is read after idle(), by which point the widget has been redrawn for Brown.
        assertEquals(APP + " (Brown)", text(home.getViewFor(id), "w_title"));
    }

    /** Job 1, without a widget id: the screen closes cancelled. */
    @Test
    public void configureWithoutWidgetIdClosesCancelled() {
        // Built with no extras, so there is no widget id to configure.
        SelectUser screen = Robolectric.buildActivity(SelectUser.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /** Job 2: Widget1/2/3 show the configured user's 7/14/28 days from today in the types' colours. */
    @Test
    public void gridWidgetsShowTheUsersDays() {
        addShift(day(0), 2, DAY, "08:00 - 16:00", "keys");
        addShift(day(1), 2, OFF, "00:00 - 23:59", "");
        // A shift of user 1 on day 2 must leave that cell of user 2's grid empty.
        addShift(day(2), 1, DAY, "08:00 - 16:00", "");      // another user's shift: not shown
        Object[][] grids = {{Widget1.class, R.layout.widget1, 7}, {Widget2.class, R.layout.widget2, 14},
                {Widget3.class, R.layout.widget3, 28}};
        for (Object[] grid : grids) {
            Class<?> provider = (Class<?>) grid[0];
            // The third column is the grid's cell count.
            int id = place(grid), cells = (Integer) grid[2];
            // The user is set before the update, so the provider draws user 2.
            prefs.edit().putInt("user_id_" + id, 2).commit();
            // An update addressed to this provider and carrying only this id, so only this widget
            // is redrawn.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            idle();

            View v = home.getViewFor(id);
            String at = provider.getSimpleName();
            assertEquals(at, APP + " (Brown)", text(v, "w_title"));
            assertEquals(at, cell(day(0), "D"), text(v, "w_textView1"));
            assertEquals(at, FG, fg(v, "w_textView1"));
            assertEquals(at, BG, bg(view(v, "w_textView1")));
            // i_textView is red for a day whose shift has comments (day 0 has "keys"). Otherwise
            // it takes the type's background, as day 1 shows.
            assertEquals(at, Color.RED, bg(view(v, "i_textView1")));
            assertEquals(at, cell(day(1), "O"), text(v, "w_textView2"));
            assertEquals(at, BG_OFF, bg(view(v, "i_textView2")));
            // A day with no shift of this user keeps its weekday and date but has an empty code,
            // black text and light grey on both views.
            assertEquals(at, cell(day(2), ""), text(v, "w_textView3"));
            assertEquals(at, Color.BLACK, fg(v, "w_textView3"));
            assertEquals(at, lightGray(), bg(view(v, "w_textView3")));
            assertEquals(at, lightGray(), bg(view(v, "i_textView3")));
            // The last cell is today plus cells-1 days, so Widget1's w_textView7 shows day(6).
            assertEquals(at, cell(day(cells - 1), ""), text(v, "w_textView" + cells));
        }
    }

    /** Job 3: Widget4 shows the month in 6 x 7 cells from FirstDayOfWeek; other months grey. */
    @Test
    public void monthWidgetShowsTheMonth() {
        // The preference holds Calendar's Sunday value as a string.
        prefs.edit().putString("FirstDayOfWeek", "1").commit();   // Sunday
        Calendar first = day(0);
        first.set(Calendar.DATE, 1);
        Calendar start = (Calendar) first.clone();
        while (start.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) start.add(Calendar.DATE, -1);
        // The day difference is rounded, so a daylight-saving hour in between does not lose a day.
        // A month starting on a Tuesday gives lead 2, putting the 1st in w_textView3.
        int lead = (int) Math.round((first.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
        Calendar second = (Calendar) first.clone();
        second.add(Calendar.DATE, 1);
        Calendar last = (Calendar) start.clone();
        // Cell 42 is start plus 41 days. With lead at most 6 and months at most 31 days, it lies
        // past the month's end.
        last.add(Calendar.DATE, 41);                                  // always in the next month
        addShift(first, 1, DAY, "08:00 - 16:00", "keys");
        addShift(last, 1, OFF, "00:00 - 23:59", "");

        // No user is configured and no update is sent; placing alone draws the widget, and it
        // shows user 1.
        View v = home.getViewFor(home.createWidget(Widget4.class, R.layout.widget4));

        assertEquals(APP + " (Smith Anna)", text(v, "w_title"));
        String one = "w_textView" + (lead + 1), two = "w_textView" + (lead + 2);
        assertEquals(cell(first, "D"), text(v, one));
        assertEquals(FG, fg(v, one));
        assertEquals(BG, bg(view(v, one)));
        assertEquals(Color.RED, bg(view(v, "i_textView" + (lead + 1))));
        assertEquals(cell(second, ""), text(v, two));
        assertEquals(Color.BLACK, fg(v, two));
        assertEquals(lightGray(), bg(view(v, two)));
        // Days of another month keep their code but lose the type colours. They show black text on
        // Color.LTGRAY, not the light_gray used for empty days of this month.
        assertEquals(cell(last, "O"), text(v, "w_textView42"));
        assertEquals(Color.BLACK, fg(v, "w_textView42"));
        assertEquals(Color.LTGRAY, bg(view(v, "w_textView42")));
    }

    /** Job 4: the line widgets show 3/4/6 rows of user 1 from today, with titles and alarms. */
    @Test
    public void lineWidgetsShowUser1sRows() {
        // Turns alarms on, so enabled alarms appear in the line rows.
        prefs.edit().putInt("EnableAlarm", 1).commit();
        // Both alarms belong to the Day type. Only Wake has 1 in the fifth argument (enabled), so
        // only its time is listed.
        db.addAlarm(new myAlarm(0, "Wake", "06:45", 0, 1, DAY, "D", FG, BG));
        db.addAlarm(new myAlarm(0, "Late", "07:30", 0, 0, DAY, "D", FG, BG));   // disabled: not shown
        addShift(day(0), 1, DAY, "08:00 - 16:00", "keys");
        addShift(day(1), 1, OFF, "00:00 - 23:59", "");
        Object[][] lines = {{Widget2_line.class, R.layout.widget2_line, 3},
                {Widget3_line.class, R.layout.widget3_line, 4}, {Widget4_line.class, R.layout.widget4_line, 6}};
        for (Object[] line : lines) {
            int rows = (Integer) line[2];
            // The last row's day gets only a shift of user 2, so it must stay blank. These shifts
            // pile up across the loop but all belong to user 2.
            addShift(day(rows - 1), 2, DAY, "08:00 - 16:00", "other user");
            // No user is configured, so each line widget shows user 1.
            View v = home.getViewFor(place(line));

            String at = ((Class<?>) line[0]).getSimpleName();
            assertEquals(at, APP + " (Smith Anna)", text(v, "w_title"));
            assertEquals(at, date(day(0)), text(v, "txtHmer1"));
            assertEquals(at, "D", text(v, "code1"));
            assertEquals(at, FG, fg(v, "code1"));
            assertEquals(at, BG, bg(view(v, "code1")));
            // A Day row's title joins the type's name and its shift times, while the Off row shows
            // only the name.
            assertEquals(at, "Day - 08:00 - 16:00", text(v, "txtTitle1"));
            assertEquals(at, "keys", text(v, "txtComments1"));
            assertEquals(at, "06:45", text(v, "txtAlarms1"));
            assertEquals(at, View.VISIBLE, view(v, "txtAlarms1").getVisibility());
            // imageView marks a row with alarms: it is visible on the Day row and invisible on the
            // Off row.
            assertEquals(at, View.VISIBLE, view(v, "imageView1").getVisibility());

            assertEquals(at, date(day(1)), text(v, "txtHmer2"));
            assertEquals(at, "O", text(v, "code2"));
            assertEquals(at, "Off", text(v, "txtTitle2"));
            assertEquals(at, View.INVISIBLE, view(v, "imageView2").getVisibility());

            String r = String.valueOf(rows);
            assertEquals(at, date(day(rows - 1)), text(v, "txtHmer" + r));
            // The three joined texts are empty only if each of them is empty.
            assertEquals(at, "", text(v, "code" + r) + text(v, "txtTitle" + r) + text(v, "txtComments" + r));
            assertEquals(at, Color.BLACK, fg(v, "code" + r));
            assertEquals(at, lightGray(), bg(view(v, "code" + r)));
        }
    }

    /** Job 5: a tap on any widget opens MainMenu, or Shifts when fromWidgetToCalendar is on. */
    @Test
    public void tapOpensMainMenuOrCalendar() {
        for (boolean toCalendar : new boolean[]{false, true}) {
            // Each pass places all seven widgets anew under the current preference value.
            prefs.edit().putBoolean("fromWidgetToCalendar", toCalendar).commit();
            Class<?> expected = toCalendar ? Shifts.class : MainMenu.class;
            for (Object[] widget : ALL) {
                View v = home.getViewFor(place(widget));
                // main_grid is tapped on every layout, and line1b only where the layout has one.
                view(v, "main_grid").performClick();
                String at = ((Class<?>) widget[0]).getSimpleName();
                // getNextStartedActivity consumes what it returns, so each check sees the launch
                // made by the click just before it.
                assertEquals(at, expected.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
                if (view(v, "line1b") != null) {
                    view(v, "line1b").performClick();
                    assertEquals(at, expected.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
                }
            }
        }
    }

    /** Job 6: an edit's update broadcast (ShiftEditor's delete) redraws every placed widget. */
    @Test
    public void editRedrawsEveryWidget() {
        addShift(day(0), 1, DAY, "08:00 - 16:00", "keys");
        // Today's Day shift exists before placing, so every widget starts with "D".
        int[] ids = placeAll();
        for (int i = 0; i < ALL.length; i++)
            assertTrue(ALL[i][0] + " " + todayOf(i, ids[i]), todayOf(i, ids[i]).contains("D"));

        Calendar today = day(0);
        // Opens the editor on user 1's shift for today, with the month counted from 1.
        Intent edit = new Intent(app, ShiftEditor.class).putExtra("user", 1).putExtra("day", today.get(Calendar.DATE))
                .putExtra("month", today.get(Calendar.MONTH) + 1).putExtra("year", today.get(Calendar.YEAR));
        ShiftEditor editor = Robolectric.buildActivity(ShiftEditor.class, edit).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        // Confirms the delete in the dialog the menu item opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        for (int i = 0; i < ALL.length; i++) {
            String shown = todayOf(i, ids[i]);
            if (i < 4) {
                // The grids, including the month grid at index 3, show today's cell with no code.
                assertEquals(ALL[i][0].toString(), cell(today, ""), shown);
            } else {
                assertEquals(ALL[i][0].toString(), "||", shown);
                assertEquals(ALL[i][0].toString(), lightGray(), bg(view(home.getViewFor(ids[i]), "code1")));
            }
        }
    }

    /** Job 7: onEnabled arms the next-midnight alarm; DayChangeService then redraws all seven. */
    @Test
    public void dayChangeRedrawsEveryWidget() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The expected trigger is the start of tomorrow.
        Calendar midnight = day(1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        for (Object[] widget : ALL) {
            // An ENABLED broadcast addressed to one provider at a time, so each provider's alarm
            // is checked on its own.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, (Class<?>) widget[0]));
            idle();
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            String at = ((Class<?>) widget[0]).getSimpleName();
            assertEquals(at, AlarmManager.RTC_WAKEUP, alarm.type);
            // Compared in whole seconds, so milliseconds are ignored.
            assertEquals(at, midnight.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
            // The alarm's PendingIntent targets DayChangeService.
            assertEquals(at, DayChangeService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }

        int[] ids = placeAll();                                   // enables them again: re-armed
        // Added after placing, so no widget can show it until the midnight redraw.
        addShift(day(0), 1, DAY, "08:00 - 16:00", "keys");       // not drawn yet
        // Fires the alarm's PendingIntent. The service it starts is then taken from the shadow and
        // run by hand.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();   // midnight
        Intent started = shadowOf(app).getNextStartedService();
        // Creates the service and runs one start command, with flags 0 and start id 1.
        Robolectric.buildService(DayChangeService.class, started).create().startCommand(0, 1);
        idle();

        for (int i = 0; i < ALL.length; i++)
            assertTrue(ALL[i][0] + " " + todayOf(i, ids[i]), todayOf(i, ids[i]).contains("D"));
    }
}
