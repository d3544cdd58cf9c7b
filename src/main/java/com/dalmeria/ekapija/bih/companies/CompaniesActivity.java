/*
 * Routes the companies screens to the search or details fragment when the companies feature is
 * allowed, and lets the back key return from search results to the search form.
 */
package com.dalmeria.ekapija.bih.companies;

import android.view.View;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.R;

public class CompaniesActivity extends AppActivity {
	public void __Index() {
		if (isAllowed(R.string.companies)) {
			useFragment(new CompaniesSearchFragment());
		}
	}

	public void __Details(Integer data) {
		if (isAllowed(R.string.companies)) {
			useFragment(new CompaniesDetailsFragment()
					.setData(data));
		}
	}
	
	/**
	 * Returns true only when it animated a change; if there is no results view, it returns false.
	 * TOGGLE becomes SHOW if the results are hidden, else HIDE.
	 */
	public boolean toggleSearchResults(int instruction) {
		boolean absorbed = false;
		
		View vgResults = findViewById(R.id.searchResults);
		
		if (vgResults != null) {
			int visibility = vgResults.getVisibility();
			
			int forceOption = 
					instruction == TOGGLE ?
							visibility == View.GONE ? SHOW : HIDE
							: instruction;
			
			switch (forceOption) {
				case SHOW:
					if (visibility == View.GONE) {
						animateOut(
								R.id.searchForm,
								R.anim.step_out);
						animateIn(
								R.id.searchResults,
								R.anim.step_in);
						absorbed = true;
						break;
					}
					// Continue...
				case HIDE:
					if (visibility == View.VISIBLE) {
						animateIn(
								R.id.searchForm,
								R.anim.step_in_reverse);
						animateOut(
								R.id.searchResults,
								R.anim.step_out_reverse);
						absorbed = true;
						break;
					}
					// Continue...
				default:
					absorbed = false;
					break;
			}
		}
		
		return absorbed;
	}

	@Override
	public void onBackPressed() {
		// HIDE with visible results swaps back to the form and consumes the key; otherwise the
		// default case returns false and normal back handling runs.
		if (!toggleSearchResults(HIDE)) {
			super.onBackPressed();
		}
	}

}
