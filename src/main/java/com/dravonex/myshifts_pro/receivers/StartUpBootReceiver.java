/*
 * Restarts alarm handling after the device finishes booting. On API 26 and later it hands the
 * start to JobScheduler as a job that runs AlarmServiceJob, and on older releases it starts
 * AlarmService directly.
 */
package com.dravonex.myshifts_pro.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dravonex.myshifts_pro.alarms.AlarmService;
import com.dravonex.myshifts_pro.alarms.AlarmServiceJob;

public class StartUpBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, a null action or any action other than BOOT_COMPLETED only logs an error
        // and starts nothing.
        if (intent == null || intent.getAction() == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.e(getClass().getSimpleName(), "action != BOOT_COMPLETED");
        } else {
            Log.d(getClass().getSimpleName(), "Boot completed, starting Alarm Service");

            // From Android O onward, background service starts from a receiver are restricted, so
            // the work goes through a job instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // If getSystemService returns null, nothing is scheduled and this boot event is
                // dropped.
                if (jobScheduler != null) {
                    // Job id 9999 is fixed, so scheduling again replaces any pending job with that
                    // id instead of adding a second one. The job may run after 100 ms and is
                    // forced to run by 5,000 ms.
                    jobScheduler.schedule(
                            new JobInfo.Builder(9999, new ComponentName(context, AlarmServiceJob.class))
                                    .setMinimumLatency(100)
                                    .setOverrideDeadline(5_000)
                                    .build()
                    );
                }
            }
            else{
                Intent serviceIntent = new Intent(context, AlarmService.class);
                context.startService(serviceIntent);
            }
        }
    }
}
