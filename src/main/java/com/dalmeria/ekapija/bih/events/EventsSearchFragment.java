/*
 * Search screen for events: a form with event type, category, territory toggles and a free-text
 * term, whose submission fills the inherited search parameters and loads results online into the
 * list panel. Setup happens once in onFirstResume. It binds the search button and the term field's
 * enter key to listeners built by executeSearch, and wires the territory toggles so that exactly
 * one is checked. getSelectedTerritory turns that toggle state into the numeric territory id sent
 * with each query.
 */
package com.dalmeria.ekapija.bih.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.Config;
import com.dalmeria.ekapija.bih.ListPanel;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.SpinnerAdapter;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Global;

public class EventsSearchFragment extends EventsListFragment {
	/**
	 * The three territory toggles are looked up in onFirstResume, and activateBtn and
	 * getSelectedTerritory read them afterwards, so they are null before the first resume.
	 */
	ToggleButton btnTerritoryAll;
	ToggleButton btnTerritorySerbia;
	ToggleButton btnTerritoryBosnia;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.events__index_search, null);
	}

	@Override
	public void onFirstResume() {
		mListPanel = (ListPanel) this.getView().findViewById(R.id.list_search);
		mContext.hideTabs();
		
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// While an input method is accepting text the footer tabs are hidden; otherwise they are
		// shown.
		if (imm.isAcceptingText()) {
			mContext.findViewById(R.id.footer_tabs)
					.setVisibility(View.GONE);
		} else {

			mContext.findViewById(R.id.footer_tabs)
					.setVisibility(View.VISIBLE);
		}

		// Pressed Search Button (executing search)
		mContext.onClick(R.id.btn_search, executeSearch());
		// Entered enter in the search input (executing search)
		mContext.termSearch((EditText) this.getView().findViewById(R.id.form_term), (ImageView) this.getView().findViewById(R.id.ico_search), executeSearch());

		btnTerritoryAll = (ToggleButton) this.getView().findViewById(R.id.form_btn_all);
		btnTerritorySerbia = (ToggleButton) this.getView().findViewById(R.id.form_btn_scg);
		btnTerritoryBosnia = (ToggleButton) this.getView().findViewById(R.id.form_btn_bih);
		// Territory choice applies only in Serbian; in any other language the whole button
		// container is hidden and the toggles get no listeners.
		if (Preferences.isLanguage(Preferences.LANGUAGE_SR)) {
			btnTerritoryAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activateBtn((ToggleButton)v, R.drawable.btn_tab1_active);
				}
			});
			btnTerritorySerbia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activateBtn((ToggleButton)v, R.drawable.btn_tab2_active);
				}
			});
			btnTerritoryBosnia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activateBtn((ToggleButton)v, R.drawable.btn_tab3_active);
				}
			});
			// performClick runs the listener set just above, so the listeners must be attached
			// first; any saved territory other than Serbia preselects Bosnia.
			if (Preferences.getTerritory() == AppActivity.TERRITORY_SRB) {
				btnTerritorySerbia.performClick();
			} else {
				btnTerritoryBosnia.performClick();
			}
		} else {
			findViewById(R.id.form_btns_conteiner).setVisibility(View.GONE);
		}
		
		
		// Pressed "Search" or "Cancel" button (Toggling search menu)
		this.getView().findViewById(R.id.btn_refineSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.toggleSearchResults(AppActivity.HIDE);
			}
		});
	}
	
	/**
	 * Each call builds its own two spinner adapters over the type and category spinners and
	 * returns a listener that reads them, so the button and the enter key get separate listeners
	 * that fill the same parameter map.
	 */
	private View.OnClickListener executeSearch() {
		final SpinnerAdapter spinnerEventType = new SpinnerAdapter(
				mContext, R.id.form_es, Config.getAvailableEventTypes());
		final SpinnerAdapter spinnerEventCatetegory = new SpinnerAdapter(
				mContext, R.id.form_sgid_is, Config.getAvailableCategories());
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection nothing is changed and only a toast is shown.
				if (!Global.hasNetworkConnection()) {
					mContext.showToast(R.string.network_connection_is_not_available);
					return;
				}
				mSearchParams.put("sgid_is", spinnerEventCatetegory.getValue());
				mSearchParams.put("es", spinnerEventType.getValue());
				mSearchParams.put("terId", getSelectedTerritory());
				// The term is stored as the field's Editable text, not as a String.
				mSearchParams.put("term", ((EditText) mContext.findViewById(R.id.form_term)).getText());
				// The results view is shown before the load starts, and the keyboard is hidden
				// last.
				mContext.toggleSearchResults(AppActivity.SHOW);
				showOnline(mSearchParams);
				mContext.hideKeyboard();
			}
		};
	}
	/**
	 * Clears all three toggles, then checks the given one, so only one stays selected.
	 */
	private void activateBtn(ToggleButton button, int drawable) {
		btnTerritoryAll.setChecked(false);
		btnTerritorySerbia.setChecked(false);
		btnTerritoryBosnia.setChecked(false);
		button.setChecked(true);
	}
	/**
	 * Maps All to 1, Serbia to 2 and Bosnia to 3; with none checked it falls back to 2, the Serbia
	 * value.
	 */
	private Integer getSelectedTerritory() {
		return (btnTerritoryAll.isChecked() ? 1 : (btnTerritorySerbia.isChecked() ? 2 : (btnTerritoryBosnia.isChecked() ? 3 : 2)));
	}
}
