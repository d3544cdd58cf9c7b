/*
 * Lists companies that match the search params in a ListPanel: getData fetches and prepares one
 * page at the given offset, rows are shown as inflated, and a tap opens the company details action
 * with the record's id.
 */
package com.dalmeria.ekapija.bih.companies;

import android.accounts.NetworkErrorException;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.ekapija.bih.ListPanel;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.nio.channels.NoConnectionPendingException;

public class CompaniesListFragment extends DalmeriaFragment<CompaniesActivity> {
	
	/**
	 * Not assigned here; it must be set before showOnline runs, or that call throws a
	 * NullPointerException.
	 */
	protected ListPanel mListPanel;
	
	/**
	 * Default search values: ft 0 and an empty term.
	 */
	protected final Record mSearchParams = 
			new Record(
					"ft",		0,
					"term",		""
					);
	
	
    protected void showOnline(Record searchParams) {
		
		mListPanel.setResources(
			mContext,
			R.layout.z_inc_list,
			R.layout.companies__index_list_item,
			R.layout.z_inc_preloader,
			R.layout.z_inc_list_footer
			);
		
		mListPanel.setListPanelAdapter(new ListPanel.ListPanelAdapter() {	
	
			@Override
			public RecordSet getData(Record searchParams, final int offset) throws NoConnectionPendingException, NetworkErrorException {
				
				Company Model = new Company(mContext);
				// Unlike the articles list, the offset is passed through unchanged.
				RecordSet companies = Model.onlineList(
						searchParams,
						offset
						);
	
				RecordSet prepared = Model.prepare(companies);
				
				return prepared;
			}
	
			@Override
			public RecordSet prepare(RecordSet records, ListView listView) {
				return records;
			}
	
			@Override
			public View each(Record product, Integer position, View item, View loader) {
				return item;
			}
	
			@Override
			public void onClick(Record record, Integer position, View item, View loader) {
				mContext.triggerAction(
						CompaniesActivity.class,
						"Details",
						record.getInt("id")
						);
			}
			
		});
		
		// An empty result shows the search-empty text.
		mListPanel.setEmptyView(
				getActivity().getString(R.string.companies_search_empty),
				null,
				true);
		
		mListPanel.loadList(searchParams);
    }
}
