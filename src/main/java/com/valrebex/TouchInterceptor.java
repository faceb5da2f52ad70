/*
 * Extends ListView so rows can be reordered by dragging a handle and removed by a sideways fling.
 * A press near a row's drag_handle view snapshots that row into a bitmap shown in a separate
 * untouchable window. onTouchEvent then moves that image with the finger, maps it to a drop
 * position, reports changes to the DragListener, reshapes rows so a gap opens there, and scrolls
 * the list near its edges. On release the image is removed, the DropListener gets the source and
 * target positions, and rows return to their 64 dp height.
 */
package com.valrebex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class TouchInterceptor extends ListView {

	public interface DragListener {
		void onDrag(int from, int to);
	}

	public interface DropListener {
		void onDrop(int from, int to);
	}

	public interface RemoveListener {
        void onRemove(int which);
	}

    private DisplayMetrics displayMetrics;
	private static final String TAG = "TouchInterceptor";
	private View dragView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragLayoutParams;
	private int dragState = -1;
	private int dragPos;      // which item is being draged
	private int srcPos;       // where was the dragged item originally
	/**
	 * Distance from the dragged row's top to the finger, so the image keeps its grip point while
	 * moving.
	 */
	private int touchOffsetY;
    /**
     * Screen y minus list y at the press; adding it turns list coordinates into the floating
     * window's screen y.
     */
    private int touchOffsetRawY;
	private Bitmap dragBitmap;
	private final int touchSlop;
    private Rect tempRect = new Rect();
    /**
     * Finger y limits past which a move scrolls the list; set for each drag and widened by
     * updateScrollBounds.
     */
    private int upperScrollBound;
    private int lowerScrollBound;
    private int listHeight;
    private DragListener dragListener;
    private DropListener dropListener;
	private RemoveListener removeListener;
	private GestureDetector gestureDetector;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);

		dragState = 0;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The context must be an Activity, since its window manager supplies the display metrics
        // that turn dp sizes into pixels.
        displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}

	/**
	 * Bounds set at the press may sit close to the finger; once the finger passes a third of the
	 * list they snap back to the thirds. For a 900 px list, a move to y 350 sets the upper bound
	 * to 300.
	 */
	private void updateScrollBounds(int y) {
        int viewHeight = listHeight;
		if (y >= viewHeight / 3) { upperScrollBound = viewHeight / 3; }
		if (y <= viewHeight * 2 / 3) { lowerScrollBound  = viewHeight * 2 / 3; }
	}

	/**
	 * The source row is hidden and, once the target differs from it, shrunk to 1 px; the target
	 * row, unless it is the last adapter item, grows to 128 dp and shifts up by 32 dp; every other
	 * row gets 64 dp, no shift and full visibility. With density 2 that is 128 px rows, a 256 px
	 * target and a -64 px shift.
	 */
	private void expandDragGap()
	{
		Log.d(TAG, "doExpansion: dragPos=" + dragPos);
		int dragChild = dragPos - getFirstVisiblePosition();
		int originalChild = srcPos - getFirstVisiblePosition();
		View originalView = getChildAt(originalChild);

        if (originalView == null) {
            Log.d(TAG, "doExpansion: no child at expected location!");
            return;
        }

		for (int i = 0; ; i++) {
			View v = getChildAt(i);
			if (v == null) {
				break;
			}

			int rowHeight = (int)(64 * displayMetrics.density);
			float transY = 0;
			int visibility = View.VISIBLE;
			if (v.equals(originalView)) {
				if (dragPos != srcPos)
					rowHeight = 1;
				visibility = View.INVISIBLE;
			} else if (i == dragChild && dragPos < getCount() - 1) {
					rowHeight = (int)(128 * displayMetrics.density);
					transY = -1.0F * (64.0f / 2.0f) * displayMetrics.density;
			}

			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) v.getLayoutParams();
			lp.height = rowHeight;
			v.setLayoutParams(lp);
			v.setTranslationY(transY);
			v.setVisibility(visibility);
			v.invalidate();
		}
	}

	private void moveDragView(int x, int y) {
		if (dragState == 1) {
			int width = dragView.getWidth();
			float alpha = 1.0f;
			int halfWidth = width / 2;
			if (x > halfWidth) { alpha = (float)(width - x) / halfWidth; }
			dragLayoutParams.alpha = alpha;
		}

		// Finger y minus touchOffsetY is the row's top in list coordinates, and touchOffsetRawY
		// turns that into the screen y the floating window uses.
		dragLayoutParams.y = y - touchOffsetY + touchOffsetRawY;
		windowManager.updateViewLayout(dragView, dragLayoutParams);
	}

    /**
     * Finds the list position the dragged item would be dropped at.
     * Returns -1 if no position is found below the top of the list.
     * 
     * @param x
     * @param y
     * @return position
     */
    private int pointToDropPosition(int x, int y) {
    	// x ignored for vertical
    	y = y - touchOffsetY - (int)(64 * displayMetrics.density / 2);
    	// The probe sits 2 px from the left edge, half a row above the image's top: with density
    	// 2, touchOffsetY 40 and finger y 300, it tests y = 300 - 40 - 64 = 196.
    	int dropPosition = findPositionAt(2, y);
    	if (dropPosition >= 0) {
    		if (dropPosition <= srcPos)	{
                // moving closer to the source, the gap is now one view higher
    			++dropPosition;
    		}
    	}
    	else if (y < 0) {
    		// Above the first shown row the drop takes that row's place, the top when the list is
    		// not scrolled: the drop listener puts a row after its target, so the target is the row
    		// above. Other misses, such as below the last row or on a divider, stay -1 and the
    		// caller ignores them.
    		dropPosition = Math.max(getFirstVisiblePosition() - 1, 0);
        }
    	return dropPosition;
    }

    private int findPositionAt(int x, int y) {
        Rect rect = this.tempRect;
        // Children are checked from the last one up and the first hit wins; the result is an
        // adapter position, or -1 when no hit rect holds the point.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private void createDragView(Bitmap bm, int touchY) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        dragLayoutParams = layoutParams;
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = touchY - touchOffsetY + touchOffsetRawY;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window takes neither focus nor touches, so the list keeps getting the finger's
        // events while the image follows them.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;

        ImageView v = new ImageView(getContext());
        v.setImageBitmap(bm);

        if (dragBitmap != null) {
            dragBitmap.recycle();
        }
        dragBitmap = bm;

        windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, dragLayoutParams);
        dragView = v;
    }

    private void removeDragView() {
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(dragView);
        dragView = null;

        // The bitmap is recycled only after its view leaves the window; with dragView null,
        // onTouchEvent stops treating the list as dragging.
        if (dragBitmap != null)
        {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

	/**
	 * Gives every child its 64 dp height, no shift and full visibility. With resetAll, the adapter
	 * is set again at the same scroll offset so rows are rebound after a removal. At the end of
	 * the children, layoutChildren runs and the loop goes on if that produced more rows.
	 */
	private void resetChildren(boolean resetAll)
	{
		for (int i = 0;; i++) {
			View v = getChildAt(i);
			if (v == null) {
                if (resetAll) {
                    // reload the adapter and restore the scroll position
                    int firstVisiblePosition = getFirstVisiblePosition();
                    int topItemY = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(firstVisiblePosition, topItemY);
                }

                // need to redraw
                layoutChildren();
                v = getChildAt(i);
                if (v == null) {
                    break;
                }
            }

            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = (int)(64 * displayMetrics.density);
            v.setLayoutParams(lp);
			v.setTranslationY(0.0F);
			v.setVisibility(View.VISIBLE);
		}
	}

    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// The fling detector is made lazily, on the first touch that arrives after a
		// RemoveListener is set.
		if (removeListener != null && gestureDetector == null) {
			if (dragState == 0) {
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (dragView != null) {
                            if (Math.abs(velocityX) > 1000) {
                                Rect rect = tempRect;
                                dragView.getDrawingRect(rect);
                                // A fling faster than 1000 px/s sideways that ends in the left
                                // third of the image's width removes the source row. The image
                                // goes away first, so when onTouchEvent handles the same UP after
                                // the detector, dragView is null and no drop is reported.
                                if (e2.getX() < rect.right * 1 / 3) {
                                    removeDragView();
                                    removeListener.onRemove(srcPos);
                                    resetChildren(true);
                                }
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
			}
		}

		if (dragListener != null || dropListener != null) {
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				int x = (int)ev.getX();
				int y = (int)ev.getY();
				int itemPos = pointToPosition(x, y);
				if (itemPos != AdapterView.INVALID_POSITION) {
					ViewGroup dragItem = (ViewGroup)getChildAt(itemPos - getFirstVisiblePosition());
					touchOffsetY = (y - dragItem.getTop());
					touchOffsetRawY = (int)ev.getRawY() - y;
					View dragHandle = dragItem.findViewById(R.id.drag_handle);
					Rect rect = tempRect;
					dragHandle.getGlobalVisibleRect(rect);
					// Only a press whose x falls within the handle's rect, widened by 6 px on each
					// side, starts a drag; every row must contain a drag_handle view.
					if (x > rect.left - 6 && x < rect.right + 6) {
                        Drawable drawable = dragItem.getBackground();
						// The row briefly gets a translucent background so the snapshot copies it,
						// then its own drawable is put back.
						dragItem.setBackgroundColor(Color.parseColor(Settings.isDarkTheme(getContext()) ? "#C0666666" : "#C0ffffff"));
						dragItem.setDrawingCacheEnabled(true);
						Bitmap bm = Bitmap.createBitmap(dragItem.getDrawingCache());
						dragItem.setBackground(drawable);
                        createDragView(bm, y);
                        dragPos = itemPos;
                        srcPos = itemPos;
                        listHeight = getHeight();
                        int touchSlop = this.touchSlop;
                        // For a 900 px list pressed at y 700 with slop 24, the bounds start at
                        // min(676, 300) = 300 and max(724, 600) = 724, so holding still near the
                        // press never scrolls.
                        upperScrollBound = Math.min(y - touchSlop, this.listHeight / 3);
						lowerScrollBound  = Math.max(y + touchSlop, this.listHeight * 2 /3);
						// Returning false leaves the press to normal dispatch; onTouchEvent runs
						// the drag whenever dragView is set.
						return false;
					}

					// A press off the handle clears dragView, so onTouchEvent falls back to
					// ordinary list handling.
					dragView = null;
				}

				break;
			}
        }
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}

		if ((dragListener != null || dropListener != null) && dragView != null) {
			int action = ev.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Rect r = tempRect;
				dragView.getDrawingRect(r);
				removeDragView();

                if (dragState == 1 && ev.getX() > r.right * 3 / 4) {
                    if (removeListener != null) { removeListener.onRemove(srcPos); }
                    resetChildren(true);
                    return true;
                }

                // Without any move, dragPos still equals srcPos, so a plain press and release
                // reports onDrop(srcPos, srcPos); a dragPos outside the adapter's range reports
                // nothing.
                if (dropListener != null && dragPos >= 0 && dragPos < getCount()) {
                    dropListener.onDrop(srcPos, dragPos);
                }
                resetChildren(false);
                return true;

			case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE:
				int x = (int)ev.getX(),
					y = (int)ev.getY();
                moveDragView(x, y);
                int position = pointToDropPosition(x, y);
                if (position >= 0) {
                    // A press always reports and opens the gap; a move does so only when the drop
                    // position changes, and onDrag gets the old and new positions.
                    if (action == MotionEvent.ACTION_DOWN || position != dragPos) {
                        if (dragListener != null) { dragListener.onDrag(dragPos, position); }
                        dragPos = position;
                        expandDragGap();
                    }

					int speed = 0;
                    updateScrollBounds(y);
                    // Speed is 4 dp per event, four times that past the midpoint between a bound
                    // and the list edge: with a 900 px list, lower bound 600 and density 2, y 700
                    // scrolls by 8 px and y 800 by 32 px.
                    if (y > lowerScrollBound) {
                        // scroll the list up a bit
                        speed = (int)(4 * (y > (lowerScrollBound + listHeight) / 2 ? 4 : 1) * displayMetrics.density);
                    }
                    else if (y < upperScrollBound) {
                        // scroll the list down a bit
                        speed = (int)(-4 * (y < upperScrollBound / 2 ? 4 : 1) * displayMetrics.density);
                    }

                    if (speed != 0) {
                        Log.d(TAG, "speed=" + speed);
                        // The row at mid-height is placed again, speed px higher for a positive
                        // speed and lower for a negative one, which scrolls the content.
                        int ref = pointToPosition(2, listHeight / 2);
                        if (ref == AdapterView.INVALID_POSITION) {
                            //we hit a divider or an invisible view, check somewhere else
                            ref = pointToPosition(2, listHeight / 2 + getDividerHeight() + (int)(64 * displayMetrics.density));
                        }

                        View v = getChildAt(ref - getFirstVisiblePosition());
                        if (v != null) {
                            int pos = v.getTop();
                            setSelectionFromTop(ref, pos - speed);
                        }
                    }
                }
				break;
			}
			return true;
		}

        return super.onTouchEvent(ev);
    }

	/**
	 * Setting a drag or drop listener enables dragging; a remove listener also enables the fling
	 * gesture.
	 */
	public void setDragListener(DragListener dragListener) { this.dragListener = dragListener; }
	public void setDropListener(DropListener dropListener) { this.dropListener = dropListener; }
	public void setRemoveListener(RemoveListener removeListener) { this.removeListener = removeListener; }
}
