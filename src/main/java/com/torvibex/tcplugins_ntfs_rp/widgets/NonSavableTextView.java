/*
 * A text view whose state-saving dispatch does nothing, so neither it nor any child writes saved
 * state and its text isn't restored after recreation.
 */
package com.torvibex.tcplugins_ntfs_rp.widgets;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.appcompat.widget.AppCompatTextView;

public class NonSavableTextView extends AppCompatTextView {
	public NonSavableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
	}
}
