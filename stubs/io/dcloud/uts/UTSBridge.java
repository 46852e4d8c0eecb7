// Stand-in for the uni-app x runtime: the bridge between the app's JavaScript and native modules.
// Each module registers one dispatcher under its name; the JavaScript side calls it with a method
// id and an argument array.
package io.dcloud.uts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function2;

public final class UTSBridge {
    private static final Map<String, Function2<Number, Object[], Object>> METHODS = new ConcurrentHashMap<>();

    private UTSBridge() {}

    public static void registerUTSMethod(String moduleName, Function2<Number, Object[], Object> dispatcher) {
        METHODS.put(moduleName, dispatcher);
    }

    /** Hands a native object to JavaScript; the JavaScript side keeps using the same instance. */
    public static Object registerJavaScriptClassInstance(Object instance) {
        return instance;
    }

    /** The JavaScript side's call: module name, method id, arguments. */
    public static Object callUTSMethod(String moduleName, Number methodId, Object[] args) {
        Function2<Number, Object[], Object> dispatcher = METHODS.get(moduleName);
        if (dispatcher == null) {
            throw new UTSError("module " + moduleName + " is not registered");
        }
        return dispatcher.invoke(methodId, args);
    }
}
