/*
 * Drives the company search form. The search button and the term field share one listener that
 * checks the network and the term length, stores the chosen territory and the trimmed term in the
 * inherited search parameters, switches to the results view and loads the list. Three territory
 * toggle buttons act as a single exclusive choice and appear only when the app language is
 * Serbian; otherwise their container is hidden. A refine button goes back from the results to the
 * form.
 */
package com.dalmeria.ekapija.bih.companies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.ListPanel;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Global;

public class CompaniesSearchFragment extends CompaniesListFragment {

	
	/**
	 * Looked up in onFirstResume and read by getSelectedTerritory each time a search runs.
	 */
	ToggleButton btnTerritoryAll, btnTerritorySerbia, btnTerritoryBosnia;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.companies__index_search, null);
	}

	@Override
	public void onFirstResume() {
		mListPanel = (ListPanel) this.getView().findViewById(R.id.list_search);
		mContext.hideTabs();
		// The button and the term field get separate listener instances from executeSearch with
		// the same logic, so both paths apply the same network and length checks.
		mContext.onClick(R.id.btn_search, executeSearch());
		mContext.termSearch((EditText) this.getView().findViewById(R.id.form_term), (ImageView) this.getView().findViewById(R.id.ico_search), executeSearch());
		
		btnTerritoryAll = (ToggleButton) this.getView().findViewById(R.id.form_btn_all);
		btnTerritorySerbia = (ToggleButton) this.getView().findViewById(R.id.form_btn_scg);
		btnTerritoryBosnia = (ToggleButton) this.getView().findViewById(R.id.form_btn_bih);
		
		if(Preferences.isLanguage(Preferences.LANGUAGE_SR)) {
			btnTerritoryAll.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activateBtn(btnTerritoryAll, R.drawable.btn_tab1_active);
				}
			});
			btnTerritorySerbia.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activateBtn(btnTerritorySerbia, R.drawable.btn_tab2_active);
				}
			});
			btnTerritoryBosnia.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activateBtn(btnTerritoryBosnia, R.drawable.btn_tab3_active);
				}
			});
			
			// performClick runs the listeners set just above, so one territory is checked before
			// the first search: Serbia when the stored territory is the Serbian one, Bosnia for
			// any other value.
			if(Preferences.getTerritory() == AppActivity.TERRITORY_SRB) {
				btnTerritorySerbia.performClick();
			} else {
				btnTerritoryBosnia.performClick();
			}
		} else {
			// With the buttons hidden, this code checks none of them, so getSelectedTerritory
			// reaches its final fallback.
			findViewById(R.id.form_btns_conteiner).setVisibility(View.GONE);
		}
		
		this.getView().findViewById(R.id.btn_refineSearch).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mContext.toggleSearchResults(AppActivity.HIDE);
			}
		});
	}

	
	private View.OnClickListener executeSearch() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The term is read from the activity's view and trimmed, so surrounding spaces
				// don't count toward the minimum; for example "  ab " trims to length 2 and is
				// rejected.
				String term = ((TextView) mContext.findViewById(R.id.form_term)).getText().toString().trim();
				
				// The network check comes first, so a short term typed while offline shows the
				// connection message, not the length message.
				if(Global.hasNetworkConnection() == false) {
					mContext.showToast(R.string.network_connection_is_not_available);
				} else if(term.length() >= 3) {
					mSearchParams.put("ft", getSelectedTerritory());
					mSearchParams.put("term", term);
					mContext.toggleSearchResults(AppActivity.SHOW);
					showOnline(mSearchParams);
					mContext.hideKeyboard();
				} else {
					// The string resource marks the minimum length with "#", which is filled in
					// with the same 3 the check above uses.
					String message = mContext.getString(R.string.please_enter_at_least_3_characters_for_search).replace("#", "3");
					mContext.showToast(message);
				}
			}
		};
	}
	
	
	/**
	 * Unchecks all three and then checks the given one, so exactly one button stays checked after
	 * any click.
	 */
	private void activateBtn(ToggleButton btn, int drawable) {
		btnTerritoryAll.setChecked(false);
		btnTerritorySerbia.setChecked(false);
		btnTerritoryBosnia.setChecked(false);
		btn.setChecked(true);
	}
	
	
	/**
	 * Maps the checked button to a Company territory code: "all", "1" or "2"; when none is checked
	 * it returns "1".
	 */
	private String getSelectedTerritory() {
		if(this.btnTerritoryAll.isChecked()) {
			return Company.TERRITORY_ALL;
		} else if(this.btnTerritorySerbia.isChecked()) {
			return Company.TERRITORY_SERBIA_AND_MONTENEGRO;
		} else if(this.btnTerritoryBosnia.isChecked()) {
			return Company.TERRITORY_BOSNIA_AND_HERCEGOVINA;
		}
		return Company.TERRITORY_SERBIA_AND_MONTENEGRO;
	}
	
	
}
