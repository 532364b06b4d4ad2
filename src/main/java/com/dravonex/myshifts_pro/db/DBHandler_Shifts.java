/*
 * Stores a shift-planning app's data in one SQLite file through a single shared helper reached
 * with getInstance. The data covers shifts per user and day, shift categories, notes, alarms,
 * users, and patterns with their entries. Tables and missing columns are created on first creation
 * and through InitDB, onUpgrade adds the columns again, and downgrades are refused. Most data
 * methods open the database from the helper, map one model object to or from a row, and log and
 * swallow exceptions. Two static sort columns, shared by every instance and saved to preferences,
 * set the order of note and category lists.
 */
package com.dravonex.myshifts_pro.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.models.myAlarm;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myNote;
import com.dravonex.myshifts_pro.models.myPatern;
import com.dravonex.myshifts_pro.models.myPaternAnal;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.models.myUser;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * SQLiteOpenHelper opens the file lazily, on the first getReadableDatabase or getWritableDatabase
 * call. At that moment it runs onCreate, onUpgrade or onDowngrade as the stored version requires,
 * and then onOpen.
 */
public class DBHandler_Shifts extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onCreate,
     * onUpgrade or onDowngrade. InitDB also writes it with setVersion at its end.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * With no path, SQLiteOpenHelper places a file of this name in the app's private database
     * directory.
     */
    private static final String DATABASE_NAME = "myShifts";

    // Shifts table name
    private static final String TABLE_SHIFTS = "Shifts";
    /**
     * Shifts.Shift holds a category Id. The CSV export looks the category up with it, and
     * getAlarmByTime compares it with an alarm's Shift.
     */
    private static final String FLD_SHIFT = "Shift";

    // categories table name
    private static final String TABLE_CATEGORIES = "Categories";
    private static final String FLD_CAT_TITLE = "Title";
    private static final String FLD_CAT_CODE = "Code";
    private static final String FLD_CAT_HOURS = "Hours";
    private static final String FLD_CAT_FCOLOR = "FColor";
    private static final String FLD_CAT_BCOLOR = "BColor";
    private static final String FLD_CAT_STARTTIME = "StartTime";
    private static final String FLD_CAT_STOPTIME = "StopTime";
    /**
     * A category whose Flags has the bit value 2 set has a break, and only then does the CSV
     * export write BStartTime and BStopTime.
     */
    private static final String FLD_CAT_FLAGS = "Flags";
    private static final String FLD_CAT_BSTARTTIME = "BStartTime";
    private static final String FLD_CAT_BSTOPTIME = "BStopTime";
    /**
     * When InitDB or onUpgrade adds this column to an older table, its default of 1 assigns every
     * existing category to user 1.
     */
    private static final String FLD_CAT_USERID = "UserId";
    private static final String FLD_CAT_ID = "Id";

    // notes table name
    private static final String TABLE_NOTES = "notes";
    private static final String FLD_TITLE = "title";
    private static final String FLD_DATETIME = "date_time";
    private static final String FLD_PRIORITY = "priority";
    private static final String FLD_NOTE = "note";
    /**
     * Stored as an integer; setOrderbyDeleted sorts the notes list on it.
     */
    private static final String FLD_DELETED = "deleted";

    // Alarms table name
    private static final String TABLE_ALARMS = "Alarms";
    private static final String FLD_AL_ID = "Id";
    private static final String FLD_AL_TITLE = "Title";
    private static final String FLD_AL_FLAGS = "Flags";
    /**
     * Only the value 1 counts as enabled: getAlarmByCategory and getAlarmByTime skip a row holding
     * any other value.
     */
    private static final String FLD_AL_ENABLED = "Enabled";
    /**
     * Holds a category Id, matched against Shifts.Shift in getAlarmByTime and against the
     * shiftcode argument in getAlarmByCategory.
     */
    private static final String FLD_AL_SHIFT = "Shift";
    private static final String FLD_AL_CODE = "Code";
    private static final String FLD_AL_FCOLOR = "FColor";
    private static final String FLD_AL_BCOLOR = "BColor";
    /**
     * getAlarmByTime matches this text exactly, while getAlarmByCategory and getAllAlarms sort on
     * it as text.
     */
    private static final String FLD_AL_DATETIME = "DateTime";

    // Users table name
    private static final String TABLE_USERS = "Users";
    private static final String FLD_USER_CONTACTS_ID = "Contacts_id";
    private static final String FLD_USER_EPON = "Epon";
    private static final String FLD_USER_ONO = "Ono";
    private static final String FLD_USER_TEL = "Tel";
    /**
     * A user with the bit value 1 set here is redirected by getUserExtraID to the user whose Id is
     * in Int1.
     */
    private static final String FLD_USER_FLAGS = "Flags";
    private static final String FLD_USER_DELETED = "Deleted";
    /**
     * Read by getUserExtraID as another user's Id when Flags has bit 1 set; 0 means no redirect.
     */
    private static final String FLD_USER_INT1 = "Int1";
    private static final String FLD_USER_ID = "Id";

    // Paterns table name
    private static final String TABLE_PATERNS = "Paterns";
    private static final String FLD_PATA_ID = "Id";
    private static final String FLD_PAT_TITLE = "Title";
    private static final String FLD_PAT_SHIFTS = "Shifts";

    // PaternsAnal table name
    private static final String TABLE_PATERNSA = "PaternsAnal";
    /**
     * getAllPaternsAnal returns only the rows whose Parent equals its argument.
     */
    private static final String FLD_PATA_PARENT = "Parent";
    private static final String FLD_PATA_SHIFT = "Shift";
    /**
     * FLD_PAT_ID, FLD_PATA_ID, FLD_CAT_ID, FLD_AL_ID, FLD_USER_ID and KEY_ID all hold the same
     * text, so any of them names the primary key column of any table here.
     */
    private static final String FLD_PAT_ID = "Id";

    // ALL TABLES
    private static final String KEY_ID = "Id";
    /**
     * Declared TEXT, so SQLite stores the user id as text. getShiftByDate and deleteMonth bind it
     * as a string, and getInt converts it back when reading.
     */
    private static final String FLD_USERID = "UserId";
    /**
     * Holds the day as yyyyMMdd text. Every part has a fixed width, so sorting on it as text gives
     * calendar order.
     */
    private static final String FLD_HMER = "Hmer";
    private static final String FLD_STARTSTOP = "StartStopTime";
    private static final String FLD_HOURS = "Hours";
    /**
     * Free text. getAllShiftsWithComments picks rows where it is neither null nor empty, and the
     * CSV export writes it as is.
     */
    private static final String FLD_SXOLIA = "Sxolia";
    private static final String FLD_FLAGS = "Flags";
    private static final String FLD_REALEND = "RealEnd";
    /**
     * Read with getLong. Rows that existed before the column was added get 0 from the ALTER
     * default.
     */
    private static final String FLD_GOOGLE_ID = "GoogleId";

    /**
     * weekdaysF, months and weekdays are filled only by exportDatabaseToCSV, from the default
     * locale's DateFormatSymbols. getFullDate reads months, so an export must run on the same
     * instance before it.
     */
    private String[] weekdaysF;
    private String[] months;
    private String[] weekdays;
    /**
     * This column name is passed as the ORDER BY of getAllCategories. Being static, a choice made
     * through any instance or static setter applies to all.
     */
    private static String shiftsOrderBy;
    /**
     * This column name is passed as the ORDER BY of getAllNotes, shared by all instances like
     * shiftsOrderBy.
     */
    private static String orderBy;

    /**
     * Set by FillUserList from the default preferences key ShowColleagues, with false when absent.
     */
    private boolean ShowColleagues;

    /**
     * FillUserList fills indexes 0 to 9 with Epon and Ono, joined by a space, of the users with Id
     * 1 to 10.
     */
    private CharSequence [] myUserList = new CharSequence[10];

    /**
     * Holds the application context, replaced on every getInstance call. getShiftByDate uses it
     * for its error Toast, so that path needs getInstance to have run at least once.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    /**
     * Created by the first getInstance call; later calls return this same object.
     */
    private static DBHandler_Shifts mInstance = null;

    /**
     * Public, so a caller can also build a helper of its own beside the shared one. Each helper
     * manages its own connection to the same file.
     */
    public DBHandler_Shifts(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the helper on the first call only, always from the application context. The helper
     * keeps the context it was built with, while mContext follows the latest caller's application
     * context.
     */
    public static DBHandler_Shifts getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        mContext = ctx.getApplicationContext();

        if (mInstance == null) {
            mInstance = new DBHandler_Shifts(ctx.getApplicationContext());
        }

        return mInstance;
    }

    /**
     * Runs on every open, after onCreate or onUpgrade when either of those ran.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {

        super.onOpen(db);

        // Disable Write Ahead Logging
        db.disableWriteAheadLogging();
        Cursor journal = db.rawQuery("PRAGMA journal_mode=DELETE", null);
        journal.moveToFirst();
        journal.close();


    }

    /**
     * SQLiteOpenHelper calls this only when the file has no stored version yet, that is on a
     * brand-new database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        InitDB(db);

        // These static sort columns are set only on a brand-new database. On later launches they
        // stay null until setOrderby or ShiftsSetOrderby is called. A null orderBy passes no ORDER
        // BY to query.
        orderBy = FLD_DATETIME;
        shiftsOrderBy = FLD_CAT_STARTTIME;
    }

    /**
     * Static and callable with any open database. Every CREATE uses if not exists and every ALTER
     * is guarded by a column check, so on a database with current columns only the version-6 Users
     * step can change data, and only while the stored version is below 6.
     */
    @SuppressLint("Recycle")
    public static void InitDB(SQLiteDatabase db) {

        // Creating Shifts Table
        String CREATE_SHIFTS_TABLE =
                "CREATE TABLE if not exists " + TABLE_SHIFTS + "("
                        + FLD_PAT_ID + " INTEGER PRIMARY KEY,"
                        + FLD_USERID + " TEXT,"
                        + FLD_HMER + " TEXT,"
                        + FLD_SHIFT + " TEXT,"
                        + FLD_STARTSTOP + " TEXT,"
                        + FLD_HOURS + " TEXT,"
                        + FLD_FLAGS + " TEXT,"
                        + FLD_SXOLIA + " TEXT,"
                        + FLD_REALEND + " TEXT,"
                        + FLD_GOOGLE_ID + " INTEGER"
                        + ")";

        // Creating Categories Table
        String CREATE_CATEGORIES_TABLE =
                "CREATE TABLE if not exists " + TABLE_CATEGORIES
                        + "(" + FLD_PAT_ID + " INTEGER PRIMARY KEY,"
                        + FLD_CAT_TITLE + " TEXT,"
                        + FLD_CAT_CODE + " TEXT,"
                        + FLD_CAT_HOURS + " INTEGER,"
                        + FLD_CAT_FCOLOR + " INTEGER,"
                        + FLD_CAT_BCOLOR + " INTEGER,"
                        + FLD_CAT_STARTTIME + " TEXT,"
                        + FLD_CAT_STOPTIME + " TEXT,"
                        + FLD_CAT_FLAGS + " INTEGER,"
                        + FLD_CAT_BSTARTTIME + " TEXT,"
                        + FLD_CAT_BSTOPTIME + " TEXT,"
                        + FLD_CAT_USERID + " INTEGER"
                        + ")";

        // Creating Paterns Table
        String CREATE_PATERNS_TABLE = "CREATE TABLE if not exists "
                + TABLE_PATERNS
                + "("
                + FLD_PAT_ID + " INTEGER PRIMARY KEY,"
                + FLD_PAT_TITLE + " TEXT,"
                + FLD_PAT_SHIFTS + " TEXT"
                + ")";

        // Creating Paterns Analysis Table
        String CREATE_PATERNSANAL_TABLE = "CREATE TABLE if not exists "
                + TABLE_PATERNSA
                + "("
                + FLD_PATA_ID + " INTEGER PRIMARY KEY,"
                + FLD_PATA_PARENT + " INTEGER,"
                + FLD_PATA_SHIFT + " INTEGER"
                + ")";

        // Creating Notes Table
        String CREATE_NOTES_TABLE =
                "CREATE TABLE if not exists " + TABLE_NOTES + "("
                        + FLD_PAT_ID + " INTEGER PRIMARY KEY,"
                        + FLD_TITLE + " TEXT,"
                        + FLD_NOTE + " TEXT,"
                        + FLD_DATETIME + " TEXT,"
                        + FLD_PRIORITY + " INTEGER,"
                        + FLD_DELETED + " INTEGER" + ")";

        // Creating Alarms Table
        String CREATE_ALARMS_TABLE =
                "CREATE TABLE if not exists " + TABLE_ALARMS + "("
                        + FLD_AL_ID + " INTEGER PRIMARY KEY,"
                        + FLD_AL_TITLE + " TEXT,"
                        + FLD_AL_DATETIME + " TEXT,"
                        + FLD_AL_FLAGS + " INTEGER,"
                        + FLD_AL_ENABLED + " INTEGER,"
                        + FLD_AL_SHIFT + " INTEGER,"
                        + FLD_AL_CODE + " TEXT,"
                        + FLD_AL_FCOLOR + " INTEGER,"
                        + FLD_AL_BCOLOR + " INTEGER" + ")";

        // Creating Users Table
        String CREATE_USERS_TABLE =
                "CREATE TABLE if not exists " + TABLE_USERS + "("
                        + FLD_PAT_ID + " INTEGER PRIMARY KEY,"
                        + FLD_USER_CONTACTS_ID + " INTEGER,"
                        + FLD_USER_EPON + " TEXT,"
                        + FLD_USER_ONO + " TEXT,"
                        + FLD_USER_TEL + " TEXT,"
                        + FLD_USER_FLAGS + " INTEGER,"
                        + FLD_USER_DELETED + " INTEGER,"
                        + FLD_USER_INT1 + " INTEGER" + ")";

        // The tables carry no REFERENCES clauses, so the order of creation has no effect.
        db.execSQL(CREATE_SHIFTS_TABLE);
        db.execSQL(CREATE_CATEGORIES_TABLE);
        db.execSQL(CREATE_PATERNS_TABLE);
        db.execSQL(CREATE_PATERNSANAL_TABLE);
        db.execSQL(CREATE_NOTES_TABLE);
        db.execSQL(CREATE_ALARMS_TABLE);
        db.execSQL(CREATE_USERS_TABLE);

        // Each block brings a table from an older layout up to date. A column is added only when
        // the LIMIT 0 probe doesn't see it, and a failing ALTER is ignored so the later blocks
        // still run.
        if (!existsColumnInTable(db, TABLE_CATEGORIES, FLD_CAT_FLAGS)) {
            Log.d(">>> UPDATE <<<", FLD_CAT_FLAGS);
            try {
                db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + FLD_CAT_FLAGS + " INTEGER DEFAULT 0;");
            } catch (Exception e) {
                // Do nothing.
            }
        }

        // BStopTime is added in the same step without its own check, so the two break columns are
        // expected to appear together. If BStopTime already existed, its ALTER fails and the empty
        // catch absorbs it.
        if (!existsColumnInTable(db, TABLE_CATEGORIES, FLD_CAT_BSTARTTIME)) {
            Log.d(">>> UPDATE <<<", FLD_CAT_BSTARTTIME);
            try {
                db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + FLD_CAT_BSTARTTIME + " TEXT;");
            } catch (Exception e) {
                // Do nothing.
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + FLD_CAT_BSTOPTIME + " TEXT;");
            } catch (Exception e) {
                // Do nothing.
            }
        }

        // The default of 1 assigns existing categories to user 1, matching getCategory's
        // placeholder UserID of 1.
        if (!existsColumnInTable(db, TABLE_CATEGORIES, FLD_CAT_USERID)) {
            Log.d(">>> UPDATE <<<", FLD_CAT_USERID);
            try {
                db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + FLD_CAT_USERID + " INTEGER DEFAULT 1;");
            } catch (Exception e) {
                // Do nothing.
            }
        }

        // getVersion gives the stored version, which is 0 inside onCreate, so on a new file this
        // runs on an empty Users table and updates nothing. On an old file, every user above Id 1
        // gets Flags 1 and Int1 1. getUserExtraID then sends a user such as Id 3 to user 1's data.
        if(db.getVersion() < 6) {
            ContentValues values = new ContentValues();
            values.put(FLD_USER_FLAGS, 1);
            values.put(FLD_USER_INT1, 1);

            // updating row
            db.update(TABLE_USERS, values, "Id > 1", null);
        }

        // Older Shifts tables gain RealEnd and GoogleId here in the same way as the category
        // columns above.
        if (!existsColumnInTable(db, TABLE_SHIFTS, FLD_REALEND)) {
            Log.d(">>> UPDATE <<<", FLD_REALEND);
            try {
                db.execSQL("ALTER TABLE " + TABLE_SHIFTS + " ADD COLUMN " + FLD_REALEND + " TEXT;");
            } catch (Exception e) {
                // Do nothing.
            }
        }

        if (!existsColumnInTable(db, TABLE_SHIFTS, FLD_GOOGLE_ID)) {
            Log.d(">>> UPDATE <<<", FLD_GOOGLE_ID);
            try {
                // Existing rows get GoogleId 0 from the column default.
                db.execSQL("ALTER TABLE " + TABLE_SHIFTS + " ADD COLUMN " + FLD_GOOGLE_ID + " INTEGER DEFAULT 0;");
            } catch (Exception e) {
                // Do nothing.
            }
        }

        // Inside SQLiteOpenHelper.onCreate, the helper stores DATABASE_VERSION itself after this
        // returns. This call takes effect only when InitDB is called directly, and it is what
        // makes the version-6 block above run at most once.
        db.setVersion(DATABASE_VERSION);
    }

    /**
     * A LIMIT 0 query returns no rows, but its cursor still carries every column name, so
     * getColumnIndex finds the column or gives -1. Any error, such as a missing table, reports
     * false, which leads the caller to try an ALTER whose failure it swallows.
     */
    private static boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);
            int index = mCursor.getColumnIndex(columnToCheck);
            return index != -1;

        } catch (Exception e) {
            Log.d("existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + e.getMessage());
            return false;
        } finally {
            // The finally block closes the cursor on the normal return as well as after an
            // exception.
            if (mCursor != null) mCursor.close();
        }
    }


    /**
     * Runs when the stored version is below DATABASE_VERSION, whatever the gap. Each ALTER is
     * tried unconditionally and a duplicate-column error just ends its own try, so every older
     * version reaches the same column set. It creates no tables and skips the version-6 Users
     * step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + FLD_CAT_FLAGS + " INTEGER DEFAULT 0;");
        } catch (Exception e) {
            // Do nothing.
        }
        try {
            db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + FLD_CAT_BSTARTTIME + " TEXT;");
        } catch (Exception e) {
            // Do nothing.
        }
        try {
            db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + FLD_CAT_BSTOPTIME + " TEXT;");
        } catch (Exception e) {
            // Do nothing.
        }
        try {
            db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + FLD_CAT_USERID + " INTEGER DEFAULT 1;");
        } catch (Exception e) {
            // Do nothing.
        }

        try {
            db.execSQL("ALTER TABLE " + TABLE_SHIFTS + " ADD COLUMN " + FLD_REALEND + " TEXT;");
        } catch (Exception e) {
            // Do nothing.
        }

        try {
            db.execSQL("ALTER TABLE " + TABLE_SHIFTS + " ADD COLUMN " + FLD_GOOGLE_ID + " INTEGER DEFAULT 0;");
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Opening a file stamped with a version above DATABASE_VERSION makes getReadableDatabase or
     * getWritableDatabase throw this. Data methods that catch exceptions then log it and return
     * their empty or default result.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Saves the category sort column under shifts_idx in the private local_settings file. commit
     * writes synchronously, and its success flag is ignored here. A null shiftsOrderBy removes the
     * key, since putString treats null as remove.
     */
    public static void ShiftsSaveIndex(Context context) {
        SharedPreferences settings = context.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor savedFragSettings = settings.edit();
        savedFragSettings.putString("shifts_idx", shiftsOrderBy);
        savedFragSettings.commit();
    }

    /**
     * Restores the category order from a saved value without writing it back. An empty string
     * falls back to StartTime, any other string is used as the ORDER BY text, and a null argument
     * throws NullPointerException at length().
     */
    public static void ShiftsSetOrderby(String order) {
        if (order.length() == 0)
            shiftsOrderBy = FLD_CAT_STARTTIME;
        else
            shiftsOrderBy = order;
    }

    /**
     * Each of the four setters below picks one Categories column and saves it at once through
     * ShiftsSaveIndex.
     */
    public static void ShiftsSetOrderbyId(Context context) {
        shiftsOrderBy = KEY_ID;
        ShiftsSaveIndex(context);
    }

    public static void ShiftsSetOrderbyTitle(Context context) {
        shiftsOrderBy = FLD_CAT_TITLE;
        ShiftsSaveIndex(context);
    }

    public static void ShiftsSetOrderbyCode(Context context) {
        shiftsOrderBy = FLD_CAT_CODE;
        ShiftsSaveIndex(context);
    }

    public static void ShiftsSetOrderbyStartTime(Context context) {
        shiftsOrderBy = FLD_CAT_STARTTIME;
        ShiftsSaveIndex(context);
    }


    /**
     * Saves the notes sort column under notes_idx in the same local_settings file used by
     * ShiftsSaveIndex.
     */
    public static void SaveIndex(Context context) {
        SharedPreferences settings = context.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor savedFragSettings = settings.edit();
        savedFragSettings.putString("notes_idx", orderBy);
        savedFragSettings.commit();
    }


    /**
     * Notes counterpart of ShiftsSetOrderby: an empty string falls back to date_time, and nothing
     * is saved.
     */
    public static void setOrderby(String order) {
        if (order.length() == 0)
            orderBy = FLD_DATETIME;
        else
            orderBy = order;

    }

    /**
     * Each of the four setters below sets orderBy to one notes column and persists it through
     * SaveIndex.
     */
    public static void setOrderbyTitle(Context context) {
        orderBy = FLD_TITLE;
        SaveIndex(context);
    }

    public static void setOrderbyDate(Context context) {
        orderBy = FLD_DATETIME;
        SaveIndex(context);
    }

    public static void setOrderbyPriority(Context context) {
        orderBy = FLD_PRIORITY;
        SaveIndex(context);
    }

    /**
     * Sorting is ascending, so notes with a lower deleted value come first.
     */
    public static void setOrderbyDeleted(Context context) {
        orderBy = FLD_DELETED;
        SaveIndex(context);
    }

    /**
     * No Id is written, so SQLite assigns the next rowid. insert reports a failed row by returning
     * -1 rather than throwing, and that value is dropped; the catch covers errors such as the
     * database failing to open.
     */
    public void addNote(myNote myNote) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(FLD_TITLE, myNote.getTitle());
            values.put(FLD_NOTE, myNote.getNote());
            values.put(FLD_DATETIME, myNote.getDateTime());
            values.put(FLD_PRIORITY, myNote.getPriority());
            values.put(FLD_DELETED, myNote.getDeleted());

            db.insert(TABLE_NOTES, null, values);
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Like addNote, this leaves Id to SQLite and drops insert's return value.
     */
    public void addAlarm(myAlarm myAlarm) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(FLD_AL_TITLE, myAlarm.getTitle());
            values.put(FLD_AL_DATETIME, myAlarm.getDateTime());
            values.put(FLD_AL_FLAGS, myAlarm.getFlags());
            values.put(FLD_AL_ENABLED, myAlarm.getEnabled());
            values.put(FLD_AL_SHIFT, myAlarm.getShift());
            values.put(FLD_AL_CODE, myAlarm.getCode());
            values.put(FLD_AL_FCOLOR, myAlarm.getFColor());
            values.put(FLD_AL_BCOLOR, myAlarm.getBColor());

            db.insert(TABLE_ALARMS, null, values);
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Package-private. Returns null when no note has this Id or when the query fails. The
     * projection order matches the six-argument myNote constructor.
     */
    myNote getNote(int id) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NOTES, new String[]{
                    KEY_ID, FLD_TITLE, FLD_NOTE,
                    FLD_DATETIME, FLD_PRIORITY,
                    FLD_DELETED}, KEY_ID + "=?",
                    new String[]{
                            String.valueOf(id)
                    }, null, null, null, null);
            myNote myNote = null;
            if (cursor != null) {
                if (cursor.moveToFirst())
                    myNote = new myNote(cursor.getInt(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3),
                            cursor.getInt(4), cursor.getInt(5));

                cursor.close();
            }
            return myNote;
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return null;
    }

    /**
     * An empty title lists every note. Otherwise the title is wrapped in % signs and matched with
     * LIKE, which SQLite applies case-insensitively to ASCII letters, and a % or _ typed by the
     * user keeps its wildcard meaning. The order follows orderBy, or SQLite's own order when it is
     * null. A null title throws inside the try, so an empty list is returned.
     */
    public ArrayList<myNote> getAllNotes(String title) {

        ArrayList<myNote> notesList = new ArrayList<>();
        try {
            // looping through all rows and adding to list
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor;
            if (title.length() == 0)
                cursor = db.query(TABLE_NOTES, new String[]{KEY_ID, FLD_TITLE,
                                FLD_NOTE, FLD_DATETIME, FLD_PRIORITY, FLD_DELETED}, null,
                        null, null, null, orderBy, null);
            else {

                // For example "ab" becomes "%ab%", which matches any title containing ab. It is
                // bound as an argument rather than pasted into the SQL.
                title = "%" + title + "%";
                String selection = FLD_TITLE + " LIKE ?";
                String[] args = {title};

                cursor = db.query(TABLE_NOTES, new String[]{KEY_ID, FLD_TITLE,
                                FLD_NOTE, FLD_DATETIME, FLD_PRIORITY, FLD_DELETED}, selection,
                        args, null, null, orderBy, null);
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        myNote myNote = new myNote();
                        myNote.setId(cursor.getInt(0));
                        myNote.setTitle(cursor.getString(1));
                        myNote.setNote(cursor.getString(2));
                        myNote.setDateTime(cursor.getString(3));
                        myNote.setPriority(cursor.getInt(4));
                        myNote.setDeleted(cursor.getInt(5));

                        // Adding note to list
                        notesList.add(myNote);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return notesList;
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return notesList;
    }

    /**
     * Returns the number of rows changed: 1 when a note with this Id exists, and 0 when none does
     * or on error.
     */
    public int updateNote(myNote myNote) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(FLD_TITLE, myNote.getTitle());
            values.put(FLD_NOTE, myNote.getNote());
            values.put(FLD_DATETIME, myNote.getDateTime());
            values.put(FLD_PRIORITY, myNote.getPriority());
            values.put(FLD_DELETED, myNote.getDeleted());

            // updating row
            return db.update(TABLE_NOTES, values, KEY_ID + " = ?",
                    new String[]{
                            String.valueOf(myNote.getId())
                    });
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return 0;
    }

    /**
     * Writes the Id column too, from the id field, while the row is chosen by getId(). Returns the
     * number of rows changed, or 0 on error or when no user has that Id.
     */
    public int updateUser(myUser myUser) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_ID, myUser.id);
            values.put(FLD_USER_CONTACTS_ID, myUser.Contacts_id);
            values.put(FLD_USER_EPON, myUser.Epon);
            values.put(FLD_USER_ONO, myUser.Ono);
            values.put(FLD_USER_TEL, myUser.Tel);
            values.put(FLD_USER_FLAGS, myUser.Flags);
            values.put(FLD_USER_DELETED, myUser.Deleted);
            values.put(FLD_USER_INT1, myUser.Int1);

            // updating row
            return db.update(TABLE_USERS, values, KEY_ID + " = ?",
                    new String[]{
                            String.valueOf(myUser.getId())
                    });
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return 0;
    }

    /**
     * Selects the row by getId() and rewrites every other alarm column. Returns the number of rows
     * changed, or 0 on error.
     */
    public int updateAlarm(myAlarm myAlarm) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(FLD_AL_TITLE, myAlarm.getTitle());
            values.put(FLD_AL_DATETIME, myAlarm.getDateTime());
            values.put(FLD_AL_FLAGS, myAlarm.getFlags());
            values.put(FLD_AL_ENABLED, myAlarm.getEnabled());
            values.put(FLD_AL_SHIFT, myAlarm.getShift());
            values.put(FLD_AL_CODE, myAlarm.getCode());
            values.put(FLD_AL_FCOLOR, myAlarm.getFColor());
            values.put(FLD_AL_BCOLOR, myAlarm.getBColor());

            // updating row
            return db.update(TABLE_ALARMS, values, KEY_ID + " = ?",
                    new String[]{
                            String.valueOf(myAlarm.getId())
                    });
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return 0;
    }

    /**
     * Deleting an Id that doesn't exist changes nothing and raises no error.
     */
    public void deleteNote(int id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_NOTES, KEY_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Same behavior as deleteNote, applied to the Alarms table.
     */
    public void deleteAlarm(int id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_ALARMS, KEY_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Counts by loading every row into a cursor and reading getCount. There is no try, so a
     * database error reaches the caller; the same holds for getAlarmsCount, getShiftsCount,
     * getPaternsCount and getPaternsAnalCount.
     */
    public int getNotesCount() {
        String countQuery = "SELECT  * FROM " + TABLE_NOTES;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getAlarmsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_ALARMS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The same count as getNotesCount, except that an error is logged and 0 is returned.
     */
    public int getUsersCount() {
        try {
            String countQuery = "SELECT  * FROM " + TABLE_USERS;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return 0;
    }

    /**
     * Unlike the other inserts, this writes the caller's Id, because users are addressed by fixed
     * Ids such as 1 to 10 in FillUserList. A user with an Id already present makes insert return
     * -1 and leaves the existing row untouched.
     */
    public void addUser(myUser myUser) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_ID, myUser.id);
            values.put(FLD_USER_CONTACTS_ID, myUser.Contacts_id);
            values.put(FLD_USER_EPON, myUser.Epon);
            values.put(FLD_USER_ONO, myUser.Ono);
            values.put(FLD_USER_TEL, myUser.Tel);
            values.put(FLD_USER_FLAGS, myUser.Flags);
            values.put(FLD_USER_DELETED, myUser.Deleted);
            values.put(FLD_USER_INT1, myUser.Int1);

            // Inserting Row
            db.insert(TABLE_USERS, null, values);
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Nothing here prevents two rows with the same Hmer and UserId. getShiftByDate then returns
     * whichever of them SQLite yields first.
     */
    public void addShift(myShift myShift) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FLD_USERID, myShift.UserId);
            values.put(FLD_HMER, myShift.Hmer);
            values.put(FLD_SHIFT, myShift.Shift);
            values.put(FLD_STARTSTOP, myShift.StartStopTime);
            values.put(FLD_HOURS, myShift.Hours);
            values.put(FLD_FLAGS, myShift.Flags);
            values.put(FLD_SXOLIA, myShift.Sxolia);
            values.put(FLD_REALEND, myShift.RealEnd);
            values.put(FLD_GOOGLE_ID, myShift.GoogleId);

            // Inserting Row
            db.insert(TABLE_SHIFTS, null, values);
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Id is left to SQLite. getCategory, updateCategory and deleteCategory later address the row
     * by that assigned Id.
     */
    public void addCategory(myCategory myCategory) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(FLD_CAT_TITLE, myCategory.Title);
            values.put(FLD_CAT_CODE, myCategory.Code);
            values.put(FLD_CAT_HOURS, myCategory.Hours);
            values.put(FLD_CAT_FCOLOR, myCategory.FColor);
            values.put(FLD_CAT_BCOLOR, myCategory.BColor);
            values.put(FLD_CAT_STARTTIME, myCategory.StartTime);
            values.put(FLD_CAT_STOPTIME, myCategory.StopTime);
            values.put(FLD_CAT_FLAGS, myCategory.Flags);
            values.put(FLD_CAT_BSTARTTIME, myCategory.BStartTime);
            values.put(FLD_CAT_BSTOPTIME, myCategory.BStopTime);
            values.put(FLD_CAT_USERID, myCategory.UserID);

            // Inserting Row
            db.insert(TABLE_CATEGORIES, null, values);

        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Title and the Shifts text are stored as given; the new row's Id comes from SQLite.
     */
    public void addPatern(myPatern myPatern) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(FLD_PAT_TITLE, myPatern.Title);
            values.put(FLD_PAT_SHIFTS, myPatern.Shifts);

            // Inserting Row
            db.insert(TABLE_PATERNS, null, values);

        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Stores one entry under the pattern given by Parent; getAllPaternsAnal reads such entries
     * back by that value.
     */
    public void addPaternAnal(myPaternAnal myPaternAnal) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(FLD_PATA_PARENT, myPaternAnal.Parent);
            values.put(FLD_PATA_SHIFT, myPaternAnal.Shift);

            // Inserting Row
            db.insert(TABLE_PATERNSA, null, values);
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Reads the whole table ordered by Id and keeps the rows whose Parent equals parent. They are
     * appended to the caller's list without clearing it, so a parent with no entries leaves the
     * list as it was.
     */
    public void getAllPaternsAnal(ArrayList<myPaternAnal> paternsAList, int parent) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_PATERNSA, new String[]{
                            FLD_PAT_ID, FLD_PATA_PARENT, FLD_PATA_SHIFT},
                    null,
                    null, null, null, KEY_ID, null);

            if (cursor.moveToFirst()) {
                do {
                    myPaternAnal myPaternAnal = new myPaternAnal(cursor.getInt(0),
                            cursor.getInt(1), cursor.getInt(2));
                    // Adding entries of this parent to list
                    if (parent == cursor.getInt(1))
                        paternsAList.add(myPaternAnal);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Unlike most readers here this has no try. An unknown id returns null.
     */
    public myShift getShift(int id) {
        myShift myShift = null;

        SQLiteDatabase db = this.getReadableDatabase();
        // The projection order must match the ten-argument myShift constructor: Id, UserId, Hmer,
        // Shift, StartStopTime, Hours, Flags, Sxolia, RealEnd, GoogleId. Every shift reader here
        // uses the same list.
        Cursor cursor = db.query(TABLE_SHIFTS, new String[]{
                        KEY_ID, FLD_USERID, FLD_HMER, FLD_SHIFT, FLD_STARTSTOP,
                        FLD_HOURS, FLD_FLAGS, FLD_SXOLIA, FLD_REALEND, FLD_GOOGLE_ID},
                KEY_ID + " = ?", new String[]{String.valueOf(id)}, null, null,
                FLD_HMER);
        if (cursor != null) {
            if (cursor.moveToFirst())
                myShift = new myShift(cursor.getInt(0),
                        cursor.getInt(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getString(4),
                        cursor.getInt(5), cursor.getInt(6),
                        cursor.getString(7), cursor.getString(8), cursor.getLong(9));

            cursor.close();
        }

        return myShift;
    }

    /**
     * Joins the DateTime of every enabled alarm for this category with newlines, in DateTime
     * order. For example, enabled rows a and b plus one disabled row give "a\nb", and no enabled
     * rows give "". On error, whatever was joined so far is returned.
     */
    public String getAlarmByCategory(int shiftcode) {

        String result = "";
        try {
            SQLiteDatabase db;
            db = this.getReadableDatabase();

            String selection = FLD_AL_SHIFT + " = ?";
            String[] args = {String.valueOf(shiftcode)};

            Cursor cursor = db.query(TABLE_ALARMS, new String[]{
                            FLD_AL_ID, FLD_AL_TITLE,
                            FLD_AL_DATETIME, FLD_AL_FLAGS,
                            FLD_AL_ENABLED, FLD_AL_SHIFT,
                            FLD_AL_CODE, FLD_AL_FCOLOR,
                            FLD_AL_BCOLOR},
                    selection, args, null, null,
                    FLD_AL_DATETIME, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        myAlarm myAlarm = new myAlarm(cursor.getInt(0),
                                cursor.getString(1), cursor.getString(2),
                                cursor.getInt(3), cursor.getInt(4),
                                cursor.getInt(5), cursor.getString(6),
                                cursor.getInt(7), cursor.getInt(8));

                        // The newline is added before each value except the first, so the result
                        // never ends with a separator.
                        if (myAlarm.enabled == 1) {
                            // Adding to list
                            if (result.length() > 0)
                                result += "\n";
                            result += myAlarm.datetime;
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return result;
    }

    /**
     * Returns the first enabled alarm whose DateTime equals datetime and whose category is today's
     * shift for user 1, or null when there is none. The database is opened outside the try, so a
     * failure to open reaches the caller.
     */
    public myAlarm getAlarmByTime(String datetime) {
        myAlarm myAlarm = null;
        myShift tmpShift;
        myAlarm tmpAlarm;

        SQLiteDatabase db;
        db = this.getReadableDatabase();

        try {
            String selection = FLD_AL_DATETIME + " = ?";
            String[] args = {datetime};

            Cursor cursor = db.query(TABLE_ALARMS, new String[]{FLD_AL_ID, FLD_AL_TITLE,
                            FLD_AL_DATETIME, FLD_AL_FLAGS, FLD_AL_ENABLED, FLD_AL_SHIFT,
                            FLD_AL_CODE, FLD_AL_FCOLOR, FLD_AL_BCOLOR}, selection,
                    args, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        tmpAlarm = new myAlarm(cursor.getInt(0),
                                cursor.getString(1), cursor.getString(2),
                                cursor.getInt(3), cursor.getInt(4),
                                cursor.getInt(5), cursor.getString(6),
                                cursor.getInt(7), cursor.getInt(8));

                        if (tmpAlarm.enabled == 1) {
                            // Calendar.MONTH counts from 0, so 1 is added to give the 1-based
                            // month that getShiftByDate expects.
                            Calendar cal = Calendar.getInstance();
                            int year = cal.get(Calendar.YEAR);
                            int month = cal.get(Calendar.MONTH) + 1;
                            int day = cal.get(Calendar.DAY_OF_MONTH);
                            // The user is fixed to 1 here. The lookup repeats for each enabled row
                            // and gives the same shift each time.
                            tmpShift = getShiftByDate(day, month, year, 1);

                            if (tmpShift != null) {
                                if (tmpShift.Shift == tmpAlarm.shift) {
                                    myAlarm = tmpAlarm;
                                    break;
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }

        return myAlarm;
    }

    /**
     * Looks up the shift of one user on one day, or returns null when there is none or the query
     * fails. month and day are 1-based.
     */
    public myShift getShiftByDate(int day, int month, int year, int userId) {
        myShift myShift = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selection = FLD_HMER + " = ? AND " + FLD_USERID + " = ?";
            // The year is padded to four digits, then the month and day to two each, so month 3
            // and day 5 end the key in 0305. This is the same text that Hmer holds.
            String date = String.format("%04d", year)
                    + String.format("%02d", month)
                    + String.format("%02d", day);
            String[] args = {date, String.valueOf(userId)};
            Cursor cursor = db.query(TABLE_SHIFTS, new String[]{
                            KEY_ID, FLD_USERID, FLD_HMER, FLD_SHIFT, FLD_STARTSTOP,
                            FLD_HOURS, FLD_FLAGS, FLD_SXOLIA, FLD_REALEND, FLD_GOOGLE_ID}, selection,
                    args, null, null, null, null);
            if (cursor != null) {
                try {
                    // moveToFirst on an empty cursor returns false without error. The getCount
                    // check keeps the getters away from a cursor with no row.
                    cursor.moveToFirst();

                    // There is a shift for this date
                    if (cursor.getCount() != 0) {
                        myShift = new myShift(
                                cursor.getInt(0), cursor.getInt(1),
                                cursor.getString(2), cursor.getInt(3),
                                cursor.getString(4), cursor.getInt(5),
                                cursor.getInt(6), cursor.getString(7),
                                cursor.getString(8), cursor.getLong(9));
                    }
                } catch (Exception e) {
                    // Uses the static mContext, not a caller's context, to report a row that
                    // couldn't be read.
                    Toast.makeText(mContext, "Database " + mContext.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    Log.e("DbHandler", e.toString());
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return myShift;
    }

    /**
     * Returns the Id whose shift data should stand for this user, defaulting to 1 when the user is
     * missing or the query fails. A user with Flags bit 1 clear maps to itself. With the bit set,
     * a nonzero Int1 is returned and a Toast says another user's data is used, while Int1 of 0
     * maps back to UserID. For example, user 3 with Flags 1 and Int1 1 gives 1.
     */
    public int getUserExtraID(Context context, int UserID) {
        int result = 1;
        myUser testUser;

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            testUser = new myUser(-1, -1, "", "", "", 0, 0, 0);

            String selection = FLD_USER_ID + " = ?";
            String[] args = {String.valueOf(UserID)};

            Cursor cursor = db.query(TABLE_USERS, new String[]{
                            FLD_USER_ID, FLD_USER_CONTACTS_ID, FLD_USER_EPON, FLD_USER_ONO,
                            FLD_USER_TEL, FLD_USER_FLAGS, FLD_USER_DELETED, FLD_USER_INT1},
                    selection, args, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    testUser = new myUser(cursor.getInt(0),
                            cursor.getInt(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4),
                            cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
                    if ((testUser.Flags & 1) != 1)
                        result = UserID;
                    else
                        if (testUser.Int1 != 0) {
                            result = testUser.Int1;
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.use_data_another_user),
                                    Toast.LENGTH_SHORT).show();
                        } else
                            result = UserID;

                }

                cursor.close();
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }

        return result;
    }

    /**
     * Each entry calls getUser twice, which makes twenty queries. A missing user comes back as
     * getUser's placeholder with empty names, so its entry is a single space.
     */
    public void FillUserList(Context parent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
        ShowColleagues = prefs.getBoolean("ShowColleagues", false);
        myUserList[0] = (getUser(1).Epon + " " + getUser(1).Ono);
        myUserList[1] = (getUser(2).Epon + " " + getUser(2).Ono);
        myUserList[2] = (getUser(3).Epon + " " + getUser(3).Ono);
        myUserList[3] = (getUser(4).Epon + " " + getUser(4).Ono);
        myUserList[4] = (getUser(5).Epon + " " + getUser(5).Ono);
        myUserList[5] = (getUser(6).Epon + " " + getUser(6).Ono);
        myUserList[6] = (getUser(7).Epon + " " + getUser(7).Ono);
        myUserList[7] = (getUser(8).Epon + " " + getUser(8).Ono);
        myUserList[8] = (getUser(9).Epon + " " + getUser(9).Ono);
        myUserList[9] = (getUser(10).Epon + " " + getUser(10).Ono);
    }

    /**
     * Returns the category with this Id, or a placeholder with id -1, empty texts and UserID 1
     * when there is none or the query fails. Callers such as the CSV export test id against -1
     * instead of null.
     */
    public myCategory getCategory(int id) {
        myCategory myCategory;
        myCategory = new myCategory(-1, "", "", 0, 0, 0, "", "", 0, "", "", 1);

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selection = KEY_ID + " = ?";
            String[] args = {String.valueOf(id)};

            Cursor cursor = db.query(TABLE_CATEGORIES, new String[]{
                            KEY_ID, FLD_CAT_TITLE, FLD_CAT_CODE, FLD_CAT_HOURS,
                            FLD_CAT_FCOLOR, FLD_CAT_BCOLOR,
                            FLD_CAT_STARTTIME, FLD_CAT_STOPTIME, FLD_CAT_FLAGS,
                            FLD_CAT_BSTARTTIME, FLD_CAT_BSTOPTIME, FLD_CAT_USERID},
                    selection, args, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    myCategory = new myCategory(cursor.getInt(0), cursor.getString(1),
                            cursor.getString(2), cursor.getInt(3),
                            cursor.getInt(4), cursor.getInt(5),
                            cursor.getString(6), cursor.getString(7),
                            cursor.getInt(8), cursor.getString(9),
                            cursor.getString(10), cursor.getInt(11));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }

        return myCategory;
    }

    /**
     * Returns the user with this Id, or a placeholder with id -1 and empty names when there is
     * none or the query fails, so callers never get null.
     */
    public myUser getUser(int id) {
        myUser myUser = new myUser(-1, -1, "", "", "", 0, 0, 0);

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selection = KEY_ID + " = ?";
            String[] args = {String.valueOf(id)};

            Cursor cursor = db.query(TABLE_USERS, new String[]{
                            KEY_ID, FLD_USER_CONTACTS_ID, FLD_USER_EPON, FLD_USER_ONO,
                            FLD_USER_TEL, FLD_USER_FLAGS, FLD_USER_DELETED, FLD_USER_INT1},
                    selection, args, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    myUser = new myUser(cursor.getInt(0), cursor.getInt(1),
                            cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getInt(7));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }

        return myUser;
    }

    /**
     * Appends to the caller's list the shifts of all users whose Sxolia holds text, in day order.
     * There is no try, so a database error reaches the caller.
     */
    public void getAllShiftsWithComments(ArrayList<myShift> shiftsList) {

        // looping through all rows and adding to list
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_SHIFTS, new String[]{KEY_ID, FLD_USERID, FLD_HMER, FLD_SHIFT, FLD_STARTSTOP,
                        FLD_HOURS, FLD_FLAGS, FLD_SXOLIA, FLD_REALEND, FLD_GOOGLE_ID}, FLD_SXOLIA + " IS NOT NULL AND " + FLD_SXOLIA + " != ?", new String[]{""},
                null, null, FLD_HMER, null);
        if (cursor.moveToFirst()) {
            do {
                // Adding shift to list
                shiftsList.add(new myShift(cursor.getInt(0),
                        cursor.getInt(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getString(4),
                        cursor.getInt(5), cursor.getInt(6),
                        cursor.getString(7), cursor.getString(8), cursor.getLong(9)));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Filters in Java rather than in SQL. getInt reads the UserId text, so a stored "1" compares
     * equal to 1. Rows are appended in day order across the whole table.
     */
    public void getAllUser1Shifts(ArrayList<myShift> shiftsList) {
        try {
            // looping through all rows and adding to list
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_SHIFTS, new String[]{
                            KEY_ID, FLD_USERID, FLD_HMER, FLD_SHIFT, FLD_STARTSTOP,
                            FLD_HOURS, FLD_FLAGS, FLD_SXOLIA, FLD_REALEND, FLD_GOOGLE_ID},
                    null, null, null, null, FLD_HMER, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(1) == 1)
                        // Adding shift to list
                        shiftsList.add(new myShift(
                                cursor.getInt(0), cursor.getInt(1),
                                cursor.getString(2), cursor.getInt(3),
                                cursor.getString(4), cursor.getInt(5),
                                cursor.getInt(6), cursor.getString(7),
                                cursor.getString(8), cursor.getLong(9)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Appends every shift of every user in day order. Like getAllShiftsWithComments, it has no
     * try.
     */
    public void getAllshifts(ArrayList<myShift> shiftsList) {
        // looping through all rows and adding to list
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_SHIFTS, new String[]{
                KEY_ID, FLD_USERID, FLD_HMER, FLD_SHIFT, FLD_STARTSTOP,
                FLD_HOURS, FLD_FLAGS, FLD_SXOLIA, FLD_REALEND, FLD_GOOGLE_ID}, null, null, null, null,
                FLD_HMER, null);
        if (cursor.moveToFirst()) {
            do {
                // Adding shift to list
                shiftsList.add(new myShift(cursor.getInt(0),
                        cursor.getInt(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getString(4),
                        cursor.getInt(5), cursor.getInt(6),
                        cursor.getString(7), cursor.getString(8), cursor.getLong(9)));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * A UserID of -1 takes categories of every user; any other value keeps only rows whose UserId
     * column matches. Rows come in shiftsOrderBy order and are appended to the caller's list.
     */
    public void getAllCategories(ArrayList<myCategory> catList, int UserID) {

        try {
            // looping through all rows and adding to list
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_CATEGORIES, new String[]{
                            KEY_ID, FLD_CAT_TITLE, FLD_CAT_CODE, FLD_CAT_HOURS, FLD_CAT_FCOLOR,
                            FLD_CAT_BCOLOR, FLD_CAT_STARTTIME, FLD_CAT_STOPTIME, FLD_CAT_FLAGS,
                            FLD_CAT_BSTARTTIME, FLD_CAT_BSTOPTIME, FLD_CAT_USERID},
                    null, null, null, null, shiftsOrderBy, null);
            if (cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    do {
                        myCategory mCategory = new myCategory(cursor.getInt(0),
                                cursor.getString(1), cursor.getString(2),
                                cursor.getInt(3), cursor.getInt(4),
                                cursor.getInt(5), cursor.getString(6),
                                cursor.getString(7), cursor.getInt(8),
                                cursor.getString(9), cursor.getString(10),
                                cursor.getInt(11));

                        // Adding category to list
                        if (UserID == -1)
                            catList.add(mCategory);
                        else if (UserID == cursor.getInt(11))
                            catList.add(mCategory);

                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Appends every user row, placeholders excluded, in Id order; errors are logged and leave the
     * list as filled so far.
     */
    public void getAllUsers(ArrayList<myUser> usersList) {

        try {
            // looping through all rows and adding to list
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_USERS, new String[]{
                            KEY_ID, FLD_USER_CONTACTS_ID, FLD_USER_EPON, FLD_USER_ONO, FLD_USER_TEL,
                            FLD_USER_FLAGS, FLD_USER_DELETED, FLD_USER_INT1},
                    null, null, null, null, KEY_ID, null);

            if (cursor.moveToFirst()) {
                do {
                    // Adding user to list
                    usersList.add(new myUser(cursor.getInt(0),
                            cursor.getInt(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4),
                            cursor.getInt(5), cursor.getInt(6), cursor.getInt(7)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Returns every alarm in DateTime text order, or an empty list when the query fails.
     */
    public ArrayList<myAlarm> getAllAlarms(String title) {

        ArrayList<myAlarm> alarmsList = new ArrayList<>();
        try {
            // looping through all rows and adding to list
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_ALARMS, new String[]{
                            FLD_AL_ID, FLD_AL_TITLE, FLD_AL_DATETIME,
                            FLD_AL_FLAGS, FLD_AL_ENABLED,
                            FLD_AL_SHIFT, FLD_AL_CODE,
                            FLD_AL_FCOLOR,
                            FLD_AL_BCOLOR},
                    null, null, null, null, FLD_AL_DATETIME, null);

            if (cursor.moveToFirst()) {
                do {
                    // Adding alarm to list
                    alarmsList.add(new myAlarm(cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4),
                            cursor.getInt(5), cursor.getString(6),
                            cursor.getInt(7), cursor.getInt(8)));

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return alarmsList;

    }

    /**
     * Matches the row by myShift.id and rewrites every other column, including Hmer and UserId, so
     * an update can move a shift to another day or user. Returns the rows changed, or 0.
     */
    public int updateShift(myShift myShift) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FLD_USERID, myShift.UserId);
            values.put(FLD_HMER, myShift.Hmer);
            values.put(FLD_SHIFT, myShift.Shift);
            values.put(FLD_STARTSTOP, myShift.StartStopTime);
            values.put(FLD_HOURS, myShift.Hours);
            values.put(FLD_FLAGS, myShift.Flags);
            values.put(FLD_SXOLIA, myShift.Sxolia);
            values.put(FLD_REALEND, myShift.RealEnd);
            values.put(FLD_GOOGLE_ID, myShift.GoogleId);

            // updating row
            return db.update(TABLE_SHIFTS, values, KEY_ID + " = ?",
                    new String[]{
                            String.valueOf(myShift.id)
                    });
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return 0;
    }

    /**
     * Matches by myCategory.id and rewrites every other column. Returns 1 when the row exists, and
     * 0 when it doesn't or on error.
     */
    public int updateCategory(myCategory myCategory) {
        try {
            SQLiteDatabase db;
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FLD_CAT_TITLE, myCategory.Title);
            values.put(FLD_CAT_CODE, myCategory.Code);
            values.put(FLD_CAT_HOURS, myCategory.Hours);
            values.put(FLD_CAT_FCOLOR, myCategory.FColor);
            values.put(FLD_CAT_BCOLOR, myCategory.BColor);
            values.put(FLD_CAT_STARTTIME, myCategory.StartTime);
            values.put(FLD_CAT_STOPTIME, myCategory.StopTime);
            values.put(FLD_CAT_FLAGS, myCategory.Flags);
            values.put(FLD_CAT_BSTARTTIME, myCategory.BStartTime);
            values.put(FLD_CAT_BSTOPTIME, myCategory.BStopTime);
            values.put(FLD_CAT_USERID, myCategory.UserID);

            // updating row
            return db.update(TABLE_CATEGORIES, values, KEY_ID + " = ?",
                    new String[]{
                            String.valueOf(myCategory.id)
                    }
            );
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
        return 0;
    }

    /**
     * Only Shift gets a new value. Id is written with its own value and Parent is left out, so the
     * entry stays under the same pattern.
     */
    public int updatePaternAnal(int id, int shift) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ID, id);
            values.put(FLD_PATA_SHIFT, shift);

            // updating row
            return db.update(TABLE_PATERNSA, values, KEY_ID + " = ?",
                    new String[]{
                            String.valueOf(id)
                    });
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }

        return 0;
    }

    /**
     * month is 1-based. A value outside 1 to 12 returns 1, so loops built on it run once.
     */
    public int GetMaxDays(int month, int year) {
        int days = 1;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                days = 31;
                break;

            case 2:
                // && binds tighter than ||, so a year divisible by 4 but not by 100 gets 29. A
                // year divisible by 100 but not by 400 gets 28, and one divisible by 400 gets 29.
                if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0))
                    days = 29;
                else
                    days = 28;
                break;

            case 4:
            case 6:
            case 9:
            case 11:
                days = 30;
                break;

            default:
                break;
        }
        return days;
    }

    /**
     * Removes a single shift row by Id; an unknown Id is a no-op.
     */
    public void deleteShift(int id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_SHIFTS, KEY_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }

    }

    /**
     * Deletes one day key at a time for days 1 to GetMaxDays, which is 28 statements for February
     * in a non-leap year. There is no shared transaction, so an error partway leaves the earlier
     * days already deleted.
     */
    public void deleteMonth(int userId, int month, int year) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            for (int index = 1; index <= GetMaxDays(month, year); index++) {
                String date = String.format("%04d", year)
                        + String.format("%02d", month)
                        + String.format("%02d", index);
                db.delete(TABLE_SHIFTS, FLD_HMER + " = ? AND " + FLD_USERID + " = ?",
                        new String[]{date, String.valueOf(userId)});
            }
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Shifts and alarms that hold this category's Id are left as they are. getCategory then
     * returns its placeholder for them, which the CSV export writes as empty columns.
     */
    public void deleteCategory(int id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_CATEGORIES, KEY_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    /**
     * Deletes one pattern entry by its own Id; other entries under the same Parent remain.
     */
    public void deletePaternAnal(int id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_PATERNSA, KEY_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }
    }

    public int getShiftsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_SHIFTS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * A UserID of -1 counts every category; otherwise only that user's. The int is pasted into the
     * SQL as text.
     */
    public int getCategoriesCount(int UserID) {
        try {
            String countQuery;
            if (UserID == -1)
                countQuery = "SELECT  * FROM " + TABLE_CATEGORIES;
            else
                countQuery = "SELECT  * FROM " + TABLE_CATEGORIES + " WHERE " +
                        FLD_CAT_USERID + " = " + String.valueOf(UserID);

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            Log.e("DBHandler", "Error:" + e.toString());
        }

        return 0;
    }

    public int getPaternsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_PATERNS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getPaternsAnalCount() {
        String countQuery = "SELECT  * FROM " + TABLE_PATERNSA;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * month is 1-based, so month 3 reads months[2], the locale's name for the third month. months
     * is null until exportDatabaseToCSV has run.
     */
    public String getFullDate(int day, int month, int year) {
        return String.valueOf(day) + " " + months[month - 1] + " " + String.valueOf(year);
    }

    /**
     * Unlike the rest of this helper, month here is 0-based, as Calendar.MONTH expects. The result
     * is a Calendar day constant, from SUNDAY (1) to SATURDAY (7). The current time of day carries
     * over but doesn't change the weekday.
     */
    public int getFirstDay(int month, int year) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Writes one CSV line per day of the given month, with a 1-based month, for UserID into
     * directory. Returns true only when every line was written, and false when external storage
     * isn't mounted or an exception occurs.
     */
    public boolean exportDatabaseToCSV(Context context, int month, int year, int UserID, String directory) {

        DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // These arrays are indexed by the Calendar day constants 1 to 7, with index 0 empty, which
        // is why currentDay can index weekdaysF directly.
        weekdays = new DateFormatSymbols().getShortWeekdays();
        months = new DateFormatSymbols().getMonths();
        weekdaysF = new DateFormatSymbols().getWeekdays();

        // The 1-based month is turned into the 0-based value getFirstDay needs.
        int currentDay = getFirstDay(month - 1, year);

        boolean result = false;
        PrintWriter csvWriter = null;
        String state = Environment.getExternalStorageState();

        // Without mounted external storage the method writes nothing and returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            try {
                // The month is not zero-padded, so month 3 gives year_3_work_shifts.csv.
                // createNewFile does nothing when the file exists, and FileWriter then empties it.
                File file = new File(directory, String.valueOf(year) + "_" + String.valueOf(month) + "_work_shifts.csv");
                file.createNewFile();
                csvWriter = new PrintWriter(new FileWriter(file));

                // header row
                csvWriter.println(","
                        + context.getResources().getString(R.string.short_code) + ","
                        + context.getResources().getString(R.string.title) + ","
                        + context.getResources().getString(R.string.starttime) + ","
                        + context.getResources().getString(R.string.stoptime) + ","
                        + context.getResources().getString(R.string.shift_break) + ",,"
                        + context.getResources().getString(R.string.sxolia) + ","
                        + context.getResources().getString(R.string.real_end));

                // Every line has nine fields: day, code, title, start, stop, break start, break
                // stop, comments and real end. Each branch below adds separators to keep that
                // count.
                for (int index = 1; index <= GetMaxDays(month, year); index++) {
                    // The first field is the locale's full weekday name followed by getFullDate's
                    // day, month name and year.
                    String row = weekdaysF[currentDay] + " " + getFullDate(index, month, year) + ",";

                    // Advances the weekday for the next day, wrapping from SATURDAY (7) back to
                    // SUNDAY (1).
                    currentDay++;
                    if (currentDay > Calendar.SATURDAY) currentDay = Calendar.SUNDAY;

                    myShift myShift = getShiftByDate(index, month, year, UserID);
                    if (myShift != null) {
                        myCategory myCategory = getCategory(myShift.Shift);
                        if (myCategory.id != -1) {
                            row += myCategory.Code + "," + myCategory.Title + ",";
                            // A category running from 00:00 to 23:59 counts as all-day, so its
                            // start and stop fields are left empty.
                            if (myCategory.StartTime.equals("00:00") && myCategory.StopTime.equals("23:59"))
                                row += ",,";
                            else
                                row += myCategory.StartTime + "," + myCategory.StopTime + ",";

                            // Only a category with Flags bit 2 set gets its break times written;
                            // any other leaves both break fields empty.
                            if ((myCategory.Flags & 2) == 2) {
                                row = row + myCategory.BStartTime + "," + myCategory.BStopTime + ",";
                            } else {
                                row += ",,";
                            }
                        } else {
                            // A shift whose category no longer exists keeps six empty fields,
                            // followed by its own comments and real end.
                            row += ",,,,,,";
                        }

                        // String concatenation writes a null Sxolia or RealEnd as the text null.
                        row += myShift.Sxolia + "," + myShift.RealEnd;
                    } else {
                        // A day with no shift for UserID gets eight empty fields after the date.
                        row += ",,,,,,,";
                    }
                    csvWriter.println(row);
                }

                // Reached only after the last day, so an exception in any lookup or write leaves
                // the result false.
                result = true;

            } catch (Exception ex) {
                // The writer is closed here and again in finally; closing a PrintWriter twice has
                // no further effect.
                if (csvWriter != null) {
                    csvWriter.close();
                }
            } finally {
                if (csvWriter != null) {
                    csvWriter.close();
                }
            }

        }
        return result;
    }

    public void exportDatabaseToXML() {

    }

}
