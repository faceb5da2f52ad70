/*
 * Turns an optional bitmap into a square drawable sized in density-independent units, or falls
 * back to a bundled placeholder drawable when the bitmap is null.
 */
package app.feeds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valrebex.R;

public class BitmapDrawables {

    public static Drawable createScaledDrawable(final Context context, final Bitmap bitmap, final float sizeDip) {
        final float density = context.getResources().getDisplayMetrics().density;
        final Drawable drawable;

        if (bitmap != null) {
            // Dips are converted to pixels and truncated, so 24 dip at density 1.5 gives 36 px;
            // both sides get the same size, so a non-square bitmap is stretched.
            final int sizePixels = (int) (sizeDip * density);
            final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sizePixels, sizePixels, true);
            drawable = new BitmapDrawable(context.getResources(), scaled);
        } else {
            // The placeholder keeps its own intrinsic size and is not scaled to sizeDip.
            drawable = context.getResources().getDrawable(R.drawable.placeholder_icon);
        }

        return drawable;
    }
}
