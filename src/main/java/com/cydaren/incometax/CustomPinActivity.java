/*
 * Shows a PIN lock screen on top of lollipin's AppLockActivity that asks for a four-digit code.
 * Once the base screen is created, it recolours the keypad: the PIN area's parent gets the primary
 * colour, and the step text and digit labels turn white. It also swaps in a backspace icon for the
 * clear key. The three callback hooks have empty bodies, so they add nothing to what the base
 * class does.
 */
package com.cydaren.incometax;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

public class CustomPinActivity extends AppLockActivity {
    /**
     * Left empty, so the forgot action triggers nothing in this subclass.
     */
    @Override
    public void showForgotDialog() {

    }

    /**
     * Failed attempts get no handling here beyond the base class.
     */
    @Override
    public void onPinFailure(int attempts) {

    }

    @Override
    public void onPinSuccess(int attempts) {

    }

    @Override
    public int getPinLength() {
        // Fixed at four digits for both setting and checking a PIN.
        return 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while finding or styling the keypad views is caught and logged, so the
        // screen still opens with its default look.
        try {
            ViewParent v = mPinCodeRoundView.getParent();
            // Styling runs only when the round view's parent is a View; otherwise none of the
            // colours or the icon are changed.
            if (v instanceof View) {
                ((View) v).setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
                mStepTextView.setTextColor(Color.WHITE);
                setButtonTextColor(R.id.pin_code_button_0);
                setButtonTextColor(R.id.pin_code_button_1);
                setButtonTextColor(R.id.pin_code_button_2);
                setButtonTextColor(R.id.pin_code_button_3);
                setButtonTextColor(R.id.pin_code_button_4);
                setButtonTextColor(R.id.pin_code_button_5);
                setButtonTextColor(R.id.pin_code_button_6);
                setButtonTextColor(R.id.pin_code_button_7);
                setButtonTextColor(R.id.pin_code_button_8);
                setButtonTextColor(R.id.pin_code_button_9);
                // The clear key shows an image rather than text, so it gets a drawable instead of
                // a text colour.
                View viewByIdBackspace = mKeyboardView.findViewById(R.id.pin_code_button_clear);
                ImageView imgBackspace = viewByIdBackspace.findViewById(R.id.keyboard_button_imageview);
                imgBackspace.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_backspace_24));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Looks up the key inside the keyboard view, then the key's inner label, and makes the label
     * white.
     */
    private void setButtonTextColor(int btnId) {
        View button = mKeyboardView.findViewById(btnId);
        TextView buttonText = button.findViewById(R.id.keyboard_button_textview);
        buttonText.setTextColor(Color.WHITE);
    }
}
