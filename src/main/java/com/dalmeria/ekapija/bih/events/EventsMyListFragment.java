/*
 * Personal events list. It sends an empty parameter set, which has no "term" key and so selects
 * myEvents.php, and when a loaded page is empty it moves the panel scroller to position 1.
 */
package com.dalmeria.ekapija.bih.events;

import com.dalmeria.ekapija.bih.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

public class EventsMyListFragment extends EventsListFragment {
	@Override
	public void onFirstResume() {
		mSearchParams = new Record();
		showOnline(mSearchParams);
	}
	
	
	protected void beforePrepare(RecordSet result) {
		if(result.isEmpty() == true) {
			((LockingHorizontalScrollView) mContext.findViewById(R.id.panelsController)).setPosition(1);
		}
	}

}
