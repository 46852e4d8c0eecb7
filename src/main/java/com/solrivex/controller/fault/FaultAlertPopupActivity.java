/*
 * Shows the shared alert card as this activity's whole content, taking title, body and count from
 * the launching intent under the extra keys defined in FaultOverlayPermissionActivity.
 */
package com.solrivex.controller.fault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * 报警弹窗：显示 fault_alert_title / fault_alert_body / fault_alert_count，「知道了」关闭，「打开系统」打开应用。
 */
public class FaultAlertPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent in = getIntent();
        String title = in != null ? in.getStringExtra(FaultOverlayPermissionActivity.EXTRA_TITLE) : null;
        String body = in != null ? in.getStringExtra(FaultOverlayPermissionActivity.EXTRA_BODY) : null;
        // A missing count defaults to 1, as in FaultOverlayPermissionActivity.
        int count = in != null ? in.getIntExtra(FaultOverlayPermissionActivity.EXTRA_COUNT, 1) : 1;
        // Both buttons finish the activity; the second starts the app before finishing.
        setContentView(FaultAlertOverlay.buildCard(this, title, body, count, v -> finish(), v -> {
            FaultAlertOverlay.openApp(this);
            finish();
        }));
    }
}
