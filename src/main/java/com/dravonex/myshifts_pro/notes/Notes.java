/*
 * Lists all notes from DBHandler_Shifts and opens Note_Editor for a tapped row or for a new note.
 * Each reload replaces the static note list and builds a fresh NoteAdapter over it, keeping the
 * scroll position. The editor is started with request code 1, and its result decides whether the
 * list reloads. The sort order comes from the local_settings preferences at start and from the
 * menu afterwards.
 */
package com.dravonex.myshifts_pro.notes;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myNote;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Notes extends Activity implements AdapterView.OnItemClickListener {

    DBHandler_Shifts db_notes;
    public String orderBy;
    public CheckBox note_checkbox;
    public int SavedPos;
    public int ScrollPos;
    /**
     * Number of leading list positions not backed by a note; positions are shifted by it before
     * indexing myNotes. With 0, every position maps directly; if it were 1, position 0 would be
     * ignored and position 3 would open myNotes entry 2.
     */
    public int UseHeader = 0;
    NoteAdapter noteAdapter;
    /**
     * Static, so it is shared by every instance of this activity; each UpdateMyList replaces it,
     * and the new adapter reads from the same list.
     */
    static ArrayList<myNote> myNotes = new ArrayList<>();
    ActionBar actionBar;
    public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
    public boolean multiSelect;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle list orderBy actions
        switch (item.getItemId()) {
            case R.id.add_new:
                DoNoteEditor(0, true);
                return true;

            case R.id.menu_orderby_title:
                // Each order action passes this activity to DBHandler_Shifts and then reloads the
                // list from the database.
                DBHandler_Shifts.setOrderbyTitle(this);
                //update list
                UpdateMyList();
                return true;

            case R.id.menu_orderby_date:
                DBHandler_Shifts.setOrderbyDate(this);
                //update list
                UpdateMyList();
                return true;

            case R.id.menu_orderby_priority:
                DBHandler_Shifts.setOrderbyPriority(this);
                //update list
                UpdateMyList();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.notes));
        actionBar.setSubtitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        getOverflowMenu();

        setContentView(R.layout.activity_notes);

        //Default is single selection mode
        multiSelect = false;

        db_notes = DBHandler_Shifts.getInstance(this);
        SQLiteDatabase myDB = db_notes.getWritableDatabase();
        DBHandler_Shifts.InitDB(myDB);

        //Parse preferences orderby value
        SharedPreferences settings_local = getSharedPreferences("local_settings", MODE_PRIVATE);
        // Restores the saved sort order from the notes_idx key; if the key is absent, an empty
        // string is passed.
        DBHandler_Shifts.setOrderby(settings_local.getString("notes_idx", ""));

        UpdateMyList();
    }

    public void UpdateMyList() {
        myNotes = db_notes.getAllNotes("");

        ListView noteList = (ListView) findViewById(R.id.NoteList);
        // The first visible row is read before the adapter is replaced and restored with
        // setSelection afterwards, so a reload keeps the list near where the user was.
        ScrollPos = noteList.getFirstVisiblePosition();

        int count = myNotes.size();

        if (multiSelect)
            noteList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        else
            noteList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // A new adapter is built on every reload, bound to the freshly loaded list.
        noteAdapter = new NoteAdapter(this, R.layout.list_row_notes, myNotes);
        noteList.setAdapter(noteAdapter);
        noteList.setOnItemClickListener(this);
        noteList.setSelection(ScrollPos);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches DoNoteEditor. The resultCode test comes before data is read, so a
        // cancelled result, which may carry no intent, is ignored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                boolean needsRefresh = data.getBooleanExtra("needsRefresh", false);
                if (needsRefresh)
                    UpdateMyList();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_notes, menu);
        return true;
    }

    public void DoNoteEditor(int pos, boolean newrecord) {
        Intent intent = new Intent(this, Note_Editor.class);
        // These extra keys are the ones Note_Editor.onCreate reads; a new note sends only
        // new_record.
        intent.putExtra("new_record", newrecord);
        //If it is an old record, send all available data
        if (!newrecord) {
            intent.putExtra("date_time", myNotes.get(pos-UseHeader).datetime);
            intent.putExtra("title", myNotes.get(pos-UseHeader).title);
            intent.putExtra("note", myNotes.get(pos-UseHeader).note);
            intent.putExtra("id", myNotes.get(pos-UseHeader).id);
            intent.putExtra("priority", myNotes.get(pos-UseHeader).priority);
            intent.putExtra("deleted", myNotes.get(pos-UseHeader).deleted);
        }

        startActivityForResult(intent, 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

        // Taps on positions below UseHeader are ignored; the tapped position is kept in SavedPos.
        if (pos > (UseHeader - 1)) {
            SavedPos = pos;
            DoNoteEditor(pos, false);
        }
    }


}
