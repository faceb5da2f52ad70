/*
 * Sets one text color on any number of text views. The color comes from the shared ThemeColors
 * instance, choosing the dark or light theme and, when requested, its muted variant.
 */
package app.feeds;

import android.widget.TextView;

import theme.ThemeColors;

public class TextColors {
    public static void applyTextColors(final boolean darkTheme, final boolean muted, final TextView ... textViews) {
        final int color;

        if (darkTheme) {
            final ThemeColors themeColors = ThemeColors.getInstance();
            color = muted ? themeColors.darkMutedColor : themeColors.darkColor;
        } else {
            final ThemeColors themeColors = ThemeColors.getInstance();
            color = muted ? themeColors.lightMutedColor : themeColors.lightColor;
        }

        // When no views are passed, the varargs array is empty and nothing changes.
        for (final TextView textView : textViews) {
            textView.setTextColor(color);
        }
    }
}
