/*
 * Holds a value that can be taken once: the first consume() returns it, and every later call
 * returns null.
 */
package com.zenvavan.glocomgo.utils;

public final class ConsumableValue<T> {
    
    private final T value;
    
    private boolean consumed;

    public ConsumableValue(T value) {
        this.value = value;
    }

    public final T consume() {
        if (consumed) {
            return null;
        } else {
            consumed = true;
            return value;
        }
    }
}
