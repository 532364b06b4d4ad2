package com.dravonex.myshifts_pro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.db.DBHandler_Shifts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import calendarprovider.CalendarProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part that the tests and the start example share. */
public class Host {
    public static final String ACCOUNT = "user@example.com";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The database helper of this test's application. The helper is a process-wide singleton, so
     * each test starts by dropping the previous test's one.
     */
    public static DBHandler_Shifts freshDb() {
        try {
            Field f = DBHandler_Shifts.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        DBHandler_Shifts db = DBHandler_Shifts.getInstance(app());
        DBHandler_Shifts.InitDB(db.getWritableDatabase());
        return db;
    }

    /** The first-run prompts already answered, as after a first start. */
    public static void firstRunDone() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("locale", "done")
                .putBoolean("hide_demo", true).putBoolean("pick_account", true).putString("account_name", ACCOUNT)
                .putBoolean("run_once", true).commit();
    }

    /** The calendar provider of the host, an account and its primary calendar row. */
    public static void calendarHost() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Shadows.shadowOf(AccountManager.get(app())).addAccount(new Account(ACCOUNT, "com.google"));
        ContentValues values = new ContentValues();
        values.put("account_name", ACCOUNT);
        values.put("account_type", "com.google");
        values.put("isPrimary", 1);
        app().getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), values);
    }

    /** Every text the activity shows, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of each list row as the list's adapter draws it, joined by "|". */
    public static List<String> rows(Activity a, int listId) {
        idle();
        ListView lv = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++)
            out.add(String.join("|", texts(lv.getAdapter().getView(i, null, lv))));
        return out;
    }

    /** Taps row pos of list listId as it stands on screen. */
    public static void tapRow(Activity a, int listId, int pos) {
        idle();
        ListView lv = a.findViewById(listId);
        lv.performItemClick(lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
    }

    /** Taps MainMenu's tile and starts the activity it opens, after checking its class. */
    public static <T extends Activity> T openTile(Activity menu, int tile, Class<T> cls) {
        ((GridView) menu.findViewById(R.id.gridview)).performItemClick(null, tile, tile);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Starts the activity that a started for a result, after checking its class. */
    public static <T extends Activity> T startFor(Activity a, Class<T> cls) {
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }

    /** Hands the finished callee's result back to its caller. */
    public static void feedBack(Activity caller, Activity callee) {
        idle();
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }
}
