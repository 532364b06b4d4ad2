/*
 * Shows one month of shift assignments for the chosen user, either as a calendar grid of day cells
 * or as a scrolling list, and hands edits off to other screens. The selection lives in fields
 * (SelectedDay, SelectedMonth 1-12, SelectedYear, UserID), and SelectDate is the central path: it
 * clamps the day, stores the selection, refreshes the action bar, redraws the grid through
 * FillView and marks the chosen cell. Day data comes from DBHandler_Shifts, with getShiftByDate
 * for each day followed by getCategory for that shift. Child screens return through
 * onActivityResult under request codes OP_UPDATE, 2 and 3, which redraw the month and broadcast
 * widget updates. onCreate must finish loading gl, db_shifts, the month names and the preferences
 * before any of these paths run.
 */
package com.dravonex.myshifts_pro.shifts;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.dravonex.myshifts_pro.DialogChooseDirectory;
import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.Settings;
import com.dravonex.myshifts_pro.Widget1;
import com.dravonex.myshifts_pro.Widget2;
import com.dravonex.myshifts_pro.Widget2_line;
import com.dravonex.myshifts_pro.Widget3;
import com.dravonex.myshifts_pro.Widget3_line;
import com.dravonex.myshifts_pro.Widget4;
import com.dravonex.myshifts_pro.Widget4_line;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.googleCalendar.GoogleSync;
import com.dravonex.myshifts_pro.googleCalendar.myGoogleCalendar;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myList;
import com.dravonex.myshifts_pro.models.myPaternAnal;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.paterns.CreateFromPatern;
import com.dravonex.myshifts_pro.paterns.PaternList;
import com.dravonex.myshifts_pro.statistics.Statistics;
import com.dravonex.myshifts_pro.ui.TextViewX;
import com.dravonex.myshifts_pro.users.UsersList;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Shifts extends Activity implements NumberPicker.OnValueChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Request codes passed to startActivityForResult. OP_UPDATE is used by the shift editor and by
	 * pattern creation, and onActivityResult ignores OP_DONE.
	 */
	public static final int OP_DONE = 0;
	public static final int OP_UPDATE = 1;
	public int daysOk = 0;
	public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";

	/**
	 * Finger X positions at touch down and touch up, compared in onTouchEvent to detect a
	 * horizontal swipe.
	 */
	private float x1, x2;
	/**
	 * Minimum horizontal travel in pixels before a touch counts as a swipe to another month.
	 */
	static final int MIN_DISTANCE = 100;
	
	/**
	 * Display names of users 1 to 10, stored at index UserID - 1 and rebuilt by FillUserList on
	 * every action bar update.
	 */
	CharSequence myUserList[] = new CharSequence[10];

	ProgressDialog dialog = null;
	ProgressDialog progress = null;

	/**
	 * Filled from DateFormatSymbols in onCreate. The weekday arrays are indexed by
	 * Calendar.SUNDAY..SATURDAY (1-7, index 0 unused); the month arrays are zero-based, so callers
	 * pass month - 1.
	 */
	String weekdays[];
	String weekdaysF[];
	String months[];
	String smonths[];
	/**
	 * Device date read once in onCreate, with the month converted to 1-12; the Today button and
	 * delete-month return here.
	 */
	int today_d;
	int today_m;
	int today_y;
	int dayOfMonth;
	int year;
	int monthOfYear;
	int diffDays;
	int RepDays;
	/**
	 * Current selection. SelectedMonth is 1-based (1-12), unlike Calendar.MONTH, and SelectedDay
	 * is always clamped to the month length by SelectDate.
	 */
	int SelectedDay;
	int SelectedYear = 0;
	int SelectedMonth;
	int SelectedDayOfWeek;
	/**
	 * Day last recorded by SelectOnGrid, updated only when the selected day changes.
	 */
	int OldSelection;
	
	/**
	 * Colours read from preferences in onCreate; FillView uses calFColor as the text colour of
	 * days without a shift.
	 */
	int calFColor;
	int calBColor;
	int dayFColor;
	int dayBColor;
	/**
	 * 1 shows the calendar grid, 0 shows the list; the grid button toggles it and saves it under
	 * "my_grid_visible".
	 */
	int GridVisible;
	
	int SavedPos;
	
	int UserID;
	/**
	 * A Calendar day constant read from the "FirstDayOfWeek" preference, default 2
	 * (Calendar.MONDAY). FillView and SelectOnGrid shift their column layout only when it equals
	 * MONDAY.
	 */
	int FirstDayOfWeek;

	/**
	 * FillView treats children 0-6 of this grid as weekday headers and the next 38 as day cells.
	 */
	GridLayout gl;

	/**
	 * Held so SwitchView can show or hide the edit item; it stays null until onCreateOptionsMenu
	 * has run.
	 */
	Menu myMenu;

	boolean CanUpdate;

	DBHandler_Shifts db_shifts;

	/**
	 * Static lists, shared by every instance of this activity. myShiftList is cleared and refilled
	 * by UpdateMyList and is handed directly to the list adapter.
	 */
	static ArrayList<myPaternAnal> myPaternsAnal = new ArrayList<myPaternAnal>();
	static ArrayList<myCategory> myCategories = new ArrayList<myCategory>();
	static ArrayList<myList> myShiftList = new ArrayList<myList>();

	int item;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context through LocaleHelper before anything reads resources, so strings and
		// month names follow the app's chosen language.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		// Switch bases on action code
		switch (touchevent.getAction()) {

			// When user first touches the screen
			case MotionEvent.ACTION_DOWN: {
				// Activity.onTouchEvent receives only touches that no child view consumed, so
				// swipes register on uncovered areas.
				x1 = touchevent.getX();
				break;
			}
			case MotionEvent.ACTION_UP: {
				x2 = touchevent.getX();
				// A positive deltaX means the finger moved right, which goes to the previous
				// month. For example, down at 300 and up at 150 gives -150; its magnitude exceeds
				// 100, so DoNMonth runs.
				float deltaX = x2 - x1;

				// You can use deltaX to decide the swipe
				// (left to right) or (right to left)
				if (Math.abs(deltaX) > MIN_DISTANCE) {
					if (x2 > x1) {
						DoPMonth();
					} else {
						DoNMonth();
					}
				}
			}
		}
		// The swipe handling does not consume the event; the super result is always returned.
		return super.onTouchEvent(touchevent);
	}

	/**
	 * Asks how many consecutive days (1-31, starting at 5) to fill from the selected day, then
	 * opens ShiftEditor with that count as "multi" under OP_UPDATE.
	 */
	public void show() {
		final Dialog d = new Dialog(Shifts.this);
		d.setTitle(getResources().getString(R.string.create_shifts));
		d.setContentView(R.layout.dialog);
		Button prsave = (Button) d.findViewById(R.id.button1);
		Button prcancel = (Button) d.findViewById(R.id.button2);
		final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
		np.setMaxValue(31);
		np.setMinValue(1);
		np.setValue(5);
		np.setWrapSelectorWheel(false);
		np.setOnValueChangedListener(this);
		prsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Εισαγωγή δεδομένων
				// yyyy mm dd
				RepDays = np.getValue();
				d.dismiss();
				
				Intent i = new Intent(Shifts.this, ShiftEditor.class);
				i.putExtra("full_date", getFullDate(SelectedDay, SelectedMonth, SelectedYear));
				i.putExtra("day", SelectedDay);
				i.putExtra("month", SelectedMonth);
				i.putExtra("year", SelectedYear);
				i.putExtra("multi",  RepDays);
				i.putExtra("user",  UserID);
				startActivityForResult(i, OP_UPDATE);
			}
		});
		prcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}

	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE to each of the seven widget provider classes, passing the
	 * ids of that provider's placed widgets so they redraw from the changed data. A provider with
	 * no placed widgets receives an empty id array.
	 */
	void UpdateWidget() {
		final Activity context = this;
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(context, Widget1.class);
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int ids[] = AppWidgetManager.getInstance(getApplication())
						.getAppWidgetIds(new ComponentName(getApplication(), Widget1.class));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				sendBroadcast(intent);
                
				Intent intent2 = new Intent(context, Widget2.class);
				intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int ids2[] = AppWidgetManager.getInstance(getApplication())
						.getAppWidgetIds(new ComponentName(getApplication(), Widget2.class));
				intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
				sendBroadcast(intent2);

				Intent intent3 = new Intent(context, Widget3.class);
				intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int ids3[] = AppWidgetManager.getInstance(getApplication())
						.getAppWidgetIds(new ComponentName(getApplication(), Widget3.class));
				intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids3);
				sendBroadcast(intent3);

				Intent intent4 = new Intent(context, Widget4.class);
				intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int ids4[] = AppWidgetManager.getInstance(getApplication())
						.getAppWidgetIds(new ComponentName(getApplication(), Widget4.class));
				intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids4);
				sendBroadcast(intent4);

				Intent intent6 = new Intent(context, Widget2_line.class);
				intent6.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int ids6[] = AppWidgetManager.getInstance(getApplication())
						.getAppWidgetIds(new ComponentName(getApplication(), Widget2_line.class));
				intent6.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids6);
				sendBroadcast(intent6);

				Intent intent7 = new Intent(context, Widget3_line.class);
				intent7.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int ids7[] = AppWidgetManager.getInstance(getApplication())
						.getAppWidgetIds(new ComponentName(getApplication(), Widget3_line.class));
				intent7.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids7);
				sendBroadcast(intent7);

				Intent intent8 = new Intent(context, Widget4_line.class);
				intent8.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int ids8[] = AppWidgetManager.getInstance(getApplication())
						.getAppWidgetIds(new ComponentName(getApplication(), Widget4_line.class));
				intent8.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids8);
				sendBroadcast(intent8);

			}
		});
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case Shifts.OP_UPDATE:
				if (resultCode == RESULT_OK) {
					// data is read only after RESULT_OK; the month is redrawn and widgets are
					// refreshed only when the child reports needsRefresh without ErrorExists.
					boolean needsRefresh = data.getBooleanExtra("needsRefresh", false);
					boolean ErrorExists = data.getBooleanExtra("ErrorExists", false);
					if (ErrorExists == false) {
						if (needsRefresh) {
							SelectDate(SelectedDay, SelectedMonth, SelectedYear);
							UpdateWidget();
						}
					}
				}
				break;
			case Shifts.OP_DONE:
				break;
			// Request code 2 is used by the users button and by DoCreate. In both cases the "id"
			// extra becomes the active user number, defaulting to 1 when missing.
			case 2:
				if (resultCode == RESULT_OK) {
					UserID = data.getIntExtra("id", 1);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = prefs.edit();

					// Stored as a string because onCreate reads "user_id" with getString and
					// parses it.
					editor.putString("user_id", String.valueOf(UserID));
					editor.commit();

					// Redraws the month for the new user before the button icon and title are
					// updated.
					SelectDate(SelectedDay, SelectedMonth, SelectedYear);

					Button btn_users = (Button) findViewById(R.id.btn_users);

					// User numbers 1-10 each have their own icon; any other value falls back to
					// the first.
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
					UpdateActionBar();
				}
				break;
			// Settings returned. This runs whatever the result code is, and it resets the grid
			// background, redraws the month and refreshes widgets.
			case 3:
				gl.setBackgroundColor(0xa0ffffff);
				SelectDate(SelectedDay, SelectedMonth, SelectedYear);
				UpdateWidget();
				break;
		}
	}

	/**
	 * Asks for confirmation, then deletes every shift of the selected month for the current user
	 * and jumps back to today.
	 */
	void DoDelete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.menu_delete_month2);
		alert.setMessage(R.string.menu_delete_month);

		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only user 1's shifts are also removed from the device calendar. A failure there
				// is logged, and the database delete still goes ahead.
				if (UserID == 1) {
					try {
						myGoogleCalendar gc = new myGoogleCalendar();
						gc.deleteMonthFromCalendar(
								Shifts.this,
								SelectedMonth,
								SelectedYear
						);
					} catch (Exception e) {
						Log.e("Shifts", "Error:" + e.toString());
					}
				}

				db_shifts.deleteMonth(UserID, SelectedMonth, SelectedYear);
				UpdateWidget();
				SelectDate(today_d, today_m, today_y);
				// dialog here is the listener's DialogInterface parameter, not the ProgressDialog
				// field of the same name.
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.create();
		alert.show();
	}

	/**
	 * Builds one text line per day of the selected month and opens the system share chooser with
	 * it. Each line reads "day month year: code (start - stop) comment". Days without a shift, or
	 * whose category id is -1, get just the date and a colon.
	 */
	private void ShareMyData() {
		myShift ms;
		myCategory cat;
		int TheDays = GetMaxDays(SelectedMonth, SelectedYear);

		String rec_data = "";

		for (int i = 1; i <= TheDays; i++) {
			ms = db_shifts.getShiftByDate(i, SelectedMonth, SelectedYear, UserID);
			if (ms != null) {
				cat = db_shifts.getCategory(ms.Shift);
				if (cat.id != -1) {
					// A category running 00:00 to 23:59 is treated as all-day, so its times are
					// left out of the line.
					if (cat.StartTime.equals("00:00") && cat.StopTime.equals("23:59")) {
						rec_data = rec_data + getFullDate(i, SelectedMonth, SelectedYear) + ": " + cat.Code + " " + ms.Sxolia + "\n";
					} else {
						rec_data = rec_data + getFullDate(i, SelectedMonth, SelectedYear) + ": " + cat.Code + " (" + cat.StartTime + " - " + cat.StopTime + ") " + ms.Sxolia + "\n";
					}
				} else {
					rec_data = rec_data + getFullDate(i, SelectedMonth, SelectedYear) + ":\n";
				}
			} else {
				rec_data = rec_data + getFullDate(i, SelectedMonth, SelectedYear) + ":\n";
			}

		}

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		// The text starts with the app name, month name and year, then lists the days, then
		// today's full date and a fixed trailing line.
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " " + months[SelectedMonth - 1] + " " + String.valueOf(SelectedYear) + "\n\n" + rec_data + "\n\n" + getFullDate(today_d, today_m, today_y) + "\n\n\nhttps://play.google.com/store/apps/details?id=com.dravonex.myshifts_pro");

		startActivity(Intent.createChooser(sharingIntent, getString(R.string.please_wait)));
	}

	void DoShare() {

		// Builds the share text off the UI thread while a progress dialog is shown. onPostExecute
		// only dismisses the dialog, whatever the Boolean result.
		new AsyncTask<Integer, Integer, Boolean>() {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(Shifts.this, "", getResources().getString(R.string.please_wait));
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				// check
				if (params == null) {
					return false;
				}
				try {
					ShareMyData();
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				progressDialog.dismiss();
			}

		}.execute(2000);

	}

	/**
	 * Opens the pattern list under request code 2, the same code the user picker uses in
	 * onActivityResult.
	 */
	void DoCreate() {
		startActivityForResult(new Intent(this, PaternList.class),
				2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null;
		// Handle item selection
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate closes this screen.
			case android.R.id.home:
				// app icon in action bar clicked; goto parent activity.
				this.finish();
				return true;
			case R.id.menu_edit:
				DoEdit();
				return true;
			case R.id.menu_delete:
				DoDelete();
				return true;
			case R.id.menu_patern_add:
				DoPaternAdd();
				return true;
			case R.id.menu_multi_add:
				DoMultiAdd();
				return true;
			case R.id.menu_statistics:
				// Statistics opens for the selected month, year and user, and no result is
				// expected back.
				i = new Intent(this, Statistics.class);
				i.putExtra("month", SelectedMonth);
				i.putExtra("year", SelectedYear);
				i.putExtra("user", UserID);
				startActivity(i);
				return true;
			case R.id.menu_csv:
				DoCSV();
				return true;
			case R.id.menu_share:
				DoShare();
				return true;
			case R.id.menu_settings:
				// Settings opens under request code 3; onActivityResult redraws when it returns.
				startActivityForResult(new Intent(this, Settings.class), 3);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Lets the user choose a destination, then exports the selected month of the current user to
	 * CSV. A dialog shows OK with the file name, or the error string.
	 */
	public void DoCSV() {
		new DialogChooseDirectory(Shifts.this, new DialogChooseDirectory.Result() {
			@Override
			public void onChooseDirectory(String fileName) {
				// create
				String message;
				boolean iOk = db_shifts.exportDatabaseToCSV(Shifts.this, SelectedMonth, SelectedYear, UserID, fileName);
				if (iOk) {
					message = getResources().getString(android.R.string.ok) + "\n" + fileName;
				} else {
					message = getResources().getString(R.string.error);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(Shifts.this);
				builder.setTitle(getResources().getString(R.string.menu_export_CSV));
				builder.setMessage(message);
			 	builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				 	@Override
				 	public void onClick(DialogInterface dialog, int which) {
				 		dialog.dismiss();
				 	}
			 	});
				builder.show();
			}
		}, null, getResources().getString(R.string.menu_export_CSV));
	}

	/**
	 * Multi-day entry goes through the count dialog in show().
	 */
	private void DoMultiAdd() {
		show();
	}

	/**
	 * Pattern creation starts from the selected day. It uses OP_UPDATE so the same
	 * refresh-on-return rule applies as for the editor.
	 */
	private void DoPaternAdd() {
		Intent i = new Intent(this, CreateFromPatern.class);
		i.putExtra("day", SelectedDay);
		i.putExtra("month", SelectedMonth);
		i.putExtra("year", SelectedYear);
		i.putExtra("user", UserID);
		startActivityForResult(i, OP_UPDATE);
	}

	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Through reflection, sets ViewConfiguration's private static sHasPermanentMenuKey to
			// false so the action bar shows an overflow button on devices with a hardware menu
			// key. Any reflection failure is only printed.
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
	 * Display size in pixels, used by FillView to size the calendar cells.
	 */
	private int getScreenWidth() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	private int getScreenHeight() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		return size.y;
	}

	/**
	 * Opens ShiftEditor for the selected day only (multi = 1) under OP_UPDATE.
	 */
	public void DoEdit() {
		Intent i = new Intent(this, ShiftEditor.class);
		i.putExtra("full_date", getFullDate(SelectedDay, SelectedMonth, SelectedYear));
		i.putExtra("day", SelectedDay);
		i.putExtra("month", SelectedMonth);
		i.putExtra("year", SelectedYear);
		i.putExtra("multi",  1);
		i.putExtra("user",  UserID);
		startActivityForResult(i, OP_UPDATE);
	}

	/**
	 * Rebuilds myShiftList with one row per day of the selected month and binds a fresh adapter to
	 * the list. Each row holds the date key, the weekday, and the shift's colours, title, code,
	 * comment and time text.
	 */
	public void UpdateMyList() {
		myShiftList.clear();

		// Calendar weekday (1 = Sunday..7 = Saturday) of day 1. It takes a zero-based month, hence
		// SelectedMonth - 1.
		int start = getFirstDay(SelectedMonth - 1, SelectedYear);
		myCategory cat;
		myShift ms;

		for (int i = 1; i <= GetMaxDays(SelectedMonth, SelectedYear); i++) {
			myList row = new myList();
			// The key is zero-padded to year, month, day, so month 3 and day 7 end in "0307".
			row.hmer = String.format("%04d%02d%02d", SelectedYear, SelectedMonth, i);
			row.title = "";
			row.code = "";
			row.sxolia = "";
			row.startstop = "";
			row.FColor = getResources().getColor(R.color.black);
			row.BColor = getResources().getColor(R.color.white);
			// The weekday advances one per row and wraps from 8 back to Sunday. If day 1 is Friday
			// (6), days 1, 2 and 3 get 6, 7 and 1.
			row.HmerId = start++;
			row.Red = getResources().getColor(R.color.red_fire);
			row.Blue = getResources().getColor(R.color.blue);

			if (start > Calendar.SATURDAY) {
				start = Calendar.SUNDAY;
			}

			// Rows without a shift, or whose category id is -1, keep the empty texts and the
			// black-on-white default colours.
			ms = db_shifts.getShiftByDate(i, SelectedMonth, SelectedYear, UserID);
			if (ms != null) {
				row.sxolia = ms.Sxolia;

				cat = db_shifts.getCategory(ms.Shift);
				if (cat.id != -1) {
					row.FColor = cat.FColor;
					row.BColor = cat.BColor;
					row.title = cat.Title;
					row.code = cat.Code;

					if (cat.StartTime.equals("00:00") && cat.StopTime.equals("23:59")) {
						row.startstop = "";
					} else {
						row.startstop = cat.StartTime + " - " + cat.StopTime;
						// ΧΡΕΙΑΖΟΝΤΑΙ ΠΡΟΣΟΧΗ ΓΙΑ ΔΙΠΛΕΣ ΒΑΡΔΙΕΣ !!!

						if ((cat.Flags & 2) == 2) {
							row.startstop = "(" + cat.StartTime + "-" + cat.BStartTime + ") - (" + cat.BStopTime + "-" + cat.StopTime + ")";
						} else {
							row.startstop = "(" + cat.StartTime + " - " + cat.StopTime + ")";
						}

					}
				}
			}
			myShiftList.add(row);
		}

		ListView lvx = (ListView) findViewById(R.id.list1);
		ShiftListAdapter adapter;
		// The adapter is recreated on every call and the list scrolls to the selected day, at
		// index SelectedDay - 1.
		lvx.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new ShiftListAdapter(this, R.layout.list_row_shiftlist, myShiftList);
		lvx.setAdapter(adapter);
		lvx.setOnItemClickListener(this);
		lvx.setSelection(SelectedDay - 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title and up arrow are set only when an action bar exists; the overflow workaround
		// is applied only then.
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(getResources().getString(R.string.app_name));
			bar.setDisplayHomeAsUpEnabled(true);
			getOverflowMenu();
		}

		// The layout must be set before any findViewById below.
		setContentView(R.layout.shifts);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The user number is kept as a string preference. A missing value means user 1, and a
		// non-numeric value makes parseInt throw.
		UserID = Integer.parseInt(prefs.getString("user_id", "1"));

		Button btn_users = (Button) findViewById(R.id.btn_users);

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

		RepDays = 1;
		CanUpdate = true;

		// Gets the shared database handler and runs InitDB on a writable database before any shift
		// or user query is made.
		db_shifts = DBHandler_Shifts.getInstance(this);
		SQLiteDatabase db = db_shifts.getWritableDatabase();
		DBHandler_Shifts.InitDB(db);

		db_shifts.FillUserList(this);

		// Day cells share textViewClick, which reads the day number FillView stores in each cell's
		// tag.
		TextViewX tx = (TextViewX) findViewById(R.id.textView1);
		TextViewX tx1 = (TextViewX) findViewById(R.id.textView2);
		TextViewX tx2 = (TextViewX) findViewById(R.id.textView3);
		TextViewX tx3 = (TextViewX) findViewById(R.id.textView4);
		TextViewX tx4 = (TextViewX) findViewById(R.id.textView5);
		TextViewX tx5 = (TextViewX) findViewById(R.id.textView6);
		TextViewX tx6 = (TextViewX) findViewById(R.id.textView7);
		TextViewX tx7 = (TextViewX) findViewById(R.id.textView8);
		TextViewX tx8 = (TextViewX) findViewById(R.id.textView9);
		TextViewX tx9 = (TextViewX) findViewById(R.id.textView10);
		TextViewX tx10 = (TextViewX) findViewById(R.id.textView11);
		TextViewX tx11 = (TextViewX) findViewById(R.id.textView12);
		TextViewX tx12 = (TextViewX) findViewById(R.id.textView13);
		TextViewX tx13 = (TextViewX) findViewById(R.id.textView14);
		TextViewX tx14 = (TextViewX) findViewById(R.id.textView15);
		TextViewX tx15 = (TextViewX) findViewById(R.id.textView16);
		TextViewX tx16 = (TextViewX) findViewById(R.id.textView17);
		TextViewX tx17 = (TextViewX) findViewById(R.id.textView18);
		TextViewX tx18 = (TextViewX) findViewById(R.id.textView19);
		TextViewX tx19 = (TextViewX) findViewById(R.id.textView20);
		TextViewX tx20 = (TextViewX) findViewById(R.id.textView21);
		TextViewX tx21 = (TextViewX) findViewById(R.id.textView22);
		TextViewX tx22 = (TextViewX) findViewById(R.id.textView23);
		TextViewX tx23 = (TextViewX) findViewById(R.id.textView24);
		TextViewX tx24 = (TextViewX) findViewById(R.id.textView25);
		TextViewX tx25 = (TextViewX) findViewById(R.id.textView26);
		TextViewX tx26 = (TextViewX) findViewById(R.id.textView27);
		TextViewX tx27 = (TextViewX) findViewById(R.id.textView28);
		TextViewX tx28 = (TextViewX) findViewById(R.id.textView29);
		TextViewX tx29 = (TextViewX) findViewById(R.id.textView30);
		TextViewX tx30 = (TextViewX) findViewById(R.id.textView31);
		TextViewX tx31 = (TextViewX) findViewById(R.id.textView32);
		TextViewX tx32 = (TextViewX) findViewById(R.id.textView33);
		TextViewX tx33 = (TextViewX) findViewById(R.id.textView34);
		TextViewX tx34 = (TextViewX) findViewById(R.id.textView35);
		TextViewX tx35 = (TextViewX) findViewById(R.id.textView36);
		TextViewX tx36 = (TextViewX) findViewById(R.id.textView37);
		TextViewX tx37 = (TextViewX) findViewById(R.id.textView38);

		tx.setOnClickListener(textViewClick);
		tx1.setOnClickListener(textViewClick);
		tx2.setOnClickListener(textViewClick);
		tx3.setOnClickListener(textViewClick);
		tx4.setOnClickListener(textViewClick);
		tx5.setOnClickListener(textViewClick);
		tx6.setOnClickListener(textViewClick);
		tx7.setOnClickListener(textViewClick);
		tx8.setOnClickListener(textViewClick);
		tx9.setOnClickListener(textViewClick);
		tx10.setOnClickListener(textViewClick);
		tx11.setOnClickListener(textViewClick);
		tx12.setOnClickListener(textViewClick);
		tx13.setOnClickListener(textViewClick);
		tx14.setOnClickListener(textViewClick);
		tx15.setOnClickListener(textViewClick);
		tx16.setOnClickListener(textViewClick);
		tx17.setOnClickListener(textViewClick);
		tx18.setOnClickListener(textViewClick);
		tx19.setOnClickListener(textViewClick);
		tx20.setOnClickListener(textViewClick);
		tx21.setOnClickListener(textViewClick);
		tx22.setOnClickListener(textViewClick);
		tx23.setOnClickListener(textViewClick);
		tx24.setOnClickListener(textViewClick);
		tx25.setOnClickListener(textViewClick);
		tx26.setOnClickListener(textViewClick);
		tx27.setOnClickListener(textViewClick);
		tx28.setOnClickListener(textViewClick);
		tx29.setOnClickListener(textViewClick);
		tx30.setOnClickListener(textViewClick);
		tx31.setOnClickListener(textViewClick);
		tx32.setOnClickListener(textViewClick);
		tx33.setOnClickListener(textViewClick);
		tx34.setOnClickListener(textViewClick);
		tx35.setOnClickListener(textViewClick);
		tx36.setOnClickListener(textViewClick);
		tx37.setOnClickListener(textViewClick);

		// Colour defaults come from resources when the preference was never saved.
		calFColor = prefs.getInt("calendar_font_color",
				getResources().getColor(R.color.black));
		calBColor = prefs.getInt("calendar_back_color",
				getResources().getColor(R.color.light_gray));
		dayFColor = prefs.getInt("day_font_color",
				getResources().getColor(R.color.white));
		dayBColor = prefs.getInt("day_back_color",
				getResources().getColor(R.color.red_fire));
		GridVisible = prefs.getInt("my_grid_visible", 1);

		// Stored as a string; the default "2" is Calendar.MONDAY.
		FirstDayOfWeek = Integer.parseInt(prefs.getString("FirstDayOfWeek", "2"));

		gl = (GridLayout) findViewById(R.id.grid1);
		final SharedPreferences.Editor editor;

		gl.setBackgroundColor(0xa0ffffff);

		// The device clock gives today's date. Calendar.MONTH is zero-based, so one is added to
		// match the 1-12 months used everywhere here.
		Calendar now = Calendar.getInstance();
		weekdays = new DateFormatSymbols().getShortWeekdays();
		months = new DateFormatSymbols().getMonths();
		weekdaysF = new DateFormatSymbols().getWeekdays();
		smonths = new DateFormatSymbols().getShortMonths();

		today_m = now.get(Calendar.MONTH) + 1;
		today_y = now.get(Calendar.YEAR);
		today_d = now.get(Calendar.DAY_OF_MONTH);

		// SelectDate needs gl, the name arrays, the preferences and db_shifts, all set above. On
		// the UI thread runOnUiThread runs at once, so the grid is filled before SwitchView picks
		// grid or list.
		OldSelection = today_d;
		SelectDate(today_d, today_m, today_y);
		UpdateActionBar();
		SwitchView(GridVisible);

		Button btn_date = (Button) findViewById(R.id.btn_month_year);
		btn_date.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// DatePickerDialog uses zero-based months: SelectedMonth - 1 goes in and month + 1
				// comes back.
				DatePickerDialog dpd = new DatePickerDialog(Shifts.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						SelectDate(day, month + 1, year);
					}
				}, SelectedYear, SelectedMonth - 1, SelectedDay);
				dpd.show();
			}
		});

		Button btn_today = (Button) findViewById(R.id.btn_today);
		Button btn_goto_date = (Button) findViewById(R.id.btn_goto_date);

		btn_today.setVisibility(View.VISIBLE);
		btn_goto_date.setVisibility(View.VISIBLE);

		ImageView btnPMonth = (ImageView) findViewById(R.id.pmonth);
		btnPMonth.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				DoPMonth();
			}
		});

		ImageView btnNMonth = (ImageView) findViewById(R.id.nmonth);
		btnNMonth.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				DoNMonth();
			}
		});

		btn_today.setText(getResources().getString(R.string.today));
		btn_today.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SelectDate(today_d, today_m, today_y);
			}
		});

		btn_goto_date.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog dpd = new DatePickerDialog(Shifts.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						SelectDate(day, month + 1, year);
					}
				}, SelectedYear, SelectedMonth - 1, SelectedDay);
				dpd.show();
			}
		});

		// Toggles between grid (1) and list (0) and saves the choice at once with commit, so it is
		// restored on the next onCreate.
		Button btn_grid = (Button) findViewById(R.id.btn_grid);
		btn_grid.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				GridVisible++;
				if (GridVisible == 2) {
					GridVisible = 0;
				}
				SwitchView(GridVisible);

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Shifts.this).edit();

				editor.putInt("my_grid_visible", GridVisible);
				editor.commit();
			}
		});

		// Opens the user list in selection mode under request code 2; onActivityResult switches
		// user from the returned id.
		btn_users.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Shifts.this, UsersList.class);
				i.putExtra("select_record", true);
				i.putExtra("caller", "Shifts");
				startActivityForResult(i, 2);
			}
		});

		// When calendar sync is on but WRITE_CALENDAR is not granted, this offers the app's system
		// settings page or turns sync off. It also clears notToBeAsked, so the first-run prompt
		// below waits for a later start.
		boolean notToBeAsked = true;
		if(prefs.getBoolean("google_calendar_sync", false)) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				notToBeAsked = false;
				// user rejected the permission
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.google_calendar);
				alert.setMessage(R.string.google_calendar_permissions);
				alert.setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("google_calendar_sync", false);
						editor.commit();
						dialog.dismiss();
					}
				});
				alert.create();
				alert.show();
			}
		}

		// run_once is written before the prompt is shown, so the sync offer appears at most once
		// even if the user backs out of it. Accepting enables sync and then offers to open
		// GoogleSync immediately.
		if ((!prefs.getBoolean("run_once", false)) && (notToBeAsked)) {
			editor = prefs.edit();
			editor.putBoolean("run_once", true);
			editor.apply();

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.google_calendar);
			alert.setMessage(R.string.google_calendar_sync_on);

			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("google_calendar_sync", true);
					editor.apply();

					AlertDialog.Builder alert = new AlertDialog.Builder(Shifts.this);

					alert.setTitle(R.string.google_calendar);
					alert.setMessage(R.string.google_calendar_sync_now);

					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent syncIntent = new Intent(Shifts.this, GoogleSync.class);
							startActivity(syncIntent);
						}
					});

					alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

					alert.create();
					alert.show();
				}
			});

			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			alert.create();
			alert.show();
		}
	}

	/**
	 * Grid mode shows the calendar, the comment line and the edit menu item. List mode rebuilds
	 * and shows the list and hides the edit item, because tapping a list row opens the editor
	 * directly.
	 */
	void SwitchView(int GridVisible) {
		ListView lvx = (ListView) findViewById(R.id.list1);
		TextView tv2 = (TextView) findViewById(R.id.comments);

		if (GridVisible == 1) {
			lvx.setVisibility(View.INVISIBLE);
			gl.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.VISIBLE);

			// myMenu is null during the first call from onCreate, so menu visibility is only
			// adjusted on later switches.
			if (myMenu != null) {
				MenuItem item  = myMenu.findItem(R.id.menu_edit);
				item.setVisible(true);
			}

		} else {
			UpdateMyList();
			lvx.setVisibility(View.VISIBLE);
			gl.setVisibility(View.INVISIBLE);
			tv2.setVisibility(View.INVISIBLE);

			if (myMenu != null) {
				MenuItem item  = myMenu.findItem(R.id.menu_edit);
				item.setVisible(false);
			}
		}


	}

	/**
	 * Moves back one month, wrapping from 1 to 12 of the previous year. The day is kept and
	 * SelectDate clamps it, so 31 in March becomes 28 or 29 in February.
	 */
	void DoPMonth() {
		SelectedMonth--;
		
		if (SelectedMonth == 0) {
			SelectedMonth = 12;
			SelectedYear--;
		}
		SelectDate(SelectedDay, SelectedMonth, SelectedYear);
	}

	/**
	 * Moves forward one month, wrapping from 12 to 1 of the next year. The kept day is clamped by
	 * SelectDate in the same way.
	 */
	void DoNMonth() {
		SelectedMonth++;
		
		if (SelectedMonth > 12) {
			SelectedMonth = 1;
			SelectedYear++;
		}
		SelectDate(SelectedDay, SelectedMonth, SelectedYear);
	}

	/**
	 * Takes a 1-based month and returns the day number, the full month name and the year,
	 * separated by spaces.
	 */
	public String getFullDate(int day, int month, int year) {
		return String.valueOf(day) + " " + months[month - 1] + " "
				+ String.valueOf(year);
	}

	/**
	 * Takes a zero-based month and returns the Calendar weekday (1 = Sunday..7 = Saturday) of day
	 * 1 of that month. The lenient calendar recomputes once all three fields are set.
	 */
	public int getFirstDay(int month, int year) {
		GregorianCalendar g_calendar;
		g_calendar = new GregorianCalendar();
		g_calendar.set(Calendar.DATE, 1);
		g_calendar.set(Calendar.MONTH, month);
		g_calendar.set(Calendar.YEAR, year);
		return g_calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Takes a 1-based month and returns its length. February follows the Gregorian leap rule, so
	 * 1900 gives 28 and 2000 gives 29; any number other than 2, 4, 6, 9 or 11 gives 31.
	 */
	public int GetMaxDays(int month, int year) {
		boolean bIsLeap = false;
		int iMaxDays = 0;

		switch (month) {
		case 2:
			if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
				bIsLeap = true;
			}
			if (bIsLeap) {
				iMaxDays = 29;
			} else {
				iMaxDays = 28;
			}
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			iMaxDays = 30;
			break;
		default:
			iMaxDays = 31;
			break;
		}
		return iMaxDays;
	}

	/**
	 * Returns the screen-size bucket (small, normal, large, xlarge, or undefined), which picks the
	 * default cell text size.
	 */
	private int getSizeName() {
		return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Redraws the calendar grid for the given month. It sizes the cells, labels the weekday
	 * headers, hides and resets every day cell, then shows and colours cells 1 to the month length
	 * from each day's shift and category. The day argument is not used in the layout; SelectOnGrid
	 * marks the selection afterwards.
	 */
	public void FillView(final GridLayout gl, final int day, final int month, final int year) {
		final Activity context = this;
		runOnUiThread(new Runnable() {
			public void run() {
				// getFirstDay expects a zero-based month, hence month - 1.
				int iFirstDay = getFirstDay(month - 1, year);
				int iMaxDays = GetMaxDays(month, year);

				Button btn_date = (Button) findViewById(R.id.btn_month_year);
				btn_date.setText(smonths[month - 1] + " " + String.valueOf(year));

				int iCalW;
				int iCalH;

				int iW;
				int iH;
				int iItem;

				int iCols = gl.getColumnCount();

				LinearLayout ll = (LinearLayout) findViewById(R.id.bottom_bar);
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.top_bar);

				Calendar now = Calendar.getInstance();

				int iCurrentY = now.get(Calendar.YEAR);
				int iCurrentM = now.get(Calendar.MONTH);
				int iCurrentD = now.get(Calendar.DAY_OF_MONTH);

				// Usable width and height leave a 10-pixel margin on each side.
				iW = (getScreenWidth() - (10 + 10));
				iH = (getScreenHeight() - (10 + 10));

				iCalW = iW;

				// In portrait the top and bottom bars are subtracted from the height. In landscape
				// the calendar takes 95% of the height and half the width. Integer division
				// truncates, so 1070 / 100 * 95 gives 950.
				if (iH > iW) {
					iCalH = iH - (ll.getHeight() + rl.getHeight());
				} else {
					iCalH = iH / 100 * 95;
					iCalW = iW / 2;
				}

				// The calendar is kept square by taking the smaller of the two sides.
				if (iCalH < iCalW) {
					iCalW = iCalH;
				}

				int iWPc = 20;

				// i is both the cell margin and the cell padding, a twentieth of a column width.
				// With iCalW 1060 and 7 columns, i = 1060 / 7 / 20 = 7 and iWidth = (1060 - 98) /
				// 7 = 137.
				int i = iCalW / iCols / iWPc;
				int iWidth = (iCalW - (i * iCols * 2)) / iCols;
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

				// weekday (1-7) of the first day of the month, relative to the first day of the week
				int dayS = iFirstDay;
				if (FirstDayOfWeek == Calendar.MONDAY) {
					// With Monday as the first column, Monday becomes 1 and Sunday becomes 7. So a
					// month starting on Sunday (1) gives 0, which becomes 7, and day 1 sits in the
					// last column.
					dayS--;
					if (dayS == 0) {
						dayS = 7;
					}
				}

				int k = 0;

				int FirstDay = FirstDayOfWeek;
				// These preferences are stored as strings. A font_size of 0 means the text size is
				// chosen from the screen bucket.
				int MaxChars = Integer.parseInt(prefs.getString("max_chars_in_day_cell", "3"));
				int myFontSize = Integer.parseInt(prefs.getString("font_size", "0"));
				boolean useCross = prefs.getBoolean("use_cross", false);
				boolean deletePastDays = prefs.getBoolean("delete_past_days", true); 

				int newWidth;

				// Text size by screen bucket; an undefined bucket uses i * 2, and every case is
				// capped at 28.
				switch (getSizeName()) {
					case Configuration.SCREENLAYOUT_SIZE_LARGE:
						newWidth = 22;
						break;
					case Configuration.SCREENLAYOUT_SIZE_XLARGE:
						newWidth = 28;
						break;
					case Configuration.SCREENLAYOUT_SIZE_SMALL:
						newWidth = 10;
						break;
					case Configuration.SCREENLAYOUT_SIZE_NORMAL:
						newWidth = 12;
						break;
					default:
						newWidth = i * 2;
						break;
				}

				if (newWidth > 28) {
					newWidth = 28;
				}

				for (int header = 1; header < 8; header++) {
					TextViewX tx = (TextViewX) gl.getChildAt(k++);
					
					tx.setWidth(iWidth);
					tx.setHeight(iWidth);
					tx.setTypeface(null, Typeface.BOLD);
					// The colour is chosen before FirstDay advances, so only the Sunday header is
					// red and the others are blue.
					if (FirstDay == Calendar.SUNDAY) {
						tx.setTextColor(getResources().getColor(R.color.red_fire));
					} else {
						tx.setTextColor(getResources().getColor(R.color.blue));
					}
					tx.setBackgroundColor(getResources().getColor(R.color.light_gray));
					tx.setPadding(i, i, i, i);
					tx.DrawRect = 7;
					String s = weekdays[FirstDay];
					// Labels longer than max_chars_in_day_cell are cut to that many characters.
					if (s.length() > MaxChars) {
						s = s.substring(0, MaxChars);
					}
					tx.setText(" " + s + " ");

					if (++FirstDay > Calendar.SATURDAY) {
						FirstDay = Calendar.SUNDAY;
					}

					tx.setGravity(Gravity.CENTER);
					tx.setTag(header);

					if (myFontSize == 0) {
						tx.setTextSize(newWidth);
					} else {
						tx.setTextSize(myFontSize);
					}

					ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tx.getLayoutParams();
					p.setMargins(i, i, i, i);
				}

				iItem = 0;

				// All 38 day cells are hidden and their tag and marks cleared first, so nothing
				// from the previously shown month survives in cells this month does not use.
				while (iItem < 38) {
					TextViewX tx = (TextViewX) gl.getChildAt(k++);
					
					tx.setTag(0);
					tx.setVisibility(View.INVISIBLE);

					tx.DrawComment = false;
					tx.DrawCross = false;
					tx.DrawSingle = false;
					tx.DrawSelected = false;

					ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tx.getLayoutParams();
					p.setMargins(i, i, i, i);

					iItem++;
				}

				iItem = 0;

				while (iItem < 31) {
					iItem++;
					
					// Day n goes to child n + 5 + dayS, after the 7 headers. With dayS 3, day 1
					// lands at child 9, the third column of the first week row. The largest index
					// is 43 (day 31, dayS 7), within the 7 + 38 cells.
					TextViewX tx = (TextViewX) gl.getChildAt(iItem - 1 + 7 + dayS - 1);

					tx.setWidth(iWidth);
					tx.setHeight(iWidth);
					tx.setPadding(i, i, i, i);
					tx.setGravity(Gravity.CENTER);
					tx.setTag(iItem);
					tx.setTypeface(null, Typeface.NORMAL);
					tx.DrawRect = 2;
					
					// With delete_past_days on, days before today are marked: all of an earlier
					// year, earlier months of this year, and earlier days of this month. use_cross
					// picks a cross over a single mark. iCurrentM is zero-based, hence the + 1.
					if (deletePastDays) {
						if (year <= iCurrentY) {
							if (year < iCurrentY) {
								if (useCross) {
									tx.DrawCross = true;
								} else {
									tx.DrawSingle = true;
								}
							} else {
								if (month <= iCurrentM + 1) {
									if (month < iCurrentM + 1) {
										if (useCross) {
											tx.DrawCross = true;
										} else {
											tx.DrawSingle = true;
										}
									} else {
										if (iItem < iCurrentD) {
											if (useCross) {
												tx.DrawCross = true;
											} else {
												tx.DrawSingle = true;
											}
										}
									}
								}
							}
						}
					}

					boolean Done = false;

					myShift ms;
					
					ms = db_shifts.getShiftByDate(iItem, month, year, UserID);

					if (ms != null) {
						myCategory cat = db_shifts.getCategory(ms.Shift);
						// A category id of -1 leaves Done false, so the day is drawn as empty
						// below.
						if (cat.id != -1) {
							tx.setTextColor(cat.FColor);
							tx.setBackgroundColor(cat.BColor);

							if (myFontSize == 0) {
								tx.setTextSize(newWidth);
							} else {
								tx.setTextSize(myFontSize);
							}
							tx.setText(String.valueOf(iItem) + "\n" + cat.Code);

							Done = true;
						}
						// The comment marker shows when the day has comment text or any non-zero
						// shift flags, even without a valid category.
						if (ms.Sxolia.length() > 0 || ms.Flags != 0) {
							tx.DrawComment = true;
						}
					}

					// Empty days use the calendar font colour on a translucent white background.
					if (Done == false) {
						if (myFontSize == 0) {
							tx.setTextSize(newWidth);
						} else {
							tx.setTextSize(myFontSize);
						}
						tx.setText(String.valueOf(iItem) + "\n" + " ");
						tx.setTextColor(calFColor);
						tx.setBackgroundColor(0xa0ffffff);
					}

					// The loop always fills 31 cells; those past the month length are hidden
					// again.
					if (iItem <= iMaxDays) {
						tx.setVisibility(View.VISIBLE);
					} else {
						tx.setVisibility(View.INVISIBLE);
					}

					ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tx.getLayoutParams();
					p.setMargins(i, i, i, i);
				}

				// In list mode the list is rebuilt too, so both views match the month just drawn.
				if (GridVisible != 1) {
					UpdateMyList();
				}

			}
		});
	}

	/**
	 * Joins the two name fields of users 1 to 10 with a space into myUserList, issuing two
	 * database lookups per user each time.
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

	/**
	 * Central selection path, posted to the UI thread. It clamps the day to the month length, so
	 * 31 in April becomes 30. It then stores the selection, updates the action bar, redraws the
	 * grid, marks the selected cell and shows the day's comment.
	 */
	void SelectDate(final int day, final int month, final int year) {
		runOnUiThread(new Runnable() {
			public void run() {
				int max = GetMaxDays(month, year);
				int myDay = day;
				if (max < day) {
					myDay = max;
				}

				CanUpdate = false;

				CanUpdate = true;

				// Υπολογισμός SelectedDayOfWeek
				GregorianCalendar g_calendar = null;
				g_calendar = new GregorianCalendar();
				g_calendar.set(Calendar.DATE, myDay);
				g_calendar.set(Calendar.MONTH, month);
				g_calendar.set(Calendar.YEAR, year);
				SelectedDayOfWeek = g_calendar.get(Calendar.DAY_OF_WEEK);

				// The fields must be stored before UpdateActionBar and FillView, which read
				// SelectedDay, SelectedMonth and SelectedYear rather than the arguments.
				SelectedDay = myDay;
				SelectedMonth = month;
				SelectedYear = year;
				UpdateActionBar();
				FillView(gl, myDay, month, year);
				// Must follow FillView, because FillView clears DrawSelected on every cell.
				SelectOnGrid(OldSelection, myDay);

				TextView tv = (TextView) findViewById(R.id.comments);

				String s = "";
				myShift ms = null;
				// The comment line stays empty when there is no shift for the day or its comment
				// text is empty.
				if (db_shifts != null) {
					ms = db_shifts.getShiftByDate(myDay, month, year, UserID);
					if (ms != null) {
						if (!ms.Sxolia.equals("")) {
							s = getResources().getString(R.string.sxolia) + " : "
									+ ms.Sxolia;
						}
					}
				}
				tv.setText(s);

			}
		});
	}

	/**
	 * Finds the selected day's cell with the same index formula as FillView and sets its
	 * DrawSelected mark. OldSelection changes only when the day differs from OldDay.
	 */
	void SelectOnGrid(int OldDay, int Day) {
		int iItem = 0;
		int dayS = getFirstDay(SelectedMonth - 1, SelectedYear);
		if (FirstDayOfWeek == Calendar.MONDAY) {
			dayS--;
			if (dayS == 0) {
				dayS = 7;
			}
		}

		iItem = Day - 1 + 7 + dayS - 1;
		
		TextViewX tx = (TextViewX) gl.getChildAt(iItem);
		tx.DrawSelected = true;

		if (Day == OldDay) {
			return;
		}

		OldSelection = Day;
	}

	/**
	 * Rebuilds the user names, then shows the current user's name in the title and the selected
	 * full date as the subtitle. UserID must be 1-10 to index myUserList.
	 */
	void UpdateActionBar() {
		FillUserList();

		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(getResources().getString(R.string.app_name) + " (" + myUserList[UserID - 1] + ")");
			bar.setSubtitle(getFullDate(SelectedDay, SelectedMonth, SelectedYear));
		}
	}

	public View.OnClickListener textViewClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Φτιαχνω το Tag...
			// The tag holds the day number set by FillView. It goes through toString because
			// setTag stores an Integer.
			int iValue = Integer.parseInt(v.getTag().toString());
			SelectDate(iValue, SelectedMonth, SelectedYear);
		}
	};

	/**
	 * The inflated menu is kept so SwitchView can show or hide the edit item later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shifts, menu);
		myMenu = menu;
		return true;
	}

	/**
	 * The list position is zero-based, so row 0 is day 1. The tap opens the editor for that day at
	 * once, without redrawing the grid selection.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		if (pos > -1) {
			SavedPos = pos;
			SelectedDay = pos + 1;
			DoEdit();
		}
	}
}
