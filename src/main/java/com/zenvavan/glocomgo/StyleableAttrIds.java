/*
 * Groups attribute ids into fixed int arrays. The first three list ids by their names, while
 * attrIdsD, attrIdsE and attrIdsF hold literal ids of seven, four and two entries, each entry one
 * more than the entry before it.
 */
package com.zenvavan.glocomgo;

import com.telcoswitch.callswitchcommunicator6.R;

/**
 * Int arrays of styleable attribute ids.
 */
public final class StyleableAttrIds {

    /**
     * Code that reads these values by position depends on this exact order of the seven entries.
     */
    public static final int[] circleProgressBar = {
        R.attr.cpb_progress,
        R.attr.cpb_max,
        R.attr.cpb_min,
        R.attr.cpb_strokeWidth,
        R.attr.cpb_drawableColor,
        R.attr.cpb_centerColor,
        R.attr.cpb_color
    };

    public static final int[] contactIconView = {
        R.attr.aspectRatio,
        R.attr.aspectRatioEnabled,
        R.attr.dominantMeasurement
    };


    public static final int[] dialpad = {
        R.attr.compact,
        R.attr.addNumberEnabled,
        R.attr.sendSmsEnabled
    };

    /**
     * Literal ids here are consecutive, so inserting or removing one shifts the positions of every
     * id after it.
     */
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
