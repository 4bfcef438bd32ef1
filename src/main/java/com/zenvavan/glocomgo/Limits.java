/*
 * Holds two boxed Integer constants, maxRetries set to 4 and maxItems set to 10.
 */
package com.zenvavan.glocomgo;

public final class Limits {

    public static final Integer maxRetries = 4;

    public static final Integer maxItems = 10;
}
