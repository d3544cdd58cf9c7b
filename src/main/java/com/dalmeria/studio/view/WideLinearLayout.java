/*
 * Forces every child of a horizontal row to one set width, a page per child. Until setScreenWidth
 * gets a positive width, the children keep their own layout widths.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A horizontal LinearLayout whose children are each one page (the screen width) wide.
 */
public class WideLinearLayout extends LinearLayout {

	private int mScreenWidth = 0;

	public WideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setScreenWidth(int width) {
		mScreenWidth = width;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is written before every measure pass, so children added later get it too.
		if (mScreenWidth > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).getLayoutParams().width = mScreenWidth;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
