package com.solrivex.controller.fault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * 无悬浮窗权限时的兜底宿主：未授权则弹出授权引导；已授权则直接打开异常弹窗并结束。
 */
public class FaultOverlayPermissionActivity extends Activity {

    /**
     * The same keys are passed on unchanged to FaultAlertPopupActivity.
     */
    public static final String EXTRA_TITLE = "fault_alert_title";
    public static final String EXTRA_BODY = "fault_alert_body";
    public static final String EXTRA_COUNT = "fault_alert_count";

    /** Set when the user opens the settings screen; coming back then shows the alert either way. */
    private boolean settingsOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }

        final String title = getIntent() != null ? getIntent().getStringExtra(EXTRA_TITLE) : null;
        final String body = getIntent() != null ? getIntent().getStringExtra(EXTRA_BODY) : null;
        // A missing count defaults to 1.
        final int count = getIntent() != null ? getIntent().getIntExtra(EXTRA_COUNT, 1) : 1;

        // With permission already granted, no dialog is shown.
        if (FaultAlertOverlay.canDraw(this)) {
            openPopupAndFinish(title, body, count);
            return;
        }

        try {
            // The dialog cannot be cancelled, so the user must either open settings or view the
            // alert. After settings, the activity stays open for onResume.
            new AlertDialog.Builder(this)
                    .setTitle(FaultI18n.t(this, "overlay_perm_title"))
                    .setMessage(FaultI18n.t(this, "overlay_perm_msg"))
                    .setCancelable(false)
                    .setPositiveButton(FaultI18n.t(this, "go_enable"), (d, w) -> {
                        settingsOpened = true;
                        FaultAlertOverlay.openOverlaySettings(this);
                    })
                    .setNegativeButton(FaultI18n.t(this, "view_alert_first"), (d, w) -> openPopupAndFinish(title, body, count))
                    .setOnDismissListener(d -> {
                        // 从系统设置返回后 onResume 会检测权限
                    })
                    .show();
        } catch (Throwable ignored) {
            // If the dialog cannot be shown, both the settings page and the alert are opened.
            FaultAlertOverlay.openOverlaySettings(this);
            openPopupAndFinish(title, body, count);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the settings screen the alert opens even when the permission was not granted.
        if (!FaultAlertOverlay.canDraw(this) && !settingsOpened) {
            return;
        }
        // onResume also runs right after onCreate. When onCreate has already forwarded and
        // finished, this check keeps the popup from opening twice.
        if (!isFinishing()) {
            openPopupAndFinish(
                    getIntent() != null ? getIntent().getStringExtra(EXTRA_TITLE) : null,
                    getIntent() != null ? getIntent().getStringExtra(EXTRA_BODY) : null,
                    getIntent() != null ? getIntent().getIntExtra(EXTRA_COUNT, 1) : 1
            );
        }
    }

    private void openPopupAndFinish(String title, String body, int count) {
        try {
            Intent i = new Intent(this, FaultAlertPopupActivity.class);
            i.putExtra(EXTRA_TITLE, title);
            i.putExtra(EXTRA_BODY, body);
            i.putExtra(EXTRA_COUNT, count);
            startActivity(i);
        } catch (Throwable ignored) {
        }
        // Finishes even if the popup could not be started.
        finish();
    }
}
