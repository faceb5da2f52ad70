/*
 * Reads the dark-theme setting on each call and takes both colours from ThemeColors, so the
 * spinner contrasts with its circle in either theme.
 */
package theme;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valrebex.Settings;

/**
 * Colours a pull-to-refresh indicator for the theme chosen in Settings: the spinner in the
 * theme's text colour on a background of the opposite theme's text colour.
 */
public class SwipeRefreshStyler {

    public static void style(Context context, SwipeRefreshLayout swipeRefresh) {
        // Only lightText and darkText are used, and they are the same in both colour sets.
        ThemeColors colors = ThemeColors.getInstance();
        if (Settings.isDarkTheme(context)) {
            swipeRefresh.setColorSchemeColors(colors.darkText);
            swipeRefresh.setProgressBackgroundColorSchemeColor(colors.lightText);
        } else {
            swipeRefresh.setColorSchemeColors(colors.lightText);
            swipeRefresh.setProgressBackgroundColorSchemeColor(colors.darkText);
        }
    }
}
