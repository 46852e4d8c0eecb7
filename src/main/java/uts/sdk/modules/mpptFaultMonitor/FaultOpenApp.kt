/*
 * Brings the host app to the foreground from a notification or alarm tap. pendingActivity builds
 * an immutable PendingIntent that starts FaultBringToFrontActivity. openFromNotification first
 * looks through the app's own tasks for one that holds the uni-app activity and moves it to the
 * front. Only when no such task is found does it start the activity from launchIntent.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * 从通知等入口把宿主 App 带回前台。
 */
object FaultOpenApp {

  private const val TAG = "FaultOpenApp"
  private const val UNI_ACTIVITY = "io.dcloud.uniappxv.UniAppActivity"

  const val ACTION_OPEN = "uts.sdk.modules.mpptFaultMonitor.OPEN_APP"

  @JvmStatic
  fun launchIntent(ctx: Context): Intent? {
    // The activity is named by its class name inside this app's package. The intent is returned
    // only if the package manager can resolve it, so callers get null rather than an intent that
    // would fail to start.
    val app = ctx.applicationContext
    val intent = Intent()
    intent.setClassName(app, UNI_ACTIVITY)
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
        or Intent.FLAG_ACTIVITY_SINGLE_TOP
        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    )
    intent.putExtra("fault_monitor_open", true)
    return try {
      if (app.packageManager.resolveActivity(intent, 0) != null) intent else null
    } catch (e: Throwable) {
      null
    }
  }

  /**
   * 在 getAppTasks 中找到宿主 App 的任务并移到前台。
   *
   * 跳过透明中转 activity（FaultLauncherActivity、FaultBringToFrontActivity）所在的任务。
   */
  @JvmStatic
  fun moveTaskToFront(ctx: Context?): Boolean {
    if (ctx == null) return false
    val app = ctx.applicationContext
    FaultAppCtx.capture(app)
    return try {
      val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
      val tasks = am.appTasks ?: return false
      if (tasks.isEmpty()) return false
      // The first task that passes every check is moved to the front. Tasks that belong only to
      // the transparent trampoline activities are never chosen.
      for (task in tasks) {
        val info = try {
          task.taskInfo
        } catch (e: Throwable) {
          null
        } ?: continue
        val cls = info.topActivity?.className ?: ""
        val baseCls = info.baseActivity?.className ?: ""
        val isTrampolineTop = isTrampoline(cls)
        val isTrampolineBase = isTrampoline(baseCls)
        // 都是透明中转，跳过
        if (isTrampolineTop && isTrampolineBase) continue
        // top 是中转、base 为空，也跳过
        if (isTrampolineTop && baseCls.isEmpty()) continue
        // If numActivities cannot be read, it is treated as -1, so the task is still considered
        // rather than skipped.
        val numActivities = try {
          info.numActivities
        } catch (e: Throwable) {
          -1
        }
        // 没有 activity 的 task 跳过
        if (numActivities == 0) continue
        // A task qualifies only when its top or base class name points to the uni-app activity.
        val looksLikeApp =
          cls.contains("UniAppActivity")
            || baseCls.contains("UniAppActivity")
            || cls.contains("uniappxv")
            || baseCls.contains("uniappxv")
        if (!looksLikeApp) continue
        task.moveToFront()
        Log.i(TAG, "moveTaskToFront uni task top=$cls base=$baseCls num=$numActivities")
        return true
      }
      false
    } catch (e: Throwable) {
      Log.w(TAG, "moveTaskToFront failed", e)
      false
    }
  }

  private fun isTrampoline(cls: String): Boolean {
    return cls.contains("FaultLauncherActivity") || cls.contains("FaultBringToFrontActivity")
  }

  /** 先试 moveTaskToFront，失败再 startActivity 兜底 */
  @JvmStatic
  fun openFromNotification(ctx: Context?) {
    if (ctx == null) return
    val app = ctx.applicationContext
    FaultAppCtx.capture(app)
    if (moveTaskToFront(app)) return
    try {
      val intent = launchIntent(app) ?: return
      app.startActivity(intent)
      Log.i(TAG, "startActivity fallback")
    } catch (e: Throwable) {
      Log.e(TAG, "openFromNotification failed", e)
    }
  }

  /** 指向透明中转 FaultBringToFrontActivity 的 PendingIntent */
  @JvmStatic
  fun pendingActivity(ctx: Context, requestCode: Int): PendingIntent? {
    val app = ctx.applicationContext
    val intent = Intent(app, FaultBringToFrontActivity::class.java)
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
        or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        or Intent.FLAG_ACTIVITY_NO_ANIMATION
    )
    intent.putExtra("fault_monitor_open", true)
    return try {
      // requestCode keeps separate PendingIntents apart. FLAG_UPDATE_CURRENT refreshes the extras
      // of an existing one that has the same code.
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      PendingIntent.getActivity(app, requestCode, intent, flags)
    } catch (e: Throwable) {
      Log.e(TAG, "pendingActivity failed", e)
      null
    }
  }
}
