/*
 * Holds a money amount as a Double, with min and max bounds, a rate and an input kind. The value
 * turns into text two ways: unformatted text for editing, where zero becomes empty, and grouped
 * text with two decimals for display. setText does the reverse, parsing typed text after removing
 * commas. getInputType offers quantity or checkbox entry only when the rate is positive.
 */
package com.cydaren.incometax;

import android.text.TextUtils;

import java.text.DecimalFormat;

public class MoneyParam extends ParamItem<Double> {
    public double min;
    public double max;
    public double rate = 0;
    /**
     * No grouping and at most two decimals: 1234.5 gives "1234.5". The display formatter gives
     * "1,234.50".
     */
    public static final DecimalFormat editFormatter = new DecimalFormat("####.##");
    public static final DecimalFormat displayFormatter = new DecimalFormat("#,##0.00");

    /**
     * Copies the fields the chained constructor takes, then rate and defaultValue, which it does
     * not.
     */
    public MoneyParam(MoneyParam src) {
        this(src.getId(), src.getName(), src.getDescription(), src.getValue(),
                src.getFlags(), src.min, src.max, src.input);
        rate = src.rate;
        defaultValue = src.defaultValue;
    }

    public MoneyParam(String id, String name, String description) {
        // The value starts at 0. min defaults to Double.MIN_VALUE, the smallest positive double,
        // and max to Double.MAX_VALUE.
        this(id, name, description, 0d, 0, Double.MIN_VALUE, Double.MAX_VALUE, ParamInput.AMOUNT);
    }

    public MoneyParam(String id, String name, String description, double value, int flags, double min, double max, int input) {
        super(id, name, description, value, flags, input);
        this.min = min;
        this.max = max;
    }

    public MoneyParam(String id, String name, String description, int flags) {
        this(id, name, description, 0d, flags, Double.MIN_VALUE, Double.MAX_VALUE, ParamInput.AMOUNT);
    }

    /**
     * The value still starts at 0; defaultValue is only stored and is not copied into the value.
     */
    public MoneyParam(String id, String name, String description, int flags, double min, double max, double defaultValue, double rate, int input) {
        this(id, name, description, 0d, flags, min, max, input);
        this.rate = rate;
        this.defaultValue = defaultValue;
    }

    public String getEditText() {
        // Zero shows as an empty field rather than "0".
        return getValue() != null && !getValue().equals(Double.valueOf(0d)) ? MoneyParam.editFormatter.format(getValue()) : "";
    }

    public int getInputType() {
        // The requested kind is kept only with a positive rate: QTY with rate 0 falls back to
        // AMOUNT.
        if (this.input == ParamInput.QTY && rate > 0)
            return ParamInput.QTY;
        if (this.input == ParamInput.CHECKBOX && rate > 0)
            return ParamInput.CHECKBOX;
        return ParamInput.AMOUNT;
    }

    public String getText() {
        // A null value displays as "0.00", while isEmpty treats it the same as zero.
        return getValue() == null ? "0.00" : MoneyParam.displayFormatter.format(getValue());
    }

    @Override
    public boolean isEmpty() {
        // The null check comes first, so unboxing for the zero comparison never sees null.
        return getValue() == null || getValue() == 0;
    }

    @Override
    public void setText(String value) {
        // "1,234.50" becomes "1234.50" and then 1234.5. Text that is still not numeric makes the
        // Double constructor throw NumberFormatException.
        String amt = value.replace(",", "");
        if (!TextUtils.isEmpty(amt))
            this.setValue(new Double(amt));
        else
            this.setValue(Double.valueOf(0l));
    }

    /**
     * Codes stored in ParamItem.input.
     */
    public interface ParamInput {
        int AMOUNT = 0;
        int QTY = 1;
        int CHECKBOX = 2;
    }
}
