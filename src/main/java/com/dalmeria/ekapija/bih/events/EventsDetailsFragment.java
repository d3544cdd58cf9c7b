/*
 * Shows one event's details. On each resume with a non-zero id it loads the event in the
 * background. It then prepares the record for the details layout, binds it to the view, and sets
 * the type icon and the navigation buttons. On failure the preloader shows the error with a retry
 * that reloads the same id.
 */
package com.dalmeria.ekapija.bih.events;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.Navigation;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.TryAgainListener;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.Record;

public class EventsDetailsFragment extends DalmeriaFragment<EventsActivity> {

	/**
	 * Stores the id of the event to show
	 */
	public void getData(Integer id) {
		mId = id;
	}
	/**
	 * A value of 0 means no event, and onResume then loads nothing.
	 */
	public int mId = 0;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.events__details_frag, null);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		if(mId != 0) {
			showOnline(mId);
		}
	}
	
	
	public void showOnline(final int id) {
		new AsyncTask<Object, Integer, Record>() {
			// Starts as a plain Exception, so clearPreloader still gets an exception if onlineItem
			// returns null without throwing.
			Exception mException = new Exception();
			@Override
			protected Record doInBackground(Object... params) {
				Record result;
				try {
					result = new Event(mContext).onlineItem(id);
				} catch (Exception e) {
					e.printStackTrace();
					mException = e;
					result = null;
				}
				return result;
			}
			
			
			@Override
			protected void onPostExecute(Record result) {
				// A null result covers both a thrown exception and a null return value.
				if(result != null) {
					show(result);
				} else {
					mContext.clearPreloader(mException, null, new TryAgainListener() {
						@Override
						public void tryAgain() {
							showOnline(id);
						}
					});
				}
			}
		}.execute();
	}
	
	
	/**
	 * Show details data on the layout
	 * @param result
	 */
	public void show(Record result) {
		// The view can be gone by the time the background load finishes; in that case nothing is
		// applied.
		if(getView() != null) {
			// prepare must run before applyRecordOnLayout, so the bound values are the formatted
			// time, the sized image and the type label.
			new Event(mContext).prepare(result, true);
			mContext.clearPreloader(R.id.postloader, this.getView());
			mContext.applyRecordOnLayout(result, this.getView());
			int typeIcon = Event.getTypeIcon(result.getInt("es")); 
			TextView type = (TextView) getView().findViewById(R.id.txt_type);
			if(typeIcon != 0) {
				type.setCompoundDrawablesWithIntrinsicBounds(typeIcon, 0, 0, 0);
				type.setVisibility(View.VISIBLE);
			} else {
				type.setVisibility(View.GONE);
			}
			new Navigation(mContext).setDetailsBtns(result);
		}
	}
	
}
