/*
 * Styles a TextView as red alert text. It applies the given color as a span over the whole text
 * and also as the view's text, hint and link color, sets the size in sp, and forces the view fully
 * opaque and enabled.
 */
package com.solrivex.controller.fault;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * 故障提示专用：红色文字。
 */
public final class FaultAlertUi {

    public static final int ALERT_RED = Color.parseColor("#FF1744");
    public static final int ALERT_RED_DARK = Color.parseColor("#D50000");

    private FaultAlertUi() {
    }

    /**
     * A null view does nothing. Null text becomes an empty string, and no span is set then, since
     * its range would be empty.
     */
    public static void applyRedText(@Nullable TextView tv, @Nullable CharSequence text,
                                    int colorArgb, float sp) {
        if (tv == null) {
            return;
        }
        String s = text != null ? String.valueOf(text) : "";
        SpannableString span = new SpannableString(s);
        if (s.length() > 0) {
            span.setSpan(new ForegroundColorSpan(colorArgb), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setText(span);
        tv.setTextColor(colorArgb);
        tv.setHintTextColor(colorArgb);
        tv.setLinkTextColor(colorArgb);
        tv.setAlpha(1f);
        tv.setEnabled(true);
        // Any error from turning off selection is ignored, so styling still completes.
        try {
            tv.setTextIsSelectable(false);
        } catch (Throwable ignored) {
        }
    }
}
