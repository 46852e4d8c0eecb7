/*
 * Runs ESPTouch provisioning on background threads and reports each run as a JSON string stored
 * under a random task ID. startEsptouchAsync checks its inputs and starts a thread running
 * runOfficialEsptouch. That thread holds a multicast lock, builds and tunes an EsptouchTask, waits
 * for one device result, and records the outcome through putResult. Callers read the outcome with
 * pollEsptouchResult, or use startEsptouch to have a polling thread pass it to a callback.
 * RESULTS, lastError and activeTask are shared by every run, and each new run interrupts the task
 * currently held in activeTask.
 */
package com.solrivex.controller.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Native bridge for WiFi provisioning.
 *
 * Uses the OFFICIAL Espressif ESPTouch SDK (com.espressif.iot.esptouch) via
 * [EsptouchTask].
 */
public final class MpptWifiBridge {
    private static final String TAG = "MpptWifiBridge";
    /**
     * Maps a task ID to its JSON result. putResult writes entries from worker threads and
     * pollEsptouchResult removes them from polling threads; an entry stays until it is polled.
     */
    private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();
    /**
     * Shared by all runs: it is cleared on each startEsptouchAsync and overwritten by validation
     * failures or exceptions, so it reflects the most recent run.
     */
    private static volatile String lastError = "";
    /**
     * Holds the task currently executing so cancelEsptouch on another thread can interrupt it;
     * volatile so that thread sees the latest assignment.
     */
    private static volatile EsptouchTask activeTask = null;

    private MpptWifiBridge() {}

    /**
     * Wi-Fi hardware commonly drops multicast packets unless a multicast lock is held. Reference
     * counting is off, so a single release frees the lock however many times it was acquired.
     * Returns null on failure, and provisioning continues without a lock.
     */
    private static WifiManager.MulticastLock acquireMulticastLock(Context cx) {
        try {
            WifiManager wm = (WifiManager) cx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            WifiManager.MulticastLock lock = wm.createMulticastLock("mppt-esptouch");
            lock.setReferenceCounted(false);
            lock.acquire();
            return lock;
        } catch (Throwable t) {
            Log.w(TAG, "multicast lock acquire failed", t);
            return null;
        }
    }

    /**
     * Interrupts the task held in activeTask, then calls a static cancelActiveEsptouch method
     * looked up by class name. Each step ignores every error, including a missing class.
     */
    public static void cancelEsptouch() {
        try {
            EsptouchTask t = activeTask;
            if (t != null) {
                t.interrupt();
            }
        } catch (Throwable ignored) {
        }
        try {
            Class<?> cls = Class.forName("uts.sdk.modules.mpptWifiProvision.IndexKt");
            Method m = cls.getMethod("cancelActiveEsptouch");
            // invoke receives null because the method is called statically.
            m.invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Never returns null, only the message or an empty string.
     */
    public static String getLastError() { return lastError != null ? lastError : ""; }

    public static boolean openAppDetails(Context cx) {
        if (cx == null) return false;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + cx.getPackageName()));
            // Starting an activity from a non-Activity context requires NEW_TASK.
            if (!(cx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cx.startActivity(intent);
            return true;
        } catch (Throwable t) {
            // Returns false for a null context or when no activity can be started.
            return false;
        }
    }

    public static boolean openLocationSettings(Context cx) {
        if (cx == null) return false;
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (!(cx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cx.startActivity(intent);
            return true;
        } catch (Throwable t) {
            // Falls back to the app-details page when location settings cannot be opened, and
            // returns that call's result.
            return openAppDetails(cx);
        }
    }

    /** Poll once; returns empty string if still running. */
    public static String pollEsptouchResult(String taskId) {
        if (taskId == null || taskId.length() == 0) return "";
        // remove makes each result readable only once: a second poll for the same ID returns ""
        // after completion, just as an unknown or null ID does.
        String s = RESULTS.remove(taskId);
        return s != null ? s : "";
    }

    /**
     * Produces {"code","result","bssid","ip","elapsedMs"}, with null strings stored as "". Codes
     * are 1 success, 2 failure, 3 timeout or no result, and 4 cancelled. Example: putResult(id, 4,
     * "cancelled", "", "", 1200) stores code 4 with elapsedMs 1200.
     */
    private static void putResult(String taskId, int code, String message, String bssid,
            String ip, long elapsedMs) {
        try {
            JSONObject o = new JSONObject();
            o.put("code", code);
            o.put("result", message != null ? message : "");
            o.put("bssid", bssid != null ? bssid : "");
            o.put("ip", ip != null ? ip : "");
            o.put("elapsedMs", elapsedMs);
            RESULTS.put(taskId, o.toString());
        } catch (Throwable t) {
            // If JSON building fails, a fixed code-2 "json fail" string with the same keys is
            // stored, so the caller still gets a parseable result.
            RESULTS.put(taskId,
                    "{\"code\":2,\"result\":\"json fail\",\"bssid\":\"\",\"ip\":\"\",\"elapsedMs\":0}");
        }
    }

    /**
     * Returns the IPv4 address as a packed int from WifiInfo, or from DhcpInfo when WifiInfo
     * reports 0. A result of 0 means no address, no Wi-Fi service or an error.
     */
    public static int readWifiIpAddress(Context cx) {
        if (cx == null) return 0;
        try {
            WifiManager wm = (WifiManager) cx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return 0;
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return 0;
            int ip = info.getIpAddress();
            if (ip != 0) return ip;
            if (wm.getDhcpInfo() != null) return wm.getDhcpInfo().ipAddress;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private static void releaseMulticastLock(WifiManager.MulticastLock lock) {
        if (lock == null) return;
        try {
            // Releases only a held lock; this matters when acquire failed part-way or the lock was
            // already released.
            if (lock.isHeld()) lock.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports the message of the innermost cause, or its simple class name when that message is
     * null or empty. For example, a wrapper around an IOException with no message yields
     * "IOException".
     */
    private static String rootMessage(Throwable t) {
        Throwable c = unwrap(t);
        String m = c.getMessage();
        if (m == null || m.length() == 0) m = c.getClass().getSimpleName();
        return m;
    }

    /**
     * Blocks its thread for the whole provisioning run and always leaves exactly one putResult
     * entry for taskId, whether it succeeds, times out, is cancelled or throws.
     */
    private static void runOfficialEsptouch(String taskId, Context cx, String ssid, String pwd,
            String bssid, boolean broadcast) {
        long start = System.currentTimeMillis();
        WifiManager.MulticastLock multicastLock = null;
        EsptouchTask task = null;
        try {
            // Interrupts the task held in activeTask before a new one is built and published.
            cancelEsptouch();
            Context app = cx.getApplicationContext();
            multicastLock = acquireMulticastLock(app);
            // A null password becomes an empty string before it reaches the SDK constructor.
            String pwdSafe = pwd != null ? pwd : "";
            task = new EsptouchTask(ssid, bssid, pwdSafe, app);
            // Tuning and the broadcast flag must be applied before executeForResults, because that
            // call starts sending.
            tuneForLegacyFirmware(task);
            // The SDK sends packets by broadcast when this is true and by multicast when it is
            // false.
            task.setPackageBroadcast(broadcast);
            // Published only after configuration, so a concurrent cancelEsptouch interrupts a
            // fully built task.
            activeTask = task;

            // The log carries the SSID length, BSSID and flag, never the SSID or password.
            Log.i(TAG, "official Esptouch start ssidLen=" + ssid.length()
                    + " bssid=" + bssid + " broadcast=" + broadcast);
            // Asks for one device result; the call returns when one device answers, the SDK wait
            // ends or the task is interrupted.
            List<IEsptouchResult> results = task.executeForResults(1);
            long elapsed = System.currentTimeMillis() - start;
            if (results == null || results.isEmpty()) {
                putResult(taskId, 3, "no result elapsedMs=" + elapsed, "", "", elapsed);
                return;
            }

            IEsptouchResult r = results.get(0);
            // An interrupted task, for example one stopped by cancelEsptouch from a later run, is
            // reported as code 4.
            if (r.isCancelled()) {
                putResult(taskId, 4, "cancelled", "", "", elapsed);
                return;
            }
            // On success the BSSID and IP text are taken from the result; if reading the address
            // throws, ip stays "" and the result is still code 1.
            if (r.isSuc()) {
                String rb = r.getBssid() != null ? r.getBssid() : "";
                String ip = "";
                try {
                    if (r.getInetAddress() != null) {
                        ip = r.getInetAddress().getHostAddress();
                    }
                } catch (Throwable ignored) {
                }
                putResult(taskId, 1, "success", rb, ip, elapsed);
                return;
            }
            // A result that is neither cancelled nor successful is reported as a timeout, code 3.
            putResult(taskId, 3, "esptouch timeout elapsedMs=" + elapsed, "", "", elapsed);
        } catch (Throwable t) {
            long elapsed = System.currentTimeMillis() - start;
            // Sets lastError to the root cause, so getLastError and the stored message agree; for
            // example, "startEsptouch failed:" followed by that message.
            lastError = rootMessage(t);
            Log.e(TAG, "official Esptouch failed elapsedMs=" + elapsed, t);
            putResult(taskId, 2, "startEsptouch failed:" + lastError, "", "", elapsed);
        } finally {
            releaseMulticastLock(multicastLock);
            // Clears activeTask only when it still holds this run's task, so a newer run that has
            // already replaced it keeps its own reference.
            if (activeTask == task) {
                activeTask = null;
            }
        }
    }

    /**
     * The callback runs on the "mppt-esptouch-cb" thread, not the caller's thread. Validation
     * failures are already stored when startEsptouchAsync returns, so the first poll delivers them
     * immediately. timeoutMs is passed to startEsptouchAsync unchanged.
     */
    public static void startEsptouch(Context cx, String ssid, String pwd, String bssid,
            boolean broadcast, int timeoutMs, MpptWifiResultCallback cb) {
        final String taskId = startEsptouchAsync(cx, ssid, pwd, bssid, broadcast, timeoutMs);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ticks = 0;
                // The loop polls every 100 ms for up to 900 ticks, roughly 90 seconds, before
                // reporting code 3 "bridge poll timeout".
                while (ticks < 900) {
                    String raw = pollEsptouchResult(taskId);
                    if (raw != null && raw.length() > 0) {
                        try {
                            JSONObject o = new JSONObject(raw);
                            if (cb != null) {
                                // A missing code field is reported as 2 (failure), and missing
                                // text fields as empty strings.
                                cb.onResult(o.optInt("code", 2),
                                        o.optString("result", ""),
                                        o.optString("bssid", ""),
                                        o.optString("ip", ""));
                            }
                        } catch (Throwable e) {
                            // This catch also runs when cb.onResult itself throws, in which case
                            // the callback is called a second time with code 2.
                            if (cb != null) {
                                cb.onResult(2, "parse result failed", "", "");
                            }
                        }
                        return;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        // An interrupt ends polling early and falls through to the code-3 timeout
                        // callback.
                        break;
                    }
                    ticks++;
                }
                if (cb != null) {
                    cb.onResult(3, "bridge poll timeout", "", "");
                }
            }
        }, "mppt-esptouch-cb").start();
    }

    /**
     * Returns the task ID at once. An invalid input still gets a stored code-2 result under that
     * ID, so callers poll the same way in every case. A BSSID is required as well as an SSID, and
     * pwd may be null.
     */
    public static String startEsptouchAsync(final Context cx, final String ssid, final String pwd,
            final String bssid, final boolean broadcast, final int timeoutMs) {
        final String taskId = UUID.randomUUID().toString();
        // Cleared before validation so that a failure in this call is not confused with one from
        // an earlier run.
        lastError = "";

        if (cx == null) {
            lastError = "context null";
            putResult(taskId, 2, lastError, "", "", 0);
            return taskId;
        }
        if (ssid == null || ssid.length() == 0) {
            lastError = "missing ssid";
            putResult(taskId, 2, lastError, "", "", 0);
            return taskId;
        }
        if (bssid == null || bssid.length() == 0) {
            lastError = "missing bssid";
            putResult(taskId, 2, lastError, "", "", 0);
            return taskId;
        }

        // The blocking provisioning work runs on its own "mppt-esptouch" thread, keeping the
        // caller's thread free.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOfficialEsptouch(taskId, cx, ssid, pwd, bssid, broadcast);
            }
        }, "mppt-esptouch").start();
        return taskId;
    }

    /**
     * Raises the repeat count and the UDP wait time on the task's internal parameter object
     * through reflection; skipped when the SDK layout does not match.
     */
    private static void tuneForLegacyFirmware(EsptouchTask task) {
        // The field name is looked up reflectively. Only failure to read _mParameter is logged; a
        // null parameter object returns silently.
        try {
            Field pf = EsptouchTask.class.getDeclaredField("_mParameter");
            pf.setAccessible(true);
            Object param = pf.get(task);
            if (param == null) return;
            // Each adjustment sits in its own try, so a missing repeat field does not stop the
            // wait time from being set. The repeat count becomes 5 and the wait becomes 40_000 ms,
            // which is 40 seconds.
            try {
                Field repeat = param.getClass().getDeclaredField("mTotalRepeatTime");
                repeat.setAccessible(true);
                repeat.setInt(param, 5);
            } catch (Throwable ignored) {
            }
            try {
                Method m = param.getClass()
                        .getMethod("setWaitUdpTotalMillisecond", int.class);
                m.invoke(param, 40_000);
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            Log.w(TAG, "tuneForLegacyFirmware skipped", t);
        }
    }

    /**
     * Follows getCause down to the last cause in the chain; the self-check stops on an exception
     * whose cause is itself. Example: a RuntimeException wrapping a SocketException returns the
     * SocketException.
     */
    private static Throwable unwrap(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur;
    }
}
