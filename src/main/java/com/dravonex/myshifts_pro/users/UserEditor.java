/*
 * Edits an existing user or creates a new one, including an optional link to another user.
 * onCreate opens the database, builds a name table for user ids 1 to 10, then fills the fields and
 * the link checkbox from the launching intent's extras. The select button opens UsersList in
 * selection mode with request code 2, and onActivityResult records the returned id as the linked
 * user. The save menu item runs SaveUser, which adds or updates the record and returns RESULT_OK
 * with needsRefresh so UsersList reloads; the home button closes without saving.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myUser;

import java.lang.reflect.Field;

public class UserEditor extends Activity {
	
	DBHandler_Shifts db_shifts;
	public boolean newRecord; // επεξεργασία ή νέο record
	public int id;
	public int Contacts_id;
	public String Epon;
	public String Onom;
	public int Flags;
	public int Deleted;
	/**
	 * Id of the linked user when bit 1 of Flags is set; 0 means no link.
	 */
	public int Int1;
	/**
	 * Linked user chosen on this screen; SaveUser copies it into Int1 only when the checkbox is
	 * ticked and it is nonzero.
	 */
	public int another_user_id;	
	public boolean dont_save_now;
	public ActionBar actionBar;
	/**
	 * Display names indexed by user id minus one: entry 0 holds user 1, entry 9 holds user 10.
	 */
	CharSequence[] myUserList = new CharSequence[10];
	

	void FillUserList(){ 
		// Each entry joins the user's Epon and Ono with a single space.
		myUserList[0] = db_shifts.getUser(1).Epon +" "+db_shifts.getUser(1).Ono;
		myUserList[1] = db_shifts.getUser(2).Epon +" "+db_shifts.getUser(2).Ono;
		myUserList[2] = db_shifts.getUser(3).Epon +" "+db_shifts.getUser(3).Ono;
		myUserList[3] = db_shifts.getUser(4).Epon +" "+db_shifts.getUser(4).Ono;
		myUserList[4] = db_shifts.getUser(5).Epon +" "+db_shifts.getUser(5).Ono;
		myUserList[5] = db_shifts.getUser(6).Epon +" "+db_shifts.getUser(6).Ono;
		myUserList[6] = db_shifts.getUser(7).Epon +" "+db_shifts.getUser(7).Ono;
		myUserList[7] = db_shifts.getUser(8).Epon +" "+db_shifts.getUser(8).Ono;
		myUserList[8] = db_shifts.getUser(9).Epon +" "+db_shifts.getUser(9).Ono;
		myUserList[9] = db_shifts.getUser(10).Epon +" "+db_shifts.getUser(10).Ono;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	void DoSave(){
		
		SaveUser();
	
		dont_save_now = true;
		finish();			
	}	
	
	
	private void SaveUser() {
		EditText user_epon = (EditText) findViewById(R.id.user_epon);
		EditText user_ono = (EditText) findViewById(R.id.user_ono);
        CheckBox chkSelectUser = findViewById(R.id.another_user);
        // ------------------------------------------------------
		Flags = 0;
		
		// Flags is rebuilt from the checkbox on every save: ticked with a chosen user gives Flags
		// 1 and Int1 set to that user, while ticked with no user or unticked gives Flags 0 and
		// Int1 keeps its previous value.
		if (chkSelectUser.isChecked()) {
			if(another_user_id == 0) Flags = 0;
			else{ 
				Flags = Flags | 1;
				Int1 = another_user_id;				
			}				
		}					
		// ------------------------------------------------------
		if (newRecord) {
			// New records are passed id 0 and the empty string for the fifth field; updates reuse
			// the id received in the extras.
			db_shifts.addUser(new myUser(0, Contacts_id, user_epon.getText().toString(), user_ono.getText().toString(), "", Flags, Deleted, Int1));
		}
		else {
			db_shifts.updateUser(new myUser(id, Contacts_id, user_epon.getText().toString(), user_ono.getText().toString(), "", Flags, Deleted, Int1));						
		}
        // ----------- Επιστροφή true στο UsersList να ανανεωθεί
        Intent returnIntent = new Intent(this, UsersList.class);
        // UsersList refreshes its list only when this extra is true; the class set on the intent
        // does not affect delivery of the result.
        returnIntent.putExtra("needsRefresh", true);
        setResult(RESULT_OK, returnIntent);
	}	
	
	
	private void getOverflowMenu() {
		 
	     try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        // Reflection clears the private static field sHasPermanentMenuKey so the action bar
	        // shows its overflow button even on devices with a hardware menu key; if the field
	        // cannot be found or set, the exception is printed and menus keep their default
	        // behaviour.
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Home closes without calling setResult, so the caller receives RESULT_CANCELED and does
        // not refresh.
        case android.R.id.home:
			dont_save_now = true;
        	finish();        	
            return true;
		case R.id.menu_save:			
			DoSave();			
			return true;
		default:
            return super.onOptionsItemSelected(item);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_editor);
		setTitle(R.string.app_name);
		
		dont_save_now = true;
		Context context = getApplication().getBaseContext();
		// ------------------------------------------------------
		db_shifts = DBHandler_Shifts.getInstance(this);
		// Initialize Shifts DB
		DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());
		// ------------------------------------------------------
        db_shifts.FillUserList(this);
        // Must run after the database is opened; the click handlers and labels below read names
        // from this table.
        FillUserList(); 
		// ------------------------------------------------------
		dont_save_now = false;
		// ------------------------------------------------------
		newRecord = true;	
		
		ActionBar actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.setTitle(getResources().getString(R.string.app_name));
        	actionBar.setSubtitle(getResources().getString(R.string.users));
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	getOverflowMenu();
        }
		// ------------------------------------------------------
		Epon = "";
		Onom = "";
		Flags = 0;
		Deleted = 0;
		// -1 is the contact id kept for a new record, since the extras only overwrite it when
		// editing.
		Contacts_id = -1;
		Int1 = 0;		
		// ------------------------------------------------------
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing new_record key counts as a new record, so the defaults above stay.
			newRecord = extras.getBoolean("new_record", true);
			if(!newRecord){				
				id = extras.getInt("id");
				Contacts_id = extras.getInt("Contacts_id");
				Epon = extras.getString("Epon");
				Onom = extras.getString("Onom");
				Flags = extras.getInt("Flags");
				Deleted = extras.getInt("Deleted");
				Int1 = extras.getInt("Int1");				
			}
		}
		// ------------------------------------------------------		
		if (Int1 == 0) Flags = 0;
		// The line above treats a zero link id as no link, clearing the flag bit even if the
		// stored Flags had it set; the on-screen choice then starts from the saved link.
		another_user_id = Int1;
		// ------------------------------------------------------
		CheckBox chkSelectUser = findViewById(R.id.another_user);
		chkSelectUser.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(((CheckBox) v).isChecked()){
					Button btnSelectUser = findViewById(R.id.another_user_select);
					btnSelectUser.setVisibility(Button.VISIBLE);
					if(another_user_id == 0){ 
						btnSelectUser.setText(getResources().getString(R.string.select_user));				
					}
					else{ 
						// With another_user_id 4 the label becomes the select_user string followed
						// by myUserList[3], the name of user 4, in parentheses.
						btnSelectUser.setText(getResources().getString(R.string.select_user)+" ("+myUserList[another_user_id -1].toString()+")");
					}
				}
				else{
					Button btnSelectUser = findViewById(R.id.another_user_select);
					btnSelectUser.setVisibility(Button.INVISIBLE);	
				}
			}
		});
		// ------------------------------------------------------
		Button btnSelectUser = findViewById(R.id.another_user_select);
		
		if((Flags & 1) == 1) btnSelectUser.setText(getResources().getString(R.string.select_user)+" ("+myUserList[another_user_id -1].toString()+")");
		else btnSelectUser.setText(getResources().getString(R.string.select_user));
			
		btnSelectUser.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {					
				Intent intent = new Intent(UserEditor.this, UsersList.class);
				intent.putExtra("select_record", true);
				// UsersList uses this caller name to choose the class named in its result intent.
				intent.putExtra("caller", "CategoryList");
				startActivityForResult(intent, 2);				
			}
		});
		// ------------------------------------------------------
		if ((Flags & 1) == 1) {
			chkSelectUser.setChecked(true);
			btnSelectUser.setVisibility(Button.VISIBLE);
		}
		else { 
			chkSelectUser.setChecked(false);
			btnSelectUser.setVisibility(Button.INVISIBLE);
		}
		// ------------------------------------------------------
		EditText user_epon = (EditText) findViewById(R.id.user_epon);
		EditText user_ono = (EditText) findViewById(R.id.user_ono);
		TextView user_id = (TextView) findViewById(R.id.user_id);
		
		user_epon.setText(Epon);
		user_ono.setText(Onom);
		user_id.setText(String.valueOf(id));
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
          case (2) : {
            if (resultCode == Activity.RESULT_OK) {                     	
            	// ------------------------			
				another_user_id = data.getIntExtra("id", 1);
				Button btnSelectUser = findViewById(R.id.another_user_select);
				btnSelectUser.setText(getResources().getString(R.string.select_user)+" ("+myUserList[another_user_id -1].toString()+")");
				
				// απαγόρευση επιλογής τον ίδιο
				if(id == another_user_id){
					// Resetting every part of the link here, including the checkbox, means
					// SaveUser will write Flags 0 for this record.
					Flags = 0;
					another_user_id = 0; //Έτοιμο για την αποθήκευση...
					btnSelectUser.setVisibility(Button.INVISIBLE);
					btnSelectUser.setText(getResources().getString(R.string.select_user));	
					CheckBox chkSelectUser = findViewById(R.id.another_user);
					chkSelectUser.setChecked(false);
				}
            }
            break;
          }
        }
    }	
		
}
