/*
 * Tests of the day editor reached from the month screen: choosing a shift type, saving a comment
 * and an overtime end, deleting a day's shift, and copying one type over consecutive days. setUp
 * creates user 1 with a Day and a Late type and records the current month and year, which the
 * month screen opens on. A typical test taps a day cell, opens the editor through a menu item,
 * drives it, returns its result with returnTo, and then checks the database and the day cell.
 * pickType and setTime drive the type picker screen and the time dialog. The screen size is fixed
 * by qualifiers.
 */
package com.dravonex.myshifts_pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.models.myUser;
import com.dravonex.myshifts_pro.shifts.ShiftEditor;
import com.dravonex.myshifts_pro.shifts.Shifts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dravonex.myshifts_pro.Host.idle;

/** The day editor (shifts.ShiftEditor) as reached from the month screen: its jobs and its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class ShiftEditorTest {
    /**
     * Colours shared by both types; FORE is checked against the day cell's text colour.
     */
    static final int FORE = 0xffffffff, BACK = 0xff0000ff;

    DBHandler_Shifts db;
    /**
     * The current month, counted from 1, and the current year.
     */
    int tm, ty;
    int day, late; // "D - Day" 07:00-15:00 and "L - Late" 14:00-22:00, of user 1

    @Before
    public void setUp() {
        db = Host.freshDb();
        Host.firstRunDone();
        db.addUser(new myUser(1, -1, "Anna", "Berg", "", 0, 0, 0));
        db.addCategory(new myCategory(0, "Day", "D", 8, FORE, BACK, "07:00", "15:00", 0, "", "", 1));
        db.addCategory(new myCategory(0, "Late", "L", 8, FORE, BACK, "14:00", "22:00", 0, "", "", 1));
        // The ids are set, not read back, because on an empty database the two inserts are
        // numbered 1 and 2.
        day = 1;
        late = 2;
        Calendar now = Calendar.getInstance();
        tm = now.get(Calendar.MONTH) + 1;
        ty = now.get(Calendar.YEAR);
    }

    private void addShift(int d, int m, int y, int category, String comment, int flags, String realEnd) {
        // The date is stored as yyyymmdd for user 1, and flags 1 marks a saved overtime end, as
        // the overtime test reads it.
        db.addShift(new myShift(0, 1, String.format("%04d%02d%02d", y, m, d), category, "", 0, flags, comment, realEnd, 0L));
    }


    private static void click(View v) {
        v.performClick();
        // Idling after each click lets posted work and dialogs settle before the next step.
        idle();
    }

    private static TextView cell(Shifts s, int d) {
        GridLayout grid = s.findViewById(R.id.grid1);
        for (int k = 7; k < grid.getChildCount(); k++) {
            View v = grid.getChildAt(k);
            // Invisible cells are skipped, so only a shown cell tagged with that day number
            // matches. No match fails the test.
            if (v.getVisibility() == View.VISIBLE && Integer.valueOf(d).equals(v.getTag())) return (TextView) v;
        }
        throw new AssertionError("no cell for day " + d);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Shifts with that day tapped, then its menu_edit: the editor it starts. */
    private IntentForResult editDay(Shifts s, int d) {
        click(cell(s, d));
        // The tap selects the day, and menu_edit then opens the editor for a result.
        shadowOf(s).clickMenuItem(R.id.menu_edit);
        return shadowOf(s).getNextStartedActivityForResult();
    }

    /** The type picker the editor started, with its row of that position tapped; its result goes back to the editor. */
    private static void pickType(ShiftEditor e, int position) {
        IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(CategoryList.class.getName(), pick.intent.getComponent().getClassName());
        CategoryList list = Robolectric.buildActivity(CategoryList.class, pick.intent).setup().get();
        ListView rows = list.findViewById(R.id.CategoryList);
        // The tap is passed the row's real view and id, as a user tap would be.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // A single tap in the picker is enough to close it.
        assertTrue(list.isFinishing());
        // The picker's own result code and intent go to the editor unchanged, as on a real return.
        shadowOf(e).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    /** The editor's result handed back to the month screen. */
    private static void returnTo(Shifts s, IntentForResult edit, ShiftEditor e) {
        // Only a finished editor has a result worth handing back.
        assertTrue(e.isFinishing());
        shadowOf(s).receiveResult(edit.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        idle();
    }

    private static void setTime(View opener, int hour, int minute) {
        click(opener);
        TimePickerDialog tpd = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the dialog's time, and OK then applies it to the field.
        tpd.updateTime(hour, minute);
        click(tpd.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void editorSavesThePickedTypeCommentAndOvertime() {
        Shifts s = Robolectric.buildActivity(Shifts.class).setup().get();
        IntentForResult edit = editDay(s, 10);
        assertEquals(ShiftEditor.class.getName(), edit.intent.getComponent().getClassName());
        ShiftEditor e = Robolectric.buildActivity(ShiftEditor.class, edit.intent).setup().get();
        // An empty day shows the select_shift prompt instead of a type.
        assertEquals(e.getString(R.string.select_shift), text(e, R.id.shift_category));

        click(e.findViewById(R.id.shift_category));
        // Position 0 in the picker is Day.
        pickType(e, 0);
        assertEquals("D - Day", text(e, R.id.shift_category));
        assertEquals("07:00 - 15:00", text(e, R.id.shift_StartStopTime));

        ((EditText) e.findViewById(R.id.shift_sxolia)).setText("covering for Bob");
        CheckBox extra = e.findViewById(R.id.extraHours);
        assertEquals(View.VISIBLE, extra.getVisibility());
        // Ticking extraHours fills the real end with the type's stop time, 15:00.
        click(extra);
        assertEquals("15:00", text(e, R.id.shift_real_end));
        setTime(e.findViewById(R.id.shift_real_end), 17, 30);
        assertEquals("17:30", text(e, R.id.shift_real_end));
        // From 15:00 to 17:30 is 150 minutes.
        assertEquals("150 " + e.getString(R.string.minutes), text(e, R.id.sum_extra_hours));

        shadowOf(e).clickMenuItem(R.id.menu_save);
        returnTo(s, edit, e);

        myShift saved = db.getShiftByDate(10, tm, ty, 1);
        assertEquals(day, saved.Shift);
        assertEquals("covering for Bob", saved.Sxolia);
        // Bit 1 of Flags records that extraHours was ticked.
        assertEquals(1, saved.Flags & 1);
        assertEquals("17:30", saved.RealEnd);
        assertEquals("10\nD", cell(s, 10).getText().toString());
        assertEquals(FORE, cell(s, 10).getCurrentTextColor());
        assertEquals(s.getString(R.string.sxolia) + " : covering for Bob", text(s, R.id.comments));

        Set<String> widgets = new TreeSet<>();
        // The names go into a set, so repeated broadcasts to one provider count once here, unlike
        // in MainMenuJobsTest's list.
        for (Intent b : shadowOf(Host.app()).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(b.getAction()))
                widgets.add(b.getComponent().getShortClassName());
        assertEquals(new TreeSet<>(java.util.Arrays.asList(".Widget1", ".Widget2", ".Widget3", ".Widget4",
                ".Widget2_line", ".Widget3_line", ".Widget4_line")), widgets);
    }

    @Test
    public void editorDeletesTheDaysShiftOnceConfirmed() {
        addShift(12, tm, ty, day, "", 0, "00:00");
        Shifts s = Robolectric.buildActivity(Shifts.class).setup().get();
        IntentForResult edit = editDay(s, 12);
        ShiftEditor e = Robolectric.buildActivity(ShiftEditor.class, edit.intent).setup().get();
        assertEquals("D - Day", text(e, R.id.shift_category));

        shadowOf(e).clickMenuItem(R.id.menu_delete);
        // The shift is removed only after the confirmation's positive button.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        returnTo(s, edit, e);

        assertNull(db.getShiftByDate(12, tm, ty, 1));
        // The cleared cell shows its day number and a blank code.
        assertEquals("12\n ", cell(s, 12).getText().toString());
    }

    // A copy replaces a day's existing shift.
    @Test
    public void multiAddFillsConsecutiveDaysWithThePickedType() {
        // Day 6 already holds a Late shift with the comment "old", which the copy must replace.
        addShift(6, tm, ty, late, "old", 0, "00:00");
        Shifts s = Robolectric.buildActivity(Shifts.class).setup().get();
        click(cell(s, 5));
        shadowOf(s).clickMenuItem(R.id.menu_multi_add);
        Dialog count = ShadowDialog.getLatestDialog();
        NumberPicker days = count.findViewById(R.id.numberPicker1);
        assertEquals(5, days.getValue());
        // Three days from the tapped day 5 cover days 5, 6 and 7.
        days.setValue(3);
        click(count.findViewById(R.id.button1));

        IntentForResult edit = shadowOf(s).getNextStartedActivityForResult();
        // The chosen count reaches the editor as the "multi" extra.
        assertEquals(3, edit.intent.getIntExtra("multi", 0));
        ShiftEditor e = Robolectric.buildActivity(ShiftEditor.class, edit.intent).setup().get();
        pickType(e, 0); // the picker is already open: no tap on shift_category
        returnTo(s, edit, e);

        for (int d = 5; d <= 7; d++) {
            assertEquals(day, db.getShiftByDate(d, tm, ty, 1).Shift);
            assertEquals(d + "\nD", cell(s, d).getText().toString());
        }
        // Day 8 lies past the range and stays empty.
        assertNull(db.getShiftByDate(8, tm, ty, 1));
        // Three rows, not four: the old Late shift on day 6 was overwritten.
        assertEquals(3, db.getShiftsCount());
    }

    // The copies roll over into the next month and year.
    @Test
    public void multiAddRollsOverTheYearEnd() {
        // The editor is started directly, without the month screen, using the same extras Shifts
        // would send.
        Intent i = new Intent(Host.app(), ShiftEditor.class).putExtra("day", 30).putExtra("month", 12)
                .putExtra("year", 2023).putExtra("multi", 3).putExtra("user", 1).putExtra("full_date", "30 December 2023");
        ShiftEditor e = Robolectric.buildActivity(ShiftEditor.class, i).setup().get();
        // Position 1 is Late. In multi mode, picking a type alone saves and closes the editor.
        pickType(e, 1);
        assertTrue(e.isFinishing());
        assertEquals(late, db.getShiftByDate(30, 12, 2023, 1).Shift);
        assertEquals(late, db.getShiftByDate(31, 12, 2023, 1).Shift);
        // From 30 December, three days run through 31 December to 1 January of the next year.
        assertEquals(late, db.getShiftByDate(1, 1, 2024, 1).Shift);
        assertEquals(3, db.getShiftsCount());
    }

    // Overtime past midnight wraps a day; an end more than 8 hours after is an early end;
    // unticking extraHours saves no overtime.
    @Test
    public void overtimeMinutesWrapPastMidnightAndShowEarlyEnds() {
        // Late ends at 22:00, and a real end of 01:30 wraps past midnight: 120 minutes to midnight
        // plus 90 gives 210.
        addShift(8, tm, ty, late, "", 1, "01:30");
        Shifts s = Robolectric.buildActivity(Shifts.class).setup().get();
        IntentForResult edit = editDay(s, 8);
        ShiftEditor e = Robolectric.buildActivity(ShiftEditor.class, edit.intent).setup().get();
        assertTrue(((CheckBox) e.findViewById(R.id.extraHours)).isChecked());
        assertEquals("01:30", text(e, R.id.shift_real_end));
        assertEquals("210 " + e.getString(R.string.minutes), text(e, R.id.sum_extra_hours));

        setTime(e.findViewById(R.id.shift_real_end), 20, 0);
        // Wrapping 22:00 to 20:00 forward would take 22 hours, more than 8, so it counts as ending
        // 120 minutes early, with 0 overtime.
        assertEquals("0 (-120 " + e.getString(R.string.minutes) + ")", text(e, R.id.sum_extra_hours));

        // Unticking extraHours hides the real end field.
        click(e.findViewById(R.id.extraHours));
        assertEquals(View.INVISIBLE, e.findViewById(R.id.shift_real_end).getVisibility());
        shadowOf(e).clickMenuItem(R.id.menu_save);
        returnTo(s, edit, e);
        myShift saved = db.getShiftByDate(8, tm, ty, 1);
        assertEquals(0, saved.Flags);
        // The save clears the overtime flag and resets the real end to "00:00".
        assertEquals("00:00", saved.RealEnd);
    }

    // Branch of job 6: on a day with no shift, delete asks nothing and tells the calendar not to refresh.
    @Test
    public void deleteOnAnEmptyDayClosesWithoutAsking() {
        Shifts s = Robolectric.buildActivity(Shifts.class).setup().get();
        IntentForResult edit = editDay(s, 9);
        ShiftEditor e = Robolectric.buildActivity(ShiftEditor.class, edit.intent).setup().get();
        shadowOf(e).clickMenuItem(R.id.menu_delete);
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The default passed is true, so a missing extra would also fail this check.
        assertFalse(shadowOf(e).getResultIntent().getBooleanExtra("needsRefresh", true));
        // Nothing was stored before or after the delete.
        assertEquals(0, db.getShiftsCount());
    }
}
