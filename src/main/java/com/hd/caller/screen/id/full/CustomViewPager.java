/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch handlers
 * return false without calling the superclass, so a swipe neither turns the page nor is taken away
 * from child views.
 */
package com.hd.caller.screen.id.full;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attributes) {
		super(context, attributes);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.pagingEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return this.pagingEnabled ? super.onInterceptTouchEvent(ev) : false;
	}

	public void setPagingEnabled(boolean enabled) {

		this.pagingEnabled = enabled;
	}

}
