/*
 * Asks the app's widgets to redraw. Each start runs buildUpdate, which sends an explicit
 * ACTION_APPWIDGET_UPDATE broadcast to each of seven widget provider classes, and then the service
 * stops itself. Each broadcast carries the ids of the instances of that provider currently placed
 * on the home screen. Nothing is bound, and no state is kept between starts, so repeated starts
 * only repeat the refresh.
 */
package com.dravonex.myshifts_pro.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.dravonex.myshifts_pro.Widget1;
import com.dravonex.myshifts_pro.Widget2;
import com.dravonex.myshifts_pro.Widget2_line;
import com.dravonex.myshifts_pro.Widget3;
import com.dravonex.myshifts_pro.Widget3_line;
import com.dravonex.myshifts_pro.Widget4;
import com.dravonex.myshifts_pro.Widget4_line;

public class DayChangeService extends Service {

    public void onCreate() {
        super.onCreate();

    }

    /**
     * The refresh is done at once, so the service then stops. START_STICKY lets the system restart
     * it with a null intent if it is killed before that. buildUpdate does not read the intent, so a
     * restart just triggers another refresh.
     */
    public int onStartCommand(Intent intent, int flags, int startID) {
        buildUpdate();
        // stopSelf with this start id stops the service only if no newer start request has
        // arrived. If one has, the service keeps running until that request is handled.
        stopSelf(startID);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only by start requests.
        return null;
    }

    /**
     * The seven blocks differ only in the provider class. A new widget type needs its own copy of
     * the block with its class in both the Intent and the ComponentName.
     */
    private void buildUpdate() {

        Intent intent1 = new Intent(this, Widget1.class);
        intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The ids are looked up at send time through the provider's ComponentName, so they match
        // the instances placed right now. When none are placed, the extra is an empty array.
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), Widget1.class)));
        this.sendBroadcast(intent1);

        Intent intent2 = new Intent(this, Widget2.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), Widget2.class)));
        this.sendBroadcast(intent2);

        Intent intent3 = new Intent(this, Widget3.class);
        intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), Widget3.class)));
        this.sendBroadcast(intent3);

        Intent intent4 = new Intent(this, Widget4.class);
        intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), Widget4.class)));
        this.sendBroadcast(intent4);

        // The intent2 to intent4 variables are reused for the _line providers. Each gets a fresh
        // Intent, so no extra or action from the earlier broadcast carries over.
        intent2 = new Intent(this, Widget2_line.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), Widget2_line.class)));
        this.sendBroadcast(intent2);

        intent3 = new Intent(this, Widget3_line.class);
        intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), Widget3_line.class)));
        this.sendBroadcast(intent3);

        intent4 = new Intent(this, Widget4_line.class);
        intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), Widget4_line.class)));
        this.sendBroadcast(intent4);

    }

}
