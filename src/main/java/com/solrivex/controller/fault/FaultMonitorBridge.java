/*
 * Static entry point that drives the fault-monitoring foreground service with action intents
 * (START, UPDATE, STOP). It arms and clears the alarm, saves login state and language, and asks
 * the user for notification, overlay and battery-optimization exemptions. Arming goes through
 * setAlert or update, which merge the new body with the stored one and send an active UPDATE.
 * Clearing goes through clearAlert, which tears down the stored alarm, scheduler, sound and
 * overlay, then sends an inactive UPDATE. The shared volatile deadline clearGraceUntilMs is set by
 * clearAlert and makes both arming paths drop requests for ten seconds afterwards.
 */
package com.solrivex.controller.fault;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import uts.sdk.modules.mpptFaultMonitor.FaultAlarmPlayer;
import uts.sdk.modules.mpptFaultMonitor.FaultAlarmScheduler;
import uts.sdk.modules.mpptFaultMonitor.FaultAlarmStore;

/**
 * 报警监控的静态入口：启动/停止前台服务、报警武装与解除、授权与语言同步、权限请求。
 */
public final class FaultMonitorBridge {

    private static final String TAG = "FaultMonitorBridge";

    /** clear 后短暂 grace，期间忽略报警武装（setAlert / update active=true） */
    private static volatile long clearGraceUntilMs = 0L;

    /**
     * Only static members exist, so the constructor is private and no instances are made.
     */
    private FaultMonitorBridge() {}

    /**
     * The deadline starts at 0L, so this is false until a clear has happened. For example, a clear
     * at t=1000 ms sets the deadline to 11000, so a call at 5000 returns true and a call at 11000
     * returns false.
     */
    private static boolean inClearGrace() {
        return System.currentTimeMillis() < clearGraceUntilMs;
    }

    /**
     * Does nothing unless FaultAlarmStore reports an active alarm, so repeated clears neither
     * restart the grace window nor send service intents. A null context also makes wasActive false
     * and returns here.
     */
    public static void clearAlert(Context context) {
        Context app = context != null && context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // 无未解除报警时不做任何事
        boolean wasActive = app != null && FaultAlarmStore.isActive(app);
        Log.i(TAG, "clearAlert wasActive=" + wasActive);
        if (!wasActive) {
            return;
        }
        // The grace window starts before teardown, so a setAlert or update that arrives while the
        // steps below run is dropped instead of re-arming.
        clearGraceUntilMs = System.currentTimeMillis() + 10_000L;
        if (app != null) {
            // Each teardown step has its own try, so a failure in one does not stop the later
            // steps from running.
            try { FaultAlarmStore.clear(app); } catch (Throwable ignored) {}
            try { FaultAlarmScheduler.cancel(app); } catch (Throwable ignored) {}
            try { FaultSoundBeacon.stop(app); } catch (Throwable ignored) {}
            try { FaultAlarmPlayer.stop(); } catch (Throwable ignored) {}
            try { FaultAlertOverlay.dismiss(); } catch (Throwable ignored) {}
        }
        // The title and body go back to the localized idle texts. The literals are used only when
        // there is no context.
        String title = app != null ? FaultI18n.t(app, "app_name") : "太阳能控制器";
        String body = app != null ? FaultI18n.t(app, "running") : "设备监控运行中";
        Intent intent = new Intent(app != null ? app : context, FaultMonitorForegroundService.class);
        intent.setAction("com.solrivex.controller.fault.UPDATE");
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        // The alert is sent as inactive, with zero count and no playback, on the same UPDATE
        // action the arming path uses.
        intent.putExtra("alertActive", false);
        intent.putExtra("alertCount", 0);
        intent.putExtra("playAlarm", false);
        startService(app != null ? app : context, intent);
    }

    /**
     * Returns false when notifications are disabled for the whole app. If that check throws, the
     * error is ignored and the runtime-permission check below decides.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (context == null) return false;
        try {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        } catch (Throwable ignored) {
        }
        // Before Android 13 there is no POST_NOTIFICATIONS runtime permission, so enabled
        // notifications count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        try {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean hasOverlayPermission(Context context) {
        return FaultAlertOverlay.canDraw(context);
    }

    /** 请求加入电池优化白名单 */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        // The battery-optimization exemption exists only from API 23.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String pkg = context.getPackageName();
            // Returns early when the app is already exempt, so the system dialog is not shown
            // again.
            if (pm != null && pm.isIgnoringBatteryOptimizations(pkg)) {
                return;
            }
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + pkg));
            // NEW_TASK is required because the context may not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "requestIgnoreBatteryOptimizations failed", t);
        }
    }

    /** Android 13+ 请求通知权限 */
    public static void requestNotificationPermission(Activity activity, int requestCode) {
        if (activity == null) return;
        // Below Android 13 there is nothing to request at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            // Skips the request if permission is already granted; otherwise the result comes back
            // to the activity under requestCode.
            if (hasNotificationPermission(activity)) return;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        } catch (Throwable t) {
            Log.w(TAG, "requestNotificationPermission failed", t);
        }
    }

    /**
     * Opens the app's own explanation activity with a localized title, hint and count 1. If
     * launching it throws, it falls back to the system overlay settings using the original
     * context.
     */
    public static void requestOverlayPermission(Context context) {
        if (context == null) return;
        if (FaultAlertOverlay.canDraw(context)) return;
        try {
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            Intent intent = new Intent(app, FaultOverlayPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fault_alert_title", FaultI18n.t(app, "alert_title"));
            intent.putExtra("fault_alert_body", FaultI18n.t(app, "overlay_perm_hint"));
            intent.putExtra("fault_alert_count", 1);
            app.startActivity(intent);
        } catch (Throwable t) {
            FaultAlertOverlay.openOverlaySettings(context);
        }
    }

    /**
     * Arms one alarm with playback, unless a clear happened less than ten seconds ago.
     */
    public static void setAlert(Context context, String body) {
        if (inClearGrace()) {
            Log.i(TAG, "setAlert skipped: clear grace");
            return;
        }
        Context app = context != null && context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        String fallback = app != null ? FaultI18n.t(app, "alert_title") : "设备红色报警";
        // A body like "  Overvoltage " becomes "Overvoltage"; null or whitespace falls back to the
        // localized alert title.
        String reason = body == null || body.trim().length() == 0 ? fallback : body.trim();
        if (app != null) {
            reason = FaultAlertTexts.preferSpecificBody(reason, FaultAlarmStore.getBody(app));
        }
        Log.i(TAG, "setAlert body=" + reason);
        String title = app != null ? FaultI18n.t(app, "app_name") : "太阳能控制器";
        // The Integer 1 arguments become active=true, count=1 and playAlarm=true through asBool
        // and asInt. update repeats the grace check and the body preference, and also enriches the
        // body with the title.
        update(context, 1, 1, title, reason, 1);
    }

    public static void setLanguage(Context context, String language) {
        FaultI18n.setLanguage(context, language);
    }

    /**
     * Sends START with a non-null title, then installs the activity tracker and makes sure polling
     * is scheduled.
     */
    public static void start(Context context, String title, String body) {
        if (context == null) return;
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        Intent intent = new Intent(context, FaultMonitorForegroundService.class);
        intent.setAction("com.solrivex.controller.fault.START");
        intent.putExtra("title", title == null ? "" : title);
        // 服务已在运行时不传 body
        if (!FaultMonitorForegroundService.running) {
            intent.putExtra("body", body == null ? "" : body);
        }
        startService(context, intent);
        FaultActivityTracker.install(context);
        FaultPollScheduler.ensureScheduled(context);
    }

    /** 开启后台轮询：启用授权、排定轮询，并在后台线程立即轮询一次 */
    public static void startBackgroundPoll(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        FaultActivityTracker.install(app);
        // Sets the auth flag to enabled before scheduling the poll. The immediate poll runs on its
        // own thread, not the caller's, and its failures are only logged.
        FaultAuthStore.setEnabled(app, true);
        FaultPollScheduler.ensureScheduled(app);
        new Thread(() -> {
            try {
                FaultNativePoller.pollAndApply(app);
            } catch (Throwable t) {
                Log.w(TAG, "immediate poll failed", t);
            }
        }, "mppt-fault-poll-now").start();
    }

    /**
     * From Android O the foreground start is used. If it throws, a plain startService is tried,
     * and both failures are logged rather than thrown to the caller.
     */
    private static void startService(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            Log.i(TAG, "service start ok action=" + intent.getAction());
        } catch (Throwable t) {
            Log.e(TAG, "startForegroundService failed, fallback startService", t);
            try {
                context.startService(intent);
            } catch (Throwable t2) {
                Log.e(TAG, "startService also failed", t2);
            }
        }
    }

    /**
     * Disables the stored auth flag and cancels polling before sending STOP. STOP is delivered
     * with plain startService, and a failure is only logged.
     */
    public static void stop(Context context) {
        if (context == null) return;
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        FaultAuthStore.setEnabled(context, false);
        FaultPollScheduler.cancel(context);
        Intent intent = new Intent(context, FaultMonitorForegroundService.class);
        intent.setAction("com.solrivex.controller.fault.STOP");
        try {
            context.startService(intent);
        } catch (Throwable t) {
            Log.w(TAG, "stop failed", t);
        }
    }

    /**
     * Does the same as stop except the STOP intent, so the foreground service keeps running.
     */
    public static void stopBackgroundPoll(Context context) {
        if (context == null) return;
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        FaultAuthStore.setEnabled(context, false);
        FaultPollScheduler.cancel(context);
    }

    /** 保存登录态；有 token 时排定轮询，否则取消 */
    public static void syncAuth(Context context, String account, String accessToken,
                                String apiHost, String stationDeviceId, String stationId,
                                String protocolKey) {
        // Passes a null lang, so the current language is left unchanged.
        syncAuth(context, account, accessToken, apiHost, stationDeviceId, stationId, protocolKey, null);
    }

    /**
     * update(active, count, title, body, playAlarm)
     * active/count/playAlarm 容错：String/Boolean/Number 均可。
     */
    public static void update(Context context, Object activeArg, Object countArg, String title, String body,
                              Object playAlarmArg) {
        // A null context returns at once. A null title becomes "" and a null body becomes "".
        if (context == null) return;
        final boolean active = asBool(activeArg);
        final int count = asInt(countArg);
        final boolean playAlarm = asBool(playAlarmArg);
        if (title == null) {
            title = "";
        }
        final String rawBody = body == null ? "" : body;
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Inactive requests go to clearAlert before the grace check, so the grace window never
        // blocks a clear.
        if (!active) {
            clearAlert(context);
            return;
        }
        if (inClearGrace()) {
            Log.i(TAG, "update arm skipped: clear grace");
            return;
        }
        String storedBody = FaultAlarmStore.getBody(app);
        // The incoming body is weighed against the stored one by preferSpecificBody, and the
        // winner is then enriched together with the title.
        String finalBody = FaultAlertTexts.enrichBody(app, title,
                FaultAlertTexts.preferSpecificBody(rawBody, storedBody));
        Log.i(TAG, "update active=true count=" + count + " play=" + playAlarm + " body=" + finalBody);
        Intent intent = new Intent(app, FaultMonitorForegroundService.class);
        intent.setAction("com.solrivex.controller.fault.UPDATE");
        intent.putExtra("title", title);
        intent.putExtra("body", finalBody);
        intent.putExtra("alertActive", true);
        intent.putExtra("alertCount", count);
        intent.putExtra("playAlarm", playAlarm);
        startService(app, intent);
    }

    public static void syncAuth(Context context, String account, String accessToken,
                                String apiHost, String stationDeviceId, String stationId,
                                String protocolKey, String lang) {
        if (context == null) return;
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        FaultActivityTracker.install(context);
        // The language is changed only when lang is non-empty.
        if (!TextUtils.isEmpty(lang)) {
            FaultI18n.setLanguage(context, lang);
        }
        // Auth counts as enabled only for a non-blank token. It is saved together with the host
        // and account, and that flag decides whether polling is scheduled or cancelled.
        boolean enabled = accessToken != null && accessToken.trim().length() > 0;
        FaultAuthStore.save(context, enabled, apiHost, accessToken, account,
                null, null, null);
        if (enabled) {
            FaultPollScheduler.ensureScheduled(context);
        } else {
            FaultPollScheduler.cancel(context);
        }
        Log.i(TAG, "syncAuth enabled=" + enabled + " lang=" + FaultI18n.getLanguage(context));
    }

    /**
     * Booleans pass through unchanged. A Number is true when intValue is nonzero, so 0.5 truncates
     * to 0 and gives false. Other values are trimmed strings, true only for "1", "true" or "yes"
     * ignoring case; for example, "2" gives false.
     */
    private static boolean asBool(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String s = String.valueOf(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    /**
     * Numbers are truncated by intValue. Other values are parsed as trimmed strings, and parse
     * failures fall back to asBool. So Boolean true or "yes" gives 1, while "abc" gives 0.
     */
    private static int asInt(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Throwable t) {
            return asBool(value) ? 1 : 0;
        }
    }
}
