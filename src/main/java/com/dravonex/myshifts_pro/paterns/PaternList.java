/*
 * Shows one user's pattern as a list of entries, each pointing at a shift category. UpdateMyList
 * loads the entries for UserID, looks up the category for each, and binds the categories through
 * PaternAnalAdapter. The add and edit actions open CategoryList with request code 1. The result
 * either adds an entry or replaces the shift of entry EditID, depending on EditMode. The user
 * button opens UsersList with request code 2, saves the chosen user to preferences and reloads.
 * The two static lists stay index-aligned, so list position i means entry i in both.
 */
package com.dravonex.myshifts_pro.paterns;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myPaternAnal;
import com.dravonex.myshifts_pro.users.UsersList;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PaternList extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Entries for the current user, refilled by UpdateMyList; click handlers index it with the
	 * list position, so its order must match myCategories.
	 */
	static ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<>();
	public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
	ActionBar actionBar;
	/**
	 * Ten display names, one per user id 1 to 10; UpdateActionBar reads index UserID - 1, so user
	 * 3 uses slot 2.
	 */
	CharSequence[] myUserList = new CharSequence[10];
	DBHandler_Shifts db_shifts;
	public boolean select_record;
	public int UseHeader = 0;
	/**
	 * Category for each entry in myPaternsAnal at the same index; this is the list the adapter
	 * displays.
	 */
	static ArrayList<myCategory> myCategories = new ArrayList<>();
	public CheckBox patern_checkbox;
	public int SavedPos, ScrollPos;
	/**
	 * When true, the next request-1 result changes entry EditID instead of adding a new entry.
	 */
	public boolean EditMode;
	public int EditID;
	public boolean multiSelect;
	public String orderBy;
	int UserID;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	/**
	 * Refills the names first, so the subtitle shows current database values; UserID must be 1 to
	 * 10 for the index to exist.
	 */
	void UpdateActionBar() {
		FillUserList();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getResources().getString(R.string.patern));
			actionBar.setSubtitle(myUserList[UserID - 1]);
		}
	}

	void FillUserList() {
		// Each slot joins two fields of the same user with a space; getUser is called twice per
		// user.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.add_new:
				// Clearing EditMode makes the category picked next become a new entry rather than
				// overwriting the last edited one.
				EditMode = false;
				Intent i = new Intent(PaternList.this, CategoryList.class);
				i.putExtra("select_record", true);
				i.putExtra("caller", "PaternList");
				i.putExtra("user", UserID);
				startActivityForResult(i, 1);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Forces the overflow menu to show on devices with a hardware menu key
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Setting this private framework field to false by reflection hides the hardware menu
			// key from the framework; any failure is printed and the menu stays as it was.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getResources().getString(R.string.app_name));
			actionBar.setSubtitle(getResources().getString(R.string.patern));
			actionBar.setDisplayHomeAsUpEnabled(true);
			getOverflowMenu();
		}
		setContentView(R.layout.patern_list);
		multiSelect = false;
		EditMode = false;
		db_shifts = DBHandler_Shifts.getInstance(this);
		// The database is opened and InitDB run before any user or pattern query below.
		SQLiteDatabase shiftsDB = db_shifts.getWritableDatabase();
		DBHandler_Shifts.InitDB(shiftsDB);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference holds the id as a string with default "1"; a non-numeric value would
		// throw NumberFormatException here.
		UserID = db_shifts.getUserExtraID(this, Integer.parseInt(pref.getString("user_id", "1")));
		db_shifts.FillUserList(this);
		FillUserList();

		select_record = false;
		// This runs before the extras are read, so the subtitle shows the preference user even
		// when an extra later changes UserID.
		UpdateActionBar();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			select_record = extras.getBoolean("select_record", false);
			// If extras exist but carry no "user_id", UserID falls back to 1.
			UserID = extras.getInt("user_id", 1);
		}

		UserID = db_shifts.getUserExtraID(PaternList.this, UserID);

		Button btn_users = findViewById(R.id.btn_users);
		// Ids 1 to 10 get their own drawable; any other value shows user1.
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
		btn_users.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PaternList.this, UsersList.class);
				i.putExtra("select_record", true);
				i.putExtra("caller", "PaternList");
				startActivityForResult(i, 2);
			}
		});

		// Runs last, so the list is built for the final UserID.
		UpdateMyList();
	}

	public void UpdateMyList() {
		// Both lists are cleared and rebuilt together to keep them aligned, with one getCategory
		// call per entry.
		myPaternsAnal.clear();
		db_shifts.getAllPaternsAnal(myPaternsAnal, UserID);
		myCategories.clear();

		int count = myPaternsAnal.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				myCategories.add(db_shifts.getCategory(myPaternsAnal.get(i).Shift));
			}
		}

		ListView paternList = findViewById(R.id.PaternList);
		// The first visible row is read before the new adapter resets the list, then restored
		// below so a reload does not jump to the top.
		ScrollPos = paternList.getFirstVisiblePosition();
		if (multiSelect) {
			paternList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		} else {
			paternList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		}
		paternList.setAdapter(new PaternAnalAdapter(this, R.layout.list_row_patern_anal, myCategories));
		paternList.setOnItemClickListener(this);
		paternList.setSelection(ScrollPos);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 is a category pick from CategoryList; code 2 is a user pick from UsersList.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// Read first because the list may also need reloading when no record was
					// selected; if both apply, the list reloads twice.
					boolean needsRefresh = data.getBooleanExtra("needsRefresh", false);
					if (data.getBooleanExtra("select_record", false)) {

						int shiftID = data.getIntExtra("id", -1);
						// An id of -1 means no category came back, so nothing is saved.
						if (shiftID != -1) {
							if (EditMode) {
								db_shifts.updatePaternAnal(EditID, shiftID);
							} else {
								// New entry with id 0, the current user and the chosen shift.
								myPaternAnal row = new myPaternAnal(0, UserID, shiftID);
								db_shifts.addPaternAnal(row);
							}
							UpdateMyList();
						}
					}
					// if needsRefresh = true the full list is reloaded
					if (needsRefresh) {
						UpdateMyList();
					}
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					// The chosen id is mapped through getUserExtraID and stored under the same
					// "user_id" key that onCreate reads, so later launches start with this user;
					// commit writes synchronously.
					UserID = db_shifts.getUserExtraID(this, data.getIntExtra("id", 1));
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("user_id", String.valueOf(UserID));
					editor.commit();
					UpdateActionBar();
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
					// Reloads the list for the newly chosen user after the bar and button are
					// updated.
					UpdateMyList();
				}
				break;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.patern_list, menu);
		return true;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int global_position, long id) {


		ImageView btnEdit = view.findViewById(R.id.imageEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditMode = true;
				// The entry id at this position tells the request-1 result which entry to update.
				EditID = myPaternsAnal.get(global_position).id;
				Intent i = new Intent(PaternList.this, CategoryList.class);
				i.putExtra("select_record", true);
				i.putExtra("caller", "PaternList");
				i.putExtra("user", UserID);
				startActivityForResult(i, 1);
			}
		});


		ImageView btnDelete = view.findViewById(R.id.imageDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Deletes by entry id, then rebuilds both lists so positions line up again.
				db_shifts.deletePaternAnal(myPaternsAnal.get(global_position).id);
				UpdateMyList();
			}

		});

	}

}
