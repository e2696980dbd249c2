package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.R;

/**
 * Stand-in for Lollipin's AppLockActivity, which no registry serves: the PIN keypad screen. The
 * intent's "type" says what it does: ENABLE_PINLOCK asks for a new PIN twice, CHANGE_PIN asks for
 * the current one first, UNLOCK_PIN asks for the current one and leaves the app on Back.
 */
public abstract class AppLockActivity extends AppCompatActivity {
    public static final String TAG = "AppLockActivity";
    private static final int[] DIGIT_KEYS = {R.id.pin_code_button_0, R.id.pin_code_button_1,
            R.id.pin_code_button_2, R.id.pin_code_button_3, R.id.pin_code_button_4,
            R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7,
            R.id.pin_code_button_8, R.id.pin_code_button_9};

    protected TextView mStepTextView;
    protected TextView mPinCodeRoundView;
    protected View mKeyboardView;

    private AppLock appLock;
    private int type;
    private String pinCode = "";
    private String newPinCode;
    private int attempts;

    /**
     * Nothing in this stub calls showForgotDialog, unlike Lollipin, whose lock screen calls it
     * when the user taps its forgot-PIN text.
     */
    public abstract void showForgotDialog();

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);

    public abstract int getPinLength();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);
        appLock = LockManager.getInstance().getAppLock();
        type = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        mStepTextView = findViewById(R.id.pin_code_step_textview);
        mPinCodeRoundView = findViewById(R.id.pin_code_round_view);
        mKeyboardView = findViewById(R.id.pin_code_keyboard_view);
        ((ImageView) findViewById(R.id.pin_code_logo_imageview)).setImageResource(appLock.getLogoId());
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            String digit = String.valueOf(i);
            View key = mKeyboardView.findViewById(DIGIT_KEYS[i]);
            ((TextView) key.findViewById(R.id.keyboard_button_textview)).setText(digit);
            key.setOnClickListener(v -> onDigit(digit));
        }
        mKeyboardView.findViewById(R.id.pin_code_button_clear).setOnClickListener(v -> {
            if (!pinCode.isEmpty()) setPinCode(pinCode.substring(0, pinCode.length() - 1));
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (type == AppLock.UNLOCK_PIN) finishAffinity();
                else finish();
            }
        });
        showStep();
    }

    private void onDigit(String digit) {
        setPinCode(pinCode + digit);
        if (pinCode.length() < getPinLength()) return;
        String entered = pinCode;
        setPinCode("");
        if (type == AppLock.ENABLE_PINLOCK) {
            if (newPinCode == null) {
                newPinCode = entered;
            } else if (newPinCode.equals(entered)) {
                appLock.setPasscode(entered);
                succeed();
            } else {
                newPinCode = null;
                onPinFailure(++attempts);
            }
        } else if (appLock.checkPasscode(entered)) {
            if (type == AppLock.CHANGE_PIN) type = AppLock.ENABLE_PINLOCK;
            else succeed();
        } else {
            onPinFailure(++attempts);
        }
        showStep();
    }

    private void succeed() {
        appLock.setLastActiveMillis();
        onPinSuccess(attempts);
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void setPinCode(String pinCode) {
        this.pinCode = pinCode;
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < getPinLength(); i++) dots.append(i < pinCode.length() ? '●' : '○');
        mPinCodeRoundView.setText(dots);
    }

    private void showStep() {
        int step;
        if (type == AppLock.CHANGE_PIN) step = R.string.pin_code_step_change;
        else if (type == AppLock.UNLOCK_PIN) step = R.string.pin_code_step_unlock;
        else step = newPinCode == null ? R.string.pin_code_step_create : R.string.pin_code_step_enable_confirm;
        mStepTextView.setText(step);
        setPinCode(pinCode);
    }
}
