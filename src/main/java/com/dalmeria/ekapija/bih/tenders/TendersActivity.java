package com.dalmeria.ekapija.bih.tenders;

import android.view.View;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.StandardTabNavigator;
import com.dalmeria.ekapija.bih.notifications.AppPushReceiver;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Global;

/**
 * Every action of this screen first drops the push receiver's cache for tender notifications, then
 * runs.
 */
public class TendersActivity extends AppActivity {

	@Override
	protected void beforeAction() {
		super.beforeAction();
		AppPushReceiver.removeCache(NOTIFICATIONS_TENDERS);
	}
	
	
	/**
	 * Panels: the user's tenders (1), all tenders and search. The first is removed when offline
	 * or logged out.
	 */
	public void __Index() {
		setContentView(R.layout.tenders__index);
		inflateFragment(R.id.frame_list, new TendersListFragment());
		inflateFragment(R.id.frame_search, new TendersSearchFragment());
		// A user id of 0 or less counts as logged out.
		if(Global.hasNetworkConnection() == false || Preferences.getUserId() <= 0) {
			this.removePanel(1);
		} else {
			inflateFragment(R.id.frame_mine, new TendersListFragment().setData(true));
		}
		// Built after panel 1 may have been removed, so the tabs are read from the final panels.
		new StandardTabNavigator(this, null, R.id.panelsController, R.id.tabs);
	}
	
	
	public void __Details(Integer id) {
		useFragment(new TendersDetailsFragment().setData(id));
	}
	
	
	/**
	 * Toggle between search form and search results
	 * (0 = show form, 1 = show results, 2 = switch to the other one)
	 * @return false when nothing changed
	 */
	public boolean toggleSearchResults(int mode) {
		View conteiner = findViewById(R.id.searchResults);
		if(conteiner != null) {
			int currState = conteiner.getVisibility();
			if(mode == TOGGLE) {
				// TOGGLE resolves from the results' current visibility: GONE means show, anything
				// else means hide.
				mode = (currState == View.GONE) ? SHOW : HIDE;
			}
			if(mode == SHOW && currState == View.GONE) {
				animateOut(R.id.searchForm, R.anim.step_out);
				animateIn(R.id.searchResults, R.anim.step_in);
				return true;
			} else if(mode == HIDE && currState == View.VISIBLE) {
				animateIn(R.id.searchForm, R.anim.step_in_reverse);
				animateOut(R.id.searchResults, R.anim.step_out_reverse);
				return true;
			}
		}
		// A layout without searchResults, or an INVISIBLE container, lands here, so Back then
		// falls through to the activity.
		return false;
	}
	
	
	@Override
	public void onBackPressed() {
		// Back first closes the search results.
		if(this.toggleSearchResults(HIDE) == false) {
			super.onBackPressed();
		}
	}
	
}
