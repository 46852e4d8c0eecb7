/*
 * Holds one application Context in a volatile field so that code without a Context can fetch it.
 * get returns null until capture succeeds.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.Context

/**
 * 应用级 Context 兜底：捕获一次后，在拿不到 ctx 时可通过 get() 取用。
 */
object FaultAppCtx {
  @Volatile
  private var app: Context? = null

  @JvmStatic
  fun capture(ctx: Context?) {
    if (ctx == null) return
    try {
      // If applicationContext is null, the given context itself is kept. Later captures overwrite
      // earlier ones.
      app = ctx.applicationContext ?: ctx
    } catch (e: Throwable) {
    }
  }

  @JvmStatic
  fun get(): Context? = app
}
