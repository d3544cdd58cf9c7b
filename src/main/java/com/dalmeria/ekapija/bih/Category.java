package com.dalmeria.ekapija.bih;

import android.content.SharedPreferences;

import com.dalmeria.studio.data.Record;

/**
 * One article category (a news group or a special type); whether it is shown is kept in the
 * preferences under its id.
 */
public class Category {
	
	/**
	 * One key per category id, for example "sp_category_active_7".
	 */
	private static final String KEY_ACTIVE = "sp_category_active_";
	
	private final int mId;
	private final String mSpectype;
	private final String mName;
	private final SharedPreferences mPreferences;
	private ListPanel mListPanel;
	
	/**
	 * Set when strip and panels were rebuilt, so the new panel loads its list again.
	 */
	public boolean mRecycle = false;
	
	/**
	 * The lists are built in position order, so the position needs no keeping.
	 */
	public Category(int id, String spectype, String name, int position, SharedPreferences preferences) {
		mId = id;
		mSpectype = spectype;
		mName = name;
		mPreferences = preferences;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getSpectype() {
		return mSpectype;
	}
	
	/**
	 * News categories (no spectype) filter by their id; special types list every group.
	 */
	public Record getSearchParams() {
		// AppModel.prepareParams drops the 0 and the empty term, so a special type is filtered
		// only by its spectype.
		return new Record(
				"sgid_is",		mSpectype.equals("") ? mId : 0,
				"spectype_s",	mSpectype,
				"term",			""
				);
	}
	
	public ListPanel getListPanel() {
		return mListPanel;
	}
	
	public void setListPanel(ListPanel listPanel) {
		mListPanel = listPanel;
	}
	
	public boolean isActive() {
		// True when nothing is stored yet, so every category starts out shown.
		return mPreferences.getBoolean(KEY_ACTIVE + mId, true);
	}
	
	public void setActive(boolean active) {
		// commit writes the change to storage before it returns.
		mPreferences.edit().putBoolean(KEY_ACTIVE + mId, active).commit();
	}
}
