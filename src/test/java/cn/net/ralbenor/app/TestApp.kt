package cn.net.ralbenor.app

import android.app.Application
import androidx.work.testing.WorkManagerTestInitHelper

/** Robolectric installs no manifest <provider>s, so androidx.startup never initializes WorkManager: do it here. */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
    }
}
