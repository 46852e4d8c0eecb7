/*
 * Shows a fault alert in two ways at once: a floating overlay window when the app may draw over
 * other apps, and a silent high-priority notification that opens FaultAlertPopupActivity. present
 * is the only public entry point. It throttles repeat calls through the static lastPresentAtMs,
 * fills in a default title and body, then posts the display work to the main looper after a short
 * delay. Without overlay permission it posts a persistent notification that leads to the system
 * overlay-permission screen instead. resetThrottle clears the shared timestamp so the next call is
 * not dropped.
 */
package com.solrivex.controller.fault;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.solrivex.controller.R;

/**
 * 悬浮窗 + heads-up 通知展示故障告警。
 */
public final class FaultAlertPresenter {

    private static final String TAG = "FaultAlertPresenter";
    /**
     * ensureChannel never updates an existing channel, so the importance, light and silence
     * settings below take effect only when a channel with this id is first created.
     */
    private static final String CHANNEL_ID = "mppt_fault_popup_v2";
    /**
     * The alert and the permission prompt use separate ids, so both can be visible together and
     * each post replaces only its own earlier notification.
     */
    static final int NOTIFY_ID = 96920;
    static final int NOTIFY_PERM_ID = 96921;
    /**
     * Minimum gap between two non-forced present calls; a call sooner than this after the last
     * accepted one is dropped.
     */
    private static final long MIN_INTERVAL_MS = 15_000L;
    /**
     * Bound to the main looper so overlay and notification work runs on the UI thread whatever
     * thread calls present.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Zero means nothing has been presented yet or the throttle was reset; the value is shared by
     * all callers because it is static.
     */
    private static long lastPresentAtMs;

    private FaultAlertPresenter() {
    }

    /**
     * Notification channels exist only from API 26; on older versions the builder priority is used
     * instead and nothing needs creating.
     */
    private static void ensureChannel(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (nm.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                FaultI18n.t(context, "channel_popup"),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(FaultI18n.t(context, "channel_popup_desc"));
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        // Null sound and disabled vibration keep the channel silent, so alerts show as heads-up
        // without noise.
        channel.setSound(null, null);
        channel.enableVibration(false);
        nm.createNotificationChannel(channel);
    }

    /**
     * Posts an ongoing, non-auto-cancel notification whose tap and action both open the
     * overlay-permission settings for this package; any failure is logged and swallowed so present
     * keeps going.
     */
    private static void postNeedOverlayNotification(@NonNull Context context) {
        try {
            ensureChannel(context);
            Intent permIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is added only from API 23, where the flag was introduced.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getActivity(context, 96925, permIntent, flags);
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_fault_status_alert)
                    .setContentTitle("⚠ " + FaultI18n.t(context, "need_overlay_title"))
                    .setContentText(FaultI18n.t(context, "need_overlay_body"))
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setColor(FaultMonitorForegroundService.COLOR_ALERT)
                    .addAction(0, FaultI18n.t(context, "go_enable"), pi);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(NOTIFY_PERM_ID, b.build());
            }
        } catch (Throwable t) {
            Log.w(TAG, "postNeedOverlayNotification failed", t);
        }
    }

    /**
     * The extras carry title, body and count to FaultAlertPopupActivity. Reusing NOTIFY_ID
     * replaces the previous alert, and setOnlyAlertOnce stops those replacements from alerting
     * again; errors are logged, not thrown.
     */
    private static void postSilentHeadsUp(@NonNull Context context,
                                           @NonNull String title,
                                           @NonNull String body,
                                           int count) {
        try {
            ensureChannel(context);
            Intent openIntent = new Intent(context, FaultAlertPopupActivity.class);
            // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP brings
            // an existing popup instance to the top instead of stacking another.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openIntent.putExtra("fault_alert_title", title);
            openIntent.putExtra("fault_alert_body", body);
            openIntent.putExtra("fault_alert_count", count);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getActivity(context, 96922, openIntent, piFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_fault_status_alert)
                    .setContentTitle("⚠ " + title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setColor(FaultMonitorForegroundService.COLOR_ALERT)
                    .setOnlyAlertOnce(true)
                    .setSound(null)
                    .setVibrate(null)
                    .addAction(0, FaultI18n.t(context, "open_alert_window"), pi);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(NOTIFY_ID, builder.build());
            }
        } catch (Throwable t) {
            Log.e(TAG, "postSilentHeadsUp failed", t);
        }
    }

    /**
     * A null context does nothing. With bypassCooldown false, a call at 0 ms is shown, one at
     * 10000 ms is dropped, and one at 15000 ms passes because 15000 < 15000 is false; forced calls
     * skip this check and wait 400 ms instead of 200 ms.
     */
    public static void present(@Nullable final Context context,
                                @Nullable final String title,
                                @Nullable final String body,
                                final int count,
                                final boolean bypassCooldown) {
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        if (!bypassCooldown && lastPresentAtMs > 0 && now - lastPresentAtMs < MIN_INTERVAL_MS) {
            return;
        }
        // The timestamp is set before the delayed work runs, so a second call inside the window is
        // dropped even if the first alert has not appeared yet.
        lastPresentAtMs = now;
        final String resolvedTitle = title != null && title.length() > 0
                ? title : FaultI18n.t(app, "alert_title");
        final String resolvedBody = body != null && body.length() > 0
                ? body : FaultI18n.t(app, "detect_warn");
        // Counts of zero or below are shown as 1.
        final int c = Math.max(1, count);
        final long delay = bypassCooldown ? 400L : 200L;

        MAIN.postDelayed(() -> {
            boolean canOverlay = FaultAlertOverlay.canDraw(app);
            boolean overlayShown = false;
            if (canOverlay) {
                overlayShown = FaultAlertOverlay.show(app, resolvedTitle, resolvedBody, c, bypassCooldown);
            } else {
                postNeedOverlayNotification(app);
            }
            // The heads-up notification is posted in every case, whether or not the overlay
            // appeared.
            postSilentHeadsUp(app, resolvedTitle, resolvedBody, c);
            Log.i(TAG, "present overlayPerm=" + canOverlay + " shown=" + overlayShown
                    + " force=" + bypassCooldown);
        }, delay);
    }

    /**
     * Clears the cooldown so the next present call is shown even without bypassCooldown.
     */
    public static void resetThrottle() {
        lastPresentAtMs = 0L;
    }
}
