package com.solrivex.controller.fault;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks the WebViews of the tracked activities to run the background fault
 * poll right now.
 */
public final class FaultJsWake {

    /**
     * The typeof check and try/catch make this a no-op on pages that don't define the poll
     * function.
     */
    private static final String JS =
            "try{if(typeof __mpptBgFaultPoll==='function'){__mpptBgFaultPoll();}}catch(e){}";

    private FaultJsWake() {}

    /** @return true if at least one JS eval was dispatched (fire-and-forget). */
    public static boolean tryWakePoll(Context ctx) {
        if (ctx == null) return false;
        // The array is a mutable holder the lambda can write; the latch ends the wait once the task
        // has run, whether that was before or during the wait.
        final boolean[] ok = {false};
        final CountDownLatch done = new CountDownLatch(1);
        try {
            // WebViews must be touched on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                boolean hit = false;
                try {
                    // evalOnKnownWebviews returns false, so the activity scan always runs.
                    hit = evalOnKnownWebviews(ctx) || evalOnActivities();
                } catch (Throwable t) {
                    Log.w(TAG, "wake failed", t);
                }
                synchronized (ok) { ok[0] = hit; }
                done.countDown();
            });
            // Call this off the main thread. On it, the posted task can't run until this wait
            // ends, so the call blocks for 1.2 s and returns false.
            done.await(1200L, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            Log.w(TAG, "tryWakePoll", t);
        }
        synchronized (ok) { return ok[0]; }
    }

    private static final String TAG = "FaultJsWake";

    private static boolean evalOnKnownWebviews(Context ctx) {
        return false;
    }

    private static boolean evalOnActivities() {
        boolean any = false;
        for (Activity a : FaultActivityTracker.snapshot()) {
            if (a == null || a.isFinishing()) continue;
            try {
                View root = a.getWindow() != null ? a.getWindow().getDecorView() : null;
                if (evalInViewTree(root)) any = true;
            } catch (Throwable ignored) {}
        }
        return any;
    }

    /**
     * Walks the whole tree without stopping at the first hit, so every WebView receives the
     * script.
     */
    private static boolean evalInViewTree(View root) {
        if (root == null) return false;
        boolean any = false;
        if (root instanceof WebView) {
            if (evalWebView((WebView) root)) any = true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (evalInViewTree(g.getChildAt(i))) any = true;
            }
        }
        // Custom views exposing evalJS are called through reflection (avoid hard dependency).
        try {
            // Both signatures are tried, so a view exposing both receives the script twice.
            root.getClass().getMethod("evalJS", String.class).invoke(root, JS);
            any = true;
        } catch (Throwable ignored) {}
        try {
            root.getClass().getMethod("evalJS", String.class, boolean.class)
                    .invoke(root, JS, Boolean.FALSE);
            any = true;
        } catch (Throwable ignored) {}
        return any;
    }

    private static boolean evalWebView(WebView w) {
        try {
            // true means dispatched, not that the script ran. If evaluateJavascript throws, a
            // javascript: URL is used instead.
            w.evaluateJavascript(JS, null);
            return true;
        } catch (Throwable t) {
            try {
                w.loadUrl("javascript:" + JS);
                return true;
            } catch (Throwable t2) {
                return false;
            }
        }
    }
}
