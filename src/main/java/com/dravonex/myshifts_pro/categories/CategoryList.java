/*
 * Shows the current user's shift categories in a list and sends each tap either to an editor or
 * back to the screen that asked for a choice. onCreate opens the database and reads the user id
 * from preferences, then from intent extras, mapping it through getUserExtraID. It then sets the
 * title and user button, applies the saved sort order and fills the list through UpdateMyList.
 * When select_record arrives in the extras, a tap returns the category's fields as the result and
 * finishes; otherwise it opens CategoryEditor with request code 1. The user button starts
 * UsersList with request code 2, whose result switches the user, and every pause broadcasts an
 * update to seven home-screen widget classes.
 */
package com.dravonex.myshifts_pro.categories;

import android.app.ActionBar;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.Widget1;
import com.dravonex.myshifts_pro.Widget2;
import com.dravonex.myshifts_pro.Widget2_line;
import com.dravonex.myshifts_pro.Widget3;
import com.dravonex.myshifts_pro.Widget3_line;
import com.dravonex.myshifts_pro.Widget4;
import com.dravonex.myshifts_pro.Widget4_line;
import com.dravonex.myshifts_pro.alarms.Alarm_Editor;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.paterns.PaternList;
import com.dravonex.myshifts_pro.shifts.ShiftEditor;
import com.dravonex.myshifts_pro.users.UsersList;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Handles its own list taps as the ListView's item click listener, so each row tap lands in
 * onItemClick below.
 */
public class CategoryList extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Static, so one list is shared by every instance of this screen; UpdateMyList empties and
     * refills it, and the adapter and DoCategoryEditor both read this same list by index.
     */
    static ArrayList<myCategory> myCategories = new ArrayList<>();
    public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
    /**
     * Offset between a ListView position and an index into myCategories; with 0 a position maps
     * straight to an index, and onItemClick ignores positions below it.
     */
    public int UseHeader = 0;
    public CheckBox category_checkbox;
    DBHandler_Shifts db_shifts;
    /**
     * First visible row, read before the adapter is replaced and restored afterwards so a refresh
     * keeps the scroll place.
     */
    public int ScrollPos;
    public int SavedPos;
    public String orderBy;
    public String ActivityCaller;
    int UserID;
    /**
     * Passed back unchanged to the calling screen in selection mode; stays 1 when the extras do
     * not carry it.
     */
    public int multi;
    /**
     * select_record puts the screen in selection mode; multiSelect decides between multiple and
     * single choice mode in UpdateMyList.
     */
    public boolean select_record, multiSelect;

    /**
     * One slot per user id 1 to 10, stored at index id minus 1 and filled by FillUserList.
     */
    CharSequence[] myUserList = new CharSequence[10];

    ActionBar actionBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped by LocaleHelper before the activity uses it, so resources such as
        // the title strings resolve through whatever LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    //region UpdateActionBar()
    void UpdateActionBar(String moreTitle) {
        // User names are reloaded each time, so a user renamed elsewhere shows the current name.
        // The subtitle reads slot UserID - 1, for example user 3 reads slot 2, so UserID must lie
        // between 1 and 10.
        FillUserList();
        ActionBar bar = getActionBar();
        String sTitle;

        if (bar != null) {
            // With an empty moreTitle the title is the app name followed by a single trailing
            // space.
            sTitle = getResources().getString(R.string.app_name) + " " + moreTitle;
            bar.setTitle(sTitle);
            bar.setSubtitle(myUserList[UserID - 1]);
        }
    }
    //endregion

    void FillUserList() {
        // Each slot becomes the user's Epon and Ono joined by a space, with getUser called twice
        // for every user.
        myUserList[0] = db_shifts.getUser(1).Epon + " " + db_shifts.getUser(1).Ono;
        myUserList[1] = db_shifts.getUser(2).Epon + " " + db_shifts.getUser(2).Ono;
        myUserList[2] = db_shifts.getUser(3).Epon + " " + db_shifts.getUser(3).Ono;
        myUserList[3] = db_shifts.getUser(4).Epon + " " + db_shifts.getUser(4).Ono;
        myUserList[4] = db_shifts.getUser(5).Epon + " " + db_shifts.getUser(5).Ono;
        myUserList[5] = db_shifts.getUser(6).Epon + " " + db_shifts.getUser(6).Ono;
        myUserList[6] = db_shifts.getUser(7).Epon + " " + db_shifts.getUser(7).Ono;
        myUserList[7] = db_shifts.getUser(8).Epon + " " + db_shifts.getUser(8).Ono;
        myUserList[8] = db_shifts.getUser(9).Epon + " " + db_shifts.getUser(9).Ono;
        myUserList[9] = db_shifts.getUser(10).Epon + " " + db_shifts.getUser(10).Ono;
    }

    //region UpdateWidget()
    void UpdateWidget() {
        // Widget 1
        Intent intent = new Intent(this, Widget1.class);
        // Each widget provider gets an ACTION_APPWIDGET_UPDATE broadcast carrying the ids of all
        // its placed instances, so its update handler redraws them; the same four steps repeat for
        // every widget class below.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget1.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // Widget 2
        intent = new Intent(this, Widget2.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget2.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // Widget 3
        intent = new Intent(this, Widget3.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget3.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // Widget 4
        intent = new Intent(this, Widget4.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget4.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // Widget 2_line
        intent = new Intent(this, Widget2_line.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget2_line.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // Widget 3_line
        intent = new Intent(this, Widget3_line.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget3_line.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // Widget 4_line
        intent = new Intent(this, Widget4_line.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget4_line.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }
    //endregion

    //region onPause()
    @Override
    public void onPause() {
        super.onPause();
        // Widgets refresh on every pause, so changes made here or in editors started from here
        // reach the home screen once this screen is left.
        UpdateWidget();
    }
    //endregion

    //region onCreate()
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String sTitle = "";
        super.onCreate(savedInstanceState);

        // The action bar can be absent depending on the theme, so the title, up button and
        // overflow change are only applied when it exists.
        actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);

            getOverflowMenu();
        }
        // The layout must be set before the findViewById calls further down, which would otherwise
        // find nothing.
        setContentView(R.layout.category_list);
        ActivityCaller = "";
        multiSelect = false;

        db_shifts = DBHandler_Shifts.getInstance(this);
        SQLiteDatabase db = db_shifts.getWritableDatabase();

        // The writable database is opened first and handed to InitDB, and the handler's own
        // FillUserList runs before the local FillUserList reads users through getUser.
        DBHandler_Shifts.InitDB(db);
        db_shifts.FillUserList(this);
        FillUserList();

        select_record = false;

        multi = 1;

        // The user id is stored as a string in the default preferences, defaulting to "1"; a
        // non-numeric value makes parseInt throw.
        UserID = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", "1"));

        Bundle extras = getIntent().getExtras();

        // Extras override the preference value; if extras exist but carry no "user" key, UserID
        // becomes 1 rather than the stored id.
        if (extras != null)
        {
            select_record = extras.getBoolean("select_record", false);

            multi = extras.getInt("multi", 1);

            UserID = extras.getInt("user", 1);

            // Names the screen that gets the chosen category in selection mode; DoCategoryEditor
            // compares it case-insensitively.
            ActivityCaller = extras.getString("caller");

            // The title gets the select-shift suffix only in selection mode; otherwise sTitle
            // stays empty.
            if ((actionBar != null) && select_record)
                sTitle = getResources().getString(R.string.select_shift);
        }

        // The raw id is mapped through getUserExtraID before anything uses it, so the title,
        // button and queries all work with the mapped id.
        UserID = db_shifts.getUserExtraID(this, UserID);

        UpdateActionBar(sTitle);

        Button btn_users = findViewById(R.id.btn_users);
        // Picks the avatar drawable for ids 1 to 10 and falls back to user1 for any other id;
        // onActivityResult repeats this switch and both must stay in step.
        switch (UserID) {
            case 1:
                btn_users.setBackgroundResource(R.drawable.user1);
                break;
            case 2:
                btn_users.setBackgroundResource(R.drawable.user2);
                break;
            case 3:
                btn_users.setBackgroundResource(R.drawable.user3);
                break;
            case 4:
                btn_users.setBackgroundResource(R.drawable.user4);
                break;
            case 5:
                btn_users.setBackgroundResource(R.drawable.user5);
                break;
            case 6:
                btn_users.setBackgroundResource(R.drawable.user6);
                break;
            case 7:
                btn_users.setBackgroundResource(R.drawable.user7);
                break;
            case 8:
                btn_users.setBackgroundResource(R.drawable.user8);
                break;
            case 9:
                btn_users.setBackgroundResource(R.drawable.user9);
                break;
            case 10:
                btn_users.setBackgroundResource(R.drawable.user10);
                break;
            default:
                btn_users.setBackgroundResource(R.drawable.user1);
                break;
        }

        SharedPreferences savedSettings = getSharedPreferences("local_settings", MODE_PRIVATE);
        // The sort key is kept under "shifts_idx" in the "local_settings" file, is empty when
        // never saved, and must be applied to the handler before UpdateMyList queries.
        String idx = savedSettings.getString("shifts_idx", "");

        DBHandler_Shifts.ShiftsSetOrderby(idx);

        btn_users.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode the button does nothing, keeping the user fixed while the
                // calling screen waits for a category.
                if (!select_record) {
                    Intent intent = new Intent(CategoryList.this, UsersList.class);
                    intent.putExtra("select_record", true);
                    intent.putExtra("caller", "CategoryList");
                    // Request code 2 is matched by the Users branch of onActivityResult.
                    startActivityForResult(intent, 2);
                }
            }
        });

        UpdateMyList();
    }
    //endregion

    //region  UpdateMyList()
    public void UpdateMyList() {
        // The list is emptied first so it holds only the rows that getAllCategories loads for the
        // current UserID.
        myCategories.clear();

        // get all categories of the current user
        db_shifts.getAllCategories(myCategories, UserID);

        ListView lv = findViewById(R.id.CategoryList);
        // The scroll position is read before the new adapter resets the view and restored by
        // setSelection below; on the first call from onCreate it is 0.
        ScrollPos = lv.getFirstVisiblePosition();

        if (multiSelect)
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        else
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A fresh adapter is built on every refresh, over the same static list.
        CategoryAdapter adapter = new CategoryAdapter(this, R.layout.list_row_category, myCategories);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setSelection(ScrollPos);
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes back from CategoryEditor and reloads only on RESULT_OK with needsRefresh
        // true; a cancelled edit leaves the list as it is.
        switch (requestCode) {
            // CategoryEditor
            case 1:
                if (resultCode == RESULT_OK)
                    if (data.getBooleanExtra("needsRefresh", false))
                        UpdateMyList();
                break;
            // Users
            case 2:
                if (resultCode == RESULT_OK) {
                    // The picked "id" extra, 1 if missing, is mapped and saved as a string under
                    // "user_id" so the next onCreate starts with this user; commit writes before
                    // the screen updates.
                    UserID = db_shifts.getUserExtraID(this, data.getIntExtra("id", 1));

                    SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(CategoryList.this);
                    SharedPreferences.Editor editor = defaultSettings.edit();
                    editor.putString("user_id", String.valueOf(UserID));
                    editor.commit();

                    // The title loses any suffix, and the subtitle is rebuilt for the new user.
                    UpdateActionBar("");

                    Button btn_users = findViewById(R.id.btn_users);
                    switch (UserID) {
                        case 1:
                            btn_users.setBackgroundResource(R.drawable.user1);
                            break;
                        case 2:
                            btn_users.setBackgroundResource(R.drawable.user2);
                            break;
                        case 3:
                            btn_users.setBackgroundResource(R.drawable.user3);
                            break;
                        case 4:
                            btn_users.setBackgroundResource(R.drawable.user4);
                            break;
                        case 5:
                            btn_users.setBackgroundResource(R.drawable.user5);
                            break;
                        case 6:
                            btn_users.setBackgroundResource(R.drawable.user6);
                            break;
                        case 7:
                            btn_users.setBackgroundResource(R.drawable.user7);
                            break;
                        case 8:
                            btn_users.setBackgroundResource(R.drawable.user8);
                            break;
                        case 9:
                            btn_users.setBackgroundResource(R.drawable.user9);
                            break;
                        case 10:
                            btn_users.setBackgroundResource(R.drawable.user10);
                            break;
                        default:
                            btn_users.setBackgroundResource(R.drawable.user1);
                            break;
                    }
                    // Reloads the categories so the list shows the newly chosen user's entries.
                    UpdateMyList();
                }
                break;
        }
    }

    //region onCreateOptionsMenu()
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.category_list, menu);
        return true;
    }
    //endregion

    //regionDoCategoryEditor(int pos, boolean NewRecord)
    public void DoCategoryEditor(int pos, boolean NewRecord) {
        // In normal mode the editor opens with request code 1, and for an existing record every
        // field is copied from the list item at pos - UseHeader.
        if (!select_record) {
            Intent intent = new Intent(this, CategoryEditor.class);
            intent.putExtra("new_record", NewRecord);
            intent.putExtra("user", UserID);
            if (!NewRecord) {
                // For example a tap on position 2 with UseHeader 0 sends the fields of
                // myCategories.get(2).
                intent.putExtra("id", myCategories.get(pos - UseHeader).id);
                intent.putExtra("Code", myCategories.get(pos - UseHeader).Code);

                intent.putExtra("StartTime", myCategories.get(pos - UseHeader).StartTime);
                intent.putExtra("StopTime", myCategories.get(pos - UseHeader).StopTime);

                intent.putExtra("FColor", myCategories.get(pos - UseHeader).FColor);
                intent.putExtra("BColor", myCategories.get(pos - UseHeader).BColor);

                intent.putExtra("Title", myCategories.get(pos - UseHeader).Title);
                intent.putExtra("Flags", myCategories.get(pos - UseHeader).Flags);

                intent.putExtra("BStartTime", myCategories.get(pos - UseHeader).BStartTime);
                intent.putExtra("BStopTime", myCategories.get(pos - UseHeader).BStopTime);
            }
            startActivityForResult(intent, 1);
        } else {
            // In selection mode the chosen category goes back as the activity result; the intent's
            // target class only labels it, and the calling screen reads these extras in its
            // onActivityResult. Hours is sent here but not to the editor.
            if (!NewRecord) {
                Intent intent = null;
                // Three caller names are recognised, compared without regard to case.
                if (ActivityCaller.equalsIgnoreCase("ShiftEditor"))
                    intent = new Intent(this, ShiftEditor.class);
                else if (ActivityCaller.equalsIgnoreCase("PaternList"))
                    intent = new Intent(this, PaternList.class);
                else if (ActivityCaller.equalsIgnoreCase("AlarmEditor"))
                    intent = new Intent(this, Alarm_Editor.class);

                intent.putExtra("select_record", true);
                intent.putExtra("multi", multi);
                intent.putExtra("id", myCategories.get(pos - UseHeader).id);
                intent.putExtra("Code", myCategories.get(pos - UseHeader).Code);
                intent.putExtra("Hours", myCategories.get(pos - UseHeader).Hours);
                intent.putExtra("StartTime", myCategories.get(pos - UseHeader).StartTime);
                intent.putExtra("StopTime", myCategories.get(pos - UseHeader).StopTime);
                intent.putExtra("FColor", myCategories.get(pos - UseHeader).FColor);
                intent.putExtra("BColor", myCategories.get(pos - UseHeader).BColor);
                intent.putExtra("Title", myCategories.get(pos - UseHeader).Title);
                intent.putExtra("Flags", myCategories.get(pos - UseHeader).Flags);
                intent.putExtra("BStartTime", myCategories.get(pos - UseHeader).BStartTime);
                intent.putExtra("BStopTime", myCategories.get(pos - UseHeader).BStopTime);

                // setResult followed by finish delivers these extras to whichever activity started
                // this one for a result.
                setResult(RESULT_OK, intent);

                finish();
            } else {
                // Adding a new category is still allowed in selection mode; the editor returns
                // through request code 1, which reloads the list.
                Intent intent = new Intent(this, CategoryEditor.class);
                intent.putExtra("new_record", true);
                intent.putExtra("user", UserID);
                startActivityForResult(intent, 1);
            }
        }
    }
    //endregion

    //region onItemClick()
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Only positions at or above UseHeader count as categories; with UseHeader 0 every tap
        // passes.
        if (pos > UseHeader - 1) {
            SavedPos = pos;
            DoCategoryEditor(pos, false);
        }
    }
    //endregion

    //region onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen without setting a result, so a caller waiting for a choice
                // gets RESULT_CANCELED.
                finish();
                return true;
            case R.id.add_new:
                // The position is ignored when NewRecord is true, so 0 is only a placeholder.
                DoCategoryEditor(0, true);
                return true;
            case R.id.menu_orderby_title:
                // Each sort item changes the handler's ordering and reloads at once so the list
                // shows the new order.
                DBHandler_Shifts.ShiftsSetOrderbyTitle(this);
                UpdateMyList();
                return true;

            case R.id.menu_orderby_code:
                DBHandler_Shifts.ShiftsSetOrderbyCode(this);
                UpdateMyList();
                return true;

            case R.id.menu_orderby_start_time:
                DBHandler_Shifts.ShiftsSetOrderbyStartTime(this);
                UpdateMyList();
                return true;

            case R.id.menu_orderby_none:
                DBHandler_Shifts.ShiftsSetOrderbyId(this);
                UpdateMyList();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    //region getOverflowMenu()
    // Forces the overflow menu to show even on devices with a hardware menu key
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // The private static field sHasPermanentMenuKey is read by reflection and forced to
            // false, which makes the action bar show its overflow button.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            // getDeclaredField throws NoSuchFieldException instead of returning null, so a missing
            // field lands in the catch, where the error is only printed and the menu keeps its
            // default behaviour.
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion
}
