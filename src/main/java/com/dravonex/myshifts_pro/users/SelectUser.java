/*
 * Lets the user pick which user an app widget shows, acting as a widget configuration screen.
 * onCreate marks the result as cancelled and reads the widget id from the launching intent. When
 * that id is missing it finishes at once; otherwise it loads every user from the database into a
 * single-choice list. A tap calls DoSelect, which stores the chosen user's id in the default
 * shared preferences under a key built from the widget id, returns that id with the widget id as
 * RESULT_OK, asks all four widget providers to redraw and closes the screen.
 */
package com.dravonex.myshifts_pro.users;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.Widget1;
import com.dravonex.myshifts_pro.Widget2;
import com.dravonex.myshifts_pro.Widget3;
import com.dravonex.myshifts_pro.Widget4;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myUser;

import java.util.ArrayList;

public class SelectUser extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Static, so it is shared by every instance of this activity; UpdateMyList clears and refills
     * it, and DoSelect indexes it by list position minus UseHeader.
     */
    static ArrayList<myUser> myUsers = new ArrayList<>();
    public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
    DBHandler_Shifts db_shifts;
    /**
     * Count of non-user rows at the top of the list; it stays 0 here, so a list position is also
     * the index into myUsers.
     */
    public int UseHeader = 0;
    int mAppWidgetId = 0;
    public String ActivityCaller;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is set before anything else so that finishing early, through the missing-id
        // path or the back key, tells the widget host not to place the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.select_user);

        db_shifts = DBHandler_Shifts.getInstance(this);
        // Initialize Shifts DB
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // INVALID_APPWIDGET_ID is the default when the extra is absent; with no extras at all
            // the field keeps 0, which is the same value, so both cases reach finish().
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        else {
            UpdateMyList();
        }
    }

    public void UpdateMyList() {
        myUsers.clear();
        // The list is cleared first so repeated calls do not append a second copy of each user;
        // getAllUsers fills it in place.
        db_shifts.getAllUsers(myUsers);

        final ListView lv = findViewById(R.id.UsersList);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(new UserAdapter(this, R.layout.list_row_user, myUsers));
        lv.setOnItemClickListener(this);
    }

    public void DoSelect(final int pos){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor prefEdit = prefs.edit();
        // One preference per widget: widget id 17 choosing a row whose user id is 5 stores 5 under
        // user_id_17. commit() writes synchronously, so the value is already saved when the
        // refresh broadcasts below are sent.
        prefEdit.putInt("user_id_" + String.valueOf(mAppWidgetId), myUsers.get(pos - UseHeader).id);
        prefEdit.commit();

        Intent resultValue = new Intent();
        // The widget host expects the widget id back in the result extras; the chosen user id is
        // returned alongside it.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        resultValue.putExtra("user_id", myUsers.get(pos-UseHeader).id);
        setResult(RESULT_OK, resultValue);

        // Ask Widget1 to refresh
        Intent refreshWidgetsIntent1 = new Intent(this, Widget1.class);
        refreshWidgetsIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Every placed instance of this provider is listed, not only the widget being configured,
        // so all of them receive the update; the array is empty when none are placed.
        int[] widgetIds1 = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget1.class));
        refreshWidgetsIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds1);
        this.sendBroadcast(refreshWidgetsIntent1);

        // Ask Widget2 to refresh
        Intent refreshWidgetsIntent2 = new Intent(this, Widget2.class);
        refreshWidgetsIntent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetIds2 = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget2.class));
        refreshWidgetsIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds2);
        this.sendBroadcast(refreshWidgetsIntent2);

        // Ask Widget3 to refresh
        Intent refreshWidgetsIntent3 = new Intent(this, Widget3.class);
        refreshWidgetsIntent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetIds3 = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget3.class));
        refreshWidgetsIntent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds3);
        this.sendBroadcast(refreshWidgetsIntent3);

        // Ask Widget4 to refresh
        Intent refreshWidgetsIntent4 = new Intent(this, Widget4.class);
        refreshWidgetsIntent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetIds4 = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget4.class));
        refreshWidgetsIntent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds4);
        this.sendBroadcast(refreshWidgetsIntent4);

        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Equivalent to pos >= UseHeader; with UseHeader at 0 every row reaches DoSelect.
        if (pos > UseHeader - 1) {
            DoSelect(pos);
        }
    }
}
