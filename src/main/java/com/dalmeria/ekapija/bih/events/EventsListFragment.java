/*
 * Shows the paged event list in a ListPanel. Its adapter fetches each page through
 * Event.onlineList and prepares the records for list rows. Each row switches between the event and
 * advert layouts, and a click opens the event's details. The default parameters carry a territory
 * id and an empty "term", which selects the general events feed. beforePrepare is an empty hook
 * that subclasses use to react to a loaded page.
 */
package com.dalmeria.ekapija.bih.events;

import android.accounts.NetworkErrorException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.ListPanel;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.nio.channels.NoConnectionPendingException;

public class EventsListFragment extends DalmeriaFragment<EventsActivity> {

	protected ListPanel mListPanel;
	protected Record mSearchParams = new Record();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parameters are rebuilt each time the view is created. "term" is present but empty,
		// so Event.onlineList picks eventList.php.
		mSearchParams = new Record("sgid_is", 0, "es", 0, "terId", this.getSelectedTerritory(), "term", ""); 
		mListPanel = (ListPanel) inflater.inflate(R.layout.events__index_list, null);
		return mListPanel;
	}
	
	
	@Override
	public void onFirstResume() {
		showOnline(mSearchParams);
	}
	
	
	protected void showOnline(final Record queryParams) {
		mListPanel.setResources(mContext, R.layout.z_inc_list, R.layout.events__index_list_item, R.layout.z_inc_preloader, R.layout.z_inc_list_footer);
		// The adapter is rebuilt on each call and keeps no state of its own; paging offsets come
		// from the ListPanel.
		mListPanel.setListPanelAdapter(new ListPanel.ListPanelAdapter() {
			@Override
			public RecordSet getData(Record params, int offset) throws NoConnectionPendingException, NetworkErrorException {
				Event model = new Event(mContext);
				RecordSet response = model.onlineList(params, offset);
				return model.prepare(response);
			}
			
			@Override
			public RecordSet prepare(RecordSet data, ListView list) {
				// The page has already been prepared in getData; this only calls the subclass
				// hook.
				beforePrepare(data);
				return data;
			}
			
			@Override
			public void onClick(Record item, Integer index, View main, View button) {
				// Opens the Details action with the row's event id.
				mContext.triggerAction(EventsActivity.class, "Details", item.getInt("id"));
			}
			
			@Override
			public View each(Record record, Integer index, View convertView, View parent){
				// Both views are set on every call because row views can be reused; setting only
				// one would keep the other's visibility from an earlier row.
				if(record.getObject("advert") == null) {
					convertView.findViewById(R.id.event).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.advert).setVisibility(View.GONE);
				} else {
					convertView.findViewById(R.id.event).setVisibility(View.GONE);
					convertView.findViewById(R.id.advert).setVisibility(View.VISIBLE);
				}
				return convertView;
			}
		});
		mListPanel.setEmptyView(this.getActivity().getString(R.string.events_my_empty), null, false);
		mListPanel.loadList(queryParams);
	}
	
	
	/**
	 * Territory id of the list: 3 Bosnia, 2 Serbia (as the search form's buttons give them)
	 */
	private Integer getSelectedTerritory() {
		// Returns 3 only for the Serbian language together with the BH locale; any other
		// combination returns 2.
		if(Preferences.isLanguage(Preferences.LANGUAGE_SR) && AppActivity.LOCALE_BH.equals(Preferences.getLocale())) {
			return 3;
		} else {
			return 2;
		}
	}
	
	
	protected void beforePrepare(RecordSet result) {
		
	}
	

}
