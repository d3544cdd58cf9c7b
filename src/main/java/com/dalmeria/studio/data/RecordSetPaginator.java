/*
 * Loads further pages for a RecordSetAdapter on a RemoteAsyncTask, using the adapter's current
 * count as the offset for getData and appending each result. A load in progress, a recorded error
 * or a finished state makes trigger do nothing. An empty page marks paging as finished for good.
 * After an error, loading stays blocked until tryAgain clears the flag and triggers again with the
 * last adapter.
 */
package com.dalmeria.studio.data;

import com.dalmeria.studio.RemoteAsyncTask;

public abstract class RecordSetPaginator {
	/**
	 * Set when an empty page arrives and never cleared.
	 */
	private boolean mFinished = false;
	private boolean mLoading = false;
	private boolean mError = false;
	
	private RecordSetAdapter mAdapter = null;
	
	public void trigger(final RecordSetAdapter adapter) {
		// Remember the adapter so a retry can reuse it
		mAdapter = adapter;
		
		if(!mLoading && !mError && !mFinished) {
			new RemoteAsyncTask<Void, RecordSet>() {			
				@Override protected void onPreExecute() {
					// Set before the background work starts, so repeated scroll events do not
					// start duplicate loads.
					mLoading = true;
					
					RecordSetPaginator.this.onPreExecute(adapter);
				}
				
				@Override protected RecordSet doInBackground(Void... theParms) throws Exception {
					// The offset is the row count: with 20 rows loaded, the next request starts at
					// 20.
					return getData(adapter, adapter.getCount());
				}
				
				@Override protected void onSuccess(RecordSet result) {		
					mLoading = false;
					
					adapter.add(result);
					
					RecordSetPaginator.this.onPostExecute(adapter);
					
					// An empty page means there is nothing more to load
					if(result.isEmpty()) {
						mFinished = true;
						
						onFinished(adapter);
					}
				}
				
				@Override protected void onCancelled() {
					// A cancelled load records no error, so a later trigger can start again.
					mLoading = false;
				}
				
				@Override protected void onError_NoNetwork() {
					// Blocks further triggers until tryAgain is called.
					mError = true;
					mLoading = false;
					
					onError_NoActiveNetwok(adapter);
				}
				
				@Override protected void onError_NetworkTimeout() {
					mError = true;
					mLoading = false;
					
					onError_NetworkError(adapter);
				}
				
				@Override protected void onError_Unknown() {
					mError = true;
					mLoading = false;
					
					onError_NetworkError(adapter);
				}
			}.execute(10);
		}
	}
	
	/**
	 * A method so the user can retry
	 */
	public void tryAgain() {
		mError = false;
		
		trigger(mAdapter);
	}
	
	protected abstract RecordSet getData(RecordSetAdapter adapter, int offset) throws Exception;
	protected abstract void onFinished(RecordSetAdapter adapter);
	protected abstract void onError_NoActiveNetwok(RecordSetAdapter adapter);
	protected abstract void onError_NetworkError(RecordSetAdapter adapter);
	protected abstract void onPreExecute(RecordSetAdapter adapter);
	protected abstract void onPostExecute(RecordSetAdapter adapter);
}
