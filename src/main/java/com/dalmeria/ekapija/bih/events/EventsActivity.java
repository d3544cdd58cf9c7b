/*
 * Activity for the event screens. The Index action builds the tabbed list and search panels, and
 * adds the personal list only when a network is available and the user id is above 0. The Details
 * action shows one event. The activity also switches the search area between form and results with
 * animations, and the back key first returns from results to the form.
 */
package com.dalmeria.ekapija.bih.events;

import android.view.View;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.StandardTabNavigator;
import com.dalmeria.ekapija.bih.notifications.AppPushReceiver;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Global;

public class EventsActivity extends AppActivity {

	@Override
	protected void beforeAction() {
		super.beforeAction();
		// Clears the push receiver's cache for event notifications before the action runs.
		AppPushReceiver.removeCache(NOTIFICATIONS_EVENTS);
	}
	
	
	public void __Index() {
		setContentView(R.layout.events__index);
		inflateFragment(R.id.frame_list, new EventsListFragment());
		inflateFragment(R.id.frame_search, new EventsSearchFragment());
		// Without a network connection, or with a user id of 0 or less, panel 1 is removed and the
		// personal list fragment is never inflated.
		if(Global.hasNetworkConnection() == false || Preferences.getUserId() <= 0) {
			this.removePanel(1);
		} else {
			inflateFragment(R.id.frame_mine, new EventsMyListFragment());
		}
		new StandardTabNavigator(this, null, R.id.panelsController, R.id.tabs);
	}
	
	
	public void __Details(Integer id) {
		useFragment( new EventsDetailsFragment().setData(id) );;
	}
	
	
	/**
	 * 
	 * Toggle between search form and search results
	 * (0 = show form, 1 = show results, 2 = switch to the other one)
	 */
	public boolean toggleSearchResults(int mode) {
		View conteiner = findViewById(R.id.searchResults);
		if(conteiner != null) {
			int currState = conteiner.getVisibility();
			
			switch(mode) {
			// TOGGLE becomes SHOW when the results are hidden and HIDE otherwise, so the second
			// switch only handles SHOW and HIDE.
			case TOGGLE:
				if(currState == View.GONE) {
					mode = SHOW;
				} else {
					mode = HIDE;
				}
				break;
			default:
			}
			
			// Returns true only when a transition is animated. Asking for the state already shown,
			// or a layout without a results container, returns false.
			switch(mode) {
			case SHOW:
				if(currState == View.GONE) {
					animateOut(R.id.searchForm, R.anim.step_out);
					animateIn(R.id.searchResults, R.anim.step_in);
					return true;
				}
				break;
			case HIDE:
				if(currState == View.VISIBLE) {
					animateIn(R.id.searchForm, R.anim.step_in_reverse);
					animateOut(R.id.searchResults, R.anim.step_out_reverse);
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	
	@Override
	public void onBackPressed() {
		// Back first closes the search results; the default back action runs only when nothing was
		// hidden.
		if(this.toggleSearchResults(HIDE) == false) {
			super.onBackPressed();
		}
	}
	
}
