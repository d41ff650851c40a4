/*
 * A horizontal scroll view that snaps to fixed-width pages. A drag that ends more than a tenth of
 * a page from where it began moves one page left or right, and the view then smooth-scrolls to
 * page index times page width. onTouch passes each event to a GestureDetector first and handles
 * ACTION_MOVE and ACTION_UP itself; the other gesture callbacks decline events. Only the
 * three-argument constructor sets the page count, page width and detector that onTouch relies on.
 * Whenever a release leaves the view on the last page, the optional PageEndListener is told.
 */
package com.hd.caller.screen.id.full;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public class PagedScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private int scrollTarget = 0;
	private int pageCount = 0;
	private int currentPage = 0;
	private GestureDetector gestureDetector;
	private float touchStartX = 0;
	/**
	 * True until the first ACTION_MOVE of a drag records its start X; ACTION_UP sets it back so
	 * the next drag records its own start.
	 */
	private boolean firstMove = true;
	private float endTouchX;
	private int pageWidth = 0;
	private boolean disableFling = true;
	private PageEndListener endAction = null;

	public interface PageEndListener {
		void onEndReached();
	}

	public void setEndAction(PageEndListener action) {
		this.endAction = action;
	}

	public PagedScrollView(Context context) {
		super(context);
		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public PagedScrollView(Context context, int pages, int pixels) {
		this(context);
		pageCount = pages;
		pageWidth = pixels;
		gestureDetector = new GestureDetector(this);
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = true;
		// When the detector consumes the event, the method returns early and no paging happens.
		if (gestureDetector.onTouchEvent(event))
			return true;
		consumed = gestureDetector.onTouchEvent(event);
		int eventAction = event.getAction();
		// Start and end of a drag are both taken as raw screen X, so they are measured in the same
		// coordinates.
		int scrollX = (int) event.getRawX();
		switch (eventAction) {

		case MotionEvent.ACTION_MOVE:
			if (firstMove) {
				touchStartX = scrollX;
				firstMove = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap without a move starts where it ends.
			if (firstMove)
				touchStartX = scrollX;
			firstMove = true;
			endTouchX = scrollX;
			// Example: pageWidth 480 gives a threshold of 48 px; a finger moving left from 300 to
			// 240 (60 px) advances one page, while a 40 px move stays on the current page.
			int moveWidth = pageWidth / 10;
			if ((touchStartX - endTouchX) > moveWidth) {
				// The bounds checks keep currentPage within 0 to pageCount-1, so dragging past
				// either end doesn't move further.
				if (currentPage < pageCount - 1)
					currentPage += 1;
			} else if ((endTouchX - touchStartX) > moveWidth) {
				if (currentPage > 0)
					currentPage -= 1;
			}
			System.out.println("horizontal : " + currentPage);
			// Even a short drag scrolls to the start of the current page, which snaps a partial
			// scroll back into place.
			scrollTarget = (currentPage * pageWidth);
			this.smoothScrollTo(scrollTarget, 0);
			// Fires on every release that ends on the last page, including a snap-back while
			// already there, not only when the last page is first reached.
			if (currentPage == pageCount - 1 && endAction != null) {
				endAction.onEndReached();
			}
			consumed = true;
			break;
		}
		return consumed;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Needs both start and end events; its thresholds are a fixed 480 px of travel and 200 px/s of
	 * speed, independent of pageWidth.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		boolean consumed = false;
		if (disableFling == false) {
			if (e1 != null && e2 != null) {
				float x1 = e1.getX();
				float x2 = e2.getX();
				int moveWidth = 480;
				int movespeedX=200; 
				if ((x1 - x2) > moveWidth && Math.abs(velocityX)>movespeedX) {
					if (currentPage < pageCount - 1)
						currentPage += 1;
					consumed = true;
				} else if ((x2 - x1) > moveWidth && Math.abs(velocityX)>movespeedX) {
					if (currentPage > 0)
						currentPage -= 1;
					consumed = true;
				}
				scrollTarget = (currentPage * pageWidth);
				this.smoothScrollTo(0, scrollTarget);
			}
		}
		return consumed;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {


	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}
}
