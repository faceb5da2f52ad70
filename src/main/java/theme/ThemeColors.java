/*
 * Holds two colour sets, one per theme, built once by init from the text and text_dark resources.
 * Each set carries both themes' full and muted colours, so only the theme-dependent fields differ
 * between them. getInstance picks a set by reading the setting on every call, and the hex and CSS
 * helpers format colours as strings.
 */
package theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.valrebex.R;
import com.valrebex.Settings;

/**
 * The app's light and dark text colours. The light and dark fields hold both sets; the single
 * colours (unread/read titles, relative dates) follow the theme chosen in Settings, read again on
 * each getInstance call. init must run first (MainApp.onCreate).
 */
public class ThemeColors {

    /**
     * Stored as the application context, so holding it statically does not keep an activity alive.
     */
    private static Context appContext;
    private static ThemeColors lightColors;
    private static ThemeColors darkColors;

    public final int lightText;
    public final int lightReadText;
    public final int darkText;
    public final int darkReadText;

    public final int lightColor;
    public final int lightMutedColor;
    public final int darkColor;
    public final int darkMutedColor;

    /** Colours of the theme in use. */
    public final int unreadColor;
    public final int readColor;
    public final int relativeDateTextColor;

    private ThemeColors(int lightText, int darkText, boolean darkTheme) {
        this.lightText = lightText;
        this.darkText = darkText;
        // Read and muted text is the same colour at half opacity.
        this.lightReadText = mute(lightText);
        this.darkReadText = mute(darkText);
        this.lightColor = lightText;
        this.lightMutedColor = lightReadText;
        this.darkColor = darkText;
        this.darkMutedColor = darkReadText;
        // These three fields are the only ones that differ between the two sets.
        this.unreadColor = darkTheme ? darkText : lightText;
        this.readColor = darkTheme ? darkReadText : lightReadText;
        this.relativeDateTextColor = readColor;
    }

    private static int mute(int color) {
        return (color & 0x00FFFFFF) | 0x80000000;
    }

    /**
     * Reads the text colours from the resources. Called once from MainApp.onCreate.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        int light = ContextCompat.getColor(appContext, R.color.text);
        int dark = ContextCompat.getColor(appContext, R.color.text_dark);
        // Both sets get the same two resource colours; only the darkTheme flag differs.
        lightColors = new ThemeColors(light, dark, false);
        darkColors = new ThemeColors(light, dark, true);
    }

    /**
     * The colour set of the theme chosen now in Settings.
     */
    public static synchronized ThemeColors getInstance() {
        // Because the setting is read on every call, a theme change takes effect on the next call
        // without running init again.
        return Settings.isDarkTheme(appContext) ? darkColors : lightColors;
    }

    public static ThemeColors current() {
        return getInstance();
    }

    /** CSS colour "#rrggbb" of light-theme text. */
    public String lightHex() {
        return toHex(lightText);
    }

    /** CSS colour "#rrggbb" of dark-theme text. */
    public String darkHex() {
        return toHex(darkText);
    }

    /** CSS colours for article titles. */
    public String lightUnreadColor() {
        return toCss(lightText);
    }

    public String lightReadColor() {
        return toCss(lightReadText);
    }

    public String darkUnreadColor() {
        return toCss(darkText);
    }

    public String darkReadColor() {
        return toCss(darkReadText);
    }

    private static String toHex(int color) {
        // The mask drops the alpha, so a colour and its muted form give the same hex.
        return String.format("#%06x", color & 0x00FFFFFF);
    }

    /**
     * Example: 0x80222222 gives rgba(34,34,34,0.50). The unsigned shift keeps the alpha free of
     * sign extension, and Locale.US keeps the decimal separator a dot.
     */
    private static String toCss(int color) {
        // CSS rgba takes the alpha as a fraction.
        return "rgba(" + ((color >> 16) & 0xFF) + "," + ((color >> 8) & 0xFF) + "," + (color & 0xFF) + ","
                + String.format(java.util.Locale.US, "%.2f", ((color >>> 24) & 0xFF) / 255f) + ")";
    }
}
