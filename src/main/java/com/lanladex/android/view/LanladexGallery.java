/*
 * Full-screen image gallery that splits each touch gesture between the paged Gallery and the
 * zoomable image of the current page, and hides the system UI a short time after the window
 * becomes visible. Every touch is intercepted here, and onTouchEvent uses the image's zoom scale
 * and scroll limits to decide whether the image, the gallery, or both get each event. When control
 * passes between them, the gallery is sent a synthetic cancel or down event. With no current view
 * at the start of a gesture, the gallery handles the touch as usual.
 */
package com.lanladex.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Gallery;

import com.lanladex.android.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class LanladexGallery extends Gallery {
	/**
	 * Read and cleared by each touch event routed to the current page, so it only reports a scroll
	 * seen since the previous event.
	 */
	boolean hasScrolled = false;
	final int visibleFlags;
	
    public LanladexGallery(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	visibleFlags = 1280;
        hideNavTask = new NavHideRunnable(this);
        gestureDetector = new GestureDetector(context, new GalleryGestureListener(this));
        setNavVisibility(true);
    }

    public LanladexGallery(Context context) {
    	super(context);
    	visibleFlags = 1280;
        hideNavTask = new NavHideRunnable(this);
    	gestureDetector = new GestureDetector(context, new GalleryGestureListener(this));
        setNavVisibility(true);
	}

    // no flicking
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends every gesture to onTouchEvent instead of the children; the image is
		// looked up in the current page, or in the gallery itself when there is none.
		imageView = (ImageViewTouch) (currentView != null ? currentView : this).findViewById(R.id.full_screen_image);
		return true;
	}
	
	/**
	 * Field initializers run after super(context), so getContext() is already set here.
	 */
	private Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	private boolean cancelSent = false;
	private GestureDetector gestureDetector;
	
	// manage the gallery to get all of the events on itself and the image
	
	private LanladexFullScreenView currentView;
	private LanladexFullScreenView touchView;
	private ImageViewTouch imageView;
	
	/**
	 * A double tap on a zoomed image goes back to the fitted size. An image at the fitted size
	 * gets the tap itself (events are passed on to it when not zoomed) and zooms in.
	 */
	void tapDoubleTap() {
		if (imageView != null && imageView.getScale() > 1f) {
			imageView.zoomTo(1f);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnValue = true;
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			scrollOffset = 0;
			scrollDirection = 0;
			cancelSent = false;
			// The target is fixed at ACTION_DOWN, so changing the current view mid-gesture leaves
			// the rest of the gesture on the old page.
			touchView = currentView;
		}
		if(touchView == null) {
			returnValue = super.onTouchEvent(event);
		} else {
			gestureDetector.onTouchEvent(event);
	    	boolean hasScrolled2 = hasScrolled;
	    	hasScrolled = false;
	    	
	    	boolean hasZoomedIn = false;
	    	
			if(imageView.getScale() > 1f) {
				hasZoomedIn = true;
			}
			
			boolean hasMoreRight = imageView.canScroll(1);
			boolean hasMoreLeft = imageView.canScroll(-1);
			
			int currentScroll = touchView.getLeft();
				
			boolean isAtRightExtremity = ((hasZoomedIn && !hasMoreRight));
			boolean isAtLeftExtremity = (hasZoomedIn && !hasMoreLeft);
			
			// True when dragging further past an edge the zoomed image has already reached: a
			// positive scrollOffset at the left extremity or a negative one at the right.
			boolean isScrolling = (hasZoomedIn && (scrollOffset > 0f && isAtLeftExtremity) || (scrollOffset < 0f && isAtRightExtremity));
			
			
			int screenWidth = display.getWidth();
			boolean isAtScreenLeftLimit = imageView.isAtLeftLimit(currentScroll);
			boolean isAtScreenRightLimit = imageView.isAtRightLimit(screenWidth, currentScroll);
			
			boolean sendOkCancel = false;
			
			// At the fitted size the image only pans horizontally; when a scroll was flagged for
			// this event, the gallery gets a cancel instead of the event.
			if(!hasZoomedIn) {
				imageView.setHorizontalScrollEnabled(true);
				imageView.setScrollEnabled(false);
				imageView.onTouchEvent(event);
				if(hasScrolled2) {
					sendCancel(event);
					sendOkCancel = true;
				}
			}
			else {
				if(isScrolling) {
					imageView.setScrollEnabled(true);
					imageView.setHorizontalScrollEnabled(false);
					imageView.onTouchEvent(event);
					
					// On the first past-the-edge event of a gesture, record its direction, cancel
					// the gallery's earlier tracking and restart it with a synthetic down at this
					// position; cancelSent is cleared before so that cancel goes out, and after so
					// the cancel below can fire again.
					if(scrollDirection == 0) {
						if(isAtLeftExtremity) {
							scrollDirection = 1;
						} else {
							scrollDirection = -1;
						}
						cancelSent = false;
						sendCancel(event);
						// obtain copies the event, so changing the action leaves the caller's
						// event intact; recycle returns the copy to the pool.
						MotionEvent downEvent = MotionEvent.obtain(event);
						downEvent.setAction(MotionEvent.ACTION_DOWN);
						super.onTouchEvent(downEvent);
						downEvent.recycle();
						cancelSent = false;
					}
					
					// The gallery gets the move, and can change page, only when the image's edge
					// meets the screen edge; otherwise it is held off with a cancel.
					if(isAtScreenRightLimit || isAtScreenLeftLimit) {
						return super.onTouchEvent(event);
					} else {
						sendCancel(event);
						return returnValue;
					}
				} else {
					// Zoomed and not past an edge: the image pans in both directions and the
					// gallery gets nothing.
					imageView.setHorizontalScrollEnabled(true);
					imageView.setScrollEnabled(true);
					imageView.onTouchEvent(event);
					sendOkCancel = true;
				}
			}
			
			
			if(!sendOkCancel) {
				returnValue = super.onTouchEvent(event);
			}
		}
		
		return returnValue;
	}
	
	private void sendCancel(MotionEvent event) {
		// ACTION_DOWN clears the flag, so this sends at most one cancel per gesture unless the
		// flag is cleared in between.
		if(!cancelSent) {
			MotionEvent cancelEvent = MotionEvent.obtain(event);
			cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancelEvent);
			cancelEvent.recycle();
			cancelSent = true;
		}
	}
	
	float scrollOffset = 0f;
	/**
	 * 1 when the drag left the image at its left extremity, -1 otherwise, and 0 until that is
	 * decided for the current gesture.
	 */
	private short scrollDirection = 0;
	
	public void setCurrentView(LanladexFullScreenView currentView) {
		this.currentView = currentView;
	}
  
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    final void setNavVisibility(boolean visible) {
        if (Build.VERSION.SDK_INT >= 11) {
        	boolean unchanged = false;
            int newVis = 1280;
            if (!visible) {
                // Hiding ORs 5 into the base value, giving 1285 instead of 1280.
                newVis |= 5;
            }
            unchanged = newVis == getSystemUiVisibility();
            // Showing, or re-applying the value already set, removes any pending hideNavTask;
            // getHandler is null while the view is detached.
            if (unchanged || visible)
            {
            Handler handler = getHandler();
            if (handler != null)
                handler.removeCallbacks(hideNavTask);
            }
            setSystemUiVisibility(newVis);
        }
    }
    
    @Override
    protected void onWindowVisibilityChanged(int i)
    {
        super.onWindowVisibilityChanged(i);
        setNavVisibility(true);
        // Each window visibility change shows the system UI and schedules hideNavTask to run 2000
        // ms later.
        getHandler().postDelayed(hideNavTask, 2000L);
    }
    
    Runnable hideNavTask;
}
