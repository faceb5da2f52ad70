/*
 * An immutable pair of integer width and height values, fixed at construction.
 */
package app.feeds;

public class Size {
    final public int width;
    final public int height;

    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
