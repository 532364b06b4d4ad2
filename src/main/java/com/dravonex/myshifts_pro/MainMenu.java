/*
 * Shows the main menu: a grid of eight feature tiles that open the app's other screens. It also
 * backs up and restores the shifts database, either to local storage or to a cloud service. Backup
 * and restore start BackupModeSelect, and the mode it returns to onActivityResult picks a path.
 * The local path checks permissions, then uses a directory dialog and DbExportImport. The cloud
 * path sets currentService and copies the database file on a worker thread. onCreate also runs
 * first-launch steps that are tracked by default SharedPreferences flags: choosing a language,
 * showing the demo, picking a Google account, and seeding users.
 */
package com.dravonex.myshifts_pro;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudrail.si.CloudRail;
import com.cloudrail.si.interfaces.CloudStorage;
import com.google.android.gms.common.AccountPicker;
import com.dravonex.myshifts_pro.alarms.AlarmService;
import com.dravonex.myshifts_pro.alarms.AlarmServiceJob;
import com.dravonex.myshifts_pro.alarms.Alarms;
import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.db.DbExportImport;
import com.dravonex.myshifts_pro.googleCalendar.GoogleSync;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myUser;
import com.dravonex.myshifts_pro.notes.Notes;
import com.dravonex.myshifts_pro.paterns.PaternList;
import com.dravonex.myshifts_pro.shifts.Shifts;
import com.dravonex.myshifts_pro.statistics.Statistics;
import com.dravonex.myshifts_pro.users.UsersList;

import io.filepicker.Filepicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/////////////////////////////////////////////////////
public class MainMenu extends Activity
{
	public final static String APP_NAME = "my Work Shifts";
	public static boolean UseSmartDate = false;
	public final static String VERSION_TXT = "myworkshifts.txt";
	
	 /**
	  * Request codes passed to requestPermissions. Only REQUEST_WRITE_STORAGE has a branch in
	  * onRequestPermissionsResult.
	  */
	 private static final int REQUEST_CALENDAR = 110;
	 private static final int REQUEST_WRITE_STORAGE = 112;
	
	/**
	 * A Callbacks implementation that does nothing. It is the starting value of mCallbacks, so
	 * onItemSelected can be called on it without a null check.
	 */
	private static MainMenu.Callbacks sServiceItemsCallbacks = new Callbacks()
	{
		@Override
		public void onItemSelected(ServiceItem item){}
	};
	
	private Callbacks mCallbacks = sServiceItemsCallbacks;
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private ArrayList<ServiceItem> mServiceItems = new ArrayList<>();	
	private int itemSelected = -1;
	
	/**
	 * Request code for the account picker started from onCreate. REQUEST_PICK_ACCOUNT + 1, which
	 * is 5, marks the picker started from the calendar menu item. The activity request codes 1
	 * (backup), 2 (restore) and 3 (settings) are written as literals elsewhere, so these values
	 * must stay distinct from them.
	 */
	final static int REQUEST_PICK_ACCOUNT = 4;
	
	int checkedItem = 0;
	
	static boolean InitDone = false;
	public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";
	
	SharedPreferences settings;
	
	private int screenHeight;
	private View oldLayoutRoot;
	
	private CloudStorage cs;
	
	/**
	 * Index handed to Services to choose the cloud backend. onActivityResult sets it on the UI
	 * thread just before starting a backup or restore thread, and that thread reads it through
	 * getService.
	 */
	int currentService;
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (this.isFinishing()) {
			// activity is finishing
			return;
		}
		if ((intent != null) && (intent.getCategories() != null)) {
			if (intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
				// activity resumed from background via cloudrail authentication activity)
				CloudRail.setAuthenticationResponse(intent);
			}
		}
		super.onNewIntent(intent);
	}
	
	/**
	 * Downloads the backed-up database from the cloud folder /my_work_shifts and writes it over
	 * the local myShifts database file. It runs on a new thread because the storage calls block.
	 * The remote name is taken from the local file name, so backup and restore use the same remote
	 * path. Every toast is posted with runOnUiThread because a Toast must be shown from the UI
	 * thread.
	 */
	private void DoRestoreCloud()
	{
		Thread cloud = new Thread()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(getBaseContext(), getResources().getString(R.string.restore_db) + "...", Toast.LENGTH_SHORT).show();
					}//void run() 
				});//Runnable()
				
				File inputFile = new File(getDatabasePath("myShifts").getAbsolutePath());
				String targetFile = inputFile.getName();
				InputStream inputStream = null;

				OutputStream outputStream = null;
				
				try {
					// When no backup exists remotely, this reports failure and returns before the
					// output stream is opened, so the local database file is not touched.
					if (!getService().exists("/my_work_shifts/" + targetFile))
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								Toast.makeText(getBaseContext(), getResources().getString(R.string.restore_failed), Toast.LENGTH_SHORT).show();
							}//void run() 
						});//Runnable()
						return;
					}
					inputStream = getService().download("/my_work_shifts/" + targetFile);
					
					// Opening a FileOutputStream on the database file truncates it. The downloaded
					// bytes are then copied in 1024-byte chunks until read returns -1 at the end
					// of the stream.
					outputStream = new FileOutputStream(inputFile);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, length);
					}
					
					// Widgets show data from the database, so they are refreshed only after the
					// copy loop ends without an exception.
					UpdateWidget();
				
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							Toast.makeText(getBaseContext(), getResources().getString(R.string.restore_ok), Toast.LENGTH_SHORT).show();
						}//void run() 
					});//Runnable()
					
				}catch(Exception er){
					// Any exception from the service lookup, the remote calls or the file writes
					// ends here and shows restore_failed.
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							Toast.makeText(getBaseContext(), getResources().getString(R.string.restore_failed), Toast.LENGTH_SHORT).show();
						}//void run() 
					});//Runnable()
				}
				finally {
					// Each stream is closed in its own try, so a failure closing one still lets
					// the other close. Either stream may still be null if the method returned
					// early or failed before opening it.
					if (inputStream != null) {
						try {
							inputStream.close();
						}catch(IOException e){ e.printStackTrace(); }
					}
					if (outputStream != null) {
						try {
							outputStream.close();
						}catch(IOException e){ e.printStackTrace(); }
					}
				}
			}
		};		
		cloud.start();
	}
	
	/**
	 * Looks up the backend again on each call from the current value of currentService. The cloud
	 * threads call it once per remote operation.
	 */
	private CloudStorage getService(){
		return Services.getInstance().getService(currentService);
	}

	/**
	 * Uploads the local myShifts database file to /my_work_shifts on the chosen cloud service, on
	 * a worker thread. It creates the folder first when it is missing. The upload passes the file
	 * length as the size and true for overwrite, so an earlier backup with the same name is
	 * replaced. The inner finally closes the input stream whether or not the upload throws. Any
	 * exception from the lookup, folder check or upload is shown as backup_failed.
	 */
	private void DoBackupCloud()
	{
		Thread cloud = new Thread(){
			@Override
			public void run(){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(getBaseContext(), getResources().getString(R.string.backup_db) + "...", Toast.LENGTH_SHORT).show();
					}//void run() 
				});//Runnable()
				
				File inputFile = new File(getDatabasePath("myShifts").getAbsolutePath());
				
				try{
					if (!getService().exists("/my_work_shifts"))
					{
						getService().createFolder("/my_work_shifts");						
					}
					
					String targetFile = inputFile.getName();
					InputStream inputStream = new FileInputStream(inputFile);
					long size = inputFile.length();
					try {
						getService().upload("/my_work_shifts/" + targetFile, inputStream, size, true);
					} finally {
						inputStream.close();
					}
					
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							Toast.makeText(getBaseContext(), getResources().getString(R.string.backup_ok), Toast.LENGTH_SHORT).show();
						}//void run() 
					});//Runnable()
				}catch(Exception er){
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							Toast.makeText(getBaseContext(), getResources().getString(R.string.backup_failed), Toast.LENGTH_SHORT).show();
						}//void run() 
					});//Runnable()
				}
			}
		};
		
		cloud.start();
	}
	
	@Override
	protected void onDestroy(){
		Filepicker.unregistedLocalFileUploadCallbacks();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	/**
	 * Sends ACTION_APPWIDGET_UPDATE to each of the seven widget providers. Each broadcast carries
	 * only the ids of widgets placed for that provider, and the array is empty when none are
	 * placed. It is called after a successful restore and after returning from Settings, since
	 * both can change what the widgets show.
	 */
	void UpdateWidget(){
		Intent intent = new Intent(this, Widget1.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int ids[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget1.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);

		Intent intent2 = new Intent(this, Widget2.class);
		intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int ids2[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget2.class));
		intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
		sendBroadcast(intent2);

		Intent intent3 = new Intent(this, Widget3.class);
		intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int ids3[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget3.class));
		intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids3);
		sendBroadcast(intent3);

		Intent intent4 = new Intent(this, Widget4.class);
		intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int ids4[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget4.class));
		intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids4);
		sendBroadcast(intent4);

		Intent intentA = new Intent(this, Widget2_line.class);
		intentA.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int idsA[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget2_line.class));
		intentA.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsA);
		sendBroadcast(intentA);

		Intent intentB = new Intent(this, Widget3_line.class);
		intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int idsB[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget3_line.class));
		intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsB);
		sendBroadcast(intentB);

		Intent intentC = new Intent(this, Widget4_line.class);
		intentC.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int idsC[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget4_line.class));
		intentC.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsC);
		sendBroadcast(intentC);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Request codes started here are matched in onActivityResult: 1 is backup, 2 is restore
		// and 3 is settings.
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
				
			// BackupModeSelect is started with mode 1 for backup or mode 2 for restore. It returns
			// a mode extra that onActivityResult maps to local storage or to one of the cloud
			// services.
			case R.id.menu_backup_db:
				Intent intentB = new Intent(this, BackupModeSelect.class);
				intentB.putExtra("mode", 1);
				startActivityForResult(intentB, 1);
				break;
				
			case  R.id.menu_restore_db :
				Intent intentR = new Intent(this, BackupModeSelect.class);
				intentR.putExtra("mode", 2);
				startActivityForResult(intentR, 2);
				break;
				
			// With no saved account, the picker runs first with request code REQUEST_PICK_ACCOUNT
			// + 1, and GoogleSync opens only after an account is chosen. Otherwise GoogleSync
			// opens directly.
			case R.id.menu_google_calendar:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	            boolean isAccountPick = prefs.getBoolean("pick_account", false);
	            if (!isAccountPick){
					pickUserAccount(REQUEST_PICK_ACCOUNT + 1);
				}
				else{
					Intent intent = new Intent(MainMenu.this, GoogleSync.class);
					startActivity(intent);
				}
				break;
				
			case R.id.menu_demo:
				Intent intentDemo = new Intent(MainMenu.this, Demo.class);
				startActivity(intentDemo);
				break;
				
			case R.id.menu_settings:
				Intent intentS = new Intent(MainMenu.this, Settings.class);
				startActivityForResult(intentS, 3);
				break;
				
			case R.id.menu_share:
				// Shares a plain-text message made of the app name and its store page through the
				// system chooser.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=com.dravonex.myshifts_pro\n");

				startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
				break;
				
			case R.id.menu_help:
				Intent intentHelp = new Intent(MainMenu.this, HelpActivity.class);
				startActivity(intentHelp);
				break;
				
			// Items not handled here go to the superclass. Every handled item falls through to
			// return true.
			default:
				return super.onOptionsItemSelected(item);

		}//switch(item.getItemId())
		return true;
	}
	
	/**
	 * Chooses by API level. Below 23, storage access needs no runtime permission, so the restore
	 * dialog opens at once. On 30 and above, only a not_supported toast is shown. In between, the
	 * dialog opens only if WRITE_EXTERNAL_STORAGE is already granted; otherwise the permission is
	 * requested.
	 */
	public void DoRestoreSD()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Permision is granted
            DoRestoreSDNow();
        }
        else {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        	{
        		Toast.makeText(getBaseContext(), getResources().getString(R.string.not_supported) + "...", Toast.LENGTH_SHORT).show();
        	}
        	else{
				boolean granted = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				if (!granted) {
					requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
				} else {
					//Permision is granted
					DoRestoreSDNow();
				}
			}
        }//if
	}
	
	/**
	 * Opens DialogChooseDirectory titled for restore. The chosen file goes to
	 * DbExportImport.restoreDb, and its boolean result picks the message shown in a dialog with a
	 * single OK button. Widgets are refreshed only when the restore succeeded.
	 */
	void DoRestoreSDNow(){
		new DialogChooseDirectory(this, new DialogChooseDirectory.Result(){
			@Override
			public void onChooseDirectory(String fileName){
				String msg;
				
				if (DbExportImport.restoreDb(MainMenu.this, fileName)) {
					msg = getResources().getString(R.string.restore_ok);
					UpdateWidget();
				} else {
					msg = getResources().getString(R.string.restore_failed);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
				builder.setTitle(getResources().getString(R.string.restore_db));
				builder.setMessage(msg);
				builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}, null, getResources().getString(R.string.restore_db) + " (myWorkShifts)");
	}
	
	/**
	 * Uses reflection to set the platform field sHasPermanentMenuKey in ViewConfiguration to
	 * false, so the action bar shows its overflow button even on devices with a hardware menu key.
	 * If the field is missing or cannot be set, the exception is printed and the platform's own
	 * behaviour stays.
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
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only REQUEST_WRITE_STORAGE is handled here. The REQUEST_CALENDAR result from onCreate
		// matches no case and does nothing.
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					//Permision is granted
					Toast.makeText(getBaseContext(), getResources().getString(R.string.permission_ok), Toast.LENGTH_SHORT).show();
					// recreate restarts the activity instead of continuing the pending backup or
					// restore, so the user has to choose that action again once permission is
					// granted.
					recreate();
				} else {
					//Permision is not granted
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// This dialog uses the backup title and failure text whether the request came
					// from DoBackupSD or from DoRestoreSD.
					builder.setTitle(getResources().getString(R.string.backup_db));
					builder.setMessage(getResources().getString(R.string.backup_failed));
					builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
							}
						});
					builder.show();
				}
				return;
			}
		}
	}
	
	/**
	 * Uses the same API-level gate as DoRestoreSD. Below 23 it goes straight to the dialog, and on
	 * 30 and above it shows a not_supported toast. In between, it either opens the directory
	 * dialog or requests WRITE_EXTERNAL_STORAGE.
	 */
	public void DoBackupSD()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Permision is granted
            DoBackupSDNow();
        }
        else {
        	
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        	{
        		Toast.makeText(getBaseContext(), getResources().getString(R.string.not_supported) + "...", Toast.LENGTH_SHORT).show();
        	}
        	else{        		
				boolean granted = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				if (!granted) {
					requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
				} else {
					//Permision is granted
					DoBackupSDNow();
				}
			}
        }//if        
	}
	
	/**
	 * Lets the user choose a target through DialogChooseDirectory, then exports the database there
	 * with DbExportImport.exportDb. On success, the message also shows the chosen path.
	 */
	public void DoBackupSDNow()
	{
		new DialogChooseDirectory(this, new DialogChooseDirectory.Result(){
				@Override
				public void onChooseDirectory(String fileName){
					String msg;
					if (DbExportImport.exportDb(MainMenu.this, fileName)) {
						msg = getResources().getString(R.string.backup_ok) + "\n" + fileName;
					} else {
						msg = getResources().getString(R.string.backup_failed);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
					builder.setTitle(getResources().getString(R.string.backup_db));
					builder.setMessage(msg);
					builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
							}
						});
					builder.show();
				}
			}, null, getResources().getString(R.string.backup_db));
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with LocaleHelper before the activity uses it, so resources
		// resolve in the saved language. This is why a language chosen in onCreate needs recreate
		// to take effect.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);

		// First-launch check. The flag is saved as done before the dialog shows, so the language
		// prompt appears only once, even if the user cancels.
		String locale = s.getString("locale", "none");
		if (locale.equals("none")){
			SharedPreferences.Editor editor = s.edit();
			editor.putString("locale", "done");
			editor.apply();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.select_language));
			// checkedItem keeps the last selected radio index and starts at 0. OK applies
			// MainApplication.lang at that index, so lang and languages must list languages in the
			// same order.
			builder.setSingleChoiceItems(MainApplication.languages, checkedItem, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						checkedItem = which;
					}
				});
			builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						LocaleHelper.setLocale(MainMenu.this, MainApplication.lang[checkedItem]);
						// recreate runs attachBaseContext and onCreate again, so every string on
						// this screen is loaded in the new locale.
						MainMenu.this.recreate();
					}
				});
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);

			AlertDialog alert = builder.create();
			alert.show();
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null){
			actionBar.setTitle(getResources().getString(R.string.app_name));
			actionBar.setSubtitle(getResources().getString(R.string.programmer));
			actionBar.setDisplayHomeAsUpEnabled(true);
			getOverflowMenu();
		}
		
		setContentView(R.layout.main_menu);
		
		// Services receives this activity here, before any cloud backup or restore can call
		// getService.
		Services.getInstance().prepare(this);
		
		// Runs only on the first launch. check_once is written with commit, which saves
		// synchronously, so later starts skip this block.
		if (!s.getBoolean("check_once", false))
		{
			String installer = getPackageManager().getInstallerPackageName(getPackageName());
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (installer != null){
				installer = installer.replace(".", "_");
				installer = installer.replace(" ", "_");
			}
			SharedPreferences.Editor editor = s.edit();
			editor.putBoolean("check_once", true);
			editor.commit();
		}
		
		// The order of these adds fixes grid positions 0 to 7. The click switch below and the
		// background switch in GridMainAdapter.getView both rely on it, so adding or moving an
		// item means changing all three together.
		mServiceItems.add(new ServiceItem(R.string.calendar, R.string.calendar_desc, R.drawable.work_shifts_menu));
		
		mServiceItems.add(new ServiceItem(R.string.work_shifts, R.string.work_shifts_desc, R.drawable.category));
		
		mServiceItems.add(new ServiceItem(R.string.patern, R.string.patern_desc, R.drawable.patern));
		
		mServiceItems.add(new ServiceItem(R.string.alarms, R.string.alarms_desc, R.drawable.menu_alarm));
	
		mServiceItems.add(new ServiceItem(R.string.statistics, R.string.statistics_desc, R.drawable.statistics));
	
		mServiceItems.add(new ServiceItem(R.string.users, R.string.users_desc, R.drawable.users));
	
		mServiceItems.add(new ServiceItem(R.string.notes, R.string.notes_desc, R.drawable.main_menu_notes));
	
		mServiceItems.add(new ServiceItem(R.string.backup, R.string.backup_db, R.drawable.menu_backup));

		LayoutInflater mInflater = LayoutInflater.from(this);
		
		gridview = (GridView)findViewById(R.id.gridview);
		myAdapter = new GridMainAdapter(this, mInflater);
		gridview.setAdapter(myAdapter);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// Each position opens the screen of its tile. Position 7 starts
					// BackupModeSelect in backup mode with request code 1, the same as the backup
					// menu item.
					switch (position)
					{
						case 0:
							Intent calendar = new Intent(MainMenu.this, Shifts.class);
							startActivity(calendar);
							break;

						case 1:
							Intent categories = new Intent(MainMenu.this, CategoryList.class);
							startActivity(categories);
							break;

						case 2:
							Intent paterns = new Intent(MainMenu.this, PaternList.class);
							startActivity(paterns);
							break;

						case 3:
							Intent alerts = new Intent(MainMenu.this, Alarms.class);
							startActivity(alerts);
							break;

						case 4:
							Intent statistics = new Intent(MainMenu.this, Statistics.class);
							startActivity(statistics);
							break;

						case 5:
							Intent users = new Intent(MainMenu.this, UsersList.class);
							startActivity(users);
							break;
							
						case 6:
							Intent notes = new Intent(MainMenu.this, Notes.class);
							startActivity(notes);
							break;
							
						case 7:
							Intent backupIntent = new Intent(MainMenu.this, BackupModeSelect.class);
							backupIntent.putExtra("mode", 1);
							startActivityForResult(backupIntent, 1);
							break;

					}//switch (position)
				}// invoked when item is clicked
			});
		
		// getView sizes tiles from the grid's measured size, which is known only after layout.
		// Invalidating once after the first layout pass rebuilds the tiles with real sizes.
		// Removing the listener first keeps this to one pass.
		ViewTreeObserver vto = gridview.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						gridview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						gridview.invalidateViews();
					}
				});
		}
		
		SQLiteDatabase db;
		
		// InitDB runs on a writable database before the users are counted.
		db_shifts = DBHandler_Shifts.getInstance(this);
		db = db_shifts.getWritableDatabase();
		DBHandler_Shifts.InitDB(db);
		
		int uCount = db_shifts.getUsersCount();
		// When the users table is empty, users with ids 1 to 10 are added. Each is named from its
		// user_N preference when set, or else from its string resource. A table that already has
		// any rows is left as it is.
		if (uCount == 0){
			myUser user1 = new myUser(1, -1, s.getString("user_1", getResources().getString(R.string.user1)), "", "", 0, 0, 0);
			db_shifts.addUser(user1);
			myUser user2 = new myUser(2, -1, s.getString("user_2", getResources().getString(R.string.user2)), "", "", 0, 0, 0);
			db_shifts.addUser(user2);
			myUser user3 = new myUser(3, -1, s.getString("user_3", getResources().getString(R.string.user3)), "", "", 0, 0, 0);
			db_shifts.addUser(user3);
			myUser user4 = new myUser(4, -1, s.getString("user_4", getResources().getString(R.string.user4)), "", "", 0, 0, 0);
			db_shifts.addUser(user4);
			myUser user5 = new myUser(5, -1, s.getString("user_5", getResources().getString(R.string.user5)), "", "", 0, 0, 0);
			db_shifts.addUser(user5);
			myUser user6 = new myUser(6, -1, s.getString("user_6", getResources().getString(R.string.user6)), "", "", 0, 0, 0);
			db_shifts.addUser(user6);
			myUser user7 = new myUser(7, -1, s.getString("user_7", getResources().getString(R.string.user7)), "", "", 0, 0, 0);
			db_shifts.addUser(user7);
			myUser user8 = new myUser(8, -1, s.getString("user_8", getResources().getString(R.string.user8)), "", "", 0, 0, 0);
			db_shifts.addUser(user8);
			myUser user9 = new myUser(9, -1, s.getString("user_9", getResources().getString(R.string.user9)), "", "", 0, 0, 0);
			db_shifts.addUser(user9);
			myUser user10 = new myUser(10, -1, s.getString("user_10", getResources().getString(R.string.user10)), "", "", 0, 0, 0);
			db_shifts.addUser(user10);
		}
		
		// The database and its handler are both closed once seeding is done, so nothing stays open
		// while the menu is shown.
		db.close();
		db_shifts.close();
		
		// On API 26 and above, the alarm work runs as a one-off job with id 9999, at least 10 ms
		// delay and a deadline of 1000 ms. Scheduling with an id already pending replaces that
		// job. Older versions start AlarmService directly. Both paths pass ignoreAlarm as the
		// string "true".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			JobScheduler JobSchedulerManager = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
			if (JobSchedulerManager != null){
				PersistableBundle extras = new PersistableBundle();
				extras.putString("ignoreAlarm", "true");
			
				JobSchedulerManager.schedule(new JobInfo.Builder(9999, new ComponentName(this, AlarmServiceJob.class))
					.setMinimumLatency(10)
					.setExtras(extras)
					.setOverrideDeadline(1000)
					.build());
			}
        }
        else{
			Intent alarm = new Intent(this, AlarmService.class);
			alarm.putExtra("ignoreAlarm", "true");
			startService(alarm);
		}
		
		// Read and write calendar access are requested together when either one is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean canRead = checkSelfPermission(android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
			boolean canWrite = checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
			if (!canRead || !canWrite) {
				requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}, REQUEST_CALENDAR);
			}
		}
		
		// The demo opens once, on the first launch. The flag is saved before the activity starts.
		if (!s.getBoolean("hide_demo", false)){
			SharedPreferences.Editor editor = s.edit();
			editor.putBoolean("hide_demo", true);
			editor.apply();
			Intent intent = new Intent(MainMenu.this, Demo.class);
			startActivity(intent);
		}

		// The picker shows on every launch until an account is saved, because cancelling leaves
		// pick_account false.
		if (!s.getBoolean("pick_account", false)){
			pickUserAccount(REQUEST_PICK_ACCOUNT);
		}		
	}

    /**
     * Builds the Play services account chooser, limited to the two listed account types and
     * without forcing a prompt. It starts the chooser for a result with the given id, which
     * onActivityResult uses to decide whether GoogleSync opens afterwards.
     */
    public void pickUserAccount(int id) {
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
															 new String[] { "com.google", "com.google.android.legacyimap" }, 
															 false, null, null, null, null);
		startActivityForResult(intent, id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1:
				if (resultCode == RESULT_OK)
				{		
					// On RESULT_OK the mode from BackupModeSelect is mapped: 1 means local
					// storage, and 2, 3, 4 and 5 set currentService to 1, 4, 3 and 2. For example,
					// mode 3 sets currentService to 4 before DoBackupCloud starts its thread. Any
					// other mode, including the default 0, does nothing.
					int mode = data.getIntExtra("mode", 0);
					if (mode == 1)
					{
						DoBackupSD();
					}
					else if (mode == 2)
					{
						currentService = 1;
						DoBackupCloud();
					}
					else if (mode == 3)
					{
						currentService = 4;
						DoBackupCloud();
					}
					else if (mode == 4)
					{
						currentService = 3;
						DoBackupCloud();
					}
					else if (mode == 5)
					{
						currentService = 2;
						DoBackupCloud();
					}					
				}
				break;
			case 2:
				if (resultCode == RESULT_OK)
				{							
					// Uses the same mode-to-service mapping as the backup case, but calls the
					// restore methods.
					int mode = data.getIntExtra("mode", 0);
					if (mode == 1)
					{
						DoRestoreSD();
					}
					else if (mode == 2)
					{
						currentService = 1;
						DoRestoreCloud();
					}
					else if (mode == 3)
					{
						currentService = 4;
						DoRestoreCloud();
					}
					else if (mode == 4)
					{
						currentService = 3;
						DoRestoreCloud();
					}
					else if (mode == 5)
					{
						currentService = 2;
						DoRestoreCloud();
					}
				}
				break;
			case REQUEST_PICK_ACCOUNT:
				if (resultCode == RESULT_OK){
					
					// Saves the account name and type with pick_account set to true, which stops
					// onCreate from prompting again.
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

					SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = s.edit();
					editor.putBoolean("pick_account", true);
					editor.putString("account_name", accountName);
					editor.putString("account_type", accountType);
					editor.commit();
				}
				break;
			// Saves the account the same way as above, then opens GoogleSync, because this picker
			// was started from the calendar menu item.
			case REQUEST_PICK_ACCOUNT + 1:
				if (resultCode == RESULT_OK){
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

					SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = s.edit();
					editor.putBoolean("pick_account", true);
					editor.putString("account_name", accountName);
					editor.putString("account_type", accountType);
					editor.commit();

					Intent intent = new Intent(MainMenu.this, GoogleSync.class);
					startActivity(intent);
				}
				break;
				
			case 3:
				// Settings may change what widgets show, so they are redrawn whatever result code
				// comes back.
				UpdateWidget();
				break;
		}//switch (requestCode)
	}
	
	/**
	 * Listener for a selected menu item. The class uses it only through the no-op default held in
	 * mCallbacks.
	 */
	public interface Callbacks
	{
		public void onItemSelected(ServiceItem item);
	}//public interface Callbacks
	
	/**
	 * Holds the title, description and drawable resource ids for one grid tile.
	 * GridMainAdapter.getView reads these by position.
	 */
	public class ServiceItem
	{
		public int resTitle;
		public int resDescription;
		public int resDrawable;
		public String className;

		ServiceItem(int rTitle, int rDescr, int rDrawable)
		{
			resTitle = rTitle;
			resDescription = rDescr;
			resDrawable = rDrawable;
		}

		@Override
		public String toString()
		{
			return className;
		}
	}
	
	// Adapter to use in gridview
	private class GridMainAdapter extends BaseAdapter {

		/**
		 * Binds mServiceItems to the grid and places each tile's child views by hand, as
		 * percentages of a reference cell size.
		 */
		private Context mContext;
		private LayoutInflater mLayoutInflater;

		public GridMainAdapter(Context context, LayoutInflater inflater) {
			mContext = context;
			mLayoutInflater = inflater;
		}

		@Override
		public int getCount() {
			// The tile count follows mServiceItems. getItem returns null and getItemId returns the
			// position, so clicks are handled by position alone.
			return mServiceItems.size();
		}

		@Override
		public Object getItem(int posit) {
			return null;
		}

		@Override
		public long getItemId(int posit) {
			return posit;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A recycled view is reused when given. Otherwise the tile layout is inflated without
			// a parent.
			if (rowView == null) {
				rowView = mLayoutInflater.inflate(R.layout.griditem_memu, null);
			}

			rowView.setTag(position);
			
			View line = rowView.findViewById(R.id.line);
			ImageView circle = (ImageView)rowView.findViewById(R.id.circle);
			ImageView arrow = (ImageView)rowView.findViewById(R.id.arrow);
			
			// fill data
			ImageView icon = (ImageView)rowView.findViewById(R.id.imageViewService);
			TextView txtTitle = (TextView)rowView.findViewById(R.id.textViewService);
			
			TextView txtDescription = (TextView)rowView.findViewById(R.id.textViewDescription);
			
			// The background is picked by position and must match the order in which tiles were
			// added in onCreate.
			switch (position){
				case 0:
					rowView.setBackground(getResources().getDrawable(R.drawable.round_rect_calendar));
					break;
				case 1:
					rowView.setBackground(getResources().getDrawable(R.drawable.round_rect_shift));	
					break;
				case 2:
					rowView.setBackground(getResources().getDrawable(R.drawable.round_rect_pattern));	
					break;
				case 3:
					rowView.setBackground(getResources().getDrawable(R.drawable.round_rect_alerts));	
					break;
				case 4:
					rowView.setBackground(getResources().getDrawable(R.drawable.round_rect_statistics));
					break;
				case 5:
					rowView.setBackground(getResources().getDrawable(R.drawable.round_rect_users));
					break;
				case 6:
					rowView.setBackground(getResources().getDrawable(R.drawable.round_rect_notes));
					break;
				case 7:
					rowView.setBackground(getResources().getDrawable(R.drawable.round_rect_backup));
					break;
			}
			
			double refHeight, refWidth;
			boolean landscape;
		
			// Reference cell size: portrait fits four rows at full width, and landscape fits three
			// rows in two columns. getMeasuredHeight() / 4 is integer division done before the
			// double assignment, so a height of 802 gives 200. Top and bottom padding are added
			// afterwards.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				refHeight = parent.getMeasuredHeight() / 4;
				refWidth = parent.getMeasuredWidth() + parent.getPaddingLeft() + parent.getPaddingRight() ;
				landscape = false;
			}
			else {
				refHeight = parent.getMeasuredHeight() / 3;				
				refWidth = parent.getMeasuredWidth() / 2 + (parent.getPaddingLeft() + parent.getPaddingRight()) / 2;				
				landscape = true;
			}
			
			refHeight += parent.getPaddingTop() + parent.getPaddingBottom();
			rowView.setMinimumHeight((int)Math.round(refHeight));
	
			// #% Height
			double pHeight = refHeight / 100;
			// #% Width
			double pWidth = refWidth / 100;
			
			// fill data
			icon.setImageResource(mServiceItems.get(position).resDrawable);			
			txtTitle.setText(mServiceItems.get(position).resTitle);
			txtDescription.setText(mServiceItems.get(position).resDescription);
			// In right-to-left layouts, horizontal positions are mirrored so the icon, line and
			// arrow swap sides.
			boolean mirror = (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
		
			// Line
			if (mirror){
				line.setX((int)Math.round(1 * pWidth)); 
				line.getLayoutParams().width = (int)Math.round(87 * pWidth);
			}
			else{
				// pWidth is one percent of the reference width. For a width of 480, pWidth is 4.8,
				// so the line starts at round(38.4) = 38 and is round(441.6) = 442 wide.
				line.setX((int)Math.round(8.00 * pWidth)); 
				line.getLayoutParams().width = (int)Math.round(92 * pWidth);
			}
			// With pHeight 2, from a reference height of 200, the line sits at y 88 and is
			// round(1.4) = 1 pixel high.
			line.setY((int)Math.round(44 * pHeight));
			line.getLayoutParams().height = (int)Math.round(0.7 * pHeight);
			
			// Circle
			if (mirror){
				circle.setX((int)Math.round((89 * pWidth) - (5 * pHeight)));
			}
			else{
				circle.setX((int)Math.round((8.00 * pWidth) - (5.00 * pHeight)));
			}
			// Centres the circle on the line. With pHeight 2, it is 10 pixels square at y 88 − 5 =
			// 83, so its middle lands on the line at 88. The x offsets subtract the circle's size
			// so it sits just before the line's start.
			circle.setY((int)Math.round((44 * pHeight) - (5 * pHeight / 2)));
			circle.getLayoutParams().height =(int)Math.round(5 * pHeight);
			circle.getLayoutParams().width =(int)Math.round(5 * pHeight);
			
			// Arrow
			if (mirror){
				arrow.setX((int)Math.round(8.00 * pWidth)); 
			}
			else{
				arrow.setX((int)Math.round(87 * pWidth));
			}
			// The arrow and the icon are square and sized from pHeight alone, so they keep their
			// shape at any width.
			arrow.setY((int)Math.round(62 * pHeight));
			arrow.getLayoutParams().height = (int)Math.round(11.4 * pHeight);
			arrow.getLayoutParams().width = (int)Math.round(11.4 * pHeight);
			
			int titleX, titleY, titleW, titleH;
			
			// Icon
			if (mirror){
				icon.setX((int)Math.round(74.00 * pWidth));
			}
			else{
				icon.setX((int)Math.round(8.00 * pWidth));
			}
			icon.setY((int)Math.round(51.00 * pHeight));
			icon.getLayoutParams().height = (int)Math.round(30 * pHeight);
			icon.getLayoutParams().width = (int)Math.round(30 * pHeight);
			
			// The title box has the same position and size in both orientations except x, 25% or
			// 26%. Only the text size differs: 14% of the cell height in landscape and 16% in
			// portrait.
			if (landscape){
				titleX = (int)Math.round(25.0 * pWidth);
				titleY = (int)Math.round(51.0 * pHeight);
				titleW = (int)Math.round(62 * pWidth);
				titleH = (int)Math.round(30 * pHeight);
				
				int titleTextSize = (int)Math.round(14 * pHeight);
				
				// Sizes are given in pixels because they are derived from the measured cell, not
				// from density-scaled units.
				txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			}
			else{
				titleX = (int)Math.round(26.00 * pWidth);
				titleY = (int)Math.round(51.00 * pHeight);
				titleW = (int)Math.round(62 * pWidth);
				titleH = (int)Math.round(30 * pHeight);
				
				int titleTextSize = (int)Math.round(16 * pHeight);
				txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			}
						
			txtTitle.setX(titleX);
			txtTitle.setY(titleY);
			txtTitle.getLayoutParams().height = titleH;
			
			if (mirror){
				txtTitle.getLayoutParams().width = (int)Math.round(49 * pWidth);
			}
			else{
				txtTitle.getLayoutParams().width =  titleW;
			}
			
			// The typeface is loaded from assets each time a tile is bound.
			Typeface myTypefaceTitle = Typeface.createFromAsset(rowView.getContext().getAssets(), "roboto_regular.ttf");
			txtTitle.setTypeface(myTypefaceTitle);
			
			if (landscape){
				// The description text is 8% of the cell height in landscape and 9% in portrait,
				// placed above the line at 22% height.
				int descrTextSize = (int)Math.round(8.00 * pHeight);
				txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, descrTextSize);
			}
			else{
				int descrTextSize = (int)Math.round(9.00 * pHeight);
				txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, descrTextSize);
			}
			txtDescription.setX((int)Math.round(8.00 * pWidth));
			txtDescription.setY((int)Math.round(22.00 * pHeight));
			txtDescription.getLayoutParams().height = (int)Math.round(20.00 * pHeight);
			
			if (mirror){
				// The description is narrower in right-to-left layouts, 79% against 88%, leaving
				// room for the mirrored layout.
				txtDescription.getLayoutParams().width = (int)Math.round(79.00 * pWidth);
			}
			else{
				txtDescription.getLayoutParams().width = (int)Math.round(88.00 * pWidth);
			}
			
			Typeface myTypefaceDescription = Typeface.createFromAsset(rowView.getContext().getAssets(), "roboto_regular.ttf");
			txtDescription.setTypeface(myTypefaceDescription);
			
			return rowView;
		}
	}//public class GridMainAdapter extends BaseAdapter
	////////////////////////////////////////////////////
	
	GridView gridview;
	/**
	 * Created in onCreate and kept so the global layout listener can invalidate the grid.
	 */
	GridMainAdapter myAdapter;
	int idx;
	
	/**
	 * Set in onCreate for seeding users, and closed again before onCreate returns.
	 */
	DBHandler_Shifts db_shifts;
	
	List<String> list = new ArrayList<>();
}
