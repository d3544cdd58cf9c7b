package com.dalmeria.ekapija.bih;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.RecordSetPaginator;

import java.nio.channels.NoConnectionPendingException;

/**
 * A panel that loads a list in the background behind a preloader and shows it through a
 * RecordSetAdapter; further pages load as the list scrolls to its end.
 */
public class ListPanel extends FrameLayout {
	
	private AppActivity mActivity;
	private int mItemLayout;
	private boolean mPagination = true;
	private ListPanelAdapter mListPanelAdapter;
	/**
	 * Belongs to the current list only; setResources drops it.
	 */
	private View mFooterPreloader;
	
	/**
	 * What a list shown in a panel gets and does: getData loads items from offset (the number of
	 * items already listed), prepare adjusts the first page, each and onClick serve a row.
	 */
	public static abstract class ListPanelAdapter {
		public abstract RecordSet getData(Record params, int offset) throws NoConnectionPendingException, NetworkErrorException;
		public abstract RecordSet prepare(RecordSet records, ListView listView);
		public abstract View each(Record record, Integer position, View item, View loader);
		public abstract void onClick(Record record, Integer position, View item, View loader);
	}
	
	public ListPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Fills the panel with a fresh preloader and list; the footer is AppActivity's
	 * (appendFooterPreloader).
	 */
	public void setResources(AppActivity activity, int listLayout, int itemLayout, int preloaderLayout, int footerLayout) {
		mActivity = activity;
		mItemLayout = itemLayout;
		// A new list needs a new footer; appendFooterPreloader receives null and creates one.
		mFooterPreloader = null;
		
		removeAllViews();
		// The preloader is inflated after the list, so the FrameLayout draws it over the list.
		View.inflate(activity, listLayout, this);
		View.inflate(activity, preloaderLayout, this);
	}
	
	public void enablePagination(boolean pagination) {
		mPagination = pagination;
	}
	
	public void setListPanelAdapter(ListPanelAdapter listPanelAdapter) {
		mListPanelAdapter = listPanelAdapter;
	}
	
	/**
	 * Texts of an empty list; a null small text is hidden, the search icon marks empty search
	 * results.
	 */
	public void setEmptyView(String large, String small, boolean searchIcon) {
		TextView txtLarge = (TextView) findViewById(R.id.txt_emptyLarge);
		TextView txtSmall = (TextView) findViewById(R.id.txt_emptySmall);
		
		txtLarge.setText(large);
		txtLarge.setCompoundDrawablesWithIntrinsicBounds(0, searchIcon ? R.drawable.ic_search : 0, 0, 0);
		txtSmall.setText(small);
		txtSmall.setVisibility(small == null ? View.GONE : View.VISIBLE);
	}
	
	public void loadList(final Record params) {
		mActivity.showPreloader(R.id.list, this);
		
		new AsyncTask<Void, Void, RecordSet>() {
			// Carries a failure from the worker thread to onPostExecute on the UI thread.
			Exception mException = null;
			
			@Override
			protected RecordSet doInBackground(Void... nothing) {
				try {
					return mListPanelAdapter.getData(params, 0);
				} catch (Exception e) {
					e.printStackTrace();
					mException = e;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(RecordSet result) {
				if (mException == null) {
					show(params, result);
				} else {
					mActivity.clearPreloader(mException, ListPanel.this, new TryAgainListener() {
						@Override
						public void tryAgain() {
							// The retry repeats the same params from offset 0.
							loadList(params);
						}
					});
				}
			}
		}.execute();
	}
	
	private void show(final Record params, RecordSet result) {
		final ListView listView = (ListView) findViewById(R.id.list);
		// prepare runs before the preloader is cleared, and only its result is shown.
		RecordSet records = mListPanelAdapter.prepare(result, listView);
		
		mActivity.clearPreloader(R.id.list, this);
		
		// The footer appears only when paging is on and the first page has rows, so an empty list
		// shows only its empty text.
		if (mPagination && !records.isEmpty()) {
			// The previous footer is passed in so it can be reused.
			mFooterPreloader = mActivity.appendFooterPreloader(listView, mFooterPreloader);
		}
		
		new RecordSetAdapter(mActivity, records, mItemLayout, listView) {
			@Override
			public View each(Record record, Integer position, View listItem, View viewHandle) {
				mListPanelAdapter.each(record, position, listItem, viewHandle);
				// The row stays the inflated item layout.
				return viewHandle;
			}
			
			@Override
			public void onClick(Record record, Integer position, View listItem, View viewHandle) {
				mListPanelAdapter.onClick(record, position, listItem, viewHandle);
			}
			
			@Override
			public RecordSetPaginator definePaginator() {
				// Without a paginator only the first page is ever loaded.
				return mPagination ? new Paginator(params, listView) : null;
			}
		};
	}
	
	/**
	 * Loads the page after the listed items into the adapter, with the list footer as its
	 * preloader.
	 */
	private class Paginator extends RecordSetPaginator {
		private final Record mParams;
		private final ListView mListView;
		
		Paginator(Record params, ListView listView) {
			mParams = params;
			mListView = listView;
		}
		
		@Override
		protected RecordSet getData(RecordSetAdapter adapter, int offset) throws Exception {
			return mListPanelAdapter.getData(mParams, offset);
		}
		
		@Override
		protected void onFinished(RecordSetAdapter adapter) {
			// No more pages, so the footer loader goes away.
			mListView.removeFooterView(mFooterPreloader);
		}
		
		@Override
		protected void onError_NoActiveNetwok(RecordSetAdapter adapter) {
			// The paginator reports only the kind of failure, so a matching exception is built
			// here to choose the error shown.
			onError(new NoConnectionPendingException());
		}
		
		@Override
		protected void onError_NetworkError(RecordSetAdapter adapter) {
			onError(new NetworkErrorException());
		}
		
		private void onError(Exception e) {
			mActivity.clearFooterPreloader(e, mFooterPreloader, new TryAgainListener() {
				@Override
				public void tryAgain() {
					// Paginator.this is required; a bare tryAgain() here would call the listener's
					// own method again.
					Paginator.this.tryAgain();
				}
			});
		}
		
		/**
		 * Nothing to do: the footer preloader stays in the list.
		 */
		@Override
		protected void onPreExecute(RecordSetAdapter adapter) {
		}
		
		@Override
		protected void onPostExecute(RecordSetAdapter adapter) {
		}
	}
}
