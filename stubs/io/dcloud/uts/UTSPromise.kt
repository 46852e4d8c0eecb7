// Stand-in for the uni-app x runtime: UTS's Promise. The executor runs at once; handlers run when
// the promise settles, or at once when attached after it settled; a throw in a handler rejects the
// promise that then returns.
package io.dcloud.uts

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var ok = false
    private var value: Any? = null
    private val handlers = ArrayList<() -> Unit>()

    init {
        try {
            // A value that is itself a UTSPromise is stored as it is in this stub, while a
            // JavaScript Promise takes on that promise's outcome.
            executor({ v -> settle(true, v) }, { e -> settle(false, e) })
        } catch (e: Throwable) {
            settle(false, e)
        }
    }

    private fun settle(success: Boolean, result: Any?) {
        val toRun: List<() -> Unit>
        synchronized(this) {
            if (settled) return
            settled = true
            ok = success
            value = result
            toRun = ArrayList(handlers)
            handlers.clear()
        }
        // Handlers run here at once, on the thread that settles the promise, while a JavaScript
        // Promise queues them to run after the current code finishes.
        toRun.forEach { it() }
    }

    private fun whenSettled(handler: () -> Unit) {
        synchronized(this) {
            if (!settled) {
                handlers.add(handler)
                return
            }
        }
        handler()
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        whenSettled {
            if (!ok) reject(value) else try {
                resolve(onFulfilled(value as T))
            } catch (e: Throwable) {
                reject(e)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> catch(onRejected: (Any?) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        whenSettled {
            if (ok) resolve(value as R) else try {
                resolve(onRejected(value))
            } catch (e: Throwable) {
                reject(e)
            }
        }
    }
}
