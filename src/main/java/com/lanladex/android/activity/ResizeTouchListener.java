/*
 * Touch handler for a drag handle that resizes the tree pane. A press records the raw x position
 * and marks the activity as resizing. Each move of more than 5 pixels adds the horizontal delta to
 * the width of the tree fragment's view, and release clears the resizing mark.
 */
package com.lanladex.android.activity;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanladex.android.R;

final class ResizeTouchListener implements View.OnTouchListener
{
	final FragmentedListActivity activity;
	/**
	 * Raw screen x of the last applied position. It changes only when a move is applied, so small
	 * moves add up until they pass the threshold.
	 */
	private float lastX;
	
	ResizeTouchListener(FragmentedListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				lastX = event.getRawX();
				activity.setResizing(true);
				break;
			case MotionEvent.ACTION_UP:
				activity.setResizing(false);
				break;
			case MotionEvent.ACTION_MOVE:
				float current = event.getRawX();
				int delta = (int) (current - lastX);
				// Example: with lastX at 100, a move to 104 gives a delta of 4 and is ignored; a
				// later move to 107 gives 7 and widens the pane by 7.
				if (Math.abs(delta) > 5)
				{
					Fragment treeFragment = activity.getSupportFragmentManager()
							.findFragmentById(R.id.tree_fragment);
					int newWidth = treeFragment.getView().getLayoutParams().width
							+ delta;
					treeFragment.getView().getLayoutParams().width = newWidth;
					FrameLayout layout = activity
							.findViewById(R.id.fragment_framelayout);
					// Changing the layout params alone does not trigger a new measure, so the
					// surrounding frame layout is asked to lay out again.
					layout.requestLayout();
					lastX = current;
				}
				break;
		}
		// Returning true consumes each event, so this view keeps receiving the move and up events
		// of the same gesture.
		return true;
	}
}
