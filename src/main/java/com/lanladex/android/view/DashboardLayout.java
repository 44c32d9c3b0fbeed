package com.lanladex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its visible children in a grid of equal cells. onMeasure measures the children twice,
 * first to find the largest width and height and then to force every visible child to exactly that
 * size; it stores the largest size in fields that onLayout reads. onLayout then searches column
 * counts for the grid whose horizontal and vertical margins are closest. Grids that leave empty
 * cells or have negative margins are penalised. Children with visibility GONE take no cell and are
 * skipped everywhere.
 */
public class DashboardLayout extends ViewGroup {
  private int maxChildWidth = 0;
  private int maxChildHeight = 0;

  @SuppressWarnings({"UnusedDeclaration"})
  public DashboardLayout(Context context) {
    super(context, null);
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public DashboardLayout(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Keep track of maximum dimensions of children
    maxChildWidth = 0;
    maxChildHeight = 0;

    // Measure children with the available width and height as upper bounds
    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
    // Height stays unbounded when the parent gives no limit; otherwise both dimensions are upper
    // bounds at the parent's size.
    int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
        MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);

    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        maxChildWidth  = Math.max(maxChildWidth,  child.getMeasuredWidth());
        maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
      }
    }

    // Use maximum measurements for all children
    int realChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY);
    // The second pass makes every visible child exactly the largest size, so all cells match.
    int realChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
    for (int i = 0; i < childCount; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.measure(realChildWidthMeasureSpec, realChildHeightMeasureSpec);
      }
    }

    // Resolve the largest child size against the given measure specs
    final int maxWidth = resolveSize(maxChildWidth, widthMeasureSpec);
    final int maxHeight = resolveSize(maxChildHeight, heightMeasureSpec);

    setMeasuredDimension(maxWidth, maxHeight);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

    // Determine given size for parent view
    final int width = r - l;
    final int height = b - t;

    // Determine number of visible children
    int visibleChildren = 0;
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        visibleChildren++;
      }
    }
    // With no visible children, rows would come out as 0 and the cell-height division below would
    // divide by zero.
    if (visibleChildren == 0) return;

    // Find the number of columns and large enough margin such that:
    // (a) every child fits on screen
    // (b) the layout is as "square" as possible
    int columns = 1;
    int rows;
    int marginX;
    int marginY;
    int mismatch = Integer.MAX_VALUE;
    // Example with 5 children of 100x100 in 400x300. 1 column: rows 5, marginY -33, score 1170. 2
    // columns: rows 3, margins 66/0, score 660. 3 columns: rows 2, margins 25/33, score 80. 4
    // columns: margins 0/33, score 330, which is worse, so the loop steps back to 3 columns and 2
    // rows.
    while (true) {
      rows = (visibleChildren - 1) / columns + 1;
      marginX = (width - maxChildWidth * columns) / (columns + 1);
      marginY = (height - maxChildHeight * rows) / (rows + 1);
      int newMismatch = Math.abs(Math.abs(marginY) - Math.abs(marginX));
      if ((rows * columns != visibleChildren) || marginY < 0 || marginX < 0) {
        // Grids with an unfilled last row or any negative margin get a score ten times larger, so
        // a full grid that fits wins over a merely square one.
        newMismatch *= 10;
      }
      if (newMismatch < mismatch) {
        mismatch = newMismatch;
        // Once one row holds every child, adding columns cannot help, so the search ends; this
        // also guarantees the loop ends.
        if (rows == 1) break;
        else columns++;
      }
      else {
        // The last try was no better, so the previous column count is restored and its rows and
        // margins are recomputed.
        columns--;
        rows = (visibleChildren - 1) / columns + 1;
        marginX = (width - maxChildWidth * columns) / (columns + 1);
        marginY = (height - maxChildHeight * rows) / (rows + 1);
        break;
      }
    }
    // Negative margins are clamped to 0, so the cells shrink to fill the space instead of
    // overflowing it.
    marginX = Math.max(0, marginX);
    marginY = Math.max(0, marginY);
    // In the example above: (400 - 4*25)/3 = 100 wide and (300 - 3*33)/2 = 100 high.
    int cellWidth = (width - (columns + 1) * marginX) / columns;
    int cellHeight = (height - (rows + 1) * marginY) / rows;
    int index = 0;
    for (int i = 0; i < childCount; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        // Fills the cells row by row, using the count of visible children rather than the child
        // index, so GONE children leave no gaps.
        int row = index / columns;
        int column = index % columns;
        int left = cellWidth * column + (column + 1) * marginX;
        int top = cellHeight * row + (row + 1) * marginY;
        int right = left + cellWidth;
        int bottom = top + cellHeight;
        // With no margin, the last column or row extends to the right or bottom edge, taking up
        // integer-division leftovers.
        if (marginX == 0 && column == columns - 1) right = width;
        if (marginY == 0 && row == rows - 1) bottom = height;
        child.layout(left, top, right, bottom);
        index++;
      }
    }
  }
}
