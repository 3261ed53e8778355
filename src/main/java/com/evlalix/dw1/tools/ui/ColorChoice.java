/*
 * A fixed palette of sixteen colours, each pairing an index, an English key, a localized label
 * from Toolbox and an AWT Color. The private constructor is called only by the static constants,
 * which VALUES lists in index order, so fromIndex reads the array directly while fromKey scans it.
 * Equality and hashing rest on the index alone.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.Color;

public class ColorChoice {

    public static final ColorChoice BLACK = new ColorChoice(0, "black", Toolbox.getString("BLACK"), new Color(0x000000));
    public static final ColorChoice DARK_GRAY = new ColorChoice(1, "dark gray", Toolbox.getString("DARK_GRAY"), new Color(0x404040));
    public static final ColorChoice GRAY = new ColorChoice(2, "gray", Toolbox.getString("GRAY"), new Color(0x808080));
    public static final ColorChoice LIGHT_GRAY = new ColorChoice(3, "light gray", Toolbox.getString("LIGHT_GRAY"), new Color(0xc0c0c0));
    public static final ColorChoice LIGHT_BROWN = new ColorChoice(4, "light brown", Toolbox.getString("LIGHT_BROWN"), new Color(0x90713a));
    public static final ColorChoice BROWN = new ColorChoice(5, "brown", Toolbox.getString("BROWN"), new Color(0x562c05));
    /**
     * Leading zero digits are dropped from this literal, so it is the RGB value 0x006411;
     * Color(int) uses only the low 24 bits.
     */
    public static final ColorChoice DARK_GREEN = new ColorChoice(6, "dark green", Toolbox.getString("DARK_GREEN"), new Color(0x6411));
    public static final ColorChoice GREEN = new ColorChoice(7, "green", Toolbox.getString("GREEN"), new Color(0x1fb714));
    public static final ColorChoice LIGHT_BLUE = new ColorChoice(8, "light blue", Toolbox.getString("LIGHT_BLUE"), new Color(0x02abea));
    public static final ColorChoice BLUE = new ColorChoice(9, "blue", Toolbox.getString("BLUE"), new Color(0x00d4));
    public static final ColorChoice PURPLE = new ColorChoice(10, "purple", Toolbox.getString("PURPLE"), new Color(0x4600a5));
    public static final ColorChoice DARK_RED = new ColorChoice(11, "dark red", Toolbox.getString("DARK_RED"), new Color(0xa50806));
    public static final ColorChoice RED = new ColorChoice(12, "red", Toolbox.getString("RED"), new Color(0xdd0806));
    public static final ColorChoice PINK = new ColorChoice(13, "pink", Toolbox.getString("PINK"), new Color(0xf20884));
    public static final ColorChoice ORANGE = new ColorChoice(14, "orange", Toolbox.getString("ORANGE"), new Color(0xff6402));
    public static final ColorChoice YELLOW = new ColorChoice(15, "yellow", Toolbox.getString("YELLOW"), new Color(0xfcf305));

    /**
     * Each constant's position here must equal its index, because fromIndex uses the index as the
     * array position.
     */
    public static final ColorChoice[] VALUES = new ColorChoice[]{
            BLACK, DARK_GRAY, GRAY, LIGHT_GRAY,
            LIGHT_BROWN, BROWN, DARK_GREEN, GREEN,
            LIGHT_BLUE, BLUE, PURPLE, DARK_RED,
            RED, PINK, ORANGE, YELLOW
    };

    public final int index;
    public final String key;
    public final String label;
    public final Color color;

    /**
     * There is no range check: an index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
     */
    public static ColorChoice fromIndex(int index) {
        return VALUES[index];
    }

    /**
     * Linear, case-sensitive match on the English key, not the localized label; returns null when
     * nothing matches, including a null key, since equals(null) is false.
     */
    public static ColorChoice fromKey(String key) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].key.equals(key)) {
                return VALUES[i];
            }
        }
        return null;
    }

    private ColorChoice(int index, String key, String label, Color color) {
        this.index = index;
        this.key = key;
        this.label = label;
        this.color = color;
    }

    /**
     * Components that render items through toString show the localized label rather than the key.
     */
    public String toString() {
        return label;
    }

    /**
     * Two choices are equal exactly when their indices match, consistent with hashCode returning
     * that index.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ColorChoice)) {
            return false;
        }
        ColorChoice other = (ColorChoice) o;
        if (index != other.index) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return index;
    }

}
