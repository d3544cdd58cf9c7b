/*
 * Shows one article. setData stores the id, eKapija+ flag and comment line and returns the
 * fragment, so it can be passed straight to useFragment. When an id is set, onResume loads the
 * article in a background task, and show prepares the record for detail display and applies it to
 * the inflated layout. On failure the activity's preloader receives the exception and a retry
 * callback that restarts the same load.
 */
package com.dalmeria.ekapija.bih.articles;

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

public class ArticlesDetailsFragment extends DalmeriaFragment<ArticlesActivity>{
	
	public int mId = 0;
	public String mLine = "";
	public Boolean mEkapijaPlus = false;
	
	
	public void getData(Integer id, Boolean eKapijaPlus, String line) {
		mId = id;
		mLine = line;
		mEkapijaPlus = eKapijaPlus;
	}
	
	// stores the data and returns this fragment for chained use
	public ArticlesDetailsFragment setData(Integer id, Boolean eKapijaPlus, String line) {
		getData(id, eKapijaPlus, line);
		
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.articles__details_frag, null);
	}
	
    @Override
    public void onResume() {
	    super.onResume();
	    
	    // An id of 0 is the unset default, so no load is started.
	    if(mId != 0){
		    showOnline(mId);
	    }
    }
    
    public void showOnline(final int id){
		new AsyncTask<Object, Integer, Record>(){
			// Starts as a generic Exception, so a null result without a thrown error still hands a
			// non-null exception to clearPreloader.
			Exception mException = new Exception();
			
			@Override
			protected Record doInBackground(Object... params) {
				Record result = null;
				
				try {
					// Any failure is caught here, including the NotActiveException and
					// NotOwnerException that onlineItem throws for error codes 404 and 401.
					result = new Article(mContext).onlineItem(id);
				} catch (Exception e) {
					e.printStackTrace();
					mException = e;
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final Record result){
				// the fragment may have left its screen while the article loaded
				if(getView() == null)
					return;
				if(result != null){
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
    
    public void show(Record article){
    	mContext.hideFooter();
    	
		new Article(mContext).prepare(article, true);
		
		// use the passed comment when the article has none
		if(article.isEmpty("line"))
			article.put("line", mLine);
		
		// After the fallback, a comment from either the record or setData gets the localized
		// eKapija comment prefix.
		if(!article.isEmpty("line"))
			article.put("line", getAppActivity().getString(R.string.ekapija_comment) + ": " + article.get("line"));
		
		mContext.clearPreloader(R.id.postloader, getView());
		mContext.applyRecordOnLayout(article, getView());
		if(article.get("image").equals(""))
			mContext.hideView(R.id.image_wrapper);
		
		new Navigation(mContext).setDetailsBtns(article);
    }
}
