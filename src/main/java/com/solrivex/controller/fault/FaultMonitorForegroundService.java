/*
 * Runs a foreground service that keeps one persistent tray notification and a 15-second background
 * poll alive, and switches between a normal state and a fault-alert state driven by START, UPDATE
 * and STOP intents. onStartCommand merges each intent's title, body, alert flag and count into the
 * service fields. It then rebuilds the monitor notification and either starts the alert side
 * effects or tears them all down: wake lock, screen pulse, beep, alarm player, rescheduled alarm,
 * overlay and a blinking second notification. A main-looper Handler carries the poll heartbeat,
 * the 900 ms blink toggle and the delayed overlay show, so they share fields with the lifecycle
 * callbacks without locking. The static running flag stops both loops and decides whether the next
 * refresh goes through startForeground.
 */
package com.solrivex.controller.fault;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.solrivex.controller.R;

import io.dcloud.PandoraEntry;

import uts.sdk.modules.mpptFaultMonitor.FaultAlarmPlayer;
import uts.sdk.modules.mpptFaultMonitor.FaultAlarmScheduler;
import uts.sdk.modules.mpptFaultMonitor.FaultAlarmStore;

/**
 * Keeps MPPT fault monitoring alive: owns the foreground notification and the periodic poll.
 */
public class FaultMonitorForegroundService extends Service {
    private static final String TAG = "FaultMonitor";

    /**
     * Actions read by onStartCommand; any other non-null action still updates the title and
     * reposts the notification, but cannot change the body, alert flag or count.
     */
    public static final String ACTION_START = "com.solrivex.controller.fault.START";
    public static final String ACTION_UPDATE = "com.solrivex.controller.fault.UPDATE";
    public static final String ACTION_STOP = "com.solrivex.controller.fault.STOP";

    /**
     * Extra keys: alertActive, alertCount and playAlarm are read only on ACTION_UPDATE, fromAlarm
     * and title on every action, and body on UPDATE or on START while no alert is active.
     */
    public static final String EXTRA_ALERT_ACTIVE = "alertActive";
    public static final String EXTRA_ALERT_COUNT = "alertCount";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_PLAY_ALARM = "playAlarm";
    public static final String EXTRA_FROM_ALARM = "fromAlarm";

    /**
     * Each channel is created once in ensureChannels, and Android keeps an existing channel's
     * importance and sound fixed, so changed settings below apply only under a new id.
     */
    private static final String MONITOR_CHANNEL_ID = "mppt_fault_monitor_v7";
    private static final String ALERT_CHANNEL_ID = "mppt_fault_alert_v7";
    private static final String BLINK_CHANNEL_ID = "mppt_fault_blink_v7";
    /**
     * The monitor id is used for both startForeground and plain notify, so each repost replaces
     * the same tray entry; the blink id is a separate entry toggled by the flash loop.
     */
    private static final int MONITOR_NOTIFICATION_ID = 96901;
    private static final int BLINK_NOTIFICATION_ID = 96904;

    /**
     * One blink phase, so a full show-and-cancel cycle of the blink notification takes 1800 ms.
     */
    private static final long FLASH_INTERVAL_MS = 900;
    private static final long POLL_HEARTBEAT_MS = 15000;
    private static final int COLOR_NORMAL = 0xFF1878D4;
    static final int COLOR_ALERT = 0xFFE53935;

    /**
     * Static and volatile so other classes can read it from any thread; it becomes true on the
     * first foreground start and false on stop or destroy, which ends both Handler loops at their
     * next tick.
     */
    public static volatile boolean running = false;

    /**
     * Main-looper handler, so heartbeat, blink and delayed overlay runnables run on the same
     * thread as the lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean flashOn = false;
    private boolean alertActive = false;
    private String monitorTitle = "";
    private String monitorBody = "";
    private int alertCount = 0;
    @Nullable
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Guards armFlashLoop so repeated alert updates never queue a second blink runnable; the
     * runnable clears it when the alert ends.
     */
    private volatile boolean flashLoopArmed = false;
    private boolean overlayTried = false;
    private String lastOverlayBody = "";
    /**
     * Bitmap caches reused across notification rebuilds; each is rebuilt if found recycled and
     * both are dropped in onDestroy.
     */
    @Nullable
    private Bitmap cachedAlertSilhouette = null;
    @Nullable
    private Bitmap cachedLargeIcon = null;
    /** Last {@link #monitorNotifySig()} posted to the tray. */
    private String lastPostedMonitorSig = "";

    @Override
    public void onCreate() {
        // Channels must exist before anything is posted on them. The stored alarm state is wiped
        // so a new service instance starts in the normal state; a failure there is ignored so
        // creation still completes.
        super.onCreate();
        ensureChannels();
        try {
            FaultAlarmStore.clear(this);
        } catch (Throwable ignore) {
        }
        alertActive = false;
        alertCount = 0;
    }

    @Override
    public void onDestroy() {
        // The heartbeat is removed first so no poll thread starts during teardown;
        // stopAlertRunning then cancels blink, sound, overlay and wake lock before the flag drops.
        stopPollHeartbeat();
        stopAlertRunning();
        running = false;
        cachedAlertSilhouette = null;
        cachedLargeIcon = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it recreates this START_STICKY service,
        // so no extras say whether an alert was on; only the foreground notification and the poll
        // are resumed.
        if (intent == null) {
            // 启动恢复：明确为非告警，清本地告警存储
            alertActive = false;
            alertCount = 0;
            try {
                FaultAlarmStore.clear(this);
            } catch (Throwable ignore) {
            }
            ensureRunningForeground();
            armPollHeartbeat();
            refreshMonitorNotification();
            return START_STICKY;
        }

        String action = intent.getAction();
        // START_NOT_STICKY keeps the system from recreating the service after this deliberate
        // stop.
        if (ACTION_STOP.equals(action)) {
            stopSelfSafely();
            return START_NOT_STICKY;
        }

        boolean fromAlarm = intent.getBooleanExtra(EXTRA_FROM_ALARM, false);
        // Captured before any field changes so the rising-edge test below compares the old flag
        // with the new one.
        boolean wasAlert = alertActive;

        // A null title extra leaves the previous title in place.
        if (intent.hasExtra(EXTRA_TITLE)) {
            String newTitle = intent.getStringExtra(EXTRA_TITLE);
            if (newTitle != null) monitorTitle = newTitle;
        }

        boolean isUpdate = ACTION_UPDATE.equals(action);
        // Only an UPDATE carrying the alertActive extra can change the alert state; every other
        // intent carries the current state forward.
        boolean nextAlert = isUpdate && intent.hasExtra(EXTRA_ALERT_ACTIVE)
                ? intent.getBooleanExtra(EXTRA_ALERT_ACTIVE, false)
                : alertActive;

        // body：告警态交给 preferSpecificBody 取舍，非告警直接覆盖
        if (isUpdate && intent.hasExtra(EXTRA_BODY)) {
            String b = intent.getStringExtra(EXTRA_BODY);
            if (b != null) {
                // 用 nextAlert 判断（此时 alertActive 可能还是旧值）
                if (!nextAlert) {
                    // 正常：直接用（允许清空）
                    monitorBody = b;
                } else {
                    // 告警态：交给 preferSpecificBody
                    monitorBody = FaultAlertTexts.preferSpecificBody(b, monitorBody);
                }
            }
        } else if (ACTION_START.equals(action) && intent.hasExtra(EXTRA_BODY) && !alertActive) {
            // Reached only for START outside an alert, so a START cannot replace fault text
            // already on screen; a null body is ignored.
            String b = intent.getStringExtra(EXTRA_BODY);
            if (b != null) monitorBody = b;
        }

        if (isUpdate && intent.hasExtra(EXTRA_ALERT_ACTIVE)) {
            alertActive = nextAlert;
        }

        // A missing count keeps the old value, while a present one replaces it, zero included.
        if (isUpdate && intent.hasExtra(EXTRA_ALERT_COUNT)) {
            alertCount = intent.getIntExtra(EXTRA_ALERT_COUNT, 0);
        }

        // True only when this intent switched the alert on; since alertActive changes only through
        // UPDATE, a rising edge always comes from an UPDATE.
        boolean risingEdge = !wasAlert && alertActive;
        // UPDATE 明确传入 playAlarm=true 才播放
        boolean playAlarm = isUpdate && intent.getBooleanExtra(EXTRA_PLAY_ALARM, false);
        if (fromAlarm && alertActive) {
            // 定时唤醒：若告警仍在则强制播放
            playAlarm = true;
        }
        // On a rising edge an explicit playAlarm value wins, even over the fromAlarm override
        // above, and without one the new alert plays. Example: an UPDATE with alertActive=true and
        // no playAlarm while idle gives risingEdge=true and playAlarm=true. Overlay bookkeeping
        // and the presenter throttle are reset for the new alert.
        if (risingEdge) {
            if (intent.hasExtra(EXTRA_PLAY_ALARM)) {
                playAlarm = intent.getBooleanExtra(EXTRA_PLAY_ALARM, false);
            } else {
                playAlarm = true;
            }
            overlayTried = false;
            lastOverlayBody = "";
            FaultAlertPresenter.resetThrottle();
        }

        Log.i(TAG, "onStartCommand action=" + action + " alert=" + alertActive
                + " count=" + alertCount + " play=" + playAlarm + " rising=" + risingEdge
                + " fromAlarm=" + fromAlarm);

        // Every intent goes foreground if needed, restarts the 15 s heartbeat delay and reposts
        // the notification built from the merged fields.
        ensureRunningForeground();
        armPollHeartbeat();
        refreshMonitorNotification();

        // Alert state and texts are stored while active and cleared otherwise. Without playAlarm
        // an ongoing alert keeps blinking, but its sound and scheduled re-trigger are stopped, so
        // a repeated UPDATE without playAlarm silences it.
        if (alertActive) {
            // The monitor notification itself turns red with the alert text (see buildMonitorNotification()).
            FaultAlarmStore.save(this, true, alertCount, monitorTitle, monitorBody);
            if (playAlarm) {
                applyAlertRunning(true, fromAlarm || risingEdge);
            } else {
                stopSoundSustainOnly();
                armFlashLoop();
            }
        } else {
            FaultAlarmStore.clear(this);
            stopAlertRunning();
        }
        return START_STICKY;
    }

    @SuppressLint("WakelockTimeout")
    private void applyAlertRunning(boolean alarm, boolean playSound) {
        acquireWakeLockBrief();
        if (alarm) {
            try {
                FaultScreenWake.pulse(this, true);
            } catch (Throwable e) {
                Log.w(TAG, "screen wake failed", e);
            }
            try {
                FaultSoundBeacon.beep(this, monitorTitle, monitorBody);
            } catch (Throwable e) {
                Log.w(TAG, "beacon failed", e);
            }
            try {
                FaultAlarmPlayer.play(this);
            } catch (Throwable e) {
                Log.e(TAG, "playNow failed", e);
            }
        }
        armFlashLoop();
        try {
            FaultAlarmScheduler.ensureScheduled(this);
        } catch (Throwable e) {
            Log.w(TAG, "alarm schedule failed", e);
        }
        maybeShowOrRefreshOverlay(alarm);
    }

    /** @SuppressLint WakelockTimeout: 只 acquire(25s) 定时版本，不用无超时版本。 */
    @SuppressLint("WakelockTimeout")
    private void acquireWakeLockBrief() {
        // A lock that is still held is released before a new one is made, so repeated alerts never
        // hold two. With reference counting off, one release frees it, and the 25 s timeout frees
        // it even if stopAlertRunning never runs.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            if (wakeLock != null && wakeLock.isHeld()) {
                try { wakeLock.release(); } catch (Throwable ignore) {}
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mppt:fault_alarm");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(25_000L);
        } catch (Throwable e) {
            Log.w(TAG, "acquireWakeLockBrief failed", e);
        }
    }

    /**
     * Removing first keeps at most one pending heartbeat; each call therefore restarts the 15 s
     * delay, so frequent intents postpone the next poll.
     */
    private void armPollHeartbeat() {
        handler.removeCallbacks(pollHeartbeatRunnable);
        handler.postDelayed(pollHeartbeatRunnable, POLL_HEARTBEAT_MS);
    }

    private void stopPollHeartbeat() {
        handler.removeCallbacks(pollHeartbeatRunnable);
    }

    private void armFlashLoop() {
        // Once armed, a flashRunnable is already pending; arming again would double the toggle
        // rate.
        if (flashLoopArmed) return;
        flashLoopArmed = true;
        // The icon shows at once, and the runnable's first toggle hides it 900 ms later.
        flashOn = true;
        showBlinkStatusIcon();
        handler.removeCallbacks(flashRunnable);
        handler.postDelayed(flashRunnable, FLASH_INTERVAL_MS);
    }

    private final Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends by not reposting itself; clearing the flag lets a later alert arm it
            // again.
            if (!running || !alertActive) {
                flashLoopArmed = false;
                return;
            }
            flashOn = !flashOn;
            if (flashOn) {
                showBlinkStatusIcon();
            } else {
                cancelBlinkStatusIcon();
            }
            handler.postDelayed(this, FLASH_INTERVAL_MS);
        }
    };

    private final Runnable pollHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A stopped service ends the chain here because this tick does not repost.
            if (!running) return;
            final Context ctx = getApplicationContext();
            // A new thread per tick keeps the poll's work off the main looper; an exception is
            // only logged, and the next tick is scheduled regardless.
            new Thread(() -> {
                try {
                    FaultNativePoller.pollAndApply(ctx);
                } catch (Throwable t) {
                    Log.w(TAG, "fgs heartbeat poll failed", t);
                }
            }, "mppt-fgs-poll").start();
            handler.postDelayed(this, POLL_HEARTBEAT_MS);
        }
    };

    private void ensureRunningForeground() {
        // Only the first call after a stop promotes the service and records the posted signature;
        // later calls only re-arm the heartbeat.
        Notification n = buildMonitorNotification();
        if (!running) {
            running = true;
            startForegroundCompat(n);
            lastPostedMonitorSig = monitorNotifySig();
        }
        armPollHeartbeat();
    }

    @SuppressLint("WrongConstant")
    private void startForegroundCompat(Notification n) {
        try {
            // From Q the foreground type is passed explicitly: media playback, plus data sync from
            // UPSIDE_DOWN_CAKE. If the typed call throws, the plain overload is tried, and if that
            // also fails the notification is still posted through NotificationManager under the
            // same id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                }
                startForeground(MONITOR_NOTIFICATION_ID, n, type);
            } else {
                startForeground(MONITOR_NOTIFICATION_ID, n);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startForeground typed failed, plain", t);
            try {
                startForeground(MONITOR_NOTIFICATION_ID, n);
            } catch (Throwable t2) {
                Log.e(TAG, "startForeground plain failed", t2);
                // Cannot be in foreground; still try to post a normal monitor notification.
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) nm.notify(MONITOR_NOTIFICATION_ID, n);
                } catch (Throwable ignore) {
                }
            }
        }
    }

    private void refreshMonitorNotification() {
        Notification notification = buildMonitorNotification();
        String sig = monitorNotifySig();
        try {
            // 首次或告警时走 startForeground
            if (!running || alertActive) {
                running = true;
                startForegroundCompat(notification);
                lastPostedMonitorSig = sig;
                return;
            }
            if (sig.equals(lastPostedMonitorSig)) {
                return;
            }
            // A missing NotificationManager or any exception falls through to
            // startForegroundCompat below as a last attempt.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(MONITOR_NOTIFICATION_ID, notification);
                lastPostedMonitorSig = sig;
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "refreshMonitorNotification failed", t);
        }
        try {
            startForegroundCompat(notification);
            lastPostedMonitorSig = sig;
        } catch (Throwable ignore) {
        }
    }

    private String monitorNotifySig() {
        // Joins the fields buildMonitorNotification reads, for example "1|3|title|body" for an
        // alert with count 3; a normal-state repost is skipped only when this matches the last
        // posted string.
        return (alertActive ? "1" : "0") + "|" + alertCount + "|" + monitorTitle + "|" + monitorBody;
    }

    private Notification buildMonitorNotification() {
        // An empty title falls back to the app name. Content prefers the fault body, then a
        // generic alert text during an alert, and otherwise the body or a running text. Example:
        // an alert with an empty body and count 0 shows alert_title, the sound_alerting subtext
        // and badge number 1.
        String title = (monitorTitle != null && monitorTitle.length() > 0)
                ? monitorTitle
                : FaultI18n.t(this, "app_name");
        String content;
        if (alertActive && monitorBody != null && monitorBody.length() > 0) {
            content = monitorBody;
        } else if (alertActive) {
            content = FaultI18n.t(this, "alert_title");
        } else if (monitorBody != null && monitorBody.length() > 0) {
            content = monitorBody;
        } else {
            content = FaultI18n.t(this, "running");
        }
        if (alertActive) {
            title = "⚠ " + title;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MONITOR_CHANNEL_ID)
                .setSmallIcon(resolveMonitorSmallIcon())
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(alertActive)
                .setColor(alertActive ? COLOR_ALERT : COLOR_NORMAL)
                .setContentIntent(buildOpenAppIntent())
                .setPriority(alertActive ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(alertActive ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_SERVICE);

        // Colorized fills the notification with the alert red only while an alert is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setColorized(alertActive);
        }
        if (alertActive) {
            builder.setSubText(alertCount > 0
                    ? "🔊 " + FaultI18n.tf(this, "sound_alerting_count", alertCount)
                    : "🔊 " + FaultI18n.t(this, "sound_alerting"));
            builder.setLights(Color.RED, 350, 350);
            builder.setNumber(Math.max(1, alertCount));
        }
        Bitmap largeIcon = resolveLargeIcon();
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Notification base = builder.build();

        // From M the built notification is reopened with recoverBuilder to swap the small icon for
        // the drawn silhouette bitmap; if that throws, the resource icon set above stays.
        if (alertActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Notification.Builder nb = Notification.Builder.recoverBuilder(this, base);
                nb.setSmallIcon(Icon.createWithBitmap(createAlertSilhouette()));
                nb.setColor(COLOR_ALERT);
                return nb.build();
            } catch (Throwable e) {
                Log.w(TAG, "alert smallIcon bitmap failed, keep resource icon", e);
            }
        }
        return base;
    }

    private int resolveMonitorSmallIcon() {
        if (alertActive) {
            return R.drawable.ic_fault_status_alert;
        }
        try {
            return R.drawable.ic_fault_monitor_logo;
        } catch (Throwable ignore) {
            return R.drawable.icon;
        }
    }

    /** Cached brand icon for the notification's large icon. */
    @Nullable
    private Bitmap resolveLargeIcon() {
        // The brand drawable is looked up by name at runtime, and an id of 0 means it is absent,
        // so the app icon is decoded instead. Any exception returns null and the notification goes
        // without a large icon.
        if (cachedLargeIcon != null && !cachedLargeIcon.isRecycled()) return cachedLargeIcon;
        try {
            int id = getResources().getIdentifier("juyou_brand_icon", "drawable", getPackageName());
            if (id != 0) {
                cachedLargeIcon = BitmapFactory.decodeResource(getResources(), id);
            } else {
                cachedLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            }
            return cachedLargeIcon;
        } catch (Throwable e) {
            return null;
        }
    }

    private void ensureChannels() {
        // Channels exist only from O, and each is created only when absent. All three are silent
        // with vibration off; only the alert channel is high importance, public on the lock
        // screen, and asks to bypass Do Not Disturb, with that call wrapped so a refusal does not
        // stop creation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // 监测通道：灯红 + 徽标，无声无振
        if (nm.getNotificationChannel(MONITOR_CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(MONITOR_CHANNEL_ID,
                    getString(R.string.fault_monitor_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(getString(R.string.fault_monitor_channel_desc));
            ch.setShowBadge(true);
            ch.enableLights(true);
            ch.setLightColor(Color.RED);
            ch.enableVibration(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(BLINK_CHANNEL_ID) == null) {
            NotificationChannel blinkCh = new NotificationChannel(BLINK_CHANNEL_ID,
                    FaultI18n.t(this, "channel_blink"),
                    NotificationManager.IMPORTANCE_DEFAULT);
            blinkCh.setDescription(FaultI18n.t(this, "channel_blink_desc"));
            blinkCh.setShowBadge(true);
            blinkCh.enableLights(true);
            blinkCh.setLightColor(Color.RED);
            blinkCh.enableVibration(false);
            blinkCh.setSound(null, null);
            nm.createNotificationChannel(blinkCh);
        }
        // 告警通道：下拉可见 + 静音（声音由 player/beep 独立播放，不依赖通道声音）
        if (nm.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(ALERT_CHANNEL_ID,
                    getString(R.string.fault_monitor_alert_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(getString(R.string.fault_monitor_alert_channel_desc));
            ch.enableLights(true);
            ch.setLightColor(Color.RED);
            ch.enableVibration(false);
            ch.setVibrationPattern(null);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            try { ch.setBypassDnd(true); } catch (Throwable ignore) {}
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    private Bitmap createAlertSilhouette() {
        // Each caller gets its own ARGB_8888 copy so an Icon never shares the cached template; if
        // copying fails, the template itself is returned.
        Bitmap template = getOrCreateAlertSilhouetteTemplate();
        try {
            Bitmap copy = template.copy(Bitmap.Config.ARGB_8888, false);
            return copy != null ? copy : template;
        } catch (Throwable e) {
            return template;
        }
    }

    private Bitmap getOrCreateAlertSilhouetteTemplate() {
        if (cachedAlertSilhouette != null && !cachedAlertSilhouette.isRecycled()) {
            return cachedAlertSilhouette;
        }
        // Draws a white disc of radius 0.46 × 96 ≈ 44 px, then paints in CLEAR mode to punch
        // transparent holes: a stem 13.44 px wide from y 19.2 to 53.76 and a dot of radius 7.68
        // centered at y 71.04. The result is an exclamation mark cut out of the disc, which the
        // system shows through the icon's alpha.
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        float cx = size / 2f;
        float cy = size / 2f;
        canvas.drawCircle(cx, cy, size * 0.46f, paint);

        Paint cut = new Paint(Paint.ANTI_ALIAS_FLAG);
        cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        float stemW = size * 0.07f;
        canvas.drawRoundRect(cx - stemW, cy - size * 0.30f, cx + stemW, cy + size * 0.06f, 4f, 4f, cut);
        canvas.drawCircle(cx, cy + size * 0.24f, size * 0.08f, cut);
        cachedAlertSilhouette = bitmap;
        return cachedAlertSilhouette;
    }

    private void cancelAlertNotification() {
        // Removes the blink entry and both ids owned by FaultAlertPresenter; the monitor
        // notification stays because it belongs to the foreground service.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(BLINK_NOTIFICATION_ID);
                nm.cancel(FaultAlertPresenter.NOTIFY_ID);
                nm.cancel(FaultAlertPresenter.NOTIFY_PERM_ID);
            }
        } catch (Throwable ignore) {
        }
    }

    private void showBlinkStatusIcon() {
        // A second tray entry on the silent blink channel; posting and cancelling it every 900 ms
        // makes the alert icon flash in the status bar. Its small icon is swapped for the
        // silhouette the same way as on the monitor notification.
        String title = "⚠ " + FaultI18n.t(this, "blink_title");
        String body = (monitorBody != null && monitorBody.length() > 0) ? monitorBody : FaultI18n.t(this, "alert_title");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BLINK_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_fault_status_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(COLOR_ALERT)
                .setContentIntent(buildOpenAppIntent())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setNumber(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setColorized(true);
        }
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Notification.Builder nb = Notification.Builder.recoverBuilder(this, notification);
                nb.setSmallIcon(Icon.createWithBitmap(createAlertSilhouette()));
                nb.setColor(COLOR_ALERT);
                notification = nb.build();
            } catch (Throwable ignore) {}
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(BLINK_NOTIFICATION_ID, notification);
        }
    }

    private void cancelBlinkStatusIcon() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(BLINK_NOTIFICATION_ID);
            }
        } catch (Throwable ignore) {
        }
    }

    private void maybeShowOrRefreshOverlay(boolean forceShow) {
        // A body counts as changed only when it is non-empty, not a generic alert text, and
        // differs from the last one shown. After the first forced attempt, only such changes
        // schedule another show. Example: a first alarm with a generic body waits 2000 ms; a later
        // call with a new specific body waits 120 ms.
        if (!alertActive) return;
        String body = monitorBody != null ? monitorBody : "";
        boolean genericOnly = FaultAlertTexts.isGenericAlertBody(body);
        boolean bodyChanged = !genericOnly && body.length() > 0 && !body.equals(lastOverlayBody);
        boolean force = forceShow || bodyChanged;
        if (!force) return;
        if (overlayTried && !bodyChanged) return;
        overlayTried = true;
        lastOverlayBody = body;
        long delay = bodyChanged ? 120L : 2000L;
        // The delayed task reads the fields when it runs, so it shows the latest texts, and it
        // does nothing if the alert has ended or FaultAlertOverlay.canDraw returns false.
        handler.postDelayed(() -> {
            try {
                if (!alertActive) return;
                if (!FaultAlertOverlay.canDraw(this)) return;
                FaultAlertOverlay.show(this, monitorTitle, monitorBody, alertCount, true);
                lastOverlayBody = monitorBody != null ? monitorBody : "";
            } catch (Throwable e) {
                Log.w(TAG, "overlay optional failed", e);
            }
        }, delay);
    }

    private void stopAlertRunning() {
        // Undoes what applyAlertRunning and armFlashLoop started. Clearing lastPostedMonitorSig
        // forces the next normal-state refresh to repost even if the texts are unchanged.
        flashOn = false;
        flashLoopArmed = false;
        handler.removeCallbacks(flashRunnable);
        // Cleared so an overlay show still queued by maybeShowOrRefreshOverlay draws nothing once
        // the service stops.
        alertActive = false;
        overlayTried = false;
        lastOverlayBody = "";
        lastPostedMonitorSig = "";
        // The scheduler, beacon and overlay calls are wrapped so a failure in one does not skip
        // the wake-lock release and notification cancels after it.
        try { FaultAlarmScheduler.cancel(this); } catch (Throwable ignore) {}
        FaultAlarmPlayer.stop();
        try { FaultSoundBeacon.stop(this); } catch (Throwable ignore) {}
        try { FaultAlertOverlay.dismiss(); } catch (Throwable ignore) {}
        releaseWakeLock();
        cancelBlinkStatusIcon();
        cancelAlertNotification();
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable ignore) {
        }
        // Nulled even if release threw, so the next acquire starts from a new lock.
        wakeLock = null;
    }

    private void stopSoundSustainOnly() {
        // Silences the alert without ending it: the blink loop, overlay and wake lock keep
        // running.
        try { FaultAlarmScheduler.cancel(this); } catch (Throwable ignore) {}
        FaultAlarmPlayer.stop();
        try { FaultSoundBeacon.stop(this); } catch (Throwable ignore) {}
    }

    private void stopSelfSafely() {
        // Order matters: stored state and heartbeat go first, then the alert effects. Dropping
        // running makes pending Handler runnables stop at their next tick, and
        // stopForeground(true) removes the monitor notification before the service stops itself.
        FaultAlarmStore.clear(this);
        stopPollHeartbeat();
        stopAlertRunning();
        running = false;
        try {
            stopForeground(true);
        } catch (Throwable ignore) {
        }
        stopSelf();
    }

    private PendingIntent buildOpenAppIntent() {
        Intent launch = new Intent(this, PandoraEntry.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing app activity instead of stacking another,
        // and NEW_TASK allows the start from a non-activity context. From M the intent is
        // immutable; the fixed request code with UPDATE_CURRENT makes every notification share one
        // PendingIntent.
        launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra("fault_monitor_open", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(this, 96903, launch, flags);
    }
}
