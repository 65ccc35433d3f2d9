package com.torvibex.tcplugins_ntfs_rp.widgets;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the buttons in one row while they fit; when the visible children
 * need more width than is available, the buttons are shown in one column instead.
 */
public class TrialButtonsLayout extends LinearLayout {
	private boolean reordered;

	/**
	 * Switches to a right-aligned column. bringChildToFront moves a child to the end; for A,B,C
	 * this gives A,C,B and then C,B,A. The flag keeps repeated measures from shuffling the order
	 * again.
	 */
	private void arrangeChildren() {
		setOrientation(VERTICAL);
		setGravity(Gravity.END);
		if (!reordered) {
			// put buttons in reverse order
			for (int i = getChildCount() - 2; i >= 0; i--) {
				View child = getChildAt(i);
				bringChildToFront(child);
			}
		}
		reordered = true;
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Gone children are skipped, and each width includes the child's horizontal margins.
		int aggregatedLength = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				aggregatedLength += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
			}
		}

		// There is no path back to a row, so once switched the layout stays a column even if more
		// width becomes available.
		if (aggregatedLength > MeasureSpec.getSize(widthMeasureSpec)) {
			arrangeChildren();
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected TrialButtonsLayout() {
		super(null);
	}
}
