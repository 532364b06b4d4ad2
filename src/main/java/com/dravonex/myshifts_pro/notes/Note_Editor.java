/*
 * Edits one note: onCreate fills the title, text, priority spinner and date button from extras
 * sent by Notes, or starts a new note stamped with the current date and time. Menu actions save,
 * delete or share the note through DBHandler_Shifts and put a needsRefresh flag in the result, so
 * the list knows whether to reload. Going up finishes without saving. The class also holds helpers
 * that XOR text with a key, Base64-encode it and prepend one of two four-character headers.
 */
package com.dravonex.myshifts_pro.notes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myNote;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Note_Editor extends Activity {

    DBHandler_Shifts db_notes;
    public ActionBar actionBar;

    /**
     * Database id of the note; set only from the extras when an existing note is edited.
     */
    public int id;
    public String DateTime;
    public String Note;
    public String Title;
    public int Priority;
    public int Deleted;
    public boolean dont_save_now;
    /**
     * Chooses between addNote and updateNote in SaveNote, and decides whether DoDelete asks for
     * confirmation.
     */
    public boolean newRecord;

    /**
     * Pick the header that encode prepends: 1 gives EncHeaderUsr, 2 gives EncHeaderInt, and any
     * other value makes encode return its text unchanged.
     */
    int MY_KEY_FROM_USER = 1;
    int MY_KEY_INTERNAL = 2;

    public String EncHeaderInt = "!EM:";
    public String EncHeaderUsr = "!eM:";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Returns SavedData as is when it already starts with a header, otherwise encodes it with
     * DefaultData as the XOR key. The test ignores case, so "!eM:" matches EncHeaderInt too. Text
     * of four characters or fewer is always encoded, even a bare header.
     */
    public String TryToEncrypt(String DefaultData, String SavedData, int MyKey) {
        String txt = "";
        if (SavedData.length() > 4) {
            if (!(SavedData.substring(0, 4)).equalsIgnoreCase(EncHeaderInt))
                txt = encode(SavedData, DefaultData, MyKey);
            else
                txt = SavedData;
        } else
            txt = encode(SavedData, DefaultData, MyKey);
        return txt;
    }

    /**
     * Here key is the encoded text and input is the XOR key. Only the exact "!eM:" prefix is
     * removed, and Base64.decode throws IllegalArgumentException if the rest is not valid Base64.
     */
    public String decode(String key, String input) {

        // Crop the xor key to 8 characters
        if (input.length() > 8) {
            input = input.substring(0, 8);
        }

        // Strip the user header from the encoded text
        if (key.length() > 4 && (key.substring(0, 4)).equals(EncHeaderUsr))
            key = key.substring(4, key.length());


        byte[] decoded = Base64.decode(key, 0);

        return new String(xorWithKey(decoded, input.getBytes()));
    }

    /**
     * Here key is the plain text and input is the XOR key; the crop counts characters, so getBytes
     * may still yield more than eight bytes for non-ASCII text.
     */
    public String encode(String key, String input, int MyKey) {

        // Crop the xor key to 8 characters
        if (input.length() > 8) {
            input = input.substring(0, 8);
        }

        if (MyKey == MY_KEY_FROM_USER)
            key = EncHeaderUsr + base64Encode(xorWithKey(key.getBytes(), input.getBytes()));
        else
        if (MyKey == MY_KEY_INTERNAL)
            key = EncHeaderInt + base64Encode(xorWithKey(key.getBytes(), input.getBytes()));

        return key;
    }

    /**
     * Repeats the key over the data: byte i uses key[i % key.length], so with an 8-byte key, byte
     * 9 uses key byte 1. The key must be non-empty, because a modulo by zero throws
     * ArithmeticException. XOR with the same key twice gives back the input, which decode relies
     * on.
     */
    private byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ key[i % key.length]);
        }
        return out;
    }

    private String base64Encode(byte[] bytes) {
        // Flag 0 makes Base64 break long output into lines and end it with a newline; removing all
        // whitespace keeps the encoded text on one line after the header.
        return Base64.encodeToString(bytes, 0).replaceAll("\\s", "");
    }

    void DoDelete() {
        //Force quit proccess
        dont_save_now = true;

        // Only a stored note is confirmed and deleted; a new note just closes with needsRefresh
        // false.
        if (!newRecord) {
            //Confirmation dialog
            final AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.menu_delete);
            adb.setMessage(R.string.are_you_sure);
            adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    db_notes.deleteNote(id);

                    Intent returnIntent = new Intent(Note_Editor.this, Notes.class);
                    returnIntent.putExtra("needsRefresh", true);
                    setResult(RESULT_OK, returnIntent);

                    //finish
                    finish();
                    dialog.dismiss();
                }
            });
            adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog ad = adb.create();
            ad.show();
        } else {
            Intent returnIntent = new Intent(this, Notes.class);
            returnIntent.putExtra("needsRefresh", false);
            setResult(RESULT_OK, returnIntent);

            //finish
            finish();
        }
    }

    void DoShare() {
        //Force database update
        SaveNote();
        //Force quit proccess
        dont_save_now = true;
        //Show please wait
        new AsyncTask<Integer, Integer, Boolean>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // The dialog is dismissed in onPostExecute whatever the result, which is not
                // otherwise used; any exception from ShareMyData becomes false.
                progressDialog = ProgressDialog.show(Note_Editor.this, "", getResources().getString(R.string.please_wait));
            }

            @Override
            protected Boolean doInBackground(Integer... x) {
                if (x == null)
                    return false;
                try {
                    ShareMyData();
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progressDialog.dismiss();
            }
        }.execute(2000);
    }

    void DoSave() {
        // SaveNote stores nothing when the title and text are both empty, so an empty note is
        // dropped.
        SaveNote();
        //Force quit proccess
        dont_save_now = true;
        //finish
        finish();
    }

    private void ShareMyData() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        EditText noteTextEdit = (EditText) findViewById(R.id.note_edit_text);

        sendIntent.setType("text/plain");
        // The subject uses the Title field loaded in onCreate rather than the title box, while the
        // body reads the text box: date and time, a blank line, then the text.
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Title);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, DateTime + "\n\n" + noteTextEdit.getText().toString());

        startActivity(Intent.createChooser(sendIntent, getString(R.string.please_wait)));
        //finish
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reads the three widgets and writes the note; the spinner position is stored directly as the
     * priority.
     */
    private void SaveNote() {

        EditText noteTitleEdit = (EditText) findViewById(R.id.note_edit_title);
        EditText noteTextEdit = (EditText) findViewById(R.id.note_edit_text);
        Spinner noteSpinnerEdit = (Spinner) findViewById(R.id.note_priority);


        if ((noteTitleEdit.length() == 0) && (noteTextEdit.length() == 0))
            return;

        // An untitled note gets its date and time as title, written into the box as well so the
        // saved title matches the screen.
        if (noteTitleEdit.length() == 0)
            noteTitleEdit.setText(DateTime);

        String noteText = noteTextEdit.getText().toString();

        Priority = noteSpinnerEdit.getSelectedItemPosition();

        if (newRecord) {
            Deleted = 0;
            db_notes.addNote(new myNote(
                    0,
                    noteTitleEdit.getText().toString(),
                    noteText,
                    DateTime,
                    Priority,
                    Deleted));
        } else {
            // An existing note keeps its id, date and time, and Deleted value from the extras;
            // only the title, text and priority change.
            db_notes.updateNote(new myNote(
                    id,
                    noteTitleEdit.getText().toString(),
                    noteText,
                    DateTime,
                    Priority,
                    Deleted));
        }

        //Use results after edit
        Intent returnIntent = new Intent(this, Notes.class);
        // The result stays set, so Notes still reloads if the activity later finishes through Up.
        returnIntent.putExtra("needsRefresh", true);
        setResult(RESULT_OK, returnIntent);
    }

    /**
     * Joins the locale's date format and time format with one space, so the shape follows the
     * device settings.
     */
    String DateToStr(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Reflection clears the private ViewConfiguration flag sHasPermanentMenuKey so the action bar
     * shows its overflow button even on devices with a hardware menu key; any failure is only
     * printed.
     */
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_save:
                DoSave();
                return true;

            case R.id.menu_delete:
                DoDelete();
                return true;

            case R.id.menu_share:
                DoShare();
                return true;

            // Up finishes without calling SaveNote, so unsaved edits are lost; if no earlier save
            // set a result, Notes gets a cancelled result and does not reload.
            case android.R.id.home:
                //Force quit proccess
                dont_save_now = true;
                //finish
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(true);
        getOverflowMenu();

        setContentView(R.layout.activity_note_editor);

        dont_save_now = true;

        setTitle(R.string.app_name);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int backImage = sharedPreferences.getInt("back_image", 8);

        Context context = getApplication().getBaseContext();
        // InitDB runs on a writable database before any note is read or written.
        db_notes = DBHandler_Shifts.getInstance(this);

        SQLiteDatabase myDB = db_notes.getWritableDatabase();
        DBHandler_Shifts.InitDB(myDB);

        dont_save_now = false;

        newRecord = true;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing new_record means a new note; title and note are read from the extras
            // either way.
            newRecord = extras.getBoolean("new_record", true);

            if (!newRecord) {
                id = extras.getInt("id");
                DateTime = extras.getString("date_time");
                Priority = extras.getInt("priority");
                Deleted = extras.getInt("deleted");
            } else {
                Deleted = 0;
            }
            Title = extras.getString("title");
            Note = extras.getString("note");
        } else {
            Title = "";
            Note = "";
        }

        EditText noteTitleEdit = (EditText) findViewById(R.id.note_edit_title);
        EditText noteTextEdit = (EditText) findViewById(R.id.note_edit_text);
        Spinner noteSpinnerEdit = (Spinner) findViewById(R.id.note_priority);

        noteTitleEdit.setText(Title);
        noteTextEdit.setText(Note);

        if (newRecord) {
            // A new note starts at spinner position 2 with the current date and time; this must
            // run before setSelection and the date button, which read these fields.
            Priority = 2;
            Date now = new Date();
            DateTime = DateToStr(context, now);
        }

        noteSpinnerEdit.setSelection(Priority);

        Button noteDateTime = (Button) findViewById(R.id.note_date_time);

        noteDateTime.setText(DateTime);
    }

    /**
     * Parses day/month/four-digit-year text; on a parse failure it prints the error and returns
     * the current date and time instead.
     */
    Date StringToDate(String oDate) {
        Date myDate = new Date();

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        try {
            myDate = df.parse(oDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return myDate;
    }

}
