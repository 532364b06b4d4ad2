/*
 * Robolectric tests drive the Notes list and the Note_Editor activity against a fresh
 * DBHandler_Shifts. Each test seeds notes through the handler, clicks menu items through shadows,
 * then checks db.getAllNotes("") and the views the list adapter builds. An editor is built from
 * the intent the list started, and its result is passed back to the list to refresh it. The sort
 * order is kept both in a static field of DBHandler_Shifts and in the "notes_idx" preference, so
 * the static field is cleared after each test to stop it leaking into the next one.
 */
package com.dravonex.myshifts_pro.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravonex.myshifts_pro.Host;
import com.dravonex.myshifts_pro.MainMenu;
import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myNote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notes: list, sort, editor, delete, share. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * Replaced in setUp, so each test sees only the notes it adds.
     */
    private DBHandler_Shifts db;

    @Before
    public void setUp() {
        db = Host.freshDb();
        Host.firstRunDone();
    }

    @After
    public void resetSortOrder() {
        DBHandler_Shifts.setOrderby("");   // the notes order is a static field of the helper
    }

    // ---- jobs ----

    @Test
    public void listFromMainMenuShowsIconTitleAndDate() {
        addNote("Pay rent", "", "1/1/24 9:00 AM", 0);
        addNote("Call Anna", "", "2/1/24 9:00 AM", 4);

        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        Notes notes = Host.openTile(main, 6, Notes.class);
        ListView list = notes.findViewById(R.id.NoteList);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Pay rent", text(first, R.id.text1));
        assertEquals("1/1/24 9:00 AM", text(first, R.id.txtDateTime));
        // Icons run against priority numbers: 0 shows level5 and 4 shows level1, and
        // editNoteFromRow checks that 3 shows level2.
        assertEquals(R.drawable.level5, icon(first));   // priority 0, the highest
        assertEquals("Call Anna", text(row(list, 1), R.id.text1));
        assertEquals(R.drawable.level1, icon(row(list, 1)));
    }

    @Test
    public void sortByTitleDateOrPriorityIsKept() {
        addNote("Banana", "", "3/1/24 9:00 AM", 4);
        addNote("Apple", "", "1/1/24 9:00 AM", 2);
        addNote("Cherry", "", "2/1/24 9:00 AM", 0);
        Notes notes = Robolectric.buildActivity(Notes.class).setup().get();
        // By default the list is sorted by date: Apple 1/1, Cherry 2/1, Banana 3/1.
        assertEquals(List.of("Apple", "Cherry", "Banana"), titles(notes));

        shadowOf(notes).clickMenuItem(R.id.menu_orderby_title);
        assertEquals(List.of("Apple", "Banana", "Cherry"), titles(notes));
        // Each sort choice is also written to the notes_idx preference.
        assertEquals("title", notesIdx());

        shadowOf(notes).clickMenuItem(R.id.menu_orderby_priority);
        // Sorting by priority puts Cherry (0) first, then Apple (2), then Banana (4).
        assertEquals(List.of("Cherry", "Apple", "Banana"), titles(notes));
        assertEquals("priority", notesIdx());
        // Clearing the static field leaves only the preference. The new activity still sorts by
        // priority, which shows it reads the order back from there.
        DBHandler_Shifts.setOrderby("");                  // as in a new process
        Notes again = Robolectric.buildActivity(Notes.class).setup().get();
        assertEquals(List.of("Cherry", "Apple", "Banana"), titles(again));

        shadowOf(again).clickMenuItem(R.id.menu_orderby_date);
        assertEquals(List.of("Apple", "Cherry", "Banana"), titles(again));
        assertEquals("date_time", notesIdx());
    }

    @Test
    public void addNoteWithTitleTextAndPriority() {
        Notes notes = Robolectric.buildActivity(Notes.class).setup().get();
        shadowOf(notes).clickMenuItem(R.id.add_new);
        // The editor is started for a result, and that intent is used to build it so it gets the
        // same extras as in the app.
        ShadowActivity.IntentForResult forEditor = shadowOf(notes).getNextStartedActivityForResult();
        Note_Editor editor = Robolectric.buildActivity(Note_Editor.class, forEditor.intent).setup().get();
        Spinner priority = editor.findViewById(R.id.note_priority);
        assertEquals(5, priority.getAdapter().getCount());
        // The spinner has five priority entries and starts at position 2. Position and saved
        // priority match here: position 0 saves 0, and position 3 saves 3 in editNoteFromRow.
        assertEquals(2, priority.getSelectedItemPosition());
        // The editor fills in the date itself, so its value is kept to compare with the saved row.
        String date = text(editor, R.id.note_date_time);
        assertFalse(date.isEmpty());

        ((EditText) editor.findViewById(R.id.note_edit_title)).setText("Swap with Bob");
        ((EditText) editor.findViewById(R.id.note_edit_text)).setText("Friday night for Sunday day");
        priority.setSelection(0);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertTrue(editor.isFinishing());
        ArrayList<myNote> rows = db.getAllNotes("");
        assertEquals(1, rows.size());
        assertEquals("Swap with Bob", rows.get(0).title);
        assertEquals("Friday night for Sunday day", rows.get(0).note);
        assertEquals(date, rows.get(0).datetime);
        assertEquals(0, rows.get(0).priority);

        // The list only shows the new note after it gets the editor's result back.
        shadowOf(notes).receiveResult(forEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(List.of("Swap with Bob"), titles(notes));
    }

    @Test
    public void editNoteFromRow() {
        addNote("Swap with Bob", "Friday", "1/1/24 9:00 AM", 2);
        Notes notes = Robolectric.buildActivity(Notes.class).setup().get();
        Note_Editor editor = openRow(notes);
        assertEquals("Swap with Bob", text(editor, R.id.note_edit_title));
        assertEquals("Friday", text(editor, R.id.note_edit_text));
        assertEquals("1/1/24 9:00 AM", text(editor, R.id.note_date_time));

        ((EditText) editor.findViewById(R.id.note_edit_text)).setText("Saturday");
        ((Spinner) editor.findViewById(R.id.note_priority)).setSelection(3);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        ArrayList<myNote> rows = db.getAllNotes("");
        assertEquals(1, rows.size());
        assertEquals("Saturday", rows.get(0).note);
        assertEquals(3, rows.get(0).priority);
        // Editing the text and priority leaves the stored date as it was.
        assertEquals("1/1/24 9:00 AM", rows.get(0).datetime);

        refresh(notes, editor);
        assertEquals(R.drawable.level2, icon(row(notes.findViewById(R.id.NoteList), 0)));
    }

    @Test
    public void deleteNoteAfterConfirming() {
        addNote("Swap with Bob", "Friday", "1/1/24 9:00 AM", 2);
        Notes notes = Robolectric.buildActivity(Notes.class).setup().get();
        Note_Editor editor = openRow(notes);
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.are_you_sure), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the confirm button finish before the
        // database and the editor are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(0, db.getAllNotes("").size());
        refresh(notes, editor);
        assertEquals(List.of(), titles(notes));
    }

    @Test
    public void shareSavesAndSendsDateAndText() throws Exception {
        addNote("Swap with Bob", "Friday", "1/1/24 9:00 AM", 2);
        Notes notes = Robolectric.buildActivity(Notes.class).setup().get();
        Note_Editor editor = openRow(notes);
        ((EditText) editor.findViewById(R.id.note_edit_text)).setText("Saturday");

        shadowOf(editor).clickMenuItem(R.id.menu_share);
        // the chooser is started from the AsyncTask's worker thread; wait for it
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        // Sharing saves the edited text first, so the database already holds "Saturday".
        assertEquals("Saturday", db.getAllNotes("").get(0).note);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Swap with Bob", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the date, a blank line, and then the note text.
        assertEquals("1/1/24 9:00 AM\n\nSaturday", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(editor.isFinishing());
    }

    // ---- rules ----

    @Test
    public void emptyNoteSavesNothingAndEmptyTitleBecomesTheDate() {
        // With no title and no text, saving stores nothing, but the editor still closes.
        Note_Editor empty = newEditor();
        shadowOf(empty).clickMenuItem(R.id.menu_save);
        assertTrue(empty.isFinishing());
        assertEquals(0, db.getAllNotes("").size());

        Note_Editor untitled = newEditor();
        ((EditText) untitled.findViewById(R.id.note_edit_text)).setText("Bring keys");
        shadowOf(untitled).clickMenuItem(R.id.menu_save);
        ArrayList<myNote> rows = db.getAllNotes("");
        assertEquals(1, rows.size());
        // An empty title is replaced by the editor's date field value.
        assertEquals(text(untitled, R.id.note_date_time), rows.get(0).title);
        assertEquals("Bring keys", rows.get(0).note);
    }

    // ---- helpers ----

    private void addNote(String title, String text, String date, int priority) {
        // Inserts straight through the handler, so no editor is involved in seeding.
        db.addNote(new myNote(0, title, text, date, priority, 0));
    }

    /**
     * Builds the editor directly with the new_record extra, without going through the list's add
     * menu.
     */
    private Note_Editor newEditor() {
        return Robolectric.buildActivity(Note_Editor.class,
                new Intent(Host.app(), Note_Editor.class).putExtra("new_record", true)).setup().get();
    }

    private Note_Editor openRow(Notes notes) {
        ((ListView) notes.findViewById(R.id.NoteList)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(notes).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Note_Editor.class, intent).setup().get();
    }

    /** Hands the editor's result back to the list, as the host does when the editor closes. */
    private void refresh(Notes notes, Note_Editor editor) {
        // onActivityResult is called directly with the editor's result code and data, the same as
        // in the add test.
        notes.onActivityResult(1, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private String notesIdx() {
        // Returns null until a sort menu item has been chosen.
        return Host.app().getSharedPreferences("local_settings", 0).getString("notes_idx", null);
    }

    private static List<String> titles(Activity notes) {
        ListView list = notes.findViewById(R.id.NoteList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text(row(list, i), R.id.text1));
        return out;
    }

    private static View row(ListView list, int position) {
        // The view is built fresh from the adapter with no recycled view, so it works for any
        // position whether or not it is laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static int icon(View row) {
        // The shadow gives the resource id the drawable was loaded from, so icons can be compared
        // with R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * This overload exists because Activity and View share no common type that declares
     * findViewById.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
