package com.solrivex.controller.wifi;

/**
 * Called once per startEsptouch call, from a background thread.
 */
public interface MpptWifiResultCallback {
    /** code: 1 success, 2 failure, 3 timeout or no result, 4 cancelled */
    void onResult(int code, String message, String bssid, String ip);
}
