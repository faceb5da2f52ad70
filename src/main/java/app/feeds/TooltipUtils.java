/*
 * Makes a long press on a view show its content description as a short toast placed next to the
 * view. attachTooltip installs a long-click listener that replaces any listener set before.
 * attachTooltipsToChildren does this only for direct children, not deeper descendants. The
 * listener returns showTooltip's result, so a view with no description leaves the long click
 * unhandled.
 */
package app.feeds;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class TooltipUtils {

    public static void attachTooltip(final View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return showTooltip(v, v.getContentDescription());
            }
        });
    }

    public static void attachTooltipsToChildren(final ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            attachTooltip(viewGroup.getChildAt(i));
        }
    }

    private static boolean showTooltip(View view, CharSequence contentDescription) {
        if (TextUtils.isEmpty(contentDescription)) {
            // Returning false leaves the long press unconsumed, so no toast is shown.
            return false;
        }

        int[] pos = new int[2];
        Rect windowRect = new Rect();
        view.getLocationOnScreen(pos);
        view.getWindowVisibleDisplayFrame(windowRect);
        final Context context = view.getContext();
        final int width = view.getWidth();
        final int height = view.getHeight();
        final int centerX = pos[0] + width / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // A view whose top lies within 48 dip of the screen top counts as near the top; at density
        // 2 that band is 96 px.
        final int topBandHeight = (int)(48 * context.getResources().getDisplayMetrics().density);

        // Show the toast below the view when it sits near the top of the screen, above it otherwise
        final Toast cheatSheet = Toast.makeText(context, contentDescription, Toast.LENGTH_SHORT);
        if (pos[1] < topBandHeight) {
            // The x offset moves the horizontally centered toast to the view's center, so a view
            // centered at 300 on a 1080 px screen gives -240. The y offset, measured from the
            // visible frame's top, places the toast just under the view.
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, centerX - screenWidth / 2, pos[1] - windowRect.top + height);
        } else {
            // Here y is the distance from the visible frame's bottom up to the view's top, so the
            // toast sits just above the view.
            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, centerX - screenWidth / 2, windowRect.bottom - pos[1]);
        }

        cheatSheet.show();
        return true;
    }
}
