/*
 * Shows the app's preference screen: it loads the preference entries, fills in the app name and
 * version entries, opens the store page when the version is tapped, and offers a language picker.
 * The picker lists MainApplication.languages in a single-choice dialog. On OK it passes the
 * matching MainApplication.lang code to LocaleHelper.setLocale and calls recreate(), so
 * attachBaseContext runs again with the new setting. The version helpers read the installed
 * package's version code and name, and readVersionFile reads a four-digit number from a text file
 * in the cache directory.
 */
package com.dravonex.myshifts_pro;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.dravonex.myshifts_pro.helpers.LocaleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Settings extends PreferenceActivity {

    /**
     * Name of the file in the cache directory that readVersionFile looks for.
     */
    final static public String VERSION_TXT = "myworkshifts.txt";

    public static String DefaultData = "81dc9bdb52d04dc20036dbd8313eb055";

    /**
     * checkedItem is the position preselected in the language dialog. It starts at 0 for each new
     * instance, so after recreate() the dialog highlights the first entry rather than the language
     * in use.
     */
    int idx, checkedItem;

    List<String> list = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    public Settings() {
        checkedItem = 0;
    }

    // Prefer the market app when one can handle the link, otherwise fall back to the web store
    private String getMarketURI(String packageNameORendPoint) {
        PackageManager pm = getApplication().getPackageManager();
        Uri checkuri = Uri.parse("market://" + packageNameORendPoint);
        Intent checkMarket = new Intent(android.content.Intent.ACTION_VIEW).setData(checkuri);
        if (checkMarket.resolveActivity(pm) != null) {
            return "market://" + packageNameORendPoint;
        } else {
            return "https://play.google.com/store/apps/"
                    + packageNameORendPoint;
        }
    }

    /**
     * Returns -1 when the file is absent, empty, or its first line is not exactly four characters
     * long. Otherwise the line is decoded as Windows-1253 text and parsed, so "0125" yields 125.
     */
    public int readVersionFile() throws IOException {
        File file = new File(getCacheDir(), VERSION_TXT);
        int val = -1;
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "Windows-1253"));
            try {
                String line = reader.readLine();
                // A four-character line that is not a number throws NumberFormatException to the
                // caller, after the reader is closed.
                if (line != null && line.length() == 4) {
                    val = Integer.parseInt(line);
                }
            } finally {
                reader.close();
            }
        }
        return val;
    }

    /**
     * Version code of the installed package, or -1 if the package manager cannot find this package
     * name.
     */
    public int getMyVersionInt() {
        int currentVersion = -1;
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    /**
     * Version name of the installed package, shown as the version entry's summary, or an empty
     * string if the lookup fails.
     */
    public String getMyVersion() {
        String currentVersion = "";
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button is turned on by setDisplayHomeAsUpEnabled in onCreate, and finishing
        // returns to whatever screen opened settings.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ActionBar
        setTitle(R.string.app_name);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setSubtitle(getResources().getString(R.string.menu_settings));
            actionBar.setDisplayHomeAsUpEnabled(true);
            getOverflowMenu();
        }

        // Must come before the findPreference calls. A key missing from that resource makes
        // findPreference return null, and the following setTitle then throws.
        addPreferencesFromResource(R.layout.preferences);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Preference myPref = findPreference("my_app_name");
        myPref.setTitle(getResources().getString(R.string.app_name));
        myPref.setSummary(getResources().getString(R.string.programmer));

        myPref = findPreference("my_version");
        myPref.setTitle(getResources().getString(R.string.my_version));
        myPref.setSummary(getMyVersion());

        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(getMarketURI("details?id=com.dravonex.myshifts_pro")));
                startActivity(intent);

                // Returning false marks the click as not handled, which lets the preference's
                // default click handling run too.
                return false;
            }
        });

        myPref = findPreference("my_language");
        myPref.setTitle(getResources().getString(R.string.select_language));

        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder ad = new AlertDialog.Builder(Settings.this);

                ad.setTitle(getResources().getString(R.string.select_language));

                ad.setSingleChoiceItems(MainApplication.languages, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is stored as soon as it is tapped, so pressing Cancel
                        // afterwards still keeps it as the preselection the next time the dialog
                        // opens.
                        checkedItem = which;
                    }
                });


                ad.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // checkedItem indexes lang in step with the languages array shown in the
                        // dialog, so position 2 gives "de". recreate() then rebuilds the activity
                        // so its strings load again.
                        LocaleHelper.setLocale(Settings.this, MainApplication.lang[checkedItem]);
                        recreate();
                    }
                });
                ad.setNegativeButton(getResources().getString(android.R.string.cancel), null);
                ad.create().show();

                return false;
            }
        });
    }
}
