package com.lanladex.android.activity.autouploadwizard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that cannot be scrolled by the user; pages are only switched
 * by calling setCurrentItem on the ViewPager.
 * 
 * It does so by overriding onInterceptTouchEvent and onTouchEvent to suppress touchmove events
 */
public class NonScrollableViewPager extends ViewPager {


        public NonScrollableViewPager(Context context) {
        	super(context);            
        }

        public NonScrollableViewPager(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        /**
         * Reporting no horizontal scroll in either direction keeps the pager from claiming drag
         * gestures.
         */
        @Override
        public boolean canScrollHorizontally(int direction) {
                return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
                // Move events are never intercepted, so a drag cannot turn into a page swipe,
                // while other actions still reach the ViewPager.
                return event.getAction() == MotionEvent.ACTION_MOVE ? false : super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE ? false : super.onTouchEvent(event);
        }
}
