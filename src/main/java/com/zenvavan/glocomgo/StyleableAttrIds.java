package com.zenvavan.glocomgo;

/**
 * Int arrays of styleable attribute ids.
 */
public final class StyleableAttrIds {

    /**
     * Element order fixes the index used to read each attribute from a typed array. Inserting or
     * reordering ids shifts every later index.
     */
    public static final int[] attrIdsA = {
        2130968767,
        2130969287,
        2130969304,
        2130969409,
        2130969410,
        2130969411,
        2130969412
    };

    public static final int[] attrIdsB = {
        2130968828,
        2130968829,
        2130968830
    };


    public static final int[] attrIdsC = {
        2130968932,
        2130969464,
        2130969475
    };

    public static final int[] attrIdsD = {
        2130969075,
        2130969076,
        2130969077,
        2130969078,
        2130969079,
        2130969080,
        2130969081
    };

    public static final int[] attrIdsE = {
        2130969141,
        2130969142,
        2130969143,
        2130969144
    };

    public static final int[] attrIdsF = {
        2130969456,
        2130969457
    };

}
