/*
 * Holds three integer constants, each assigned exactly once in the static initializer and never
 * changed afterward.
 */
package app.attrs;

public final class AttributeIds {

    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;

    static {
        firstId = 2130968619;
        secondId = 2130968829;
        thirdId = 2130968955;
    }
}
