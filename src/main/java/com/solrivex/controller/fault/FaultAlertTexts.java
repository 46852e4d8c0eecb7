/*
 * Builds the text of the fault popup. It appends a warning to cut the solar panel switch when the
 * title or body mentions a battery, over-voltage or PV fault, and it chooses a specific body over
 * a generic one. Defaults come from FaultI18n when a context is given and from built-in fixed
 * strings otherwise. All checks are stateless keyword or exact-phrase matches.
 */
package com.solrivex.controller.fault;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 故障弹窗正文：按需补充「切断光伏板开关」提示。
 */
public final class FaultAlertTexts {

    private FaultAlertTexts() {
    }

    /**
     * Chinese phrases are matched against the original text and English ones against the
     * lowercased text, so a body that already carries the warning does not get it twice.
     */
    private static boolean alreadyHasCloseSolarWarn(@Nullable String body) {
        if (body == null) {
            return false;
        }
        String lower = body.toLowerCase();
        return body.contains("切断光伏板")
                || body.contains("关闭太阳能开关")
                || lower.contains("solar switch")
                || lower.contains("pv panel switch")
                || lower.contains("battery damage");
    }

    /**
     * Null or empty needles are skipped, because contains("") would match any text.
     */
    private static boolean containsAny(@NonNull String text, @NonNull String... needles) {
        for (String n : needles) {
            if (n != null && n.length() > 0 && text.contains(n)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public static String enrichBody(@Nullable Context context,
                                    @Nullable String title,
                                    @Nullable String body) {
        // An empty or null body falls back to the generic detection message, so the result is
        // never empty.
        String base = body != null && body.length() > 0 ? body
                : (context != null ? FaultI18n.t(context, "detect_warn")
                : "检测到设备红色警告，请立即查看");
        if (alreadyHasCloseSolarWarn(base)) {
            return base;
        }
        if (needsCloseSolarSwitchWarn(title, base)) {
            String warn = context != null ? FaultI18n.t(context, "close_solar_warn")
                    : "请尽快切断光伏板开关，以免电池充坏！";
            // A blank line separates the original body from the appended warning.
            return base + "\n\n" + warn;
        }
        return base;
    }

    @NonNull
    public static String enrichBody(@Nullable String title, @Nullable String body) {
        return enrichBody(null, title, body);
    }

    /**
     * Null, blank, or one of the fixed generic phrases after trimming all count as generic.
     */
    public static boolean isGenericAlertBody(@Nullable String body) {
        if (body == null) {
            return true;
        }
        String trimmed = body.trim();
        if (trimmed.length() == 0) {
            return true;
        }
        return "设备红色报警".equals(trimmed)
                || "Device red alert".equals(trimmed)
                || "检测到设备红色警告，请立即查看".equals(trimmed)
                || "Device red alert detected. Please check immediately.".equals(trimmed)
                || "设备监控运行中".equals(trimmed)
                || "Device monitoring active".equals(trimmed);
    }

    public static boolean needsCloseSolarSwitchWarn(@Nullable String title, @Nullable String body) {
        String t = title != null ? title : "";
        String b = body != null ? body : "";
        // Title and body are joined with a space, so a keyword can match in either one; if both
        // are null or blank the result is false.
        String text = (t + " " + b).trim();
        if (text.length() == 0) {
            return false;
        }
        String lower = text.toLowerCase();
        // The second list runs on lowercased text so English keywords match in any case, e.g.
        // "Battery Over-Voltage" matches "battery over-voltage".
        return containsAny(text,
                "蓄电池异常", "电池故障", "电池过压", "蓄电池过压",
                "压差突降", "PV与电池", "过压保护", "过压关闭",
                "电池电压超过", "太阳能压力异常", "太阳能异常")
                || containsAny(lower,
                "battery exception", "batteryanomaly", "battery over-voltage",
                "pv与电池", "pv-bat", "overvoltage", "overpressure",
                "abnormalsolar", "pv exception",
                "蓄电池异常", "电池故障", "电池过压", "蓄电池过压",
                "压差突降", "过压保护", "过压关闭");
    }

    @NonNull
    public static String preferSpecificBody(@Nullable String primary, @Nullable String fallback) {
        String p = primary != null ? primary.trim() : "";
        String f = fallback != null ? fallback.trim() : "";
        if (isGenericAlertBody(p) && !isGenericAlertBody(f)) {
            return f;
        }
        if (p.length() > 0) {
            return p;
        }
        return f;
    }
}
