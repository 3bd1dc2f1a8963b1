/*
 * Enumerations of the gear kinds and the gear parameter names used to describe popup pages.
 */
package com.ralvevia.gearpack;

public class gearProperty {
    public static final String TAG = "gearProperty";

    public static enum GearType {
        None, Row, Button, Image, List, ListItem, Text, Label, AdBanner, NativeAd, Carousel, Map, Count;
    }

    /**
     * Constants are lowercase, so name() returns exactly these spellings; none has ordinal 0.
     */
    public static enum GearParam {
        none,
        id, type, bg, x, y, width, height, margin, padding, weight,
        orientation, valign, halign, imagefile, imagescale, fontname, fontsize, text, textcolor, btnicon, btnup, btndown,
        effect, path, datasource, datarow, visible, disabled, tag, appearance, child,
        gridrow, order, scroll, cornerradius;
    }
}
