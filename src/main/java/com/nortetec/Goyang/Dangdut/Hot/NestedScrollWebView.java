/*
 * A WebView that acts as a nested-scrolling child, so a scrolling parent can take part of each
 * vertical drag. onTouchEvent turns each finger move into a delta and offers it to the parent
 * before and after the WebView's own scroll. NestedScrollingChildHelper carries every
 * NestedScrollingChild call, and the constructors must create it before anything uses it. The
 * fields lastY and nestedOffsetY keep state across events of one gesture, and each ACTION_DOWN
 * resets it.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Enable WebView to scroll when in NestedScrollView
 */

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	/**
	 * Y of the previous event, adjusted by what the parent consumed, so the next move delta is
	 * measured from it.
	 */
	private int lastY;
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Total pixels the view has shifted in the window during this gesture, added back to later
	 * events.
	 */
	private int nestedOffsetY;
	private NestedScrollingChildHelper childHelper;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initScrollHelper();
	}

	private void initScrollHelper() {
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean returnValue = false;
		// A copy that carries the move offsets; it is recycled before returning.
		MotionEvent event = MotionEvent.obtain(ev);
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		int eventY = (int) ev.getY();
		// Shifts the original event by the accumulated window shift, so the WebView sees steady
		// coordinates.
		ev.offsetLocation(0, nestedOffsetY);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastY = eventY;
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up. For example, lastY 500 and eventY 470 give
				// deltaY 30.
				int deltaY = lastY - eventY;
				// NestedPreScroll
				if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
					deltaY -= scrollOffset[1];
					event.offsetLocation(0, scrollConsumed[1]);
					nestedOffsetY += scrollConsumed[1];
				}
				int oldY = getScrollY();
				lastY = eventY - scrollConsumed[1];
				// Clamps only at the top. With oldY 10 and deltaY -30, newScrollY is 0, dyConsumed
				// is -10 and dyUnconsumed is -20; the -20 is handed to the parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;
				// NestedScroll
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
					lastY -= scrollConsumed[1];
					event.offsetLocation(0, scrollConsumed[1]);
					nestedOffsetY += scrollConsumed[1];
				}
				returnValue = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
			// A second finger also ends the nested scroll.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				returnValue = super.onTouchEvent(ev);
				break;
		}
		// The copy is recycled on every action, once super.onTouchEvent has used it.
		event.recycle();
		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes) {
		// Type 0 is a touch scroll in the support library's nested-scroll API; every helper call
		// here uses it.
		return childHelper.startNestedScroll(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(0);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent(0);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
										int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
				dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

}
