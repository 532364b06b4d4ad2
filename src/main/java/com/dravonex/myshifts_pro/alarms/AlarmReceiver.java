/*
 * Receives the AlarmManager broadcast and hands the work on. From Android O it schedules
 * AlarmServiceJob under the fixed job id 9999, to run between 10 ms and 1 s later; on older
 * versions it starts AlarmService directly.
 */
package com.dravonex.myshifts_pro.alarms;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Android O restricts starting services from the background, so the work goes through
        // JobScheduler there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.schedule(new JobInfo.Builder(9999, new ComponentName(context, AlarmServiceJob.class))
                        .setMinimumLatency(10)
                        .setOverrideDeadline(1000)
                        .build());
            }
        } else {
            Intent serviceIntent = new Intent(context, AlarmService.class);
            context.startService(serviceIntent);
        }
    }
}
