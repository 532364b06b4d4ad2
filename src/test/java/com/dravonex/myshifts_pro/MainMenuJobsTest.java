/*
 * Robolectric tests that drive the main menu as a user would, covering the first start, the menu
 * tiles, the language choice, the demo walk-through, help, sharing and settings. Each test starts
 * on an empty database. Most tests build the menu through menu(), which marks the first run done
 * so no startup prompts get in the way. The first-start test builds it bare so that it sees those
 * prompts. Started screens are read back from the activity shadow's queue with startedSoFar, and
 * widget update broadcasts are read from the application shadow with widgetUpdates, which other
 * tests in the package can use together with WIDGETS.
 */
package com.dravonex.myshifts_pro;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.alarms.AlarmServiceJob;
import com.dravonex.myshifts_pro.alarms.Alarms;
import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.notes.Notes;
import com.dravonex.myshifts_pro.paterns.PaternList;
import com.dravonex.myshifts_pro.shifts.Shifts;
import com.dravonex.myshifts_pro.statistics.Statistics;
import com.dravonex.myshifts_pro.users.UsersList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dravonex.myshifts_pro.Host.idle;

/** Main menu: first start, language, demo, help, share, settings. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
    /**
     * Intents with this action are skipped by startedSoFar, so permission requests never show up
     * among the screens a test expects.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * The JVM default locale as it was before the test, restored afterwards.
     */
    private Locale savedLocale;

    @Before
    public void setUp() {
        // This is captured before any activity is built, so tearDown can undo whatever language
        // switch the test causes.
        savedLocale = Locale.getDefault();
        // The first-start test counts the seeded users, so it needs the database empty at the
        // start of each test.
        Host.freshDb();
    }

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale); // LocaleHelper sets the JVM's default
    }

    /**
     * This is the same preference store the app writes "locale", "pick_account" and the account
     * keys to, so the tests read those values from here.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /**
     * Reads the language the screen's resources were actually configured with, which can differ
     * from the JVM default.
     */
    private static String language(Activity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Explicit intents are named by their target class, and implicit ones (chooser, view, account
     * picker) by their action, so both kinds compare as plain strings.
     */
    private static String started(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }


    private static MainMenu menu() {
        // With the first run marked done, the menu opens without the language dialog, the demo and
        // the account picker.
        Host.firstRunDone();
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    /** What the app started since the last call, by class name (or action), sorted; permission requests aside. */
    private static List<String> startedSoFar(Activity activity) {
        // Each getNextStartedActivity call removes the intent it returns, so the loop empties the
        // queue, and a later call sees only screens started after this one. Sorting makes the
        // comparison independent of start order.
        List<String> out = new ArrayList<>();
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
            if (!PERMISSIONS.equals(i.getAction())) out.add(started(i));
        Collections.sort(out);
        return out;
    }

    @Test
    public void firstStartAsksOnceAndSeedsUsers() {
        // There is no firstRunDone here, so the whole first-start path runs. The controller is
        // kept so the recreated activity can be fetched after the language change.
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu menu = controller.get();
        // The stored "locale" value is already "done" at first start, and that value is what keeps
        // the language dialog from coming back.
        assertEquals("done", prefs().getString("locale", "none"));
        // Reading the for-result queue leaves the plain started queue alone, so the same picker
        // intent still appears in startedSoFar below.
        ShadowActivity.IntentForResult picker = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(4, picker.requestCode);
        // Sorted, the first start opens exactly the account picker and the demo.
        assertEquals(Arrays.asList(started(picker.intent), Demo.class.getName()), startedSoFar(menu));
        assertTrue(Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)));
        assertEquals(10, DBHandler_Shifts.getInstance(Host.app()).getUsersCount());
        // A missing job would make the next line throw instead of failing an assertion. The extra
        // is checked as the string "true", not as a boolean.
        JobInfo job = menu.getSystemService(JobScheduler.class).getPendingJob(9999); // the activity context's scheduler
        assertEquals(AlarmServiceJob.class.getName(), job.getService().getClassName());
        assertEquals("true", job.getExtras().getString("ignoreAlarm"));

        // The language dialog: pick Deutsch, OK; the screen comes back in German.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item index comes from MainApplication.lang, so the test does not depend on where
        // German sits in the list.
        shadowOf(dialog).clickOnItem(Arrays.asList(MainApplication.lang).indexOf("de"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the language switch has been applied before the
        // activity is read back from the controller.
        idle();
        MainMenu recreated = controller.get();
        assertEquals("de", language(recreated));

        // No second demo or language dialog; the picker returns until an account is picked.
        assertEquals(Arrays.asList(started(picker.intent)), startedSoFar(recreated));
        // The latest dialog is still the same object, so the recreated screen built no new
        // language dialog.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.IntentForResult picker2 = shadowOf(recreated).getNextStartedActivityForResult();
        assertEquals(4, picker2.requestCode);
        // A successful result carrying an account name and type makes the menu store both and set
        // pick_account to true.
        shadowOf(recreated).receiveResult(picker2.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, Host.ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        assertTrue(prefs().getBoolean("pick_account", false));
        assertEquals(Host.ACCOUNT, prefs().getString("account_name", ""));
        assertEquals("com.google", prefs().getString("account_type", ""));

        // Once every first-start prompt has been answered, a new menu starts nothing at all.
        MainMenu next = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertEquals(new ArrayList<String>(), startedSoFar(next));
    }

    @Test
    public void eachTileOpensItsScreen() {
        MainMenu menu = menu();
        GridView grid = menu.findViewById(R.id.gridview);
        // Tile positions 0 to 7 map to these screens in this order.
        List<Class<? extends Activity>> screens = Arrays.asList(Shifts.class, CategoryList.class, PaternList.class,
                Alarms.class, Statistics.class, UsersList.class, Notes.class, BackupModeSelect.class);
        for (int i = 0; i < screens.size(); i++) {
            // No view is passed, and both the position and the id are i.
            grid.performItemClick(null, i, i);
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started(intent));
            // Each screen is built from the exact intent the tile sent, and a screen that finishes
            // during setup fails with its simple name.
            Activity screen = Robolectric.buildActivity(screens.get(i), intent).setup().get();
            assertFalse(screens.get(i).getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void languageChosenInSettingsCarriesToNewScreens() {
        MainMenu menu = menu();
        shadowOf(menu).clickMenuItem(R.id.menu_settings);
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = settings.getListView();
        int row = 0;
        while (!"my_language".equals(((Preference) list.getAdapter().getItem(row)).getKey())) row++;
        // The click is passed the row's real view and id, as a tap would be, so the preference
        // opens its dialog.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(MainApplication.lang).indexOf("fr"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Locale.setDefault(Locale.ENGLISH); // only the stored choice can make the next screen French
        // HelpActivity is built fresh, with no intent from the menu.
        assertEquals("fr", language(Robolectric.buildActivity(HelpActivity.class).setup().get()));
    }

    @Test
    public void demoWalksThreeStepsAndClosesOnlyFromTheLast() {
        MainMenu menu = menu();
        shadowOf(menu).clickMenuItem(R.id.menu_demo);
        Demo demo = Robolectric.buildActivity(Demo.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        TextView step = demo.findViewById(R.id.step);
        View left = demo.findViewById(R.id.imgLeft), right = demo.findViewById(R.id.imgRight), ok = demo.findViewById(R.id.imgOk);
        // Step 1 has no back arrow and no OK button.
        assertEquals("Step: 1", step.getText().toString());
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, ok.getVisibility());

        // Two forward taps go from step 1 to step 3, the last step, where the forward arrow hides
        // and OK appears.
        right.performClick();
        right.performClick();
        assertEquals("Step: 3", step.getText().toString());
        assertEquals(Host.app().getString(R.string.step_text3), ((TextView) demo.findViewById(R.id.step_text)).getText().toString());
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, ok.getVisibility());

        left.performClick(); // back to step 2: OK hides again
        assertEquals("Step: 2", step.getText().toString());
        assertEquals(View.INVISIBLE, ok.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        // Forward again to step 3, where OK is the only control that closes the demo.
        right.performClick();
        ok.performClick();
        assertTrue(demo.isFinishing());
    }

    @Test
    public void helpMenuOpensTheHelpText() {
        MainMenu menu = menu();
        shadowOf(menu).clickMenuItem(R.id.menu_help);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started(intent));
        Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The full help string has to be among the texts shown in the help screen's views.
        assertTrue(Host.texts(help.getWindow().getDecorView()).contains(Host.app().getString(R.string.help_text)));
    }

    @Test
    public void shareStartsTheChooserWithNameAndStoreLink() {
        MainMenu menu = menu();
        shadowOf(menu).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        // Share wraps an ACTION_SEND intent in a chooser titled with the menu_share string.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Host.app().getString(R.string.menu_share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("my Work Shifts", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the app name, a space, the store link and a trailing newline.
        assertEquals("my Work Shifts https://play.google.com/store/apps/details?id=com.dravonex.myshifts_pro\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsShowsAppVersionAndKeysAndBackUpdatesWidgets() {
        MainMenu menu = menu();
        shadowOf(menu).clickMenuItem(R.id.menu_settings);
        // Settings is started for a result with request code 3, and that result is what later
        // triggers the widget updates.
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        Settings settings = Robolectric.buildActivity(Settings.class, request.intent).setup().get();
        Preference name = settings.findPreference("my_app_name");
        assertEquals("my Work Shifts", name.getTitle().toString());
        assertEquals(Host.app().getString(R.string.programmer), name.getSummary().toString());
        Preference version = settings.findPreference("my_version");
        assertEquals("1.0", version.getSummary().toString());
        // Calling the version preference's click listener directly opens the store page as an
        // ACTION_VIEW intent.
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.dravonex.myshifts_pro"));
        assertEquals(Host.app().getString(R.string.select_language), settings.findPreference("my_language").getTitle().toString());
        // Only the presence of these preferences is checked, not their values.
        for (String key : new String[]{"fromWidgetToCalendar", "delete_past_days", "use_cross", "google_calendar_sync",
                "ShowColleagues", "FirstDayOfWeek", "max_chars_in_day_cell", "font_size"})
            assertNotNull(key, settings.findPreference(key));

        // The up (home) item finishes Settings.
        settings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        // Clearing the broadcasts first means only those sent on receiving the result are counted.
        shadowOf(Host.app()).clearBroadcastIntents();
        // Even a cancelled result with no data makes the menu update the widgets.
        shadowOf(menu).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Both lists are sorted and hold no duplicates, so each provider must get exactly one
        // update broadcast.
        assertEquals(WIDGETS, widgetUpdates());
    }

    /**
     * widgetUpdates returns a sorted list, so this list has to stay in sorted class-name order;
     * "Widget2" sorts before "Widget2_line", and "Widget2_line" before "Widget3".
     */
    static final List<String> WIDGETS = Arrays.asList(Widget1.class.getName(), Widget2.class.getName(), Widget2_line.class.getName(),
            Widget3.class.getName(), Widget3_line.class.getName(), Widget4.class.getName(), Widget4_line.class.getName());

    /** The widget providers sent an update broadcast so far, sorted. */
    static List<String> widgetUpdates() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) out.add(i.getComponent().getClassName());
        Collections.sort(out);
        return out;
    }
}
