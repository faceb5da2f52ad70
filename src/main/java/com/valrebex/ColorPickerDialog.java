package com.valrebex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dialog showing a hue ring around a center swatch. The chosen color is reported once, and then
 * the dialog closes.
 */
public class ColorPickerDialog extends Dialog {

    /**
     * A callback interface that notifies the listener with the a color that was chosen. The color is represented by an
     * integer as described in {@link Color}.
     */
    public interface ColorListener {
        void onColorPicked(int color);
    }

    /**
     * The {@link ColorListener} that will be notified.
     */
    private ColorListener colorListener;

    /**
     * The initial color to be shown in the center of the view.
     */
    private int initialColor;

    /**
     * Creates a new dialog that lets the user choose a color.
     *
     * @param context The Context this is associated with.
     * @param colorListener The listener that will be notified if a color was chosen.
     * @param initialColor The color to be shown in the center of the dialog.
     */
    public ColorPickerDialog(Context context, ColorListener colorListener, int initialColor) {
        super(context);
        this.colorListener = colorListener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Wraps the caller's listener so that every pick also dismisses the dialog.
        ColorListener listener = new ColorListener() {
            @Override
            public void onColorPicked(int color) {
                colorListener.onColorPicked(color);
                dismiss();
            }
        };
        setContentView(R.layout.color_picker);
        ColorPickerView picker = findViewById(R.id.color_picker);
        // The view is built from the layout with no listener and color 0, so both are set here
        // after inflation.
        picker.listener = listener;
        picker.centerPaint.setColor(initialColor);
        setTitle(R.string.pick_color_dialog_title);
    }

    public static class ColorPickerView extends View {

        /**
         * The {@link ColorListener} that will be notified.
         */
        private ColorListener listener;

        /**
         * The screen density, used to scale the view if the screen resolution differs from the expected screen
         * resolution.
         */
        private float density;

        /**
         * Paints and colors for the color wheel and the center color field.
         */
        private final int[] gradientColors = new int[] { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN,
                Color.YELLOW, Color.RED };
        private Paint ringPaint;
        private Paint centerPaint;

        /**
         * Flags used to detected the user selecting the center field or demonstrating an intent to selecting the
         * center field.
         */
        private boolean centerHighlighted;
        private boolean touchInside;

        public ColorPickerView(Context context, AttributeSet attr) {
            this(context, attr, null, 0);
        }

        ColorPickerView(Context context, AttributeSet attr, ColorListener listener, int initialColor) {
            super(context, attr);
            density = context.getResources().getDisplayMetrics().density;
            this.listener = listener;
            // The sweep starts and ends on red so the ring has no seam where its first and last
            // colors meet.
            SweepGradient gradient = new SweepGradient(0, 0, gradientColors, null);
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setShader(gradient);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(32 * density);
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(initialColor);
            centerPaint.setStrokeWidth(5 * density);
        }

        /**
         * Calculates the linear interpolate between two color components.
         *
         * @param start The component at the start point.
         * @param end The component at the end point.
         * @param t Interpolation value, between 0.0f and 1.0f.
         * @return Linear interpolate of the two parameter values.
         */
        private int lerpChannel(int start, int end, float t) {
            // Rounds the offset, not the sum. For example, start 255, end 0 and t 0.5 give 255 +
            // round(-127.5) = 128.
            return start + Math.round(t * (end - start));
        }

        /**
         * Calculates the interpolated color on the color wheel at the (normalized) point we want.
         *
         * @param colors The colors on the color wheel from which to interpolate.
         * @param unit A value between 0.0f and 1.0f specifying the location of the point to high.
         * @return The interpolated color at the selected location.
         */
        private int interpolateColor(final int[] colors, float unit) {
            // Out-of-range input is clamped to the end colors, so index+1 below never runs past
            // the array.
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length-1];
            }

            // Maps unit onto the segments between neighboring colors. For example, with 7 colors
            // unit 0.25 gives position 1.5, halfway from MAGENTA to BLUE: argb(255, 128, 0, 255).
            float position = unit * (colors.length - 1);
            int index = (int) position;
            position -= index;

            final int c0 = colors[index];
            final int c1 = colors[index+1];
            return Color.argb(lerpChannel(Color.alpha(c0), Color.alpha(c1), position),
                    lerpChannel(Color.red(c0), Color.red(c1), position),
                    lerpChannel(Color.green(c0), Color.green(c1), position),
                    lerpChannel(Color.blue(c0), Color.blue(c1), position));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is pulled in by half the stroke so the ring's outer edge meets the view's
            // edge. For example, at density 2: r = 200 - 32 = 168, and the outer edge is at 200.
            float r = 100 * density - ringPaint.getStrokeWidth() * 0.5f;
            // The origin moves to the view center, and touch coordinates are shifted by the same
            // 100 dp.
            canvas.translate(100 * density, 100 * density);
            canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
            canvas.drawCircle(0, 0, 32 * density, centerPaint);

            if (touchInside) {
                // setAlpha changes the paint's color, so the color is saved and restored, along
                // with the fill style, after the outline is drawn.
                int color = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);

                // The outline is opaque while the finger is on the center and half transparent
                // once it slides off.
                if (centerHighlighted) {
                    centerPaint.setAlpha(0xFF);
                } else {
                    centerPaint.setAlpha(0x80);
                }

                canvas.drawCircle(0, 0, 32 * density + centerPaint.getStrokeWidth(), centerPaint);
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(color);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float scale = 100 * density;
            // The cast applies before doubling: density 1.5 gives 150, then 300 pixels square,
            // matching the 100 dp center used in drawing.
            setMeasuredDimension((int) scale * 2, (int) scale * 2);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - 100 * density;
            float y = event.getY() - 100 * density;
            // Inside means within the 32 dp center swatch. Anywhere else, including beyond the
            // ring, picks a color by angle.
            boolean inside = Math.sqrt(x * x + y * y) <= 32 * density;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchInside = inside;

                    // A press outside the center falls through to ACTION_MOVE, so the color under
                    // it is picked at once.
                    if (touchInside) {
                        centerHighlighted = true;
                        invalidate();
                        break;
                    }

                case MotionEvent.ACTION_MOVE:
                    if (touchInside) {
                        // A gesture begun on the center never changes the color. It only redraws
                        // when the finger crosses the swatch edge.
                        if (centerHighlighted == inside) {
                            break;
                        }

                        centerHighlighted = inside;
                    } else {
                        // With screen y pointing down, atan2 grows clockwise from the positive x
                        // axis, as the sweep gradient does, so the picked color matches the drawn
                        // ring.
                        float angle = (float) Math.atan2(y, x);
                        // angle as a fraction of a full turn
                        float unit = angle / 6.283185f;
                        // Negative fractions move up by one full turn, so unit stays in [0, 1).
                        if (unit < 0) {
                            unit += 1;
                        }

                        centerPaint.setColor(interpolateColor(gradientColors, unit));
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    if (touchInside) {
                        // A color is reported only when the gesture both started and ended on the
                        // center swatch.
                        if (inside) {
                            listener.onColorPicked(centerPaint.getColor());
                        }

                        touchInside = false;
                        invalidate();
                    }
                    break;
            }
            // Always consumes the event so ACTION_MOVE and ACTION_UP keep arriving.
            return true;
        }
    }
}
