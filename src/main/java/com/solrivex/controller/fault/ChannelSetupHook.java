/*
 * Exposes a static run that simply forwards to the noop method inherited from NoopHook.
 */
package com.solrivex.controller.fault;

/**
 * Runs before a notification channel is created. It is NoopHook's empty hook under this name, so
 * calling it has no effect.
 */
public abstract class ChannelSetupHook extends NoopHook {
    public static void run() {
        noop();
    }
}
