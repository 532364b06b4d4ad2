/*
 * Runs the shift-type screens through real taps and menu clicks under Robolectric. Each test
 * starts on a fresh database with MainMenu built, opens CategoryList from MainMenu's second tile,
 * and moves to CategoryEditor, UsersList or ShiftEditor. The Host helpers start the activity that
 * a click asked for and feed its result back. Assertions read the list rows as "code|title|times"
 * strings, the editor's views, the stored categories and the preferences. The helpers pickTime and
 * pickColour drive the time and colour dialogs, and find digs the ColorPicker out of a dialog's
 * view tree.
 */
package com.dravonex.myshifts_pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.categories.CategoryEditor;
import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.shifts.CreateShifts;
import com.dravonex.myshifts_pro.shifts.ShiftEditor;
import com.dravonex.myshifts_pro.ui.ColorPicker;
import com.dravonex.myshifts_pro.users.UsersList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dravonex.myshifts_pro.Host.feedBack;
import static com.dravonex.myshifts_pro.Host.idle;
import static com.dravonex.myshifts_pro.Host.openTile;
import static com.dravonex.myshifts_pro.Host.rows;
import static com.dravonex.myshifts_pro.Host.startFor;
import static com.dravonex.myshifts_pro.Host.tapRow;

/** Shift types: CategoryList, CategoryEditor and the colour picker, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    DBHandler_Shifts db;
    MainMenu menu;

    @Before
    public void setUp() {
        // The database is made fresh before MainMenu is built.
        db = Host.freshDb();
        Host.firstRunDone();
        // MainMenu seeds the ten users.
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    @After
    public void tearDown() {
        // The sort column is a static that outlives the test.
        DBHandler_Shifts.ShiftsSetOrderby("");
    }

    /** Night, Day (with a break) and Off for user 1, and one type of user 2. */
    private void seed() {
        // Night crosses midnight; its white text on black is checked in the list.
        db.addCategory(new myCategory(0, "Night", "N", 0, 0xFFFFFFFF, 0xFF000000, "22:00", "06:00", 0, "", "", 1));
        // Flags 2 marks a break, so Day is listed as two spans around 10:00 to 11:00.
        db.addCategory(new myCategory(0, "Day", "D", 0, 0xFF000000, 0xFFFFFF00, "06:00", "15:00", 2, "10:00", "11:00", 1));
        db.addCategory(new myCategory(0, "Off", "O", 0, 0xFF0000FF, 0xFFFFFFFF, "00:00", "23:59", 0, "", "", 1));
        // Belongs to user 2, so it only appears after switching users.
        db.addCategory(new myCategory(0, "Other", "X", 0, 0xFF000000, 0xFFFFFFFF, "07:00", "08:00", 0, "", "", 2));
    }

    /** The code column of the shown rows. */
    private static List<String> codes(Activity a) {
        List<String> out = new ArrayList<>();
        // The code is the first "|"-separated column of each row.
        for (String r : rows(a, R.id.CategoryList)) out.add(r.split("\\|")[0]);
        return out;
    }



    /**
     * Opens the time dialog behind buttonId, sets the time, presses OK, then idles so the button's
     * label is updated before the caller reads it.
     */
    private static void pickTime(Activity a, int buttonId, int hour, int minute) {
        a.findViewById(buttonId).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search for the first ColorPicker under v; returns null when there is none.
     */
    private static ColorPicker find(View v) {
        if (v instanceof ColorPicker) return (ColorPicker) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ColorPicker p = find(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    /**
     * Opens the colour dialog with buttonId, touches its palette (the upper four fifths of the
     * view) at (fx, fy) of the palette's size, presses OK or Cancel; returns the touched colour.
     */
    private static int pickColour(Activity a, int buttonId, float fx, float fy, int button) {
        a.findViewById(buttonId).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPicker picker = find(d.getWindow().getDecorView());
        assertTrue(picker.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                picker.getWidth() * fx, picker.getHeight() * 4 / 5 * fy, 0);
        picker.dispatchTouchEvent(e);
        // The touched colour is read before the button, so a Cancel test can still check what the
        // touch chose.
        int picked = picker.getColor();
        d.getButton(button).performClick();
        idle();
        return picked;
    }

    private List<myCategory> categories(int user) {
        ArrayList<myCategory> l = new ArrayList<>();
        db.getAllCategories(l, user);
        return l;
    }

    // The second tile lists the user's types: code in its colours, title, times.
    @Test
    public void listsTheUsersShiftTypes() {
        seed();
        CategoryList list = openTile(menu, 1, CategoryList.class);

        // Without a chosen order the rows follow start time: Off 00:00, Day 06:00, Night 22:00.
        // Off is shown with no times.
        assertEquals(Arrays.asList("O|Off", "D|Day|(06:00-10:00) - (11:00-15:00)", "N|Night|22:00 - 06:00"),
                rows(list, R.id.CategoryList));
        // Child 2 is Night, with white text on black.
        TextView code = ((ListView) list.findViewById(R.id.CategoryList)).getChildAt(2).findViewById(R.id.shortCode);
        assertEquals(0xFFFFFFFF, code.getCurrentTextColor());
        assertEquals(0xFF000000, ((ColorDrawable) code.getBackground()).getColor());
        // The subtitle is the user's name with a trailing space.
        assertEquals("User 1 ", list.getActionBar().getSubtitle().toString());
    }

    // The menu's orders are applied, stored in local_settings and used by the next start.
    @Test
    public void sortsByTheChosenOrderAndKeepsIt() {
        // Codes, titles and start times are arranged so that every order gives a different
        // sequence: start time gives A C B, title gives C A B, insertion gives B C A and code
        // gives A B C.
        db.addCategory(new myCategory(0, "Cc", "B", 0, 0, -1, "22:00", "23:00", 0, "", "", 1));
        db.addCategory(new myCategory(0, "Aa", "C", 0, 0, -1, "14:00", "15:00", 0, "", "", 1));
        db.addCategory(new myCategory(0, "Bb", "A", 0, 0, -1, "06:00", "07:00", 0, "", "", 1));
        CategoryList list = openTile(menu, 1, CategoryList.class);
        assertEquals(Arrays.asList("A", "C", "B"), codes(list));

        shadowOf(list).clickMenuItem(R.id.menu_orderby_title);
        assertEquals(Arrays.asList("C", "A", "B"), codes(list));
        shadowOf(list).clickMenuItem(R.id.menu_orderby_none);
        assertEquals(Arrays.asList("B", "C", "A"), codes(list));
        shadowOf(list).clickMenuItem(R.id.menu_orderby_start_time);
        assertEquals(Arrays.asList("A", "C", "B"), codes(list));
        shadowOf(list).clickMenuItem(R.id.menu_orderby_code);
        assertEquals(Arrays.asList("A", "B", "C"), codes(list));
        // The last order chosen is stored as "Code" under shifts_idx.
        assertEquals("Code", list.getSharedPreferences("local_settings", Context.MODE_PRIVATE).getString("shifts_idx", ""));

        // Clearing the static order makes the next CategoryList take it from local_settings.
        DBHandler_Shifts.ShiftsSetOrderby("");
        assertEquals(Arrays.asList("A", "B", "C"), codes(openTile(menu, 1, CategoryList.class)));
    }

    // Add one by the menu and edit one by a row tap, with every control of the editor.
    @Test
    public void addsAndEditsAShiftType() {
        seed();
        CategoryList list = openTile(menu, 1, CategoryList.class);

        shadowOf(list).clickMenuItem(R.id.add_new);
        CategoryEditor add = startFor(list, CategoryEditor.class);
        ((EditText) add.findViewById(R.id.category_code)).setText("E");
        ((EditText) add.findViewById(R.id.category_title)).setText("Evening");
        // The 24-hour option sets the start to 00:00; the picks below then replace both times.
        add.findViewById(R.id.category_24).performClick();
        assertEquals("00:00", ((Button) add.findViewById(R.id.category_starttime)).getText().toString());
        pickTime(add, R.id.category_starttime, 14, 30);
        pickTime(add, R.id.category_stoptime, 22, 5);
        // Exclude hours is stored as Flags bit 1, checked at the end of this block.
        add.findViewById(R.id.exclude_hours).performClick();
        // At 0.5, 0.2 the palette is a pale hue and at 0.1, 0.4 a stronger one, neither black nor
        // white, so the asserts can tell them from the defaults.
        int font = pickColour(add, R.id.font_color, 0.5f, 0.2f, Dialog.BUTTON_POSITIVE);
        int back = pickColour(add, R.id.back_color, 0.1f, 0.4f, Dialog.BUTTON_POSITIVE);
        assertNotEquals(0xFF000000, font);
        assertNotEquals(0xFFFFFFFF, back);
        TextView preview = add.findViewById(R.id.category_color);
        assertEquals("E", preview.getText().toString());
        assertEquals(font, preview.getCurrentTextColor());
        assertEquals(back, ((ColorDrawable) preview.getBackground()).getColor());
        shadowOf(Host.app()).clearBroadcastIntents();
        shadowOf(add).clickMenuItem(R.id.menu_save);
        boolean widgetUpdate = false;
        // At least one broadcast must be a widget update addressed to Widget1.
        for (Intent b : shadowOf(Host.app()).getBroadcastIntents())
            widgetUpdate |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(b.getAction())
                    && b.getComponent().getClassName().equals(Widget1.class.getName());
        assertTrue(widgetUpdate);
        feedBack(list, add);
        assertTrue(rows(list, R.id.CategoryList).contains("E|Evening|14:30 - 22:05"));
        // In start-time order E (14:30) falls third, between Day (06:00) and Night (22:00).
        myCategory e = categories(1).get(2);
        assertEquals("E", e.Code);
        assertEquals(1, e.Flags);
        assertEquals(font, e.FColor);
        assertEquals(back, e.BColor);

        // Edit "Night" (the last row): new start time, a break with its own times.
        tapRow(list, R.id.CategoryList, 3);
        CategoryEditor edit = startFor(list, CategoryEditor.class);
        assertEquals("Night", ((EditText) edit.findViewById(R.id.category_title)).getText().toString());
        pickTime(edit, R.id.category_starttime, 21, 0);
        CheckBox brk = edit.findViewById(R.id.shift_break);
        brk.performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.category_bstarttime).getVisibility());
        pickTime(edit, R.id.category_bstarttime, 1, 0);
        pickTime(edit, R.id.category_bstoptime, 2, 0);
        // The break from 01:00 to 02:00 splits 21:00 to 06:00 into two spans.
        assertEquals("(21:00-01:00) - (02:00-06:00)", ((TextView) edit.findViewById(R.id.total_hours)).getText().toString());
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        feedBack(list, edit);
        assertEquals("N|Night|(21:00-01:00) - (02:00-06:00)", rows(list, R.id.CategoryList).get(3));
        // Editing replaced Night rather than adding a fifth type.
        assertEquals(4, categories(1).size());
    }

    // With code and title both empty the editor closes and stores nothing.
    @Test
    public void savesNothingWithoutCodeAndTitle() {
        CategoryList list = openTile(menu, 1, CategoryList.class);
        shadowOf(list).clickMenuItem(R.id.add_new);
        CategoryEditor add = startFor(list, CategoryEditor.class);
        shadowOf(add).clickMenuItem(R.id.menu_save);
        // Empty code and title finish the editor with RESULT_CANCELED.
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertEquals(0, categories(-1).size());
    }

    // ColorPicker and its dialog: a touch picks the colour under it; Cancel changes nothing.
    @Test
    public void colourPickerPicksTheTouchedColourAndCancelKeepsTheOld() {
        CategoryList list = openTile(menu, 1, CategoryList.class);
        shadowOf(list).clickMenuItem(R.id.add_new);
        CategoryEditor add = startFor(list, CategoryEditor.class);
        TextView preview = add.findViewById(R.id.category_color);
        int before = preview.getCurrentTextColor();

        // At y 0 the palette's saturation is 0 and its value 1, which is white whatever the hue;
        // Cancel must then leave the preview as it was.
        int white = pickColour(add, R.id.font_color, 0.5f, 0f, Dialog.BUTTON_NEGATIVE);
        assertEquals(0xFFFFFFFF, white); // the top row is white
        assertEquals(before, preview.getCurrentTextColor());

        // At x 0 the hue is 0, and the middle row gives saturation 1 and value 1, which is pure
        // red; OK applies it to the preview.
        int red = pickColour(add, R.id.font_color, 0f, 0.5f, Dialog.BUTTON_POSITIVE);
        assertEquals(0xFFFF0000, red); // left edge, middle row: the pure first hue
        assertEquals(red, preview.getCurrentTextColor());
    }

    // menu_delete asks, and Yes removes the type from the database and the list.
    @Test
    public void deletesAShiftTypeWhenConfirmed() {
        seed();
        CategoryList list = openTile(menu, 1, CategoryList.class);
        // Row 1 is Day, so Off and Night remain after the delete.
        tapRow(list, R.id.CategoryList, 1);
        CategoryEditor edit = startFor(list, CategoryEditor.class);
        shadowOf(edit).clickMenuItem(R.id.menu_delete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        feedBack(list, edit);
        assertEquals(Arrays.asList("O", "N"), codes(list));
        assertEquals(2, categories(1).size());
    }

    // CreateShifts shows the title, code, times and colour label of the intent that starts it.
    @Test
    public void createShiftsShowsTheValuesItIsStartedWith() {
        Intent i = new Intent(Host.app(), CreateShifts.class).putExtra("Title", "Night")
                .putExtra("Code", "N").putExtra("StartTime", "22:00").putExtra("StopTime", "06:00");
        CreateShifts screen = Robolectric.buildActivity(CreateShifts.class, i).setup().get();
        List<String> shown = Host.texts(screen.getWindow().getDecorView());
        assertTrue(shown.containsAll(Arrays.asList("Night", "22:00", "06:00")));
        // The code appears twice: once as its own text and once as the colour label.
        assertEquals(2, Collections.frequency(shown, "N"));
    }

    // Picked from ShiftEditor, a row tap hands the type back and the editor shows it.
    @Test
    public void picksAShiftTypeForTheShiftEditor() {
        seed();
        Intent i = new Intent(Host.app(), ShiftEditor.class);
        i.putExtra("full_date", "5 March 2025");
        i.putExtra("day", 5);
        i.putExtra("month", 3);
        i.putExtra("year", 2025);
        i.putExtra("multi", 1);
        i.putExtra("user", 1);
        ShiftEditor shiftEditor = Robolectric.buildActivity(ShiftEditor.class, i).setup().get();
        shiftEditor.findViewById(R.id.shift_category).performClick();
        CategoryList pick = startFor(shiftEditor, CategoryList.class);
        // Opened for picking, the list's title is the app name followed by the select prompt.
        assertEquals("my Work Shifts Select shift", pick.getActionBar().getTitle().toString());

        // Row 2 is Night, whose title and black background come back in the result extras.
        tapRow(pick, R.id.CategoryList, 2);
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals("Night", result.getStringExtra("Title"));
        assertEquals(0xFF000000, result.getIntExtra("BColor", 0));
        feedBack(shiftEditor, pick);
        // The editor shows "code - title" on its button and the type's times below it.
        assertEquals("N - Night", ((Button) shiftEditor.findViewById(R.id.shift_category)).getText().toString());
        assertEquals("22:00 - 06:00", ((TextView) shiftEditor.findViewById(R.id.shift_StartStopTime)).getText().toString());
    }

    // btn_users opens UsersList to pick; the list, title and stored user follow the pick.
    @Test
    public void switchesUserWithTheUsersButton() {
        seed();
        CategoryList list = openTile(menu, 1, CategoryList.class);
        list.findViewById(R.id.btn_users).performClick();
        UsersList users = startFor(list, UsersList.class);
        // Row 1 of UsersList is user 2.
        tapRow(users, R.id.UsersList, 1);
        feedBack(list, users);

        assertEquals(Arrays.asList("X|Other|07:00 - 08:00"), rows(list, R.id.CategoryList));
        assertEquals("User 2 ", list.getActionBar().getSubtitle().toString());
        // The choice is stored as the string user_id, which other screens read at start.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(list).getString("user_id", ""));
    }

    // DBHandler_Shifts.InitDB, which every screen runs, kept resetting the chosen order.
    @Test
    public void chosenOrderSurvivesAnEdit() {
        seed();
        CategoryList list = openTile(menu, 1, CategoryList.class);
        shadowOf(list).clickMenuItem(R.id.menu_orderby_title);
        // Title order is Day, Night, Off.
        assertEquals(Arrays.asList("D", "N", "O"), codes(list));

        tapRow(list, R.id.CategoryList, 0);
        CategoryEditor edit = startFor(list, CategoryEditor.class);
        ((EditText) edit.findViewById(R.id.category_code)).setText("DD");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        feedBack(list, edit);

        // After the save and return, the list still follows title order.
        assertEquals(Arrays.asList("DD", "N", "O"), codes(list));
    }
}
