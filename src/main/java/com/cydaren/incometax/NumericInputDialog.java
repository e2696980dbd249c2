/*
 * Shows a calculator-style dialog for entering one amount, with the expression kept as text in
 * txtAmount. Digit keys append to that text only if MathEval can still evaluate the result.
 * Operator keys are appended after a non-operator character. "=" replaces the expression with its
 * formatted value. OK evaluates, hands the number to the listener if one is set, and dismisses.
 * The constructor must find the title and amount views before setTitle and setAmount write to
 * them, then it walks the layout to attach one shared click listener.
 */
package com.cydaren.incometax;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumericInputDialog extends Dialog {
    public static final DecimalFormat editFormatter = new DecimalFormat("####.##");
    // Formats with a decimal point in every locale, as the keys and MathEval use.
    public DecimalFormat formatter = new DecimalFormat("####.##", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Used both to test partial input in verifyInput and to compute results in evaluate.
     */
    private MathEval evaluator = new MathEval();
    private TextView txtTitle;
    private String mTitle = "";
    private TextView txtAmount;
    private OnResultListener mOnResult;
    private Context mContext;

    public NumericInputDialog(@NonNull Context context, String title, double currentAmount) {
        super(context);
        mContext = context;
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.numeric_input);
        this.txtTitle = findViewById(R.id.txtTitle);
        this.txtAmount = findViewById(R.id.txtValue);
        // An empty title is replaced by a default prompt; a null title throws here.
        setTitle(title.isEmpty() ? "Please enter number" : title);

        setAmount(currentAmount);

        LinearLayout numInput = findViewById(R.id.numInputDlg);

        // Every Button and ImageButton found under numInputDlg, however deeply nested, gets
        // buttonClicked.
        setupButtons(numInput);
    }

    private void addDigit(char digit) {
        String curText = txtAmount.getText().toString();
        String val = curText + digit;
        // A key press that would leave the text unevaluable is ignored and the text is kept.
        if (verifyInput(val)) {
            txtAmount.setText(val);
        }
    }

    private void addOperator(char op) {
        String curText = txtAmount.getText().toString();
        // An expression cannot start with an operator.
        if (TextUtils.isEmpty(curText)) {
            return;
        }
        char ch = curText.charAt(curText.length() - 1);
        // A second operator in a row is ignored rather than replacing the first: "5+" followed by
        // × stays "5+".
        if (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '×' || ch == '÷') {
            return;
        }
        // A trailing dot is closed with a zero, so "5." followed by + becomes "5.0+".
        if (ch == '.') {
            curText += "0";
        }
        txtAmount.setText(curText + op);
    }

    /**
     * Returns false and leaves the text as it is if evaluation throws; empty text counts as 0,
     * which setAmount shows as blank.
     */
    private boolean evaluate() {
        try {
            String s = getEditText();

            if (!TextUtils.isEmpty(s)) {
                setAmount(evaluator.evaluate(s));
            } else {
                setAmount(0d);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private String getEditText() {
        return txtAmount.getText().toString().replace(",", "");
    }

    private void removeDigit() {
        String curText = txtAmount.getText().toString();
        // A single remaining character is cleared as well as an empty field.
        if (TextUtils.isEmpty(curText) || curText.length() == 1) {
            txtAmount.setText("");
        } else if (curText.contains(".")) {
            String val = curText.substring(0, curText.length() - 1);
            txtAmount.setText(val);
        } else if (!TextUtils.isEmpty(curText)) {
            String val = getEditText().substring(0, getEditText().length() - 1);
            txtAmount.setText(val);
        } else
            Toast.makeText(getContext(), "Text is not empty", Toast.LENGTH_SHORT).show();
    }

    /**
     * One listener serves every key and dispatches on the view id.
     */
    private View.OnClickListener buttonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBackSp:
                    removeDigit();
                    break;
                case R.id.btnDot:
                    addDigit('.');
                    break;
                case R.id.btnDiv:
                    addOperator('÷');
                    break;
                case R.id.btnPlus:
                    addOperator('+');
                    break;
                case R.id.btnMinus:
                    addOperator('-');
                    break;
                case R.id.btnMul:
                    addOperator('×');
                    break;
                case R.id.btnEqual:
                    evaluate();
                    break;
                case R.id.btnClear:
                    txtAmount.setText("");
                    break;
                case R.id.btnOK:
                    // Without a listener, OK dismisses without evaluating; with one, a failed
                    // evaluation keeps the dialog open.
                    if (mOnResult != null) {
                        if (!evaluate()) {
                            return;
                        }
                        // After evaluate the text holds a plain number, so getAmount can parse it.
                        mOnResult.onResult(getAmount());
                    }
                    dismiss();
                    break;
                default:
                    // Digit keys are handled in a nested switch; ids that match no case do
                    // nothing.
                    switch (view.getId()) {
                        case R.id.b0:
                            addDigit('0');
                            break;
                        case R.id.b1:
                            addDigit('1');
                            break;
                        case R.id.b2:
                            addDigit('2');
                            break;
                        case R.id.b3:
                            addDigit('3');
                            break;
                        case R.id.b4:
                            addDigit('4');
                            break;
                        case R.id.b5:
                            addDigit('5');
                            break;
                        case R.id.b6:
                            addDigit('6');
                            break;
                        case R.id.b7:
                            addDigit('7');
                            break;
                        case R.id.b8:
                            addDigit('8');
                            break;
                        case R.id.b9:
                            addDigit('9');
                            break;
                    }
            }
        }
    };

    /**
     * The value is thrown away: only whether evaluation throws matters.
     */
    private boolean verifyInput(String val) {
        try {
            evaluator.evaluate(val);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public double getAmount() {
        String amt = getEditText();
        // Parses the text directly, so text still holding an operator, such as "5+3", throws
        // NumberFormatException; call it after evaluate.
        return TextUtils.isEmpty(amt)? 0 : Double.valueOf(amt);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setAmount(double amount) {
        // Zero is shown as an empty field; a formatting exception is swallowed and the previous
        // text stays.
        if (amount != 0d) {
            try {
                txtAmount.setText(formatter.format(amount));
            } catch (Exception e) {
            }
        } else
            txtAmount.setText("");
    }

    public void setNumericFormat(String newPattern) {
        // Changes only the pattern of this dialog's US-symbol formatter, which later setAmount
        // calls use.
        formatter.applyPattern(newPattern);
    }

    public void setOnResultListener(OnResultListener listener) {
        mOnResult = listener;
    }

    /**
     * A trailing "." or ".0" would be lost by parsing and formatting, so they are appended to the
     * current text instead. Other text is parsed and reformatted, and empty text changes nothing.
     */
    public void setText(String inputText) {
        String valueText = inputText.replace(",", "");
        if (inputText.endsWith(".")) {
            txtAmount.setText(txtAmount.getText() + ".");
        } else if (inputText.endsWith(".0")) {
            txtAmount.setText(txtAmount.getText() + ".0");
        } else if (!TextUtils.isEmpty(valueText))
            setAmount(Double.valueOf(valueText));
    }

    public void setTitle(String title) {
        mTitle = title;
        txtTitle.setText(title);
    }

    /*
    Adding listeners to each button
     */
    public void setupButtons(ViewGroup root) {
        // Search within all of this layouts child views.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            // Children are visited from last to first, and child groups are handled depth-first
            // before the loop moves on.
            View view = root.getChildAt(i);

            if (view instanceof ViewGroup)
                setupButtons((ViewGroup) view);
            else if (view != null && (view instanceof Button || view instanceof ImageButton)) {
                view.setOnClickListener(buttonClicked);
                if (view instanceof Button)
                    ((Button) view).setTransformationMethod(null);
            }
        }
    }

    /**
     * Receives the evaluated amount when OK is pressed.
     */
    public interface OnResultListener {
        void onResult(double amount);
    }
}
