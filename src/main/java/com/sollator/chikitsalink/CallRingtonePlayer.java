/*
 * Plays the incoming-call alert, a looping default ringtone whose volume rises over 45 seconds
 * plus a repeating vibration, and tears both down on request or after that time. The public start
 * and stop only post work to a main-looper Handler, so startInternal, stopInternal and the ramp
 * and auto-stop runnables run in posting order on the main thread and share the static fields
 * there. Each start first runs a full stop, so one alert is active at a time.
 */
package com.sollator.chikitsalink;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public final class CallRingtonePlayer {
    private CallRingtonePlayer() {}

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Serves both as the length of the volume ramp and as the delay before the automatic stop.
     */
    private static final long RING_DURATION_MS = 45_000L;

    private static MediaPlayer activeMediaPlayer = null;
    private static Ringtone activeRingtone = null;
    private static Runnable autoStopRunnable = null;
    private static Runnable volumeStepRunnable = null;
    /**
     * Volatile because it can be registered from any thread while being read on the main thread.
     */
    private static volatile Runnable externalStopper = null;

    /** Register an extra stop callback run whenever playback stops. */
    public static void registerExternalStopper(Runnable stopper) {
        // Only one stopper is kept; a later registration replaces the earlier one and null clears
        // it.
        externalStopper = stopper;
    }

    /** Start ringtone + vibration */
    public static synchronized void start(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();

        handler.post(() -> startInternal(appContext));
    }

    /** Stop ringtone + vibration */
    public static synchronized void stop(Context context) {
        // A null context is allowed; the stop still runs but vibration cannot be looked up and is
        // not cancelled.
        Context appContext = (context != null) ? context.getApplicationContext() : null;
        handler.post(() -> stopInternal(appContext));
    }

    /** Only run the registered external stopper */
    public static void stopExternalOnly() {
        // Read once into a local so a concurrent re-registration cannot change it between the null
        // check and the post.
        Runnable stopper = externalStopper;
        if (stopper != null)
            handler.post(stopper);
    }

    /** Resolve vibrator (modern API) */
    private static Vibrator resolveVibrator(Context context) {
        if (context == null) return null;
        // On API 31 and later the default vibrator comes from VibratorManager; older versions use
        // the legacy vibrator service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31+
            VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return (vm != null) ? vm.getDefaultVibrator() : null;
        } else {
            return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /** Start ringtone + vibration safely */
    private static void startInternal(Context context) {
        // Clears any alert already running, including its pending ramp and auto-stop callbacks,
        // and runs the external stopper.
        stopInternal(context);
        MediaPlayer mp = null;
        try {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // Falls back to the default notification sound; if neither URI exists nothing plays,
            // but vibration and the auto-stop are still set up.
            if (ringtoneUri == null)
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (ringtoneUri != null) {
                mp = new MediaPlayer();
                mp.setDataSource(context, ringtoneUri);
                mp.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                mp.setLooping(true);
                mp.setVolume(0.45f, 0.45f);
                // Synchronous prepare: a failure here or in the setup above throws into the catch
                // below, which switches to the Ringtone path.
                mp.prepare();
                mp.start();
                activeMediaPlayer = mp;

                final long startAt = System.currentTimeMillis();
                volumeStepRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayer current = activeMediaPlayer;
                        if (current == null) return;
                        try {
                            long elapsed = Math.max(0L, System.currentTimeMillis() - startAt);
                            float progress = Math.min(1f, elapsed / (float) RING_DURATION_MS);
                            // Quadratic ramp from 0.45 to 1.0: after 22.5 s progress is 0.5 and
                            // volume is 0.45 + 0.25 * 0.55 = 0.5875, so the rise is gentle first
                            // and steep near the end.
                            float volume = 0.45f + (progress * progress) * 0.55f;
                            current.setVolume(volume, volume);
                            // Reschedules every 250 ms until the full duration has elapsed, after
                            // which the volume stays at 1.0.
                            if (progress < 1f) handler.postDelayed(this, 250L);
                        } catch (Exception ignored) {}
                    }
                };
                handler.postDelayed(volumeStepRunnable, 250L);
            }
        } catch (Exception ignored) {
            // Reached when MediaPlayer setup throws; releases that player and plays the system
            // Ringtone instead.
            if (mp != null) mp.release();
            try {
                Uri fallbackUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (fallbackUri != null) {
                    activeRingtone = RingtoneManager.getRingtone(context, fallbackUri);
                    if (activeRingtone != null) {
                        activeRingtone.setAudioAttributes(
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build());
                        // Looping exists only from API 28; on older versions the fallback ringtone
                        // plays once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            activeRingtone.setLooping(true);
                        activeRingtone.play();
                    }
                }
            } catch (Exception ignored2) {}
        }

        try {
            Vibrator vibrator = resolveVibrator(context);
            if (vibrator != null && vibrator.hasVibrator()) {
                // No initial delay, then 450 ms on and 350 ms off three times; repeat index 0
                // loops the whole pattern until cancel is called.
                long[] pattern = {0L, 450L, 350L, 450L, 350L, 450L, 350L};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                else
                    vibrator.vibrate(pattern, 0);
            }
        } catch (Exception ignored) {}

        // Captures this start's context so the automatic stop can also cancel vibration.
        autoStopRunnable = () -> stopInternal(context);
        handler.postDelayed(autoStopRunnable, RING_DURATION_MS);
    }

    /** Stop all active sounds and vibrations */
    public static void stopInternal(Context context) {
        // Runs first on every stop, including the one startInternal does before playing.
        Runnable stopper = externalStopper;
        if (stopper != null) {
            try { stopper.run(); } catch (Exception ignored) {}
        }

        // Pending callbacks are removed before the player is released so a queued ramp step or
        // auto-stop cannot act on a later alert.
        if (autoStopRunnable != null) {
            handler.removeCallbacks(autoStopRunnable);
            autoStopRunnable = null;
        }
        if (volumeStepRunnable != null) {
            handler.removeCallbacks(volumeStepRunnable);
            volumeStepRunnable = null;
        }

        if (activeMediaPlayer != null) {
            // Separate try blocks let release run and the field get cleared even when stop throws.
            try { if (activeMediaPlayer.isPlaying()) activeMediaPlayer.stop(); } catch (Exception ignored) {}
            try { activeMediaPlayer.release(); } catch (Exception ignored) {}
            activeMediaPlayer = null;
        }
        if (activeRingtone != null) {
            try { if (activeRingtone.isPlaying()) activeRingtone.stop(); } catch (Exception ignored) {}
            activeRingtone = null;
        }

        if (context != null) {
            try {
                Vibrator vibrator = resolveVibrator(context);
                if (vibrator != null) vibrator.cancel();
            } catch (Exception ignored) {}
        }
    }
}
