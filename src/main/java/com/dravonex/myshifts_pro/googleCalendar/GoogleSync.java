/*
 * Lets the user push the app's shifts into the device calendar or remove them again, tracking each
 * shift's calendar event through its GoogleId. onCreate secures the calendar permissions and an
 * account, asking for one through the account picker on first use and keeping it in default shared
 * preferences. onGoogleRefresh and onGoogleClear each disable the refresh and clear controls, then
 * walk all user1 shifts on a worker thread, posting progress to the UI through handler. When the
 * walk ends, the worker messages finishedHandler, which restores the controls and shows a
 * completion dialog. A shift with GoogleId 0 has no calendar event: refresh creates one and stores
 * its id, while clear deletes the event and resets the id to 0.
 */
package com.dravonex.myshifts_pro.googleCalendar;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.AccountPicker;
import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.ui.AutoResizeTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class GoogleSync extends Activity {

    /**
     * Account chosen in the picker, restored from the account_name and account_type preferences on
     * later launches.
     */
    String account_name, account_type;
    /**
     * Id of the account's primary calendar, or -1 when no account is set or no primary calendar
     * was found.
     */
    long calID = -1;
    /**
     * The progress bar and the text are looked up in onCreate and again in finishedHandler; the
     * two swap visibility while a worker runs.
     */
    ProgressBar progressBar;
    /**
     * Index of the shift being processed, written by the worker thread and read later by the
     * progress runnables it posts, so the bar shows whatever count the loop has reached when each
     * runnable runs.
     */
    int shifts_done;
    DBHandler_Shifts db_shifts;
    AutoResizeTextView text;

    private static final int REQUEST_CALENDAR = 110;

    /**
     * Created with the activity on the main thread, so runnables posted to it from the workers run
     * on the UI thread, where views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Runs on the main thread after a worker sends its empty message. It undoes what
     * onGoogleRefresh and onGoogleClear did before starting their thread: it hides and resets the
     * progress bar, shows the text and re-enables both controls.
     */
    private Handler finishedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressBar = findViewById(R.id.google_progress);
            text = findViewById(R.id.google_calendar_text);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);

            View viewRefresh = findViewById(R.id.viewRefresh);
            AutoResizeTextView textRefresh = findViewById(R.id.textRefresh);
            ImageView imageRefresh = findViewById(R.id.imageRefresh);

            View viewClear = findViewById(R.id.viewClear);
            AutoResizeTextView textClear = findViewById(R.id.textClear);
            ImageView imageClear = findViewById(R.id.imageClear);

            viewRefresh.setEnabled(true);
            textRefresh.setEnabled(true);
            imageRefresh.setEnabled(true);

            viewClear.setEnabled(true);
            textClear.setEnabled(true);
            imageClear.setEnabled(true);

            // Showing a dialog on an activity that is finishing can fail, so the completion notice
            // is skipped when the user has already left.
            if (!isFinishing()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(GoogleSync.this);
                dialog.setTitle(R.string.google_calendar);
                dialog.setMessage(getResources().getString(R.string.op_completed));
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        }
    };

    /**
     * Uses reflection to set the hidden sHasPermanentMenuKey flag of ViewConfiguration to false,
     * so the action bar shows its own overflow button even on devices with a hardware menu key.
     * Any failure, such as the field not existing, is only printed.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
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
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow enabled in onCreate just closes this activity.
            case android.R.id.home:

                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {

            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setSubtitle(getResources().getString(R.string.google_calendar));

            actionBar.setDisplayHomeAsUpEnabled(true);
            getOverflowMenu();
        }

        setContentView(R.layout.activity_google_sync);

        progressBar = findViewById(R.id.google_progress);
        text = findViewById(R.id.google_calendar_text);

        boolean permission_ok = true;

        // Runtime permission checks apply only from Android M; older versions grant calendar
        // access at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
                // The activity finishes right after the request, so access granted here takes
                // effect the next time the screen is opened.
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQUEST_CALENDAR);
                permission_ok = false;
            }
        }

        if (permission_ok) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The pick_account flag is set only after a successful pick in onActivityResult, so
            // the picker opens on every launch until an account is chosen.
            if (!preferences.getBoolean("pick_account", false)) {
                // Request code 4 must match the case handled in onActivityResult.
                pickUserAccount(4);
            } else {
                account_name = preferences.getString("account_name", "");
                account_type = preferences.getString("account_type", "");
                calID = getCalendarId(this, account_name);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 4:
                if (resultCode == RESULT_OK) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = preferences.edit();

                    // commit writes the preferences synchronously, so the account is stored before
                    // calID is looked up.
                    editor.putBoolean("pick_account", true);
                    account_name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    account_type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

                    editor.putString("account_name", account_name);
                    editor.putString("account_type", account_type);
                    editor.commit();

                    calID = getCalendarId(this, account_name);

                } else if (resultCode == GoogleSync.RESULT_CANCELED) {
                    // Cancelling the picker leaves the activity, since nothing can be synced
                    // without an account.
                    finish();
                }
                break;
        }
    }

    public void pickUserAccount(int requestCode) {
        //noinspection SpellCheckingInspection
        String[] accountTypes = new String[]{"com.google", "com.google.android.legacyimap"};
        // Lets the user choose among accounts of the listed types, with no preselected account and
        // without always prompting.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
        startActivityForResult(intent, requestCode);
    }

    private static long getCalendarId(Context context, String accountName) {

        Cursor cursor;
        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        // A blank or missing name returns -1 without querying the provider.
        if (accountName == null || accountName.isEmpty())
            return -1;

        // Only the id and the primary flag are needed; column 0 is the id and column 1 the flag,
        // as read below.
        String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY};
        @SuppressLint("InlinedApi") String selection = CalendarContract.Calendars.ACCOUNT_NAME + " = ?";
        String[] selectionArgs = new String[]{accountName};

        // Submit the query
        cursor = cr.query(uri, projection, selection, selectionArgs, null);

        // Return the ID of the account's primary calendar or -1 if not found
        if (cursor != null && cursor.moveToFirst()) {
            // Walks the account's calendars and returns the first whose primary flag reads "1";
            // for rows (5, "0") and (7, "1") the result is 7. The cursor is closed on both the
            // early return and the fall-through.
            do {
                String primary = cursor.getString(1);
                if (primary != null && primary.equals("1")) {
                    long id = cursor.getLong(0);
                    cursor.close();
                    return id;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return -1;
    }

    public void onGoogleRefresh(View view) {
        boolean permission_ok = true;
        // Only write access is checked here, since adding, updating and deleting events all write
        // to the calendar.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            permission_ok = false;
            //--------------------------------
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.google_calendar);
            builder.setMessage(R.string.google_calendar_permissions);
            // The settings button opens this app's system details page, where the user can grant
            // the permission, and keeps the activity open.
            builder.setPositiveButton(R.string.menu_settings, (dialog, which) -> {

                // open settings for this app
                {
                    Intent myIntent = new Intent();
                    myIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri myUri = Uri.fromParts("package", getPackageName(), null);
                    myIntent.setData(myUri);
                    startActivity(myIntent);
                }
                dialog.dismiss();

            });
            // Cancel leaves the screen, as nothing can be done without the permission.
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                finish();
                dialog.dismiss();
            });
            builder.create().show();
            //--------------------------------
        }

        if (!permission_ok) {
            return;
        }
        View viewRefresh = findViewById(R.id.viewRefresh);
        AutoResizeTextView textRefresh = findViewById(R.id.textRefresh);
        ImageView imageRefresh = findViewById(R.id.imageRefresh);

        View viewClear = findViewById(R.id.viewClear);
        AutoResizeTextView textClear = findViewById(R.id.textClear);
        ImageView imageClear = findViewById(R.id.imageClear);

        // Both controls stay disabled until finishedHandler re-enables them, so a second worker
        // cannot start while one is still running.
        viewRefresh.setEnabled(false);
        textRefresh.setEnabled(false);
        imageRefresh.setEnabled(false);

        viewClear.setEnabled(false);
        textClear.setEnabled(false);
        imageClear.setEnabled(false);

        text.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        // The real maximum is unknown until the worker has read the shifts; it is posted below.
        progressBar.setMax(100);

        Log.i(this.getClass().getSimpleName(), "Updating Google calendar");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<myShift> all_user1_shifts = new ArrayList<>();

                final DBHandler_Shifts db_shifts;

                db_shifts = DBHandler_Shifts.getInstance(GoogleSync.this);
                // Opening the writable database and reading every shift happen here on the worker
                // rather than on the main thread.
                DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

                db_shifts.getAllUser1Shifts(all_user1_shifts);

                final int max = all_user1_shifts.size();
                // Progress bar changes are posted to the main thread instead of being made on the
                // worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setMax(max);
                    }
                });

                shifts_done = 0;
                while (shifts_done < all_user1_shifts.size()) {
                    // GoogleId 0 marks a shift with no calendar event yet: the id returned by
                    // addShiftToCalendar is kept and saved with updateShift, so the next refresh
                    // updates that event instead of adding another.
                    if (all_user1_shifts.get(shifts_done).GoogleId == 0) {
                        all_user1_shifts.get(shifts_done).GoogleId = new myGoogleCalendar().addShiftToCalendar(GoogleSync.this, db_shifts, all_user1_shifts.get(shifts_done));
                        db_shifts.updateShift(all_user1_shifts.get(shifts_done));
                    } else {
                        new myGoogleCalendar().updateShiftToCalendar(GoogleSync.this, db_shifts, all_user1_shifts.get(shifts_done));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(shifts_done);
                        }
                    });
                    shifts_done++;
                }
                Log.i(this.getClass().getSimpleName(), "Updating completed");
                // The message carries nothing; finishedHandler ignores its content and only needs
                // to run on the main thread.
                finishedHandler.sendEmptyMessage(0);
            }
        });
        thread.start();
    }

    public void onGoogleClear(View view) {
        boolean permission_ok = true;
        // Same permission gate as onGoogleRefresh; its dialog buttons behave the same way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            permission_ok = false;
            //--------------------------------
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.google_calendar);
            builder.setMessage(R.string.google_calendar_permissions);
            builder.setPositiveButton(R.string.menu_settings, (dialog, which) -> {
                // open settings for this app
                {
                    Intent myIntent = new Intent();
                    myIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri myUri = Uri.fromParts("package", getPackageName(), null);
                    myIntent.setData(myUri);
                    startActivity(myIntent);
                }
                dialog.dismiss();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                finish();
                dialog.dismiss();
            });
            builder.create().show();
            //--------------------------------
        }

        if (!permission_ok)
            return;

        View viewRefresh = findViewById(R.id.viewRefresh);
        AutoResizeTextView textRefresh = findViewById(R.id.textRefresh);
        ImageView imageRefresh = findViewById(R.id.imageRefresh);

        View viewClear = findViewById(R.id.viewClear);
        AutoResizeTextView textClear = findViewById(R.id.textClear);
        ImageView imageClear = findViewById(R.id.imageClear);

        // Disabled for the same reason as in onGoogleRefresh, and re-enabled by finishedHandler.
        viewRefresh.setEnabled(false);
        textRefresh.setEnabled(false);
        imageRefresh.setEnabled(false);

        viewClear.setEnabled(false);
        textClear.setEnabled(false);
        imageClear.setEnabled(false);

        text.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        // The worker follows the same pattern as the refresh one: read all user1 shifts, post the
        // maximum, then walk them with shifts_done.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(this.getClass().getSimpleName(), "Cleaning up Google calendar");
                ArrayList<myShift> all_user1_shifts = new ArrayList<>();

                final DBHandler_Shifts db_shifts;

                db_shifts = DBHandler_Shifts.getInstance(GoogleSync.this);
                DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

                db_shifts.getAllUser1Shifts(all_user1_shifts);

                final int max = all_user1_shifts.size();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setMax(max);
                    }
                });

                shifts_done = 0;
                while (shifts_done < all_user1_shifts.size()) {
                    long id = all_user1_shifts.get(shifts_done).GoogleId;
                    // Only shifts that have an event are touched; the others just advance the
                    // progress count.
                    if (id != 0) {
                        Log.i(this.getClass().getSimpleName(), "Cleaning record with id:" + String.valueOf(id));
                        Uri deleteUri;
                        // The event URI is the events table URI with the stored id appended, so
                        // delete removes that single event.
                        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
                        getContentResolver().delete(deleteUri, null, null);
                        // Resetting the id to 0 and saving it makes a later refresh add the shift
                        // as a new event.
                        all_user1_shifts.get(shifts_done).GoogleId = 0;
                        db_shifts.updateShift(all_user1_shifts.get(shifts_done));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(shifts_done);
                        }
                    });
                    progressBar.setProgress(shifts_done);
                    shifts_done++;
                }
                Log.i(this.getClass().getSimpleName(), "Cleaning completed");
                // Signals the main thread to restore the controls and report completion, exactly
                // as after a refresh.
                GoogleSync.this.finishedHandler.sendEmptyMessage(0);
            }
        });
        thread.start();
    }
}
