/*
 * shouldLockScreen ties the two stores together: the passcode hash must be in the lollipin
 * preferences, and more than timeout milliseconds must have passed since setLastActiveMillis. As
 * lastActiveMillis starts at 0, a set passcode locks at the first check before that mark.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for Lollipin's AppLock, which no registry serves: keeps the passcode (hashed in the
 * app's preferences), the lock timeout, the logo and the flags, and tells when to lock.
 */
public class AppLock {
    public static final int ENABLE_PINLOCK = 0;
    public static final int CHANGE_PIN = 2;
    public static final int UNLOCK_PIN = 4;
    public static final String EXTRA_TYPE = "type";

    private static final String KEY_PASSCODE = "passcode";
    private final SharedPreferences prefs;
    private final Class<? extends AppLockActivity> activityClass;
    private int logoId;
    private boolean shouldShowForgot = true;
    private boolean fingerprintAuthEnabled;
    private boolean onlyBackgroundTimeout;
    private long timeout;
    private long lastActiveMillis;

    AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        this.prefs = context.getSharedPreferences("lollipin", Context.MODE_PRIVATE);
        this.activityClass = activityClass;
    }

    public Class<? extends AppLockActivity> getActivityClass() {
        return activityClass;
    }

    public int getLogoId() {
        return logoId;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public void setShouldShowForgot(boolean shouldShowForgot) {
        this.shouldShowForgot = shouldShowForgot;
    }

    public void setFingerprintAuthEnabled(boolean enabled) {
        this.fingerprintAuthEnabled = enabled;
    }

    public void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout) {
        this.onlyBackgroundTimeout = onlyBackgroundTimeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** A null passcode removes the lock. */
    public void setPasscode(String passcode) {
        if (passcode == null) prefs.edit().remove(KEY_PASSCODE).apply();
        else prefs.edit().putString(KEY_PASSCODE, hash(passcode)).apply();
    }

    public boolean isPasscodeSet() {
        return prefs.contains(KEY_PASSCODE);
    }

    public boolean checkPasscode(String passcode) {
        return hash(passcode).equals(prefs.getString(KEY_PASSCODE, null));
    }

    /** Marks the moment the app left the foreground; the timeout counts from there. */
    public void setLastActiveMillis() {
        lastActiveMillis = System.currentTimeMillis();
    }

    public boolean shouldLockScreen() {
        return isPasscodeSet() && System.currentTimeMillis() - lastActiveMillis > timeout;
    }

    private static String hash(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
