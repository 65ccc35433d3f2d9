/*
 * A text view that shows a non-null, displayable billing error through the error's own display
 * call. In every other case, null included, the view is hidden with GONE.
 */
package com.torvibex.tcplugins_ntfs_rp.widgets;

import consent.BillingError;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class BillingExceptionView extends TextView {

	public BillingExceptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setException(@Nullable BillingError e) {
		if ((e != null) && e.isDisplayable()) {
			e.displayIn(this);
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
	}
}
