/*
 * Shows a Compose dialog for choosing the current or target location inside a transparent activity
 * with adaptive dialog width. The intent action picks the mode. A new intent to the running
 * activity changes Compose state instead of recreating the screen, so the dialog can react in
 * place.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.net.ralbenor.app.util.AndroidCompatHelper

/**
 * 以对话框形式展示目标位置配置的 Activity。
 */
class TargetLocationConfigActivity : ComponentActivity() {

    companion object {
        const val ACTION_OPEN_CURRENT = "cn.net.ralbenor.app.widget.sport.ACTION_OPEN_CURRENT"
        const val ACTION_OPEN_TARGET = "cn.net.ralbenor.app.widget.sport.ACTION_OPEN_TARGET"
    }

    /**
     * This is Compose state, so assigning it recomposes the dialog with the new mode.
     */
    private var requestedActionState by mutableStateOf(ACTION_OPEN_TARGET)
    /**
     * This counter rises on every new intent, so even the same action sent twice reaches the
     * dialog as a distinct launch.
     */
    private var launchNonceState by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing action falls back to the target mode.
        requestedActionState = intent?.action ?: ACTION_OPEN_TARGET
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        AndroidCompatHelper.applyAdaptiveDialogWidth(this, 0.94f, 580f)

        // The stored snapshot is read only here. onNewIntent does not reload it.
        val initial = SportWidgetStore.loadSnapshot(applicationContext)
        setContent {
            MaterialTheme {
                TargetLocationFreeMapDialog(
                    initialSnapshot = initial,
                    requestedAction = requestedActionState,
                    launchNonce = launchNonceState,
                    onDismiss = { finish() },
                )
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AndroidCompatHelper.applyAdaptiveDialogWidth(this, 0.94f, 580f)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent means a later call to getIntent returns this newest one.
        setIntent(intent)
        requestedActionState = intent.action ?: ACTION_OPEN_TARGET
        launchNonceState += 1
    }
}
