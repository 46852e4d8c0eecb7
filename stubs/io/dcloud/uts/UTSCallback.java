// Stand-in for the uni-app x runtime: a JavaScript function handed to native code. The host
// subclasses it; fnJS caches the Kotlin wrapper that a register builds around it, so the same
// JavaScript function always maps to the same wrapper.
package io.dcloud.uts;

public abstract class UTSCallback {
    private Object fnJS;

    public Object getFnJS() {
        return fnJS;
    }

    public void setFnJS(Object fnJS) {
        this.fnJS = fnJS;
    }

    /** Calls the JavaScript function with these arguments. */
    public abstract Object invoke(Object... args);
}
