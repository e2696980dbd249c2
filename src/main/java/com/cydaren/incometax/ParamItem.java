/*
 * Holds one named input or result item with an id, name, description, typed value, bit flags and
 * an input-kind code. A null value counts as empty. The text methods turn the value into a string
 * and back; subclasses such as MoneyParam override them to format and parse their own type. The
 * id's first letter decides whether the item is an income, deduction or result item. isReadOnly
 * tests the flags against ParamFlag.
 */
package com.cydaren.incometax;

public class ParamItem<T> {
    private String id;
    private String name;
    private String description;
    private T value;
    private int flags;

    /**
     * Holds a MoneyParam.ParamInput code that subclasses read, as getInputType does.
     */
    protected int input;

    /**
     * Stored only and never copied into value by these constructors.
     */
    public T defaultValue;

    public ParamItem(String id, String name, String description) {
        // Starts with a null value, so isEmpty is true until a value is set.
        this(id, name, description, null, 0, 0);
    }

    public ParamItem(String id, String name, String description, int flags, int input) {
        this(id, name, description, null, flags, input);
    }

    public ParamItem(String id, String name, String description, T value, int flags, int input) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.value = value;
        this.flags = flags;
        this.input = input;
    }

    public String getDescription() {
        return description;
    }

    public String getEditText() {
        // Same as the display text unless a subclass overrides it.
        return getText();
    }

    public int getFlags() {
        return flags;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getParamType(){
        // Type is taken from the first letter of the id
        if (id.startsWith("I"))
            return TaxCalculatorKt.ITEM_TYPE_INCOME;
        if (id.startsWith("D"))
            return TaxCalculatorKt.ITEM_TYPE_DEDUCT;
        if (id.startsWith("S"))
            return TaxCalculatorKt.ITEM_TYPE_RESULT;
        // Any other first letter, including lowercase, gives -1; a null id throws.
        return -1;
    }

    public String getText() {
        // A null value renders as an empty string rather than "null".
        if (value == null)
            return "";
        return value.toString();
    }

    public T getValue() {
        return value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    public boolean isReadOnly() {
        // Masks out the READONLY bit: flags 3 (READONLY | CHECKBOX) gives 3 & 1 = 1, so the item
        // is read-only.
        return (flags & ParamFlag.READONLY) == ParamFlag.READONLY;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String value) {
        // Generic erasure means this cast is not checked here: a String is stored even when T is
        // not String, and a ClassCastException appears only where the value is later used as T.
        this.value = (T) value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return getText();
    }

    /**
     * Passes the item's position together with the changed item.
     */
    public interface OnParamChangeListener {
        void onParamChange(int index, ParamItem param);
    }

    public void setValue(ParamItem<T> item) {
        // Copies only the value; id, name, description and flags stay unchanged.
        value = item.value;
    }
}
