/*
 * Offers a static method whose body is empty, so calling it has no effect.
 */
package com.solrivex.controller.fault;

public abstract class NoopHook {
    public static void noop() {
    }
}
