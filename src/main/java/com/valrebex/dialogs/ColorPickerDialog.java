/*
 * Shows a dialog in which the user picks a color from a hue ring and confirms it by tapping the
 * center disc. ColorPickerView draws the ring with a sweep gradient and fills the center with the
 * current choice. Touching the ring maps the touch angle to a color along the same stops and
 * repaints. A press that starts on the center and ends inside it reports the center color to the
 * view's listener. The dialog hands the view a listener that forwards the color to its own
 * listener and then dismisses.
 */
package com.valrebex.dialogs;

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

import com.valrebex.R;

public class ColorPickerDialog extends Dialog {
	private OnColorPickedListener listener;
	/**
	 * Held until onCreate, where it becomes the picker's center color.
	 */
	private int initialColor;

	public interface OnColorPickedListener {
		void onColorPicked(int color);
	}

	public static class ColorPickerView extends View {
		private OnColorPickedListener listener;
		private Paint ringPaint;
		private Paint centerPaint;
		private final int[] colors;
		/**
		 * centerPressed is true while a gesture that began on the center disc is in progress;
		 * centerHighlighted tells whether the finger is still over the disc.
		 */
		private boolean centerPressed, centerHighlighted;
		private float density;

		public ColorPickerView(Context c, AttributeSet attrs) {
			this(c, attrs, null, 0);
		}

		ColorPickerView(Context c, AttributeSet attrs, OnColorPickedListener l, int color) {
			super(c, attrs);
			density = c.getResources().getDisplayMetrics().density;
			listener = l;

			// The first and last stops are both red, so the ring closes without a seam and colorAt
			// returns red at both unit 0 and unit 1.
			colors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};

			// Centered at the origin because onDraw translates the canvas to the view's center
			// before drawing the ring.
			SweepGradient gradient = new SweepGradient(0, 0, colors, null);

			ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ringPaint.setShader(gradient);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(32 * density);

			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(color);
			centerPaint.setStrokeWidth(5 * density);
		}

		/**
		 * Linear blend of one channel: t = 0 gives a, t = 1 gives b.
		 */
		private int interpolate(int a, int b, float t) {
			return a + Math.round(t * (b - a));
		}

		/**
		 * Picks the stop segment from unit times (stops - 1) and blends its two ends channel by
		 * channel. With seven stops, unit 0.25 gives p = 1.5, so i = 1 and the color lies halfway
		 * between colors[1] and colors[2].
		 */
		private int colorAt(int[] colors, float unit) {
			if (unit <= 0) {
				return colors[0];
			}

			if (unit >= 1) {
				return colors[colors.length - 1];
			}

			float p = unit * (colors.length - 1);
			int i = (int) p;
			p -= i;

			int c0 = colors[i];
			int c1 = colors[i + 1];
			int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
			int r = interpolate(Color.red(c0), Color.red(c1), p);
			int g = interpolate(Color.green(c0), Color.green(c1), p);
			int b = interpolate(Color.blue(c0), Color.blue(c1), p);

			return Color.argb(a, r, g, b);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Pulls the ring's center line in by half the stroke so the whole ring fits in the
			// view; with density 2 the stroke is 64 px and r = 200 - 32 = 168, whose outer edge is
			// 200 px.
			final float r = 100 * density - ringPaint.getStrokeWidth() * .5f;

			canvas.translate(100 * density, 100 * density);

			canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
			canvas.drawCircle(0, 0, 32 * density, centerPaint);

			// While the center is pressed, draws an outline just outside the disc: opaque when the
			// finger is over it, half-transparent when not.
			if (centerPressed) {
				int c = centerPaint.getColor();
				centerPaint.setStyle(Paint.Style.STROKE);

				if (centerHighlighted) {
					centerPaint.setAlpha(0xFF);
				} else {
					centerPaint.setAlpha(0x80);
				}

				canvas.drawCircle(0, 0, 32 * density + centerPaint.getStrokeWidth(), centerPaint);

				// setAlpha changed the paint's color, so the saved color and the fill style are
				// put back for the next draw.
				centerPaint.setStyle(Paint.Style.FILL);
				centerPaint.setColor(c);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the measure specs and always asks for a square of twice the 100 dp radius.
			int width = (int) (100 * density) * 2, height = (int) (100 * density) * 2;
			setMeasuredDimension(width, height);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touch coordinates relative to the view's center, matching the translation in onDraw.
			float x = event.getX() - 100 * density;
			float y = event.getY() - 100 * density;
			boolean inCenter = Math.sqrt(x * x + y * y) <= 32 * density;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					centerPressed = inCenter;

					if (inCenter) {
						centerHighlighted = true;
						invalidate();
						// Only a press on the center breaks here; a press on the ring falls
						// through into ACTION_MOVE and picks a color at once.
						break;
					}

				case MotionEvent.ACTION_MOVE:
					if (centerPressed) {
						if (centerHighlighted != inCenter) {
							centerHighlighted = inCenter;
						} else {
							break;
						}

					} else {
						// With y pointing down, atan2 grows clockwise from the positive x axis,
						// the same direction in which the sweep gradient lays out its stops.
						float angle = (float) Math.atan2(y, x);
						// need to turn angle [-PI ... PI] into unit [0....1]
						float unit = angle / 6.283185F;
						// atan2 spans -PI to PI, so division gives -0.5 to 0.5; adding 1 to the
						// negative half maps, for example, -0.25 to 0.75.
						if (unit < 0) {
							unit += 1;
						}
						centerPaint.setColor(colorAt(colors, unit));
					}

					invalidate();
					break;

				case MotionEvent.ACTION_UP:
					// Releasing after a ring drag does nothing more; the color was already set
					// during the move.
					if (centerPressed) {
						if (inCenter) {
							listener.onColorPicked(centerPaint.getColor());
						}

						centerPressed = false;
						invalidate();
					}
			}

			return true;
		}
	}

	/**
	 * Only stores its arguments; the view is set up later in onCreate.
	 */
	public ColorPickerDialog(Context context, OnColorPickedListener listener, int initialColor) {
		super(context);

		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OnColorPickedListener l = new OnColorPickedListener() {
			@Override
			public void onColorPicked(int color) {
				listener.onColorPicked(color);
				dismiss();
			}
		};

		setContentView(R.layout.color_picker);
		ColorPickerView picker = (ColorPickerView) findViewById(R.id.color_picker);
		// The view's fields are set directly because the layout inflates it through the
		// two-argument constructor, which has no listener or color.
		picker.listener = l;
		picker.centerPaint.setColor(initialColor);

		setTitle(R.string.pick_color_dialog_title);
	}
}
