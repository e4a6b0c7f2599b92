/*
 * Collects whatever runtime permissions the workout still lacks, then starts a workout session and
 * closes itself. onCreate builds the list of missing permissions: with none, it starts the session
 * straight away, otherwise it hands the list to the launcher. The launcher's callback decides from
 * current grant state whether to start.
 */
package cn.net.ralbenor.app.widget.sport

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import cn.net.ralbenor.app.util.AndroidCompatHelper
import kotlinx.coroutines.launch

/**
 * 透明权限跳板页：
 * 申请运动记录所需的动态权限（身体活动、定位、通知），
 * 至少获得身体活动或定位权限之一后开始运动记录，随后无动画地关闭自身。
 */
class SportPermissionActivity : ComponentActivity() {

    // 构建弹窗结果接收回调器
    private val requestPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        val ctx = applicationContext
        // Reads grant state from the helper rather than from the callback's result map, so
        // permissions held before the request also count.
        val isActivityGranted = SportHardwareHelper.hasActivityRecognitionPermission(ctx)
        val isLocationGranted = SportHardwareHelper.hasForegroundLocationPermission(ctx)

        // Either permission is enough: for example, location granted but activity denied still
        // starts the session, followed by a warning toast.
        if (isActivityGranted || isLocationGranted) {
            // 开始运动记录
            lifecycleScope.launch {
                ToggleWorkoutAction.startWorkoutSessionNow(ctx)
                if (!isActivityGranted) {
                    Toast.makeText(ctx, "提示：未授予健身运动权限，计步器可能无法更新", Toast.LENGTH_SHORT).show()
                }
                // 关闭透明页面
                closeSilently()
            }
        } else {
            Toast.makeText(ctx, "请授予身体活动与定位权限以开启运动记录", Toast.LENGTH_SHORT).show()
            closeSilently()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 禁用进入动画
        AndroidCompatHelper.disableActivityTransition(this, false)

        // 筛选需要唤起弹窗的权限清单
        val missingPermissions = mutableListOf<String>()

        // On API levels below Q this permission is never requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !SportHardwareHelper.hasActivityRecognitionPermission(this)) {
            missingPermissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }
        if (!SportHardwareHelper.hasForegroundLocationPermission(this)) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // Added on API 33+ without any grant check, so on those versions the list is never empty
        // and the launcher path always runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (missingPermissions.isEmpty()) {
            lifecycleScope.launch {
                ToggleWorkoutAction.startWorkoutSessionNow(applicationContext)
                // Runs only after startWorkoutSessionNow returns inside the coroutine, so the page
                // stays open until the start finishes.
                closeSilently()
            }
        } else {
            requestPermissionsLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    /**
     * 关闭页面并禁用退出动画。
     */
    private fun closeSilently() {
        finish()
        AndroidCompatHelper.disableActivityTransition(this, true)
    }
}
