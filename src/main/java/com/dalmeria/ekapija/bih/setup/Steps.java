/*
 * Shows one step view at a time from a fixed array of steps in an activity. The constructor loads
 * the optional animations, hides every step's view and shows the start step. go pushes the current
 * index onto the history, animates the old view out and the new one in, and calls the new step's
 * onShow on every visit. Going to a lower index uses the reverse animations, and goBackward pops
 * the history.
 */
package com.dalmeria.ekapija.bih.setup;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalmeria.ekapija.bih.AppActivity;

import java.util.Stack;

public class Steps {

	private int mCurrentStep = 0;
	private final Step[] mSteps;
	private final AppActivity mContext;
	/**
	 * Indices of previously shown steps; popped by goBackward.
	 */
	private final Stack<Integer> mHistory = new Stack<Integer>();

	private Animation mInAnimation, mOutAnimation, mReverseInAnimation, mReverseOutAnimation;

	public Steps(AppActivity context, int start, Step[] steps, Integer inAnimationResource, Integer outAnimationResource, Integer reverseInAnimationReource,
			Integer reverseOutAnimationResource) {
		this.mSteps = steps;
		this.mContext = context;

		// -- Set animations
		if (inAnimationResource != null)
			mInAnimation = AnimationUtils.loadAnimation(mContext, inAnimationResource);
		if (outAnimationResource != null)
			mOutAnimation = AnimationUtils.loadAnimation(mContext, outAnimationResource);

		// -- Set reverse animations
		if (reverseInAnimationReource != null)
			mReverseInAnimation = AnimationUtils.loadAnimation(mContext, reverseInAnimationReource);
		if (reverseOutAnimationResource != null)
			mReverseOutAnimation = AnimationUtils.loadAnimation(mContext, reverseOutAnimationResource);

		// -- Hide all the steps
		for (Step step : mSteps) {
			// Null entries are allowed and are skipped here.
			if (step == null)
				continue;
			step.setParent(this);
			mContext.findViewById(step.getLayout()).setVisibility(View.GONE);
		}

		// -- Set the starting point
		mCurrentStep = start;
		// Only the start step gets onShow at construction; every other step gets it on its first
		// go.
		if (mSteps.length >= mCurrentStep && mSteps[mCurrentStep] != null) {
			mSteps[mCurrentStep].onShow(this, (ViewGroup) getCurrentView());
			mContext.findViewById(mSteps[mCurrentStep].getLayout()).setVisibility(View.VISIBLE);
		}
	}

	public int goForward() {
		return go(mCurrentStep + 1);
	}

	/**
	 * Returns the step reached, or -1 when there is no history.
	 */
	public int goBackward() {
		if (!mHistory.isEmpty()) {
			Integer step = mHistory.pop();
			if (step != null) {
				// Passes saveHistory false so the step being left is not pushed again; that keeps
				// repeated back presses unwinding the stack.
				return go(step, false);
			}
		}
		return -1;
	}

	public int go(int stepId, boolean saveHistory) {
		// For example, a back press from settings (6) to territory (0) plays the reverse
		// animations, while 0 to 6 plays the forward ones.
		boolean reverse = stepId < mCurrentStep;

		// -- Save current step as last action
		if (saveHistory)
			mHistory.push(mCurrentStep);

		// -- Animate current step closing
		animateOut(reverse);

		// -- Set the destination step as current
		mCurrentStep = stepId;

		// -- Animate new current step opening
		animateIn(reverse);

		// -- Show new current step
		mSteps[mCurrentStep].onShow(this, (ViewGroup) getCurrentView());
		return mCurrentStep;
	}

	public int go(int step) {
		return go(step, true);
	}

	private void animateIn(boolean reverse) {
		View view = getCurrentView();
		Animation animation = reverse ? mReverseInAnimation : mInAnimation;
		view.setVisibility(View.VISIBLE);
		if (animation != null) {
			view.startAnimation(animation);
		}
	}

	private void animateOut(boolean reverse) {
		View view = getCurrentView();
		Animation animation = reverse ? mReverseOutAnimation : mOutAnimation;
		if (animation != null) {
			view.startAnimation(animation);
		}
		// Set to GONE right after the animation starts, not when it ends.
		view.setVisibility(View.GONE);
	}

	private View getCurrentView() {
		return mContext.findViewById(mSteps[mCurrentStep].getLayout());
	}

	public int getCurrentStep() {
		return mCurrentStep;
	}
}
