/*
 * Supplies fixed gray tint colors for image views and applies them according to the app's
 * dark-theme setting, which is read from Settings through each view's application context. Tints
 * contrast with the theme: a dark theme gets the light gray and a light theme gets the near-black.
 * The single-view methods build a one-color ColorStateList and set it as the image tint. The
 * varargs methods just loop over them, so each view reads the setting again.
 */
package app.feeds;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.ImageView;

import com.valrebex.Settings;

public class TintColors {
    /**
     * This is the tint for light backgrounds; getTintList returns it when darkTheme is false.
     */
    public final static int darkColor = Color.parseColor("#171717");
    public final static int lightColor = Color.parseColor("#DCDCDC");
    public final static int mutedLightColor = Color.parseColor("#999999");
    public final static int mutedDarkColor = Color.parseColor("#666666");

    public static ColorStateList getTintList(final boolean darkTheme) {
        // The list holds a single color, so pressed, disabled and other states all look the same.
        return ColorStateList.valueOf(darkTheme ? lightColor : darkColor);
    }

    public static ColorStateList getMutedTintList(final boolean darkTheme, final boolean muted) {
        // Muted views get the gray (#999999 in the light theme, #666666 in the dark); the others
        // get the full contrast color.
        return ColorStateList.valueOf(!darkTheme ? (!muted ? darkColor : mutedLightColor) : (!muted ? lightColor : mutedDarkColor));
    }

    public static void applyDefaultTint(final ImageView imageView) {
        final boolean darkTheme = Settings.isDarkTheme(imageView.getContext().getApplicationContext());
        final ColorStateList list = getTintList(darkTheme);
        imageView.setImageTintList(list);
    }

    public static void applyTintResource(final ImageView imageView, final int resourceId) {
        // resourceId must be a color resource, and it is resolved through the view's context
        // regardless of the dark-theme setting.
        imageView.setImageTintList(ColorStateList.valueOf(imageView.getContext().getResources().getColor(resourceId)));
    }

    public static void applyTint(final ImageView imageView, final boolean muted) {
        final boolean darkTheme = Settings.isDarkTheme(imageView.getContext().getApplicationContext());
        final ColorStateList list = getMutedTintList(darkTheme, muted);
        imageView.setImageTintList(list);
    }

    public static void applyTints(final boolean muted, final ImageView ... imageViews) {
        for (final ImageView imageView : imageViews) {
            // Each view looks up the theme setting on its own, so views from different contexts
            // can get different tints.
            applyTint(imageView, muted);
        }
    }

    public static void applyDefaultTints(final ImageView ... imageViews) {
        for (final ImageView imageView : imageViews) {
            applyDefaultTint(imageView);
        }
    }
}
