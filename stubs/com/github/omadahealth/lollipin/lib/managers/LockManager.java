package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

/**
 * Stand-in for Lollipin's LockManager (com.github.omadahealth.lollipin), which no registry
 * serves: the one app-wide holder of the AppLock that enableAppLock sets up.
 */
public class LockManager<T extends AppLockActivity> {
    private static LockManager<?> instance;
    private AppLock appLock;

    public static LockManager getInstance() {
        if (instance == null) instance = new LockManager<>();
        return instance;
    }

    /** Registers the lock screen activity; the app is locked only once a passcode is set. */
    public void enableAppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        appLock = new AppLock(context.getApplicationContext(), activityClass);
    }

    public AppLock getAppLock() {
        return appLock;
    }
}
