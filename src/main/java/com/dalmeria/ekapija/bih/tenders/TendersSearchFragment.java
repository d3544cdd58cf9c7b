/*
 * Builds a tender search screen. It inflates the search layout, then on first resume wires the
 * search button and the term field to listeners. Each listener copies the category, territory and
 * term into the inherited search parameters, shows the results panel and loads results online.
 * Three toggle buttons act as a single-choice territory selector when the Serbian-language
 * preference is set; otherwise their container is hidden.
 */
package com.dalmeria.ekapija.bih.tenders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.Config;
import com.dalmeria.ekapija.bih.ListPanel;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.SpinnerAdapter;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Global;

public class TendersSearchFragment extends TendersListFragment {

	ToggleButton
	btnTerritoryAll,
	btnTerritorySerbia,
	btnTerritoryBosnia;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tenders__index_search, null);
	}
	
	@Override
	public void onFirstResume() {
		// Runs after the view exists, since every lookup here goes through getView() on the
		// inflated search layout.
		mListPanel	=	(ListPanel)getView().findViewById(R.id.list_search);
		
		mContext.hideTabs();
		// The button and the term field each get their own listener from separate executeSearch()
		// calls, but both read the same form fields.
		mContext.onClick(R.id.btn_search, executeSearch());
		mContext.termSearch(
			(EditText)getView().findViewById(R.id.form_term),
			(ImageView)getView().findViewById(R.id.ico_search),
			executeSearch()
		);
		
		
		
		btnTerritoryAll		=	(ToggleButton)getView().findViewById(R.id.form_btn_all);
		btnTerritorySerbia	=	(ToggleButton)getView().findViewById(R.id.form_btn_scg);
		btnTerritoryBosnia	=	(ToggleButton)getView().findViewById(R.id.form_btn_bih);

		// Territory buttons are only shown for language 0
		if(Preferences.isLanguage(Preferences.LANGUAGE_SR)){
			btnTerritoryAll.setOnClickListener(new View.OnClickListener() { public void onClick(View b) { activateBtn(btnTerritoryAll, R.drawable.btn_tab1_active); } });
			btnTerritorySerbia.setOnClickListener(new View.OnClickListener() { public void onClick(View b) { activateBtn(btnTerritorySerbia, R.drawable.btn_tab2_active); } });
			btnTerritoryBosnia.setOnClickListener(new View.OnClickListener() { public void onClick(View b) { activateBtn(btnTerritoryBosnia, R.drawable.btn_tab3_active); } });
			// performClick() is called only after the listeners are attached, so activateBtn()
			// runs and clears the other two buttons. TERRITORY_SRB preselects Serbia, and any
			// other stored territory preselects Bosnia.
			if(Preferences.getTerritory() == AppActivity.TERRITORY_SRB){
				btnTerritorySerbia.performClick();
			}else{
				btnTerritoryBosnia.performClick();
			}
		}else{
			findViewById(R.id.form_btns_conteiner).setVisibility(View.GONE);
		}
		
		// Refine hides the results again so the search form is usable.
		getView().findViewById(R.id.btn_refineSearch).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { mContext.toggleSearchResults(AppActivity.HIDE); } });
	}

	private View.OnClickListener executeSearch(){
		// The adapter is built once per executeSearch() call and captured, and onClick reads its
		// value at click time.
		final SpinnerAdapter categoryAdapter	=	new SpinnerAdapter(mContext, R.id.form_sgid_is, Config.getAvailableCategories());
		
		return new View.OnClickListener(){
			public void onClick(View v) {
				// When offline, only a toast is shown: the parameters are untouched and no results
				// are loaded.
				if(!Global.hasNetworkConnection()){
					mContext.showToast(R.string.network_connection_is_not_available);
				}else{
					mSearchParams.put("sgid_is", categoryAdapter.getValue());
					mSearchParams.put("terId", getSelectedTerritory());
					mSearchParams.put("term", ((TextView)mContext.findViewById(R.id.form_term)).getText());
					
					mContext.toggleSearchResults(AppActivity.SHOW);
					
					showOnline(mSearchParams);
					
					mContext.hideKeyboard();
				}
			}
		};
	}
	
	/**
	 * Clears all three buttons and then checks the given one, so exactly one territory stays
	 * checked.
	 */
	private void activateBtn(ToggleButton btn, int res){
		btnTerritoryAll.setChecked(false);
		btnTerritorySerbia.setChecked(false);
		btnTerritoryBosnia.setChecked(false);
		btn.setChecked(true);
	}
	
	private Integer getSelectedTerritory(){
		// Maps All to 1, Serbia to 2 and Bosnia to 3, tested in that order; if none is checked it
		// returns 2, the same as Serbia.
		return btnTerritoryAll.isChecked() ? 1 : btnTerritorySerbia.isChecked() ? 2 : btnTerritoryBosnia.isChecked() ? 3 : 2;
	}
	
}
