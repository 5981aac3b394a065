/*
 * Rescales each touch so ViewPager's horizontal paging logic treats a vertical swipe as a
 * horizontal one, scaled by the view's proportions.
 */
package com.game.sdk.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that pages on vertical swipes: it hands the pager each touch with its axes swapped.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		super(context);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float w = getWidth();
		float h = getHeight();
		if (w > 0 && h > 0) {
			// Scales y onto the width and x onto the height, so in a 1080×1920 view, (540, 480)
			// becomes (270, 960). Before layout, with a zero size, the event passes through
			// unchanged.
			ev.setLocation(ev.getY() / h * w, ev.getX() / w * h);
		}
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// Swapping twice restores the original coordinates, so children that receive this event
		// afterwards see it unchanged.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}
}
