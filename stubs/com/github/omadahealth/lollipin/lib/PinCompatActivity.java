package com.github.omadahealth.lollipin.lib;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * Stand-in for Lollipin's PinCompatActivity, which no registry serves: an activity that opens the
 * lock screen when it comes back after the lock timeout while a passcode is set.
 */
public class PinCompatActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null && appLock.shouldLockScreen()) {
            Intent intent = new Intent(this, appLock.getActivityClass());
            intent.putExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
            startActivity(intent);
        }
    }
}
