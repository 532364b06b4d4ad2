/*
 * Shows the help string in a padded, scrollable TextView built in code, with no layout file, under
 * an action bar whose Up arrow closes the screen.
 */
package com.dravonex.myshifts_pro;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.helpers.LocaleHelper;

/** The help text of MainMenu's Help item, scrollable, under the app's action bar. */
public class HelpActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored language before any resource is read, so the app
        // name, subtitle and help text come out in the user's chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setSubtitle(getResources().getString(R.string.menu_help));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView text = new TextView(this);
        // Converts 16 dp to pixels. For example, a density of 2.0 gives 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(R.string.help_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply finishes this activity, returning to whatever screen started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
