/*
 * Writes a cutout layout mode straight into the given window LayoutParams; a null params object
 * throws NullPointerException.
 */
package com.solrivex.controller.fault;

import android.view.WindowManager;

public abstract class DisplayCutoutModes {
    public static void setLayoutInDisplayCutoutMode(
            final WindowManager.LayoutParams params,
            final int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
