package com.jacob.com;

/**
 * Stand-in for JACOB's Variant: a value passed to or returned from a COM member. Values that are
 * not plain data (numbers, text, booleans) are COM objects, read with toDispatch().
 */
public class Variant {

    final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean getBoolean() {
        return (Boolean) value;
    }

    public int getInt() {
        return ((Number) value).intValue();
    }

    public String getString() {
        return (String) value;
    }

    public Dispatch toDispatch() {
        return value instanceof Dispatch ? (Dispatch) value : new Dispatch(value);
    }
}
