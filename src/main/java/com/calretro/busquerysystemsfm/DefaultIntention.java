/*
 * Builds a default intention list: for the nearest-bus or nearby-stop key it adds the key and a
 * Chinese phrase template whose @@route, @@time and @@station markers stand for values to fill in,
 * then always appends extraInfo.
 */
package com.calretro.busquerysystemsfm;

import java.util.ArrayList;

public class DefaultIntention {
    public static final String DefaultNearestBus = "NearestBus";
    public static final String DefaultNearStop = "NearStop";

    /**
     * Any other currentAddr gives a one-element list holding only extraInfo, and a null
     * currentAddr throws.
     */
    public static ArrayList<String> getDefautIntention(String extraInfo, String currentAddr) {
        ArrayList<String> defaultResult = new ArrayList<String>();
        if (currentAddr.equals(DefaultNearestBus)) {
            defaultResult.add(currentAddr);
            String phrase = "最近一班到站公車是@@route約@@time後抵達@@station";
            defaultResult.add(phrase);
        } else if (currentAddr.equals(DefaultNearStop)) {
            defaultResult.add(currentAddr);
            String phrase = "附近的公車站牌有@@station";
            defaultResult.add(phrase);
        }
        defaultResult.add(extraInfo);
        return defaultResult;
    }

}
