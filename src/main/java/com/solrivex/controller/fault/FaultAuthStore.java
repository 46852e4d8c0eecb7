/*
 * Keeps fault-polling settings and login values in a private SharedPreferences file. save writes
 * every field in one edit and stores empty strings in place of nulls; the getters read them back
 * with empty defaults. The enable flag tolerates a null context and then reads as disabled.
 * Ignored and muted device serials are comma-separated lists checked by trimmed exact match.
 */
package com.solrivex.controller.fault;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FaultAuthStore {

    private static final String PREF = "mppt_fault_auth";
    private static final String K_HOST = "api_host";
    private static final String K_COOKIE = "asp_cookie";
    private static final String K_UID = "member_uid";
    private static final String K_SESSION = "member_session";
    private static final String K_ENABLED = "poll_enabled";
    private static final String K_IGNORED = "ignored_sns";
    private static final String K_MUTED = "muted_sns";

    private FaultAuthStore() {
    }

    /**
     * Uses the application context, so the same file is opened whichever context is passed.
     * Nothing is cached, so each call looks the preferences up again.
     */
    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        return prefs(context).getBoolean(K_ENABLED, false);
    }

    public static void setEnabled(@Nullable Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putBoolean(K_ENABLED, enabled).apply();
    }

    @NonNull
    public static String getMemberUid(@NonNull Context context) {
        return prefs(context).getString(K_UID, "");
    }

    @NonNull
    public static String getMemberSession(@NonNull Context context) {
        return prefs(context).getString(K_SESSION, "");
    }

    @NonNull
    public static String getAspSessionId(@NonNull Context context) {
        return prefs(context).getString(K_COOKIE, "");
    }

    /**
     * An empty stored host falls back to a built-in default. Otherwise a trailing slash is added
     * only when missing, so a stored value with or without it yields the same result.
     */
    @NonNull
    public static String getApiHost(@NonNull Context context) {
        String host = prefs(context).getString(K_HOST, "");
        if (TextUtils.isEmpty(host)) {
            return "http://app.vendor.example:9910/";
        }
        return host.endsWith("/") ? host : host + "/";
    }

    public static boolean isIgnored(@NonNull Context context, @Nullable String sn) {
        return csvContains(prefs(context).getString(K_IGNORED, ""), sn);
    }

    public static boolean isMuted(@NonNull Context context, @Nullable String sn) {
        return csvContains(prefs(context).getString(K_MUTED, ""), sn);
    }

    /**
     * Example: csv "A1, B2" with sn " B2 " returns true, because both sides are trimmed. An empty
     * csv or sn returns false, and partial matches such as "B" never count.
     */
    private static boolean csvContains(@Nullable String csv, @Nullable String sn) {
        if (TextUtils.isEmpty(csv) || TextUtils.isEmpty(sn)) {
            return false;
        }
        String needle = sn.trim();
        for (String part : csv.split(",")) {
            if (needle.equals(part.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every field is overwritten together, so a null argument clears its stored value. apply
     * writes asynchronously, but later reads in this process already see the new values.
     */
    public static void save(@Nullable Context context,
                            boolean enabled,
                            @Nullable String apiHost,
                            @Nullable String aspCookie,
                            @Nullable String memberUid,
                            @Nullable String memberSession,
                            @Nullable String ignoredSns,
                            @Nullable String mutedSns) {
        if (context == null) {
            return;
        }
        prefs(context).edit()
                .putBoolean(K_ENABLED, enabled)
                .putString(K_HOST, apiHost != null ? apiHost : "")
                .putString(K_COOKIE, aspCookie != null ? aspCookie : "")
                .putString(K_UID, memberUid != null ? memberUid : "")
                .putString(K_SESSION, memberSession != null ? memberSession : "")
                .putString(K_IGNORED, ignoredSns != null ? ignoredSns : "")
                .putString(K_MUTED, mutedSns != null ? mutedSns : "")
                .apply();
    }
}
