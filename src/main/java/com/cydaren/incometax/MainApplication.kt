/*
 * Application entry point. On process start it enables the platform extensions and then configures
 * the app lock to use CustomPinActivity.
 */
package com.cydaren.incometax

import androidx.multidex.MultiDexApplication
import platform.Platform
import platformext.PlatformExtensions

class MainApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        PlatformExtensions.forPlatform(Platform.instance).setEnabled(true)

        // These settings go onto the shared instance that AppLockManager.getInstance() returns,
        // which is the same lock the rest of the app reads.
        AppLockManager.getInstance().apply {
            // Initialize LockManager
            enableAppLock(this@MainApplication, CustomPinActivity::class.java)

            appLock.logoId = R.mipmap.ic_launcher
            appLock.setShouldShowForgot(false)
            appLock.setFingerprintAuthEnabled(true)
            appLock.setOnlyBackgroundTimeout(true)
            appLock.timeout = 2 * 20 * 1000L // 40 seconds
        }

    }
}
