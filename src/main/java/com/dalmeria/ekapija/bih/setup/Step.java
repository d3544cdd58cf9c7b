/*
 * Holds a step's layout view id and its owning Steps; subclasses override onShow, which Steps
 * calls each time the step becomes current.
 */
package com.dalmeria.ekapija.bih.setup;

import android.view.ViewGroup;

public class Step {
	
	private Steps mParent;
	private final int mLayout;

	public Step(int layout) {
		this.mLayout = layout;
	}

	public int getLayout() {
		return this.mLayout;
	}
	
	public Steps getParent(){
		return this.mParent;
	}
	
	public void setParent(Steps parent){
		this.mParent = parent;
	}

	public void onShow(Steps parent, ViewGroup layout) {
	}
}
