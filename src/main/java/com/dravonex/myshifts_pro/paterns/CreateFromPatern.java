/*
 * Lets the user fill a range of days with shifts by repeating the entries of a chosen user's
 * pattern, one entry per day. onCreate picks the user from preferences or the caller's extras. It
 * shows a start date (today unless the caller passes one) and an end date (the last day of the
 * start month), and wires the date pickers and a user picker whose choice comes back through
 * onActivityResult. CreateDays runs on a worker thread: for each day it removes any stored shift
 * for UserID, builds a new one from the current pattern entry, can also add it to Google Calendar,
 * and saves it. Progress reaches the screen through handler, and finishedHandler shows the closing
 * dialog, after which DoExit returns RESULT_OK.
 */
package com.dravonex.myshifts_pro.paterns;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.googleCalendar.myGoogleCalendar;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myPaternAnal;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.shifts.Shifts;
import com.dravonex.myshifts_pro.users.UsersList;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CreateFromPatern extends Activity {

	/**
	 * Months here are 1-based (January is 1); they become Calendar's zero-based months only where
	 * a DatePickerDialog or Calendar is built.
	 */
	int StartDay, StartMonth, StartYear, ShiftID, EndDay, EndMonth, EndYear;

	/**
	 * Static lists that UpdateMyList fills and the list adapter shows; CreateDays builds local
	 * lists of the same names and leaves these alone.
	 */
	static ArrayList<myCategory> myCategories = new ArrayList<myCategory>();
	static ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<myPaternAnal>();

	DBHandler_Shifts db_shifts;

	int Hours;
	int multi;
	int RecID;
	int UserID;
	int Flags;
	int month;
	int day;
	int year;
	/**
	 * Extra id from getUserExtraID for the user whose pattern is applied; it picks the pattern
	 * rows and the button icon, while UserID is the user the shifts are written for.
	 */
	int create_from_user;

	String[] weekdays;
	String[] months;
	String[] weekdaysF;
	public ActionBar actionBar;

	boolean ErrorExists;

	private ProgressBar progressBar;
	/**
	 * Built during construction on the main thread, so runnables the worker thread in CreateDays
	 * posts here run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Count of days to create, both ends included; the worker thread writes it and the posted
	 * progress runnables read it.
	 */
	int diffDays;

	public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";

	/**
	 * Display names for user slots 1 to 10, at index slot - 1.
	 */
	CharSequence[] myUserList = new CharSequence[10];

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	/**
	 * Gives the package's version code, or 0 when the package is not found, since
	 * NameNotFoundException is caught and ignored.
	 */
	private int appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		int myVersionCode = 0;

		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			myVersionCode = getPackageManager().getPackageInfo(uri, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return myVersionCode;
	}

	/**
	 * Joins the Epon and Ono fields of users 1 to 10 with a space; onCreate calls
	 * db_shifts.FillUserList just before this.
	 */
	void FillUserList() {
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
		// Handle item selection
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Takes Calendar's zero-based month, unlike GetMaxDays, and returns Calendar.DAY_OF_WEEK of
	 * the first of that month, where 1 is Sunday.
	 */
	public int getFirstDay(int month, int year) {
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Takes a 1-based month; 02, 04 and 06 are octal literals equal to 2, 4 and 6. Leap years
	 * follow the Gregorian rule: year 1900 gives 28 for February, 2000 gives 29.
	 */
	public int GetMaxDays(int month, int year) {
		int max;

		switch (month) {
			case 02: {//February
				if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
					max = 29;
				} else {
					max = 28;
				}
				break;
			}

			case 04:// April
			case 06:// June
			case 9:// September
			case 11: {// November
				max = 30;
				break;
			}

			default: {
				max = 31;
			}
		}
		return max;
	}

	/**
	 * Sets the framework's sHasPermanentMenuKey flag to false by reflection, so the device is
	 * treated as having no hardware menu key; any failure, such as the field not existing, is only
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


	/**
	 * Reloads the pattern rows of create_from_user and maps each row's Shift to its category in
	 * row order, then binds them to the list. A user other than 1 with no rows is reported,
	 * replaced by user 1 and reloaded by a second call; that call cannot recurse again, so user 1
	 * with no rows ends with an empty list.
	 */
	public void UpdateMyList() {

		myPaternsAnal.clear();
		db_shifts.getAllPaternsAnal(myPaternsAnal, create_from_user);

		myCategories.clear();

		int TotalAnal = myPaternsAnal.size();

		if (TotalAnal > 0) {//if NOT new

			for (int i = 0; i < TotalAnal; i++) {
				myCategories.add(db_shifts.getCategory(myPaternsAnal.get(i).Shift));
			}

		} else {
			if (create_from_user != 1) {
				// myUserList[create_from_user - 1] requires create_from_user to be between 1 and 10.
				Toast.makeText(this, getResources().getString(R.string.no_data) + " (" + myUserList[create_from_user - 1] + ")", Toast.LENGTH_SHORT).show();
				create_from_user = 1;
				Button mBtn_Logos = findViewById(R.id.btn_users);
				switch (create_from_user) {
					case 1:
						mBtn_Logos.setBackgroundResource(R.drawable.user1);
						break;
					case 2:
						mBtn_Logos.setBackgroundResource(R.drawable.user2);
						break;
					case 3:
						mBtn_Logos.setBackgroundResource(R.drawable.user3);
						break;
					case 4:
						mBtn_Logos.setBackgroundResource(R.drawable.user4);
						break;
					case 5:
						mBtn_Logos.setBackgroundResource(R.drawable.user5);
						break;
					case 6:
						mBtn_Logos.setBackgroundResource(R.drawable.user6);
						break;
					case 7:
						mBtn_Logos.setBackgroundResource(R.drawable.user7);
						break;
					case 8:
						mBtn_Logos.setBackgroundResource(R.drawable.user8);
						break;
					case 9:
						mBtn_Logos.setBackgroundResource(R.drawable.user9);
						break;
					case 10:
						mBtn_Logos.setBackgroundResource(R.drawable.user10);
						break;
					default:
						mBtn_Logos.setBackgroundResource(R.drawable.user1);
						break;
				}

				UpdateMyList();
			}
		}

		ListView paternList = findViewById(R.id.PaternList);

		paternList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		paternList.setAdapter(new PaternAnalAdapter(this, R.layout.list_row_patern_anal_no_buttons, myCategories));
	}


	/**
	 * month is 1-based while getMonths() starts at index 0, so (5, 3, y) reads as 5, the March
	 * name, then y.
	 */
	public String getFullDate(int day, int month, int year) {
		return String.valueOf(day) + " " + months[month - 1] + " " + String.valueOf(year);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setTitle(getResources().getString(R.string.app_name));
			actionBar.setSubtitle(getResources().getString(R.string.create_patern));

			actionBar.setDisplayHomeAsUpEnabled(true);

			getOverflowMenu();
		}

		setContentView(R.layout.create_from_patern);

		ErrorExists = false;

		TextView mTV = findViewById(R.id.my_progress);
		mTV.setText("");

		// Month names in the default locale, read by getFullDate.
		weekdays = new DateFormatSymbols().getShortWeekdays();
		months = new DateFormatSymbols().getMonths();
		weekdaysF = new DateFormatSymbols().getWeekdays();

		getApplication().getBaseContext();

		db_shifts = DBHandler_Shifts.getInstance(this);
		DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

		Calendar c = Calendar.getInstance();

		// The start date defaults to today, with the month shifted to the 1-based form used in
		// this class.
		StartMonth = c.get(Calendar.MONTH) + 1;
		StartYear = c.get(Calendar.YEAR);
		StartDay = c.get(Calendar.DAY_OF_MONTH);



		db_shifts.FillUserList(this);
		FillUserList();

		//Search if pref id exists
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference holds a string; when absent, user 1 is used.
		String PrefId = prefs.getString("user_id", "1");
		UserID = Integer.parseInt(PrefId);


		Intent myIntent = getIntent();
		Bundle myData = myIntent.getExtras();

		// The caller may pass the user and the start date
		if (myData != null) {
			// Any extras bundle replaces UserID, with 1 when the "user" key is missing, even if
			// the preference named another user.
			UserID = myData.getInt("user", 1);

			StartDay = myData.getInt("day", StartDay);
			StartMonth = myData.getInt("month", StartMonth);
			StartYear = myData.getInt("year", StartYear);
		}

		create_from_user = db_shifts.getUserExtraID(this, UserID);

		// Το Button για εμφάνιση (και αλλαγή) του χρήστη για τον οποίο έχει επιλεγεί το πρότυπο
		Button mBtn_Users = findViewById(R.id.btn_users);

		// Icons exist for ids 1 to 10; any other id shows user1.
		switch (create_from_user) {
			case 1:
				mBtn_Users.setBackgroundResource(R.drawable.user1);
				break;
			case 2:
				mBtn_Users.setBackgroundResource(R.drawable.user2);
				break;
			case 3:
				mBtn_Users.setBackgroundResource(R.drawable.user3);
				break;
			case 4:
				mBtn_Users.setBackgroundResource(R.drawable.user4);
				break;
			case 5:
				mBtn_Users.setBackgroundResource(R.drawable.user5);
				break;
			case 6:
				mBtn_Users.setBackgroundResource(R.drawable.user6);
				break;
			case 7:
				mBtn_Users.setBackgroundResource(R.drawable.user7);
				break;
			case 8:
				mBtn_Users.setBackgroundResource(R.drawable.user8);
				break;
			case 9:
				mBtn_Users.setBackgroundResource(R.drawable.user9);
				break;
			case 10:
				mBtn_Users.setBackgroundResource(R.drawable.user10);
				break;
			default:
				mBtn_Users.setBackgroundResource(R.drawable.user1);
				break;
		}

		mBtn_Users.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//Περνάμε στην UsersList για να διαλέξουμε χρήστη
						Intent myIntent = new Intent(CreateFromPatern.this, UsersList.class);
						myIntent.putExtra("select_record", true);
						myIntent.putExtra("caller", "CreateFromPatern");

						// Request code 2 is the one onActivityResult acts on to apply the chosen
						// user.
						startActivityForResult(myIntent, 2);
					}
				});

		UpdateMyList();

		//----------στοιχεία για την εμφάνιση του StartDay, του EndDay

		TextView mTv_Date = findViewById(R.id.start_day);
		String day_text = getResources().getString(R.string.start_day);
		String strDate = day_text + " " + getFullDate(StartDay, StartMonth, StartYear);
		mTv_Date.setText(strDate);

		Button mBtn_Date = findViewById(R.id.btn_start_day);

		mBtn_Date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// DatePickerDialog uses zero-based months, hence StartMonth - 1 when it opens and
				// monthOfYear + 1 in the callback.
				DatePickerDialog dpd = new DatePickerDialog(CreateFromPatern.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						TextView mTv_Date = findViewById(R.id.start_day);

						String day_text = getResources().getString(R.string.start_day);
						String strDate = day_text + " " + getFullDate(dayOfMonth, monthOfYear + 1, year);
						mTv_Date.setText(strDate);
						StartMonth = monthOfYear + 1;
						StartYear = year;
						StartDay = dayOfMonth;
					}
				}, StartYear, StartMonth - 1, StartDay);

				dpd.show();

			}
		});


		// The end defaults to the last day of the start month, e.g. month 2 of a leap year gives
		// day 29.
		EndMonth = StartMonth;
		EndYear = StartYear;
		EndDay = GetMaxDays(EndMonth, EndYear);

		TextView mTv_Date2 = findViewById(R.id.end_day);
		String day_text2 = getResources().getString(R.string.end_day);
		String strDate2 = day_text2 + " " + getFullDate(EndDay, EndMonth, EndYear);
		mTv_Date2.setText(strDate2);

		Button mBtn_Date2 = findViewById(R.id.btn_end_day);

		mBtn_Date2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				DatePickerDialog dpd = new DatePickerDialog(CreateFromPatern.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						TextView mTv_Date2 = findViewById(R.id.end_day);

						String day_text2 = getResources().getString(R.string.end_day);
						String strDate1 = day_text2 + " " + getFullDate(dayOfMonth, monthOfYear + 1, year);
						mTv_Date2.setText(strDate1);
						EndMonth = monthOfYear + 1;
						EndYear = year;
						EndDay = dayOfMonth;
					}
				}, EndYear, EndMonth - 1, EndDay);

				dpd.show();

			}
		});

		//-----------------------------------------------------


		Button mBtn_Execute = findViewById(R.id.btn_start_operation);
		mBtn_Execute.setVisibility(View.VISIBLE);

		mBtn_Execute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CreateDays hides this button at once, so no second run can be started from it
				// while one is working.
				CreateDays();
			}
		});
	}

	/**
	 * Whole days between the two calendars by their clock time, so a daylight-saving change in
	 * between does not cost a day; the division truncates. Example: from day 1 00:00 to day 3 00:00
	 * gives 2.
	 */
	public static int getDaysDifference(Calendar earlier, Calendar later) {
		// Either calendar null gives 0 days.
		if (earlier == null || later == null)
			return 0;
		return (int) ((later.getTimeInMillis() + later.get(Calendar.DST_OFFSET)
				- earlier.getTimeInMillis() - earlier.get(Calendar.DST_OFFSET)) / DateUtils.DAY_IN_MILLIS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 2 with RESULT_OK is handled, and a missing "id" extra counts as user 1.
		// Reloading the list may fall back to user 1 when the chosen user has no pattern rows.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {

				create_from_user = db_shifts.getUserExtraID(this, data.getIntExtra("id", 1));

				Button mBtn_Logos = findViewById(R.id.btn_users);

				switch (create_from_user) {
					case 1:
						mBtn_Logos.setBackgroundResource(R.drawable.user1);
						break;
					case 2:
						mBtn_Logos.setBackgroundResource(R.drawable.user2);
						break;
					case 3:
						mBtn_Logos.setBackgroundResource(R.drawable.user3);
						break;
					case 4:
						mBtn_Logos.setBackgroundResource(R.drawable.user4);
						break;
					case 5:
						mBtn_Logos.setBackgroundResource(R.drawable.user5);
						break;
					case 6:
						mBtn_Logos.setBackgroundResource(R.drawable.user6);
						break;
					case 7:
						mBtn_Logos.setBackgroundResource(R.drawable.user7);
						break;
					case 8:
						mBtn_Logos.setBackgroundResource(R.drawable.user8);
						break;
					case 9:
						mBtn_Logos.setBackgroundResource(R.drawable.user9);
						break;
					case 10:
						mBtn_Logos.setBackgroundResource(R.drawable.user10);
						break;
					default:
						mBtn_Logos.setBackgroundResource(R.drawable.user1);
						break;
				}

				UpdateMyList();

			}
		}
	}

	/**
	 * Sends needsRefresh and the ErrorExists flag back as result data and closes this screen; the
	 * intent is never started, it only carries the extras.
	 */
	void DoExit() {
		Intent intent = new Intent(CreateFromPatern.this, Shifts.class);
		intent.putExtra("needsRefresh", true);
		intent.putExtra("ErrorExists", ErrorExists);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Created with the activity on the main thread, so the dialog is shown on the UI thread even
	 * when the worker thread sends the message. A screen the user has left shows no dialog.
	 */
	private Handler finishedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing() || isDestroyed())
				return;
			AlertDialog.Builder msg_box = new AlertDialog.Builder(CreateFromPatern.this);
			msg_box.setTitle(R.string.create_patern);
			// The worker sets ErrorExists only when the pattern has no rows, so no_data is shown
			// for exactly that case.
			if (ErrorExists) {
				msg_box.setMessage(getResources().getString(R.string.no_data));
			} else {
				msg_box.setMessage(getResources().getString(R.string.op_completed));
			}
			msg_box.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Restores the progress text and the button before DoExit closes the screen.
					TextView mTV = findViewById(R.id.my_progress);
					mTV.setText("");
					Button mBtn_Execute = findViewById(R.id.btn_start_operation);
					mBtn_Execute.setVisibility(View.VISIBLE);
					DoExit();
				}
			});

			msg_box.create().show();
		}
	};

	//==================================================

	int daysOk = 0;

	/**
	 * Writes one shift per day from the start date to the end date, both included, for UserID, on
	 * a new thread so database and calendar calls stay off the UI thread. The pattern is reloaded
	 * for create_from_user into local lists, and the index wraps at the list size, so a
	 * three-entry pattern over seven days uses entries 0, 1, 2, 0, 1, 2, 0.
	 */
	public void CreateDays() {

		Button mBtn_Execute = findViewById(R.id.btn_start_operation);
		mBtn_Execute.setVisibility(View.INVISIBLE);

		new Thread(new Runnable() {
			public void run() {
				ErrorExists = false;

				ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<>();
				ArrayList<myCategory> myCategories = new ArrayList<>();

				int patternIndex;

				Calendar cStart = Calendar.getInstance();
				Calendar cEnd = Calendar.getInstance();

				// Calendar months are zero-based
				cStart.clear();
				// clear() zeroes the time fields, so both calendars sit at midnight and the day
				// count below is not cut by the current clock time.
				cStart.set(StartYear, StartMonth - 1, StartDay);


				cEnd.clear();
				cEnd.set(EndYear, EndMonth - 1, EndDay);


				// get diffDays=end-start in days
				diffDays = getDaysDifference(cStart, cEnd);
				// Counts both ends: days 1 and 31 of one month differ by 30, so 31 shifts are
				// written.
				diffDays++;

				// set up progress bar (diffDays = max value)
				progressBar = findViewById(R.id.myProgressBar);
				progressBar.setProgress(0);
				progressBar.setMax(diffDays);//0-diffDays

				myPaternsAnal.clear();
				db_shifts.getAllPaternsAnal(myPaternsAnal, create_from_user);

				myCategories.clear();


				int TotalAnal = myPaternsAnal.size();

				if (TotalAnal > 0) {//if NOT new
					for (int i = 0; i < TotalAnal; i++) {
						myCategories.add(db_shifts.getCategory(myPaternsAnal.get(i).Shift));
					}
				} else {
					// With no rows the loop is skipped, since it reads entry 0 of the categories.
					ErrorExists = true;
				}


				if (ErrorExists) {

					finishedHandler.sendEmptyMessage(0);

				} else {
					int max_days;

					int day = StartDay;
					int month = StartMonth;
					int year = StartYear;

					patternIndex = 0;

					int MaxAnal = myCategories.size();
					daysOk = 0;

					boolean exit = ErrorExists;

					String myDate;

					// The body runs at least once, so an end before the start still writes the
					// start day: diffDays is then 0 or less and daysOk of 1 already meets it.
					do {
						daysOk++;

						// Each posted runnable reads daysOk when it runs on the UI thread, not
						// when posted, so the count shown can be ahead of the day being written.
						handler.post(new Runnable() {

							@Override
							public void run() {
								progressBar.setProgress(daysOk);
								TextView mTV = findViewById(R.id.my_progress);
								mTV.setText(String.valueOf(daysOk) + " / " + String.valueOf(diffDays));
							}

						});

						// Zero-padded date key in year, month, day order, e.g. month 3 and day 5
						// end in 0305.
						myDate = String.format("%04d%02d%02d", year, month, day);

						// A shift already stored for this day and UserID is deleted first, so
						// rerunning a range replaces shifts instead of doubling them.
						myShift myRecord = db_shifts.getShiftByDate(day, month, year, UserID);

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CreateFromPatern.this);

						if (myRecord != null) {
							//1 = User που σηνκοινώνεται με τα GoogleCalendar
							//Διογράφει το αντίστοιχο Google Calendar event (αν υπάρχει)
							if (myRecord.UserId == 1 && prefs.getBoolean("google_calendar_sync", false)) {
								if (ActivityCompat.checkSelfPermission(CreateFromPatern.this,
										Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
									Log.e(getClass().getSimpleName(), "No permission to do this");
								} else {
									try {
										myGoogleCalendar mgc = new myGoogleCalendar();
										mgc.deleteFromCalendar(
												CreateFromPatern.this,
												myRecord.GoogleId);
									} catch (Exception e) {
										Log.e("CreateFromPatern", "Error:" + e.toString());
									}
								}
							}

							db_shifts.deleteShift(myRecord.id); //diagrafei to record
						}


						// Takes the pattern entry at index patternIndex; the id, time range and hours
						// come from its category.
						myShift newData = new myShift(0, UserID, myDate, myCategories.get(patternIndex).id,
								myCategories.get(patternIndex).StartTime + " - " + myCategories.get(patternIndex).StopTime, myCategories.get(patternIndex).Hours, 0, "", "00:00", 0);

						//Ενημερώνουμε το Google Calendar
						if (prefs.getBoolean("google_calendar_sync", false)) {
							if (ActivityCompat.checkSelfPermission(CreateFromPatern.this,
									Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
								Log.e(getClass().getSimpleName(), "No permission to do this");
								newData.GoogleId = 0;
							} else {
								try {
									myGoogleCalendar mgc = new myGoogleCalendar();
									newData.GoogleId = mgc.addToCalendar(CreateFromPatern.this, newData);
								} catch (Exception e) {
									newData.GoogleId = 0;
									Log.e("CreateFromPatern", "Error:" + e.toString());
								}
							}
						} else {
							newData.GoogleId = 0;
						}

						db_shifts.addShift(newData);


						// Stops after diffDays shifts; the finish message is sent from the last
						// pass.
						if (daysOk >= diffDays) {

							exit = true;
							finishedHandler.sendEmptyMessage(0);
						}

						// cycle through the pattern's shifts
						patternIndex++;

						if (patternIndex == MaxAnal) {
							patternIndex = 0;
						}


						// Moves to the next day by hand with 1-based months: day 28 of month 2 in
						// a non-leap year goes to day 1 of month 3, and day 31 of month 12 goes to
						// day 1 of month 1 of the next year.
						day++;
						max_days = GetMaxDays(month, year);
						if (day > max_days) {
							month++;
							day = 1;
							if (month > 12) {
								month = 1;
								year++;
								day = 1;
							}
						}


					} while (!exit);

				}
			}
		}).start();

	}


}
