/*
 * A floating action menu whose icon isn't animated. A touch on the open menu closes it at once and
 * is consumed, while touches on the closed menu pass through.
 */
package com.torvibex.tcplugins_ntfs_rp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import com.github.clans.fab.FloatingActionMenu;

public class NonRotatingFloatingActionMenu extends FloatingActionMenu {

	public NonRotatingFloatingActionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView();
	}

	private void setupView() {
		setIconAnimated(false);
		setClickable(true);
	}

	/**
	 * Closes only the menu that directly contains the view; deeper nesting is ignored.
	 */
	public static void closeParentMenu(@NonNull View view) {
		ViewParent parent = view.getParent();
		if ((parent != null) && (parent instanceof FloatingActionMenu)) {
			((FloatingActionMenu) parent).close(false);
		}
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		if (isOpened()) {
			close(false);

			// the touch that closes the menu is consumed
			return true;
		}
		// Returning false lets the touch reach the views beneath.
		return false;
	}
}
