/*
 * Raises the alarm stream volume one step at a time, and is meant to be posted to a Handler. Each
 * run adds 1 while the volume is below the maximum and reposts itself 5 seconds later. From 3 of
 * 7, runs at 0, 5, 10 and 15 seconds reach 7, and the run at 20 seconds stops.
 */
package com.dravonex.myshifts_pro.alarms;

import android.media.AudioManager;
import android.os.Handler;

public class VolumeRunnable implements Runnable{

    /**
     * 5000 ms between steps.
     */
    private static final int DELAY_UNTILL_NEXT_INCREASE = 5 * 1000;

    private AudioManager mAudioManager;
    private Handler mHandlerThatWillIncreaseVolume;

    VolumeRunnable(AudioManager pAudioManager, Handler pHandlerThatWillIncreaseVolume){
        mAudioManager = pAudioManager;
        mHandlerThatWillIncreaseVolume = pHandlerThatWillIncreaseVolume;
    }

    public void run() {

        // Once the maximum is reached nothing is reposted, which ends the chain.
        if(mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM) < mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)) {

            Float.toString(mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM));
            // Flags 0 changes the volume without showing any volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM) + 1, 0);

            // Reschedules itself; stopping it early requires removing this runnable's callbacks
            // from the handler.
            mHandlerThatWillIncreaseVolume.postDelayed(this, DELAY_UNTILL_NEXT_INCREASE);
        }

    }
}
