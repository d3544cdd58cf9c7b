/*
 * Gathers the TextView children of a tab container and gives them to a LockingHorizontalScrollView
 * as its linear controls, registering itself as the manager the scroll view calls to style each
 * tab. onActive and onInactive swap a tab's background and text colour between the active and
 * dimmed looks. Tab change listeners are forwarded to the scroll view.
 */
package com.dalmeria.ekapija.bih;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.util.ArrayList;

public class StandardTabNavigator implements LockingHorizontalScrollView.LienarControlsManager{
	
	private final AppActivity mContext;
	private final LockingHorizontalScrollView mLockingHorizontalScrollView;
	private final ArrayList<View> mTabs; //TextViews
	
	public StandardTabNavigator(AppActivity context, View parent, int lockingHorizontalScrollView, int tabs){
    	mContext = context;
    	mLockingHorizontalScrollView = (LockingHorizontalScrollView) mContext.findViewById(lockingHorizontalScrollView);
    	mTabs = new ArrayList<View>();
    	
    	// The container is looked up inside the given parent view when one is passed, otherwise in
    	// the whole activity layout.
    	ViewGroup master = (parent != null
    		? (ViewGroup) parent.findViewById(tabs)
    		: (ViewGroup) mContext.findViewById(tabs)
    	);
    	for(int i = 0; i < master.getChildCount(); i++){
    		// Only TextView children are kept, because onActive and onInactive cast every item to
    		// TextView.
    		if(master.getChildAt(i) instanceof TextView)
    			mTabs.add(master.getChildAt(i));
    	}
    	mLockingHorizontalScrollView.setLinearControls(
        		mTabs.toArray(new View[mTabs.size()]), true, this
        );
	}

	public void setOTabChangeListener(LockingHorizontalScrollView.OnChangeListener onChangeListener){
		mLockingHorizontalScrollView.setOnChangeListener(onChangeListener);
	}
	
	@Override
	public void onActive(View item, Integer postiion) {
		mContext.setBackgroundResourceWithPadding(item, R.drawable.tab_active);
      ((TextView) item).setTextColor(mContext.getResources().getColor(R.color.txt_primary));
	}
	
	@Override
	public void onInactive(View item, Integer position) {
		mContext.setBackgroundResourceWithPadding(item, R.drawable.tab_inactive);
      ((TextView) item).setTextColor(mContext.getResources().getColor(R.color.txt_dimmed));
	}

}
