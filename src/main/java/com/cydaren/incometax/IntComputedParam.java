package com.cydaren.incometax;

/**
 * Holds a money value that is set only in code: text input is discarded, and a zero value shows as
 * an empty edit field.
 */
public class IntComputedParam extends MoneyParam {
    private int intValue = 0;

    public IntComputedParam(String id, String name, String description) {
        super(id, name,description);
    }

    public String getEditText() {
        return getValue() != null && !getValue().equals(Double.valueOf(0d)) ? MoneyParam.editFormatter.format(getValue()) : "";
    }

    @Override
    public void setText(String value) {
        // do not set text
    }

}
