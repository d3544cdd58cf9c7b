package com.dalmeria.ekapija.bih.tenders;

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
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.nio.channels.NoConnectionPendingException;

/**
 * Tenders list: all tenders, or with setData(true) the user's own; TendersSearchFragment reuses
 * it for the search results.
 */
public class TendersListFragment extends DalmeriaFragment<TendersActivity> {

	/**
	 * Only set in onCreateView; showOnline needs it, so it must not run before the view exists.
	 */
	protected ListPanel mListPanel;
	protected Record mSearchParams = new Record();
	/**
	 * Set through getData before the view is created; onCreateView reads it to pick the query.
	 */
	private boolean mMine = false;
	
	
	public void getData(Boolean mine) {
		mMine = mine;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The user's own tenders are asked for without a "term".
		mSearchParams = mMine ? new Record() : new Record("sgid_is", 0, "terId", this.getSelectedTerritory(), "term", "");
		mListPanel = (ListPanel) inflater.inflate(R.layout.tenders__index_list, null);
		return mListPanel;
	}
	
	
	@Override
	public void onFirstResume() {
		// Only on the first resume, so coming back to the panel does not reload the list.
		showOnline(mSearchParams);
	}
	
	
	protected void showOnline(final Record queryParams) {
		mListPanel.setResources(mContext, R.layout.z_inc_list, R.layout.tenders__index_list_item, R.layout.z_inc_preloader, R.layout.z_inc_list_footer);
		mListPanel.setListPanelAdapter(new ListPanel.ListPanelAdapter() {
			@Override
			public RecordSet getData(Record params, int offset) throws NoConnectionPendingException, NetworkErrorException {
				Tender model = new Tender(mContext);
				// The list pages by offset; each page goes through the model's prepare before the
				// panel gets it.
				return model.prepare(model.onlineList(params, offset));
			}
			
			@Override
			public RecordSet prepare(RecordSet data, ListView list) {
				// Without tenders of their own the user is shown all tenders (panel 1).
				if(mMine && data.isEmpty()) {
					((LockingHorizontalScrollView) mContext.findViewById(R.id.panelsController)).setPosition(1);
				}
				return data;
			}
			
			@Override
			public void onClick(Record item, Integer index, View main, View button) {
				// Any non-null "advert" value marks an advert row; advert rows open their url,
				// tender rows open Details by id.
				if(item.getObject("advert") != null) {
					mContext.triggerIntent(item.get("url"));
				} else {
					mContext.triggerAction(TendersActivity.class, "Details", item.getInt("id"));
				}
			}
			
			@Override
			public View each(Record record, Integer index, View convertView, View parent){
				// A row holds a tender view and an advert view; only the matching one shows.
				boolean advert = record.getObject("advert") != null;
				convertView.findViewById(R.id.tender).setVisibility(advert ? View.GONE : View.VISIBLE);
				convertView.findViewById(R.id.advert).setVisibility(advert ? View.VISIBLE : View.GONE);
				return convertView;
			}
		});
		// The search-empty text serves all three lists, the unfiltered and own ones included.
		mListPanel.setEmptyView(this.getActivity().getString(R.string.tenders_search_empty), null, false);
		mListPanel.loadList(queryParams);
	}
	
	
	/**
	 * Territory of the list (2 Serbia, 3 Bosnia) after the app's language and locale
	 */
	private Integer getSelectedTerritory() {
		// Only Serbian language together with the Bosnian locale gives 3; every other mix gives 2.
		return (Preferences.isLanguage(Preferences.LANGUAGE_SR) && AppActivity.LOCALE_BH.equals(Preferences.getLocale())) ? 3 : 2;
	}
	
}
