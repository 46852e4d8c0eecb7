/*
 * Registers one bridge handler for the permission listener module, called with a numeric method id
 * and an argument array, and registerUTSMethod must run before these methods can be reached
 * through the bridge. Each branch checks the argument count before casting, and an id outside 0 to
 * 4 throws UTSError.
 */
package uts.sdk.modules.DCloudUniCreateRequestPermissionListener

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod(){
            // Method id 0 creates a listener; ids 1 to 4 call methods on the listener passed as the first argument
            UTSBridge.registerUTSMethod("_uni-createRequestPermissionListener", fun(id:Number, args:Array<Any?>):Any? {
                // Creation takes no arguments and returns whatever registerJavaScriptClassInstance
                // gives back for the new listener.
                if(numberEquals(id, 0)){
                    if(args.size != 0){
                        throw UTSError("createRequestPermissionListener parameters length error, got " + args.size + " parameters")
                    }
                    return UTSBridge.registerJavaScriptClassInstance(
                        createRequestPermissionListener()
                    )
                }
                if(numberEquals(id, 1)){
                    if(args.size != 2){
                        // The listener in args[0] is not counted as a parameter, so the message
                        // reports args.size - 1; for example, 3 arguments are reported as 2
                        // parameters.
                        throw UTSError("RequestPermissionListener.onRequest parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    // The Kotlin function that wraps the callback is stored in fnJS on first use,
                    // so repeat calls with the same UTSCallback pass the same function object
                    // rather than a new lambda; onConfirm and onComplete use the same pattern.
                    return (args[0] as RequestPermissionListener).onRequest(
                        ((args[1] as UTSCallback).fnJS
                            ?: { param0: UTSArray<String> ->
                                (args[1] as UTSCallback).invoke(param0)
                            }.also { (args[1] as UTSCallback).fnJS = it }) as (permissions: UTSArray<String>) -> Unit
                    )
                }
                if(numberEquals(id, 2)){
                    if(args.size != 2){
                        throw UTSError("RequestPermissionListener.onConfirm parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as RequestPermissionListener).onConfirm(
                        ((args[1] as UTSCallback).fnJS
                            ?: { param0: UTSArray<String> ->
                                (args[1] as UTSCallback).invoke(param0)
                            }.also { (args[1] as UTSCallback).fnJS = it }) as (permissions: UTSArray<String>) -> Unit
                    )
                }
                if(numberEquals(id, 3)){
                    if(args.size != 2){
                        throw UTSError("RequestPermissionListener.onComplete parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as RequestPermissionListener).onComplete(
                        ((args[1] as UTSCallback).fnJS
                            ?: { param0: UTSArray<String> ->
                                (args[1] as UTSCallback).invoke(param0)
                            }.also { (args[1] as UTSCallback).fnJS = it }) as (permissions: UTSArray<String>) -> Unit
                    )
                }
                if(numberEquals(id, 4)){
                    if(args.size != 1){
                        // stop takes only the listener, so exactly one argument is needed, and the
                        // message again subtracts one, for example reporting 1 parameter when 2
                        // arguments arrive.
                        throw UTSError("RequestPermissionListener.stop parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as RequestPermissionListener).stop()
                }
                throw UTSError("methodId ${id.toString(10)} not found in module _uni-createRequestPermissionListener")
            }
            )
        }
    }
}
