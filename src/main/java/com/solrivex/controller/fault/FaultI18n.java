/*
 * Supplies localized alert text from two in-memory tables, CN and EN, keyed by the string
 * constants. Every lookup goes through t, which asks getLanguage for a code: first the stored
 * preference, then the system locale, then "cn". Only "en" selects the EN table, so "tw" reads
 * from CN. The composing helpers build their output from t: pair joins a label and an item with
 * the language's separator, and criticalHintFromStates turns normalized controller state codes
 * into such pairs.
 */
package com.solrivex.controller.fault;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Default bilingual support (CN + EN). Language choice is stored in app prefs.
 */
public final class FaultI18n {

    /**
     * Preferences file shared by getLanguage and setLanguage; both resolve the application context
     * first, so reads and writes reach the same file from any caller context.
     */
    private static final String PREF = "mppt_fault_i18n";
    /**
     * Holds a code that setLanguage has already passed through normalize.
     */
    private static final String KEY_LANG = "lang";

    /** Translation keys. */
    public static final String APP_NAME = "app_name";
    public static final String ALERT_TITLE = "alert_title";
    public static final String RUNNING = "running";
    public static final String ALERT_BADGE = "alert_badge";
    /**
     * Carries a %d placeholder, so it must be read through tf (as alertBadge does) rather than t.
     */
    public static final String ALERT_BADGE_MULTI = "alert_badge_multi";
    public static final String GOT_IT = "got_it";
    public static final String OPEN_APP = "open_app";
    public static final String CLOSE_SOLAR_WARN = "close_solar_warn";
    public static final String DETECT_WARN = "detect_warn";
    public static final String CHECK_DEVICE = "check_device";
    public static final String SOUND_ALERTING = "sound_alerting";
    public static final String SOUND_ALERTING_COUNT = "sound_alerting_count";
    public static final String BLINK_TITLE = "blink_title";
    public static final String CHANNEL_BLINK = "channel_blink";
    public static final String CHANNEL_BLINK_DESC = "channel_blink_desc";
    public static final String CHANNEL_POPUP = "channel_popup";
    public static final String CHANNEL_POPUP_DESC = "channel_popup_desc";
    public static final String CHANNEL_BEACON = "channel_beacon";
    public static final String CHANNEL_BEACON_DESC = "channel_beacon_desc";
    public static final String OPEN_ALERT_WINDOW = "open_alert_window";
    public static final String NEED_OVERLAY_TITLE = "need_overlay_title";
    public static final String NEED_OVERLAY_BODY = "need_overlay_body";
    public static final String GO_ENABLE = "go_enable";
    public static final String OVERLAY_PERM_TITLE = "overlay_perm_title";
    public static final String OVERLAY_PERM_MSG = "overlay_perm_msg";
    public static final String VIEW_ALERT_FIRST = "view_alert_first";
    public static final String OVERLAY_PERM_HINT = "overlay_perm_hint";
    /**
     * Goes between a label and its item in pair; CN uses full-width punctuation with no space, EN
     * adds a trailing space.
     */
    public static final String SEP = "hint_sep";
    /**
     * Joins the separate label/item parts built by criticalHintFromStates.
     */
    public static final String JOIN = "hint_join";
    public static final String LABEL_PVS = "label_pvs";
    public static final String LABEL_BAT = "label_bat";
    public static final String LABEL_LOD = "label_lod";
    public static final String PVS_OVERVOLTAGE = "pvs_overvoltage";
    public static final String PVS_UNDERVOLTAGE = "pvs_undervoltage";
    public static final String PVS_ABNORMAL = "pvs_abnormal";
    public static final String BAT_SOLAR_ABNORMAL = "bat_solar_abnormal";
    public static final String BAT_ANOMALY = "bat_anomaly";
    public static final String BAT_TEMP = "bat_temp";
    public static final String BAT_CMD = "bat_cmd";
    public static final String BAT_FAULT = "bat_fault";
    public static final String BAT_OV_3V = "bat_ov_3v";
    public static final String LOD_OV_CLOSE = "lod_ov_close";
    public static final String DEVICE_ID_PREFIX = "device_id_prefix";

    /**
     * CN is also the fallback table in t for any key that the selected table lacks.
     */
    private static final Map<String, String> CN = new HashMap<>();
    private static final Map<String, String> EN = new HashMap<>();
    static {
        // zh-CN
        CN.put(APP_NAME, "太阳能控制器");
        CN.put(ALERT_TITLE, "设备红色报警");
        CN.put(RUNNING, "设备监控运行中");
        CN.put(ALERT_BADGE, "红色报警");
        CN.put(ALERT_BADGE_MULTI, "红色报警 ×%d");
        CN.put(GOT_IT, "知道了");
        CN.put(OPEN_APP, "打开系统");
        CN.put(CLOSE_SOLAR_WARN, "请尽快切断光伏板开关，以免电池充坏！");
        CN.put(DETECT_WARN, "检测到设备红色警告，请立即查看");
        CN.put(CHECK_DEVICE, "请立即查看设备");
        CN.put(SOUND_ALERTING, "声音报警中");
        CN.put(SOUND_ALERTING_COUNT, "声音报警中 · %d");
        CN.put(BLINK_TITLE, "红色报警");
        CN.put(CHANNEL_BLINK, "红色报警闪烁");
        CN.put(CHANNEL_BLINK_DESC, "状态栏红色报警图标闪烁（无声音）");
        CN.put(CHANNEL_POPUP, "红色报警消息");
        CN.put(CHANNEL_POPUP_DESC, "红色报警消息横幅（无自动拉起界面）");
        CN.put(CHANNEL_BEACON, "设备红色报警声");
        CN.put(CHANNEL_BEACON_DESC, "其他应用前台时的报警声音");
        CN.put(OPEN_ALERT_WINDOW, "打开报警窗");
        CN.put(NEED_OVERLAY_TITLE, "请开启悬浮窗权限");
        CN.put(NEED_OVERLAY_BODY, "点此开启「显示在其他应用上层」，否则无法自动弹出报警窗");
        CN.put(GO_ENABLE, "去开启");
        CN.put(OVERLAY_PERM_TITLE, "需要悬浮窗权限");
        CN.put(OVERLAY_PERM_MSG, "要在微信等其他程序运行时自动弹出红色报警窗，请允许「显示在其他应用上层」。\n\n开启后返回即可生效。");
        CN.put(VIEW_ALERT_FIRST, "先看报警");
        CN.put(OVERLAY_PERM_HINT, "请先开启悬浮窗权限，以便在其他程序上弹出报警");
        CN.put(SEP, "：");
        CN.put(JOIN, "；");
        CN.put(LABEL_PVS, "太阳能发电状态");
        CN.put(LABEL_BAT, "蓄电池设置");
        CN.put(LABEL_LOD, "负载用电状态");
        CN.put(PVS_OVERVOLTAGE, "过压保护");
        CN.put(PVS_UNDERVOLTAGE, "欠压");
        CN.put(PVS_ABNORMAL, "太阳能异常");
        CN.put(BAT_SOLAR_ABNORMAL, "太阳能异常");
        CN.put(BAT_ANOMALY, "蓄电池异常");
        CN.put(BAT_TEMP, "温度异常");
        CN.put(BAT_CMD, "命令停充");
        CN.put(BAT_FAULT, "系统故障");
        CN.put(BAT_OV_3V, "蓄电池过压（高出设定 3V）");
        CN.put(LOD_OV_CLOSE, "过压关闭");
        CN.put(DEVICE_ID_PREFIX, "ID:");

        // en-US
        EN.put(APP_NAME, "Solar Controller");
        EN.put(ALERT_TITLE, "Device red alert");
        EN.put(RUNNING, "Device monitoring active");
        EN.put(ALERT_BADGE, "Red alert");
        EN.put(ALERT_BADGE_MULTI, "Red alert ×%d");
        EN.put(GOT_IT, "Got it");
        EN.put(OPEN_APP, "Open app");
        EN.put(CLOSE_SOLAR_WARN, "Cut off the PV panel switch ASAP to avoid battery damage!");
        EN.put(DETECT_WARN, "Device red alert detected. Please check immediately.");
        EN.put(CHECK_DEVICE, "Please check the device now");
        EN.put(SOUND_ALERTING, "Sound alerting");
        EN.put(SOUND_ALERTING_COUNT, "Sound alerting · %d");
        EN.put(BLINK_TITLE, "Red alert");
        EN.put(CHANNEL_BLINK, "Red alert blink");
        EN.put(CHANNEL_BLINK_DESC, "Status-bar red alert icon blink (silent)");
        EN.put(CHANNEL_POPUP, "Red alert message");
        EN.put(CHANNEL_POPUP_DESC, "Red alert banner (no auto Activity)");
        EN.put(CHANNEL_BEACON, "Device red alert sound");
        EN.put(CHANNEL_BEACON_DESC, "Alert sound while other apps are in foreground");
        EN.put(OPEN_ALERT_WINDOW, "Open alert");
        EN.put(NEED_OVERLAY_TITLE, "Enable overlay permission");
        EN.put(NEED_OVERLAY_BODY, "Tap to allow display over other apps, or alert popups cannot show");
        EN.put(GO_ENABLE, "Enable");
        EN.put(OVERLAY_PERM_TITLE, "Overlay permission required");
        EN.put(OVERLAY_PERM_MSG, "To show red alert popups over other apps (e.g. WeChat), allow “Display over other apps”.\n\nReturn after enabling.");
        EN.put(VIEW_ALERT_FIRST, "View alert");
        EN.put(OVERLAY_PERM_HINT, "Enable overlay permission first so alerts can appear over other apps");
        EN.put(SEP, ": ");
        EN.put(JOIN, "; ");
        EN.put(LABEL_PVS, "Solar");
        EN.put(LABEL_BAT, "Battery");
        EN.put(LABEL_LOD, "Load");
        EN.put(PVS_OVERVOLTAGE, "OverVoltage");
        EN.put(PVS_UNDERVOLTAGE, "UnderVoltage");
        EN.put(PVS_ABNORMAL, "PV Exception");
        EN.put(BAT_SOLAR_ABNORMAL, "PV Exception");
        EN.put(BAT_ANOMALY, "Battery Exception");
        EN.put(BAT_TEMP, "Temperature Exception");
        EN.put(BAT_CMD, "Manually Stopped");
        EN.put(BAT_FAULT, "System Error");
        EN.put(BAT_OV_3V, "Battery over-voltage (+3V above set)");
        EN.put(LOD_OV_CLOSE, "OverVoltage Cause Stopped");
        EN.put(DEVICE_ID_PREFIX, "ID:");
    }

    private FaultI18n() {}

    /**
     * Picks the counted template only above one, e.g. count 3 in English gives "Red alert ×3"; a
     * count of 1, 0 or less gives the plain badge.
     */
    public static String alertBadge(Context ctx, int count) {
        if (count > 1) {
            return tf(ctx, ALERT_BADGE_MULTI, count);
        }
        return t(ctx, ALERT_BADGE);
    }

    /** Battery over-voltage hint: "label + separator + status". */
    public static String batteryOverVoltageHint(Context ctx) {
        String labBat = t(ctx, LABEL_BAT);
        String labStatus = t(ctx, BAT_OV_3V);
        // Builds the same text as pair(ctx, LABEL_BAT, BAT_OV_3V), e.g. English "Battery: Battery
        // over-voltage (+3V above set)".
        return labBat + t(ctx, SEP) + labStatus;
    }

    /** Builds a localized hint for critical PV / battery / load states, or null if none apply. */
    public static String criticalHintFromStates(Context ctx, String pvs, String bat, String lod) {
        // Normalizing lets " 01 " match "1" and "255" match "ff"; a null state becomes "" and
        // matches no code.
        pvs = normState(pvs);
        bat = normState(bat);
        lod = normState(lod);
        List<String> parts = new ArrayList<>();
        // Only PV state "1" adds a part; the undervoltage and PV-abnormal keys are not produced
        // here.
        if ("1".equals(pvs)) {
            parts.add(pair(ctx, LABEL_PVS, PVS_OVERVOLTAGE));
        }
        // The battery checks form one else-if chain, so at most one battery part is added, and
        // only for codes 2, 3, 4, 7 or 9.
        if ("2".equals(bat)) {
            parts.add(pair(ctx, LABEL_BAT, BAT_SOLAR_ABNORMAL));
        } else if ("3".equals(bat)) {
            parts.add(pair(ctx, LABEL_BAT, BAT_ANOMALY));
        } else if ("4".equals(bat)) {
            parts.add(pair(ctx, LABEL_BAT, BAT_TEMP));
        } else if ("7".equals(bat)) {
            parts.add(pair(ctx, LABEL_BAT, BAT_CMD));
        } else if ("9".equals(bat)) {
            parts.add(pair(ctx, LABEL_BAT, BAT_FAULT));
        }
        if ("3".equals(lod)) {
            parts.add(pair(ctx, LABEL_LOD, LOD_OV_CLOSE));
        }
        // Returns null rather than an empty string when no state matched, so callers can tell
        // "nothing critical" apart from text.
        if (parts.isEmpty()) return null;
        // Parts keep the order PV, battery, load; e.g. English with pvs "01", bat "4", lod "0"
        // gives "Solar: OverVoltage; Battery: Temperature Exception".
        return TextUtils.join(t(ctx, JOIN), parts);
    }

    /** One device line: "ID:6253 过压" */
    public static String formatDeviceAlertLine(Context ctx, String deviceId, String alertText) {
        // A null alert text is treated as empty, and surrounding whitespace is dropped before the
        // emptiness checks.
        String text = alertText == null ? "" : alertText.trim();
        // With no device id the result is just the text, which may itself be "".
        if (TextUtils.isEmpty(deviceId)) return text;
        // With an id but no text, the line is the prefix and id alone, with no trailing space.
        if (TextUtils.isEmpty(text)) return t(ctx,DEVICE_ID_PREFIX) + deviceId;
        return t(ctx,DEVICE_ID_PREFIX) + deviceId + " " + text;
    }

    /**
     * Looks up the chosen table, then CN, then falls back to the key itself, so a known key never
     * yields null. Every call re-reads the language through getLanguage.
     */
    public static String t(Context ctx, String key) {
        Map<String, String> table = useEnglish(ctx) ? EN : CN;
        String v = table.get(key);
        if (v != null) return v;
        String fb = CN.get(key);
        return fb != null ? fb : key;
    }

    /**
     * Locale.US keeps %d output in ASCII digits whatever the device locale is. If the template and
     * arguments don't fit, the exception is swallowed and the unformatted template is returned.
     */
    public static String tf(Context ctx, String key, Object... args) {
        String tpl = t(ctx, key);
        try {
            return String.format(Locale.US, tpl, args);
        } catch (Throwable ignored) {
            return tpl;
        }
    }

    /**
     * Resolution order: a non-empty stored preference, then the JVM default locale, then "cn". Any
     * exception in a step moves on to the next step.
     */
    public static String getLanguage(Context ctx) {
        try {
            if (ctx != null) {
                Context app = ctx.getApplicationContext() != null
                        ? ctx.getApplicationContext() : ctx;
                SharedPreferences sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                String v = sp.getString(KEY_LANG, null);
                // The stored value is normalized again, so whatever was written, the result is one
                // of "en", "tw" or "cn".
                if (!TextUtils.isEmpty(v)) return normalize(v);
            }
        } catch (Throwable ignored) {}
        try {
            Locale def = Locale.getDefault();
            // Locale.toString uses underscores, e.g. "en_US" gives "en", "zh_TW" gives "tw" and
            // "fr_FR" gives "cn".
            return normalize(def != null ? def.toString() : "");
        } catch (Throwable ignored) {}
        // Reached only if reading the default locale throws.
        return "cn";
    }

    /**
     * Does nothing for a null context. The code is normalized before storing, so "EN-us" is saved
     * as "en". apply() writes asynchronously, but the in-memory preferences that the next
     * getLanguage reads are updated at once.
     */
    public static void setLanguage(Context ctx, String lang) {
        if (ctx == null) return;
        try {
            Context app = ctx.getApplicationContext() != null
                    ? ctx.getApplicationContext() : ctx;
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LANG, normalize(lang))
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Only the exact code "en" selects English; "tw" and "cn" both use the CN table.
     */
    private static boolean useEnglish(Context ctx) {
        return "en".equals(getLanguage(ctx));
    }

    /**
     * English is tested first, then Traditional markers, then Simplified forms, and anything else,
     * including "" and null, maps to "cn". The substring tests mean values such as "zh_hk" or
     * "zh-hant-tw" become "tw".
     */
    public static String normalize(String lang) {
        if (lang == null) return "cn";
        String v = lang.trim().toLowerCase(Locale.US);
        if ("en".equals(v) || v.startsWith("en-") || v.startsWith("en_")) return "en";
        if ("tw".equals(v)
                || "zh-tw".equals(v)
                || "zh-hant".equals(v)
                || v.contains("hant")
                || v.contains("tw")
                || v.contains("hk")) {
            return "tw";
        }
        if ("cn".equals(v) || "zh".equals(v) || v.startsWith("zh-") || v.startsWith("zh_")) {
            return "cn";
        }
        return "cn";
    }

    /**
     * Each of the three parts goes through t separately, so a key missing from both tables shows
     * up as the raw key inside the result.
     */
    private static String pair(Context ctx, String grp, String item) {
        return t(ctx, grp) + t(ctx, SEP) + t(ctx, item);
    }

    /**
     * Normalizes a controller state: trims, lowercases, strips spaces,
     * maps "255" to "ff" and drops leading zeros from numbers.
     */
    private static String normState(String state) {
        // An empty result matches none of the codes in criticalHintFromStates.
        if (state == null) return "";
        String v = state.trim().toLowerCase(Locale.US).replace(" ", "");
        // Lets a decimal "255" and the hex form "ff" compare equal to the same code.
        if ("255".equals(v)) return "ff";
        // Needs a leading zero plus at least one more digit, so "007" becomes "7" and "00" becomes
        // "0", while a lone "0" is returned unchanged. A value too large for int fails parseInt
        // and is returned as it stands.
        if (v.matches("^0+\\d+$")) {
            try {
                return String.valueOf(Integer.parseInt(v));
            } catch (Throwable ignored) {}
        }
        return v;
    }
}
