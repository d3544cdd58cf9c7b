/*
 * Adapts a RecordSet to a GridView, ListView or Spinner taken from an activity or fragment layout.
 * Each row is bound through the activity's applyRecordOnLayout, and taps, long taps and per-row
 * tweaks go to hooks that subclasses override. The constructor attaches the adapter to the widget
 * unless the set is empty. For a ListView it also adds a scroll listener that calls
 * onListScrollEnding near the end of the list, which hands the adapter to the paginator from
 * definePaginator. The empty-view id is static and shared by every instance, and each
 * notifyDataSetChanged re-checks whether the empty view or the list is shown.
 */
package com.dalmeria.studio.data;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;

import java.util.Map;

public class RecordSetAdapter extends ArrayAdapter<Record>{			
	/**
	 * Rows of slack before the end: with 20 rows in total, paging starts once the first visible
	 * index plus the visible count reaches 16.
	 */
	private static final int PRELOAD_OFFSET = 4;
	protected RecordSet mRecords;
    protected View mListView;
    protected int mListItem;
    /**
     * Shared by all adapters: -1 means never set and triggers the constructor warning, 0 turns off
     * both the warning and the empty view, and a positive value is looked up as a view id in the
     * list's parent.
     */
    private static int mEmpty = -1;
    protected DalmeriaActivity mContext;
    /**
     * While true, the scroll listener does not request pages; clear() sets it back to false.
     */
    public boolean mLoadingMore = false;
    /**
     * Filled from definePaginator during construction; null means no paging.
     */
    public RecordSetPaginator mPaginator;

    public RecordSetAdapter(DalmeriaActivity context, RecordSet records, final int listItem, View list) {
    	super(context, listItem, records);
    	mRecords = records;
    	mListView = list;
    	mListItem = listItem;
    	mContext = context;

    	if (mEmpty == -1) {
    		Log.w("RecordSetAdapter", "Empty list is not set, please use RecordSetAdapter.setEmpty(int). Set to 0 to disable this warning.");	    		
    	}

    	// Shown first so that a list hidden by an earlier empty state comes back; showEmptyText
    	// may hide it again right away.
    	mListView.setVisibility(View.VISIBLE);
    	
    	// With an empty set, the widget gets no adapter, paginator or listeners here, and only the
    	// empty-view handling runs.
    	if(!showEmptyText()) {
    		// Get the paginator from the subclass
    		try {
    			// definePaginator runs inside the constructor, so a subclass override runs before
    			// that subclass's own fields are set.
    			mPaginator = definePaginator();
    			
    			if(list == null) {
    				throw new Exception("ListView cound not be found. Make sure to call setContentView() before adapter.");
    			}
    			else if (list instanceof GridView) {
    				((GridView) mListView).setAdapter(this);
    			}
    			else if (list instanceof ListView) {
    				((ListView) mListView).setAdapter(this);
    				
	    			((ListView) mListView).setOnScrollListener(new AbsListView.OnScrollListener() { 
	    				@Override 
	    				public void onScrollStateChanged(AbsListView view, int scrollState) { 
	    				} 
	
	    				@Override 
	    				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
	    					// If the last item on the list is about to be visible 
	    					if ( (firstVisibleItem + visibleItemCount) >= (totalItemCount-PRELOAD_OFFSET) && !mLoadingMore) {
	    						onListScrollEnding();
	    					}
	    				}
	    			});
    			} else if (list instanceof Spinner) {
    				((Spinner) mListView).setAdapter(this);
    				
    				getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    						// Spinner selections go to the same onClick hook as row taps, with a
    						// null view handle.
    						RecordSetAdapter.this.onClick(records.get(pos), pos, view, null);
    					}
    					
    					public void onNothingSelected(AdapterView<?> parent) {
    						// Do nothing
    					}
    				});
    			}
			} catch (Exception e) {
				// Failures are only printed, so construction still completes.
				e.printStackTrace();
			}
    	}
	}	
    
    public RecordSetAdapter(DalmeriaActivity context, RecordSet records, final int listItem, final int resource) {
    	// Looks up the widget in the activity's content view, so setContentView must already have
    	// run.
    	this(context, records, listItem, context.findViewById(resource));
    }
    
    public RecordSetAdapter(DalmeriaFragment<?> fragment, RecordSet records, final int listItem, final int resource) {
    	// Needs the fragment's root view to exist already.
    	this(fragment.getAppActivity(), records, listItem, fragment.getView().findViewById(resource));
    }
    
    public void add(RecordSet records){
    	for(Record _record : records){
        	this.add(_record);
        }
    	
        // Re-runs the empty-view check so the list takes the empty view's place once records
        // arrive.
        notifyDataSetChanged();
    }
    
    /**
     * Casts the held widget, so it throws ClassCastException when the widget is of another kind.
     */
    public ListView getListView() {
    	return ((ListView) mListView);
    }
    
    public GridView getGridView() {
    	return ((GridView) mListView);
    }
    
    public Spinner getSpinner() {
    	return ((Spinner) mListView);
    }
    
    public void removeFooterView(View resource) {
    	((ListView) mListView).removeFooterView(resource);
    }
    
    public void remove(int position) {
    	// mRecords is the same list handed to ArrayAdapter in the constructor, so removing here
    	// changes what the widget shows.
    	this.mRecords.remove(position);
    	
    	notifyDataSetChanged();
    }

    /**
     * Inflates a new row or reuses a recycled one. Before reuse it stops pending loads for any
     * ImageRecord in the view's tag, so an old image does not land in the reused row. The tag is
     * only read here.
     */
    protected View inflate(Record record, Integer listItem, View view) {
    	if(view == null) {
    		view = View.inflate(mContext, listItem, null);
    	}
    	
    	Record tag = (Record) view.getTag();
    	
    	if(tag != null) {
	    	// Cancel image loads still pending for the recycled view
	    	for(Map.Entry<String, Object> set : tag.entrySet()) {				    		
	    		Object obj = set.getValue();
	    		
	    		if(obj instanceof ImageRecord) {
	    			String url = ((ImageRecord) obj).getURL();
	    			
	    			// Skips empty URLs, which have no load to cancel.
	    			if(!"".equals(url)) {
	    				ImageRecord.cancelLoading(url);
	    			}				    				
	    		}
	    	}	    	
    	}
    	
    	return view;
    }
        
    public void clear() {
    	// Lets the scroll listener request pages again for the new contents.
    	mLoadingMore = false;
    	
    	super.clear();
    }
    
    @Override
    public View getView(final int currPosition, View convertView, ViewGroup parent) {        	    	
        // Check that the item has data
        Record currRecord = mRecords.get(currPosition);
        
    	// With no record, the recycled view is returned unchanged, and it may be null.
    	if (currRecord == null) {
        	return convertView;
        }
    	
    	convertView = this.inflate(currRecord, mListItem, convertView);
    	
    	// Look up the clickable item view by its resource name
    	String viewId = "id/item";
    	// Finds the view id named "item" in the app's package at run time; viewId is used only in
    	// the log message.
    	final View listItem = convertView.findViewById(mContext.getResources().getIdentifier("item", "id", mContext.getPackageName()));
    	
    	if(listItem == null) {
    		Log.e("RecordSetAdapter", "Could not found View with id @+"+viewId+".");
    	}
    	else {
	    	final Record record = currRecord;
	    	final View viewHandle = convertView;
	    	final RecordSetAdapter adapter = this;
	    	
        	// Binding happens before the listeners and the each hook, so each sees the filled-in
        	// row.
        	mContext.applyRecordOnLayout(record, getItemToApply(record, viewHandle));
	    	
	    	// The listeners are replaced on every bind, so a recycled row reports its current
	    	// record and position.
	    	listItem.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View view) {
	        		adapter.onClick(record, currPosition, listItem, viewHandle);
	        	}
	        });
	    	
	    	listItem.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					return adapter.onLongClick(record, currPosition, listItem, viewHandle);
				}
			});
        	
        	// each may return a different view, and that view becomes the row.
        	convertView = this.each(record, currPosition, listItem, viewHandle);
    	}
    	
    	return convertView;
    }
    
    /**
     * Override to bind into part of the row instead of the whole row.
     */
    public View getItemToApply(Record record, View handle) {
    	// Use default
    	return handle;
    }
    
    public int size() {
    	return mRecords.size();
    }
    
    /**
     * Returns true whenever there are no records, even if no empty view is set or found;
     * visibility changes only happen when mEmpty > 0 and the view exists in the list's parent.
     */
    private boolean showEmptyText() {
    	boolean hasEmpty = false;

		if(mListView != null && this.size() < 1) {    		
			if(mEmpty > 0) {
	    		// Get the empty view
	    		View emptyView = ((View) mListView.getParent()).findViewById(mEmpty);

	    		if(emptyView != null ) {
	    			emptyView.setVisibility(View.VISIBLE);    			
	    			
	    			// Check if the list should be set to be invisible as well
	    			if(!(mListView instanceof ListView) || ((ListView) mListView).getHeaderViewsCount() == 0) {
	    				mListView.setVisibility(View.GONE);
	    			}
	    		}
			}
			
			hasEmpty = true;
		} else if(mListView != null && mEmpty > 0) {
			// Records came in: the list takes the empty view's place again
			View emptyView = ((View) mListView.getParent()).findViewById(mEmpty);
			if(emptyView != null) {
				emptyView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}    	
		
		return hasEmpty;
	}

    /*
        Hooks for subclasses
    */
    public View each(Record record, Integer position, View listItem, View viewHandle) {
    	return viewHandle;
    }
    public void onClick(Record record, Integer position, View listItem, View viewHandle) { }
    /**
     * Called by the ListView scroll listener; without a paginator nothing happens.
     */
    public void onListScrollEnding() {
    	if(mPaginator != null) {
    		mPaginator.trigger(RecordSetAdapter.this);
    	}
    }    
    public boolean onLongClick(Record record, Integer position, View listItem, View viewHandle) { return false; }
    
    public RecordSetPaginator definePaginator() { return null; }
    /**
     * Any failure, such as a widget that is not a ViewGroup, is logged and ignored.
     */
    public void setAnimation(LayoutAnimationController animation) {
    	try {
    		((ViewGroup) mListView).setLayoutAnimation(animation);
    	} catch (Exception e) {
    		Log.w("RecordSetAdapter", "Error applying animation to the list.");
			e.printStackTrace();
    	}
    }
    /**
     * Overridden so that data changes through this class, such as add and remove, also refresh the
     * empty view.
     */
    public void notifyDataSetChanged() {
    	super.notifyDataSetChanged();
    	
    	showEmptyText();
    }
    
    /**
     * Static, so it should be set before adapters are built, and it applies to all of them.
     */
    public static void setEmpty(int resource) {
        mEmpty = resource;
    }
}
