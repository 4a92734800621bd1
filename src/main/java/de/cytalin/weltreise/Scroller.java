/*
 * Horizontal scroll view that takes touch only while canScroll is true, which is false until set.
 * startScrollerTask notes scrollX and checks it again 100 ms later, re-arming until two readings
 * match; it then calls the listener, if one is set.
 */
package de.cytalin.weltreise;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class Scroller extends HorizontalScrollView {

	public interface OnScrollStoppedListener {
		void onScrollStopped();
	}

	public boolean canScroll;

	private OnScrollStoppedListener onScrollStoppedListener;
	private int letztePosition;

	private final Runnable scrollerTask = new Runnable() {
		public void run() {
			if (letztePosition == getScrollX()) {
				if (onScrollStoppedListener != null) onScrollStoppedListener.onScrollStopped();
			} else {
				startScrollerTask();
			}
		}
	};

	public Scroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
		onScrollStoppedListener = listener;
	}

	public void startScrollerTask() {
		letztePosition = getScrollX();
		postDelayed(scrollerTask, 100);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both touch methods are gated, so while canScroll is false a child's touch is neither
		// stolen nor consumed as a drag.
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canScroll && super.onTouchEvent(ev);
	}

}
