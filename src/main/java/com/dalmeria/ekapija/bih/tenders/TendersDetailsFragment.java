/*
 * Shows one tender's details. The id handed in through getData is loaded by a background task on
 * every resume, and the loaded record is prepared, put on the layout and used for the navigation
 * buttons. A failed or empty load turns the preloader into an error with a try-again action that
 * reruns the same load.
 */
package com.dalmeria.ekapija.bih.tenders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.ekapija.bih.Navigation;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.TryAgainListener;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.Record;

public class TendersDetailsFragment extends DalmeriaFragment<TendersActivity> {

	/**
	 * Id of the tender to show; 0 shows nothing
	 */
	public int mId = 0;
	
	public void getData(Integer id) {
		mId = id;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tenders__details_frag, null);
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
			// Starts as a blank exception, so a null result that came without a thrown error still
			// hands clearPreloader an exception.
			Exception mException = new Exception();
			@Override
			protected Record doInBackground(Object... params) {
				try {
					return new Tender(mContext).onlineItem(id);
				} catch (Exception e) {
					e.printStackTrace();
					mException = e;
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Record result) {
				if(result != null) {
					show(result);
				} else {
					// The listener keeps the same id, so try-again repeats exactly this load.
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
	 * Show details data on the layout (dropped when the view is gone meanwhile)
	 */
	public void show(Record result) {
		// The task can finish after the fragment's view is destroyed. getView() is then null and
		// the loaded record is ignored.
		if(getView() != null) {
			new Tender(mContext).prepare(result, true);
			mContext.clearPreloader(R.id.postloader, this.getView());
			mContext.applyRecordOnLayout(result, this.getView());
			new Navigation(mContext).setDetailsBtns(result);
		}
	}
	
}
