/*
 * Holds small integer mode and type constants and arrays of attribute ids grouped by widget kind.
 * No code in these files reads the arrays, so their meaning rests on the code that uses them.
 */
package resources;

public final class StyleableAttrs {
    /**
     * The mode values run 0 to 2 and the type values 0 to 1, with zero as the None value in each
     * group.
     */
    public static final int modeNone = 0;
    public static final int modeOne = 1;
    public static final int modeTwo = 2;
    public static final int typeNone = 0;
    public static final int typeOne = 1;

    public static final int[] SEEKBAR_ATTRS = new int[] {
        16843173, 16843551, 16844359, 2130968619, 2130968829
    };
    public static final int[] LAYOUT_ATTRS = new int[] {
        2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800
    };
    public static final int[] VIEW_ATTRS = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130968792, 2130968801, 2130968802, 2130968803, 2130969120
    };
    public static final int[] FRAME_ATTRS = new int[] { 16842755, 16842960, 16842961 };
    /**
     * Holds the first and third ids of FRAME_ATTRS.
     */
    public static final int[] FRAME_SHORT_ATTRS = new int[] { 16842755, 16842961 };
    public static final int[] TEXT_ATTRS = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };
    /**
     * Its first id is also the first id of SEEKBAR_ATTRS.
     */
    public static final int[] GROUP_ATTRS = new int[] { 16843173, 16844052 };
}
