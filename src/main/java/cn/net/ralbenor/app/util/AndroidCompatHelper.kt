/*
 * Centralizes Android version branches for three tasks: building an activity PendingIntent that
 * opts into background activity starts where supported, turning off activity transition
 * animations, and sizing a dialog window from the current window width. The methods keep no state
 * and do not depend on each other, so callers may use any one of them on its own.
 */
package cn.net.ralbenor.app.util

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.WindowManager

/**
 * 各 Android 新版本行为差异集中处理，避免在业务代码中散落 SDK 分支。
 */
object AndroidCompatHelper {

    const val API_ANDROID_15 = 35
    const val API_ANDROID_16 = 36
    const val API_ANDROID_17 = 37

    /**
     * API 36 起使用的后台 Activity 启动模式（MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS）。
     */
    private const val MODE_BAL_ALLOW_ALWAYS_API36 = 3

    /**
     * 构建可由系统或其他进程主动触发的 [PendingIntent.getActivity]。
     * API 34+ 时显式声明创建方允许后台启动页面；设置失败则退回不带选项的版本。
     */
    fun activityPendingIntent(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    ): PendingIntent {
        // Below API 34 no options bundle is built, and the plain four-argument overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Any exception while building the options becomes null, so the method falls back to
            // the PendingIntent without options instead of failing.
            val options = runCatching {
                val activityOptions = ActivityOptions.makeBasic()
                val mode = if (Build.VERSION.SDK_INT >= API_ANDROID_16) {
                    MODE_BAL_ALLOW_ALWAYS_API36
                } else {
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                }
                // If the chosen mode is rejected, MODE_BACKGROUND_ACTIVITY_START_ALLOWED is tried
                // instead. If that also throws, the outer runCatching yields null.
                runCatching {
                    activityOptions.setPendingIntentCreatorBackgroundActivityStartMode(mode)
                }.getOrElse {
                    activityOptions.setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                    )
                }
                activityOptions.toBundle()
            }.getOrNull()
            if (options != null) {
                return PendingIntent.getActivity(context, requestCode, intent, flags, options)
            }
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags)
    }

    /**
     * 关闭页面转场动画（兼容 API 34+ 推荐 API）。
     */
    fun disableActivityTransition(activity: Activity, isClosing: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val type = if (isClosing) {
                Activity.OVERRIDE_TRANSITION_CLOSE
            } else {
                Activity.OVERRIDE_TRANSITION_OPEN
            }
            // Zero enter and exit animation ids turn off the animation for the chosen direction
            // only.
            activity.overrideActivityTransition(type, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * 自适应对话框/弹窗宽度：按当前窗口宽度百分比设定，并限制最大宽度，避免折叠屏与平板上过窄或过宽。
     */
    fun applyAdaptiveDialogWidth(activity: Activity, widthFraction: Float = 0.92f, maxWidthDp: Float = 540f) {
        val metrics = activity.resources.displayMetrics
        // From API 30, currentWindowMetrics gives the window's own bounds. displayMetrics is used
        // on older levels or when that call throws.
        val windowWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                activity.windowManager.currentWindowMetrics.bounds.width()
            }.getOrElse { metrics.widthPixels }
        } else {
            metrics.widthPixels
        }
        // Example: density 2.75 times 540dp caps the width at 1485px, and a 1080px window times
        // 0.92 gives 993px, which passes both limits. The floors (320px cap, 280px width) apply
        // last, so a 250px window still gets a 280px dialog.
        val maxPx = (metrics.density * maxWidthDp).toInt().coerceAtLeast(320)
        val desiredPx = (windowWidth * widthFraction).toInt().coerceAtMost(maxPx).coerceAtLeast(280)
        // The height wraps the content. When the activity has no window, nothing changes.
        activity.window?.setLayout(desiredPx, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
