/*
 * Shows a vertical, drag-scrolled list of text labels, with the centre row as the selection, and
 * can cover it with a background-drawable overlay. setResources passes parallel value and label
 * arrays to the inner view and rebuilds the children. Dragging moves a fractional position, and
 * release snaps it to the nearest index and reports the matching value to the listener. onDraw
 * sets the row height that touch handling divides by, so the view must draw before a drag.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScrollTextPicker extends RelativeLayout {

	private final ScrollTextPickerInner mPicker;

	private TextView mOverlay;

	OnChangeListener mListener;

	public ScrollTextPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPicker = new ScrollTextPickerInner(context);
	}

	public ScrollTextPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPicker = new ScrollTextPickerInner(context);
	}

	public ScrollTextPicker(Context context) {
		super (context);
		mPicker = new ScrollTextPickerInner(context);
	}

	public String getSelectedOption() {
		return mPicker.getSelectedOption();
	}

	/**
	 * Options and labels are read by the same index: labels are drawn and options are returned. A
	 * null overlay drops any earlier one. Returns this so calls can chain.
	 */
	public ScrollTextPicker setResources(String[] options, String[] labels, Integer overlayResource) {
		mPicker.setOptions(options, labels);
		if (overlayResource != null) {
			mOverlay = new TextView(getContext());
			mOverlay.setBackgroundResource(overlayResource);
		} else {
			mOverlay = null;
		}
		buildLayout();
		return this;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}


	// Private Methods ----------------------------

	private void buildLayout() {
		// Clearing first lets setResources run again without duplicating children, and adding the
		// overlay last draws it above the picker.
		removeAllViews();
		addView(mPicker);
		if (mOverlay != null) {
			addView(mOverlay);
			mOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	
	// Private ------------------------------------
	
	private class ScrollTextPickerInner extends View{
		private final Paint mTextPaint = new Paint();
		private final float mTextSize = 13;
		private String mValues[];
		private String mLabels[];
		private float x;
		private final float y[] = new float[3];
		private float position = 0;
		private int mFlingStart;
		private float mOriginalPosition = 0;
		private float optionHeight;

		public ScrollTextPickerInner(Context context) {
			super(context);
			init(context);
		}
		
		public void setOptions(String[] values, String[] labels) {
			mValues = values;
			mLabels = labels;
		}
		
		public String getSelectedOption() {
			// Rounds half up, so position 2.5 gives index 3.
			int index = (int) Math.floor(position + 0.5);
			return mValues[index];
		}
		
		private void init(Context context){
			mTextPaint.setColor(Color.parseColor("#262626"));
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mTextPaint.setTextSize(mTextSize * context.getResources().getDisplayMetrics().density);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			float fpos = position + 0.5f;
			int ipos = (int) Math.floor(fpos);
			// Pixel shift of the rows from the nearest index. With 60 px rows, position 1.3 gives
			// ipos 1 and off 18, drawing the rows 18 px higher. Position 1.6 gives ipos 2 and off
			// -24, drawing them lower.
			int off = (int) ((position - (int)Math.floor(position + 0.5f)) * optionHeight);
			
			String options[] = new String[3];
			options[0] = ipos > 0 ? mLabels[ipos - 1]:"";
			options[1] = mLabels[ipos];
			options[2] = ipos < mLabels.length - 1 ? mLabels[ipos + 1]:"";
			
			int height = this.getHeight();
			// Integer division gives whole-pixel rows, so a 200 px view gives 66.
			optionHeight = height / 3;
			x = this.getWidth()/2;
			y[1] = height/2 + 11;
			y[0] = height/2 + 11 - optionHeight;
			y[2] = height/2 + 11 + optionHeight;

			canvas.drawText(options[0], x, y[0] - off, mTextPaint);
			canvas.drawText(options[1], x, y[1] - off, mTextPaint);
			canvas.drawText(options[2], x, y[2] - off, mTextPaint);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Saves the start position and touch y so each move is measured from the gesture
				// start rather than from the previous event.
				mOriginalPosition = position;
				mFlingStart = (int) event.getY();

				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging down lowers the position: from 3, a 120 px downward drag with 60 px
				// rows gives 1. The result is then clamped to the label range.
				position = mOriginalPosition - ((event.getY() - mFlingStart) / optionHeight);
				if (position < 0) {
					position = 0;
				} else if (position > mLabels.length - 1) {
					position = mLabels.length - 1;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Snaps to a whole index before reporting, so the listener gets an exact option.
				position = Math.round(position);
				if (mListener != null) {
					mListener.onChange(this.getSelectedOption());
				}
				break;
			}
			// Redraws on every event and consumes the whole gesture.
			invalidate();
			return true;
		}
	}

	public interface OnChangeListener {
		/**
		 * Called when picker changed
		 * @param object
		 */
		public void onChange(String object);
	}
}
