/*
 * Draws an alert card as a system overlay window over other apps, and builds the same card for
 * FaultAlertPopupActivity. show checks the overlay permission, removes any earlier window and adds
 * the new one through the application's WindowManager. It keeps the view and the manager in static
 * fields, which dismiss and removeShown later read. The card's buttons remove the window, and the
 * second also brings the app forward through openApp. openOverlaySettings leads the user to the
 * permission screen when canDraw is false.
 */
package com.solrivex.controller.fault;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.PandoraEntry;

/**
 * 悬浮窗报警：在其他应用上层显示红色报警（标题、次数、正文），需「显示在其他应用上层」权限。
 */
public final class FaultAlertOverlay {

    private static final String TAG = "FaultAlertOverlay";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The window on screen, or null. Added and removed on the main thread only. */
    private static View shown;
    /**
     * The manager that added shown, kept so the view is removed from the same WindowManager it was
     * added to.
     */
    private static WindowManager shownIn;

    private FaultAlertOverlay() {
    }

    /** Below Android 6 there is no overlay permission, so drawing is always allowed there. */
    public static boolean canDraw(Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.canDrawOverlays(context);
    }

    /**
     * Shows the alert window, replacing one already shown. Without force an overlay already on
     * screen is kept and false returned. Call on the main thread.
     */
    @SuppressWarnings("deprecation")
    public static boolean show(Context context, String title, String body, int count, boolean force) {
        if (context == null || !canDraw(context)) return false;
        if (shown != null && !force) return false;
        // The application context is used for the window and the click handlers, so neither refers
        // to the caller's context.
        final Context app = context.getApplicationContext();
        try {
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return false;
            // Cleared before the new card is added, so a forced show never leaves two windows; if
            // adding then throws, nothing is left on screen and false is returned.
            removeShown();
            // TYPE_APPLICATION_OVERLAY is the overlay type from API level O on; older levels use
            // the deprecated TYPE_PHONE, hence the suppressed warning.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // Not focusable: keys and touches outside the card still reach the app below.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.CENTER;
            // From API level P the short-edges cutout mode is set through DisplayCutoutModes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutoutModes.setLayoutInDisplayCutoutMode(lp,
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            }
            // The first button only removes the window; the second removes it and then starts the
            // app from the application context.
            View card = buildCard(app, title, body, count, v -> dismiss(), v -> {
                dismiss();
                openApp(app);
            });
            wm.addView(card, lp);
            // Recorded only after addView succeeds, so shown never names a view the manager does
            // not hold.
            shown = card;
            shownIn = wm;
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "show failed", t);
            return false;
        }
    }

    /** Removes the window if one is shown. Callable from any thread. */
    public static void dismiss() {
        // On the main thread removal is immediate, so a show called right after already finds
        // shown null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeShown();
        } else {
            MAIN.post(FaultAlertOverlay::removeShown);
        }
    }

    private static void removeShown() {
        // shown is cleared before removeView is tried, so a failed removal still leaves no stale
        // reference blocking the next show.
        View v = shown;
        shown = null;
        if (v == null || shownIn == null) return;
        try {
            shownIn.removeView(v);
        } catch (Throwable t) {
            Log.w(TAG, "dismiss failed", t);
        }
    }

    /** Opens the system's overlay-permission screen for this package. */
    public static void openOverlaySettings(Context context) {
        if (context == null) return;
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "openOverlaySettings failed", t);
        }
    }

    /**
     * The alert card shared with FaultAlertPopupActivity: red title, badge and body, then the
     * GOT_IT and OPEN_APP buttons. Empty title or body fall back to the localized defaults.
     */
    static View buildCard(Context ctx, String title, String body, int count,
                          View.OnClickListener onGotIt, View.OnClickListener onOpenApp) {
        // Twenty density-independent pixels converted to pixels: at density 3.0 this is 60, at
        // 2.75 it is 55.
        int pad = Math.round(20 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(pad, pad, pad, pad);
        String t = title != null && title.length() > 0 ? title : FaultI18n.t(ctx, FaultI18n.ALERT_TITLE);
        String b = body != null && body.length() > 0 ? body : FaultI18n.t(ctx, FaultI18n.DETECT_WARN);
        addText(card, "⚠ " + t, FaultAlertUi.ALERT_RED_DARK, 20f);
        addText(card, FaultI18n.alertBadge(ctx, count), FaultAlertUi.ALERT_RED, 14f);
        addText(card, b, FaultAlertUi.ALERT_RED, 16f);
        LinearLayout buttons = new LinearLayout(ctx);
        // Buttons sit at the end of their row, the right side in left-to-right layouts.
        buttons.setGravity(Gravity.END);
        addButton(buttons, FaultI18n.t(ctx, FaultI18n.GOT_IT), onGotIt);
        addButton(buttons, FaultI18n.t(ctx, FaultI18n.OPEN_APP), onOpenApp);
        card.addView(buttons);
        return card;
    }

    private static void addText(LinearLayout parent, String text, int color, float sp) {
        TextView tv = new TextView(parent.getContext());
        FaultAlertUi.applyRedText(tv, text, color, sp);
        parent.addView(tv);
    }

    private static void addButton(LinearLayout parent, String text, View.OnClickListener onClick) {
        Button b = new Button(parent.getContext());
        b.setText(text);
        b.setOnClickListener(onClick);
        parent.addView(b);
    }

    /** Brings the app to the front, as the alert notifications do. */
    static void openApp(Context ctx) {
        try {
            Intent open = new Intent(ctx, PandoraEntry.class);
            // CLEAR_TOP brings back an existing entry activity and closes those above it instead
            // of stacking another copy; fault_monitor_open is set true on the launch intent.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("fault_monitor_open", true);
            ctx.startActivity(open);
        } catch (Throwable t) {
            Log.w(TAG, "openApp failed", t);
        }
    }
}
