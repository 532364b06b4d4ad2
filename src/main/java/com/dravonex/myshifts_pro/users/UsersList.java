/*
 * Shows every user and works in two modes chosen by the select_record extra. In browsing mode a
 * tap opens UserEditor on that user with request code 1, and the list is reloaded when the editor
 * returns RESULT_OK with needsRefresh. In selection mode a tap puts the user's fields into a
 * result intent whose class is picked from the caller extra, returns it as RESULT_OK and closes
 * the list. UpdateMyList reloads the static user list and rebuilds the adapter while keeping the
 * scroll position.
 */
package com.dravonex.myshifts_pro.users;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myUser;
import com.dravonex.myshifts_pro.paterns.CreateFromPatern;
import com.dravonex.myshifts_pro.paterns.PaternList;
import com.dravonex.myshifts_pro.shifts.Shifts;
import com.dravonex.myshifts_pro.statistics.Statistics;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class UsersList extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Static and separate from SelectUser's list; UpdateMyList refills it and DoUserEditor reads
	 * it by list position minus UseHeader.
	 */
	static ArrayList<myUser> myUsers = new ArrayList<myUser>();
	DBHandler_Shifts db_shifts;
	public String orderBy;
	/**
	 * Chooses between multiple- and single-choice mode in UpdateMyList; onCreate sets it to false.
	 */
	public boolean multiSelect;
	/**
	 * Non-user rows at the top of the list; 0 here, so positions map straight to indices.
	 */
	public int UseHeader = 0;
	public CheckBox category_checkbox;
	/**
	 * Last tapped list position, recorded by onItemClick.
	 */
	public int SavedPos;
	public int ScrollPos;	
	public boolean select_record;
	public String ActivityCaller;

	ActionBar actionBar;

	@Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
			finish();
            return true;
		default:
            return super.onOptionsItemSelected(item);
        }
	}
	
	/**
	 * Same reflection as in UserEditor: clears sHasPermanentMenuKey so the overflow button shows;
	 * failures are printed and ignored.
	 */
	private void getOverflowMenu() {
		 
	     try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	 }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.setTitle(getResources().getString(R.string.app_name));
        	actionBar.setSubtitle(getResources().getString(R.string.users));
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	getOverflowMenu();
        }
		
		// ------------------------------------------------------
		
		setContentView(R.layout.users_list);
		// Empty until the extras supply a caller; in selection mode DoUserEditor compares it
		// against the known screen names.
		ActivityCaller = "";
		multiSelect = false;
		db_shifts = DBHandler_Shifts.getInstance(this);
		// Initialize Shifts DB
		DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());
		// ------------------------------------------------------
		select_record = false;
		// ------------------------------------------------------
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			select_record = extras.getBoolean("select_record", false);
			ActivityCaller = extras.getString("caller");
			// The subtitle tells the user that a tap will pick a user rather than edit one.
			if (actionBar != null && select_record) {
				actionBar.setSubtitle(getResources().getString(R.string.select_user));
			}
		}
		// ------------------------------------------------------
        getSharedPreferences("local_settings", MODE_PRIVATE);
		// ------------------------------------------------------
		UpdateMyList();
	}
	

	public void UpdateMyList() {
		myUsers.clear();
		// ------------------------------------------------------
		db_shifts.getAllUsers(myUsers);
		// ------------------------------------------------------
		final ListView lv = findViewById(R.id.UsersList);
		// Rebuilding the adapter resets scrolling, so the first visible row is read before and
		// restored after; if row 12 was at the top, the list is scrolled back to row 12.
		ScrollPos = lv.getFirstVisiblePosition();
		if (multiSelect) lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		else lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// ------------------------------------------------------
		lv.setAdapter(new UserAdapter(this, R.layout.list_row_user, myUsers));
		// ------------------------
		lv.setOnItemClickListener(this);
		lv.setSelection(ScrollPos);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case (1) : { // επιστροφή από το User Editor
			// When the editor was closed with the home button the result is RESULT_CANCELED, and
			// the list is left as it is.
			if (resultCode == Activity.RESULT_OK) {
				// Ανανέωση της λίστας
				if (data.getBooleanExtra("needsRefresh", false)) {
					UpdateMyList();
				}
			}
			break;
		}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_list, menu);
		return true;
	}
	
	public void DoUserEditor(int position, boolean newRecord){
    //update
		if (!select_record) {
			Intent intent = new Intent(this, UserEditor.class);
			intent.putExtra("new_record", newRecord);
			if(!newRecord){
				// Field values come from the user at position minus UseHeader; position 3 with
				// UseHeader 0 reads myUsers.get(3).
				intent.putExtra("id", myUsers.get(position-UseHeader).id);
				intent.putExtra("Contacts_id", myUsers.get(position-UseHeader).Contacts_id);
				intent.putExtra("Epon", myUsers.get(position-UseHeader).Epon);
				intent.putExtra("Onom", myUsers.get(position-UseHeader).Ono);
				intent.putExtra("Tel", myUsers.get(position-UseHeader).Tel);
				intent.putExtra("Flags", myUsers.get(position-UseHeader).Flags);
				intent.putExtra("Deleted", myUsers.get(position-UseHeader).Deleted);
				intent.putExtra("Int1", myUsers.get(position-UseHeader).Int1);
			}
			// Request code 1 routes the editor's result to the refresh branch in onActivityResult.
			startActivityForResult(intent, 1);
		}
	//return
		else {
			if (!newRecord) {

				Intent intent = null;

				// Caller names match case-insensitively, so shifts and Shifts both choose the
				// Shifts screen as the intent's class.
				if (ActivityCaller.equalsIgnoreCase("Shifts")) {
					intent = new Intent(this, Shifts.class);
				}
				else if (ActivityCaller.equalsIgnoreCase("PaternList")) {
					intent = new Intent(this, PaternList.class);
				}
				else if (ActivityCaller.equalsIgnoreCase("Statistics")) {
					intent = new Intent(this, Statistics.class);
				}
				else if (ActivityCaller.equalsIgnoreCase("CategoryList")) {
					intent = new Intent(this, CategoryList.class);
				}	
				else if (ActivityCaller.equalsIgnoreCase("CreateFromPatern")) {
					intent = new Intent(this, CreateFromPatern.class);
				}
				intent.putExtra("select_record", true);

				intent.putExtra("id", myUsers.get(position-UseHeader).id);
				intent.putExtra("Contacts_id", myUsers.get(position-UseHeader).Contacts_id);
				intent.putExtra("Epon", myUsers.get(position-UseHeader).Epon);
				intent.putExtra("Onom", myUsers.get(position-UseHeader).Ono);
				intent.putExtra("Tel", myUsers.get(position-UseHeader).Tel);
				intent.putExtra("Flags", myUsers.get(position-UseHeader).Flags);
				intent.putExtra("Deleted", myUsers.get(position-UseHeader).Deleted);
				intent.putExtra("Int1", myUsers.get(position-UseHeader).Int1);
				// The intent is handed back as result data to whichever activity started this one
				// for a result, and finish delivers it.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			else{
				Intent intent = new Intent(this, UserEditor.class);
				intent.putExtra("new_record", newRecord);
				startActivityForResult(intent, 1);
			}
		}	 					
}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Same as pos >= UseHeader; the position is saved before the editor or selection path
		// runs.
		if(pos > UseHeader - 1){
			SavedPos = pos;
			DoUserEditor(pos, false);
		}
	}
}
