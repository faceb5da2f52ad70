/*
 * Holds a single integer constant, set once in the static initializer.
 */
package app.resources;

public final class ResourceIds {

    public static final int valueId;

    static {
        valueId = 2131689514;
    }
}
