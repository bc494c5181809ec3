/*
 * Holds two fixed arrays of five and four int values; the arrays are final, but their elements can
 * still be changed.
 */
package com.melvirex.dragonoverseer;

//drawable resource ids
public final class ResourceIds {
    public static final int[] iconSetA = {
            2130837643,
            2130837693,
            2130837697,
            2130837713,
            2130837718
    };

    public static final int[] iconSetB = {
            2130837704,
            2130837705,
            2130837706,
            2130837707
    };

}
