/*
 * Posts a single ongoing alarm-category notification under a fixed ID, with the raw warn sound and
 * vibration, and later removes it. beep first makes sure the beacon channel exists on Android O
 * and later. It then builds a notification whose tap opens PandoraEntry with a fault_monitor_open
 * extra, and cancels and reposts it. stop cancels the same ID. beep and ensureChannel both take
 * the sound URI from resolveWarnUri, and the channel keeps the settings it had when first created.
 */
package com.solrivex.controller.fault;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solrivex.controller.R;

import io.dcloud.PandoraEntry;

public final class FaultSoundBeacon {
    private static final String TAG = "FaultSoundBeacon";
    /**
     * Android keeps a channel's sound and vibration once it exists, and ensureChannel returns
     * early when this ID is already registered. Changed channel settings therefore only apply
     * under a new ID.
     */
    private static final String CHANNEL_ID = "mppt_fault_beacon_v3";
    /**
     * beep and stop share this ID, so stop removes exactly the beacon; NOTIFY_ID + 1 (96941)
     * serves as the PendingIntent request code.
     */
    private static final int NOTIFY_ID = 96940;

    private FaultSoundBeacon() {}

    /**
     * Post (or replace) the on-going alarm notification. An empty title or body falls back to the
     * localized defaults.
     */
    public static void beep(Context cx, String title, String body) {
        // A null context posts nothing and does not throw.
        if (cx == null) return;
        Context app = cx.getApplicationContext();
        // Any failure from here on, including in ensureChannel, is logged and swallowed, so beep
        // never throws to its caller.
        try {
            // On Android O and later a notification posted to a channel that does not exist is not
            // shown, so the channel is created before notify.
            ensureChannel(app);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Intent open = new Intent(app, PandoraEntry.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than an Activity.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("fault_monitor_open", true);
            // FLAG_IMMUTABLE exists from API 23 and is ORed in only there; FLAG_UPDATE_CURRENT
            // replaces the extras of a matching pending intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent pi = PendingIntent.getActivity(app, NOTIFY_ID + 1, open, flags);
            // Example: a title of "Overvoltage" with a null body gives a content title of "⚠
            // Overvoltage" and the localized "check_device" text as the body.
            CharSequence t = title != null && title.length() > 0 ? title : FaultI18n.t(app, "alert_title");
            CharSequence b = body != null && body.length() > 0 ? body : FaultI18n.t(app, "check_device");
            // Ongoing with auto-cancel off means the user can neither swipe it away nor dismiss it
            // by tapping; it stays until stop() or the next beep replaces it.
            NotificationCompat.Builder n =
                    new NotificationCompat.Builder(app, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_fault_status_alert)
                            .setContentTitle("⚠ " + t)
                            .setContentText(b)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(b))
                            .setContentIntent(pi)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_ALARM)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setOnlyAlertOnce(false)
                            .setColor(FaultMonitorForegroundService.COLOR_ALERT);
            // These sound and vibration settings govern only below Android O; from O on, the
            // channel's own settings apply instead.
            Uri warn = resolveWarnUri(app);
            if (warn != null) n.setSound(warn, android.media.AudioManager.STREAM_ALARM);
            // The pattern has no initial delay, vibrates 300 ms, pauses 160 ms, then vibrates 400
            // ms; the channel uses the same pattern.
            n.setVibrate(new long[]{0, 300, 160, 400});
            // Cancelling first makes each beep a fresh post rather than an in-place update of the
            // existing ongoing notification.
            nm.cancel(NOTIFY_ID);
            nm.notify(NOTIFY_ID, n.build());
            Log.i(TAG, "beacon beep posted");
        } catch (Throwable t) {
            Log.e(TAG, "beacon beep failed", t);
        }
    }

    /**
     * Creates the beacon channel at most once per registration. It can be called on its own, but
     * cx must be non-null: unlike beep, it has no null check and no surrounding catch.
     */
    public static void ensureChannel(Context cx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Context app = cx.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // When the channel already exists, everything below is skipped, including
        // ChannelSetupHook.run.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        ChannelSetupHook.run();
        NotificationChannel ch = FaultChannelFactory.createChannel(CHANNEL_ID,
                FaultI18n.t(app, "channel_beacon"),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(FaultI18n.t(app, "channel_beacon_desc"));
        ch.enableLights(true);
        ch.setLightColor(Color.RED);
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 300, 160, 400});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // A throw from setBypassDnd is ignored, and the channel is still created without that
        // setting.
        try {
            ch.setBypassDnd(true);
        } catch (Throwable ignored) {
        }
        // Alarm usage plays the channel sound through the alarm stream rather than the
        // notification stream.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        Uri warn = resolveWarnUri(app);
        // With no URI, setSound is not called and the channel keeps its default sound.
        if (warn != null) ch.setSound(warn, attrs);
        nm.createNotificationChannel(ch);
        Log.i(TAG, "beacon channel created");
    }

    private static Uri resolveWarnUri(Context app) {
        try {
            int rid = app.getResources().getIdentifier("warn", "raw", app.getPackageName());
            if (rid == 0) rid = R.raw.warn;
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + app.getPackageName() + "/" + rid);
        } catch (Throwable t) {
            // Returns null on any failure, and both callers then skip setSound.
            return null;
        }
    }

    /**
     * Cancels only the beacon notification and leaves the channel in place. A null context or any
     * error is ignored.
     */
    public static void stop(Context cx) {
        if (cx == null) return;
        try {
            NotificationManager nm = (NotificationManager) cx.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_ID);
        } catch (Throwable ignored) {
        }
    }
}
