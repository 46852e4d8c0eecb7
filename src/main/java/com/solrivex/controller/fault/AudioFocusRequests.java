/*
 * Returns a fresh AudioFocusRequest.Builder for the given focus-gain value, leaving every other
 * setting to the caller.
 */
package com.solrivex.controller.fault;

import android.media.AudioFocusRequest;

public abstract class AudioFocusRequests {
    public static AudioFocusRequest.Builder newBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
