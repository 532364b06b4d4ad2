/*
 * Shows a full-screen alarm over the lock screen, taking its text, colours and behaviour flags
 * from the launching intent's extras, and plays the default alarm sound, a repeating vibration, or
 * both. onCreate sets the UseVibrator, UseSounds and SoundInc fields from the flags and starts the
 * outputs. The OK button, a volume key and onDestroy each stop whatever those fields say was
 * started. The OK button and volume keys also finish the activity and end the process with
 * System.exit, while Back is swallowed.
 */
package com.dravonex.myshifts_pro.alarms;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;

public class Alarm extends Activity {
    boolean UseVibrator = false;
    boolean UseSounds = false;
    boolean VibratorExists;
    boolean SoundInc = false;

    Handler volumeHandler = null;
    Ringtone ringtone;

    final String TAG = "myWorkShifts";
    /**
     * Vibrator off/on durations in milliseconds, beginning with a 0 ms wait; one full cycle lasts
     * 5100 ms.
     */
    long[] pattern = { 0, 200, 1500, 300, 500, 300, 1500, 300, 500 };
    Vibrator vibrator = null;

    @Override
    protected void attachBaseContext(Context base) {
        // Resources and strings for this screen come from the context returned by
        // LocaleHelper.onAttach rather than from the raw base context.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // Either volume key dismisses the alarm: it silences the ringtone, cancels vibration, then
        // finishes and exits.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (UseSounds) {
                if (ringtone != null) {
                    if (ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                }
            }

            if (UseVibrator) {
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.cancel();
            }

            finish(); // stop alarm clock activity
            System.exit(0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Covers the activity being destroyed without the OK button or a volume key, so sound and
        // vibration do not outlive the screen.
        if (UseSounds) {
            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
        }
        if (UseVibrator) {
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window win= getWindow();
        // Together with the next line, lets the alarm appear over the lock screen, wake the
        // display and keep it on while showing.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.alarm);

        // Stays 0 when the intent has no extras, so neither sound nor vibration starts and only
        // the screen is shown.
        int flags = 0;
        TextView txtAlarm = findViewById(R.id.txtAlarm);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            txtAlarm.setText(bundle.getString("txt"));
            txtAlarm.setTextColor(bundle.getInt("fcolor"));
            txtAlarm.setBackgroundColor(bundle.getInt("bcolor"));

            // Read as a bit set; for example 6 (binary 110) turns on sound and increasing volume
            // but leaves vibration off.
            flags = bundle.getInt("flags");
        }

        // flag bits: 1 = vibrate, 2 = sound, 4 = increasing volume
        if ((flags & 1) == 1) {
            UseVibrator = true;
        }
        if ((flags & 2) == 2) {
            UseSounds = true;
        }
        if ((flags & 4) == 4) {
            SoundInc = true;
        }

        if (UseVibrator) {
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Repeat index 0 loops the whole pattern from its start until cancel is called.
                vibrator.vibrate(pattern, 0);
            }
        }

        CircleButton btn = findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same teardown as the volume-key path: stop the ringtone if it is playing, cancel
                // vibration, then finish and exit the process.
                if (UseSounds) {
                    if (ringtone != null) {
                        if (ringtone.isPlaying()) {
                            ringtone.stop();
                        }
                    }
                }

                if (UseVibrator) {
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                }

                finish(); // stop alarm clock activity
                System.exit(0);
            }
        });

        if (UseSounds) {
            // Falls back from the default alarm sound to the notification sound, then to the
            // ringtone, when no default of the earlier type is set.
            Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmUri == null) {
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (alarmUri == null) {
                    alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }
            }

            ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmUri);
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // Without a sound that can be opened, the alarm goes on with vibration alone.
            if (audioManager != null && ringtone != null) {
                // Either branch routes the sound through the alarm stream, so it follows the alarm
                // volume set below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM).build());
                } else {
                    ringtone.setStreamType(AudioManager.STREAM_ALARM);
                }

                if (SoundInc) {
                    // Starts the device's alarm stream at volume 1 and posts a VolumeRunnable,
                    // given the AudioManager and this handler, to run on this thread.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
                    volumeHandler = new Handler();
                    volumeHandler.post(new VolumeRunnable(audioManager, volumeHandler));
                } else {
                    // Without increasing volume the alarm stream goes straight to its maximum;
                    // setStreamVolume changes the device-wide alarm volume, not just this sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                }

                if (ringtone != null) {
                    ringtone.play();
                }
            }
        }
    }
}
