/*
 * Host.calendarHost prepares the environment first. The package manager then resolves the launch
 * intent to an activity class, which Robolectric builds and sets up. Its output goes only to
 * standard output and the PNG file.
 */
package com.dravonex.myshifts_pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, under Robolectric as its host: registers the host's
 * stand-ins, launches the manifest's launcher activity, prints what the main menu shows and writes
 * a screenshot to target/StartApp.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.calendarHost();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        ResolveInfo info = Host.app().getPackageManager().resolveActivity(launch, 0);
        // The class name from the manifest is loaded by reflection; asSubclass throws if it is not
        // an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Draining the main looper lets posted work finish before the title and tiles are read.
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("Started " + launcher.getName());
        System.out.println("Action bar: " + activity.getActionBar().getTitle() + " / " + activity.getActionBar().getSubtitle());
        GridView tiles = activity.findViewById(R.id.gridview);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++)
            System.out.println("  Tile " + (i + 1) + ": " + String.join(" / ", Host.texts(tiles.getAdapter().getView(i, null, tiles))));
        Host.screenshot(activity, "target/StartApp.png");
        System.out.println("Screenshot: target/StartApp.png");
    }
}
