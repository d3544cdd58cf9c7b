package com.dalmeria.ekapija.bih;

import android.content.Context;

import com.dalmeria.ekapija.bih.articles.Article;
import com.dalmeria.ekapija.bih.events.Event;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.ekapija.bih.tenders.Tender;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

import java.io.NotActiveException;
import java.nio.channels.NoConnectionPendingException;
import java.util.Map;

/**
 * Base of the application's models: one local database holding the tables of the offline models
 * (articles, events, tenders); each model sets its own table.
 */
public abstract class AppModel extends SQLModel {
	private static final long serialVersionUID = 1L;
	private static final String DATABASE = "ekapija";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * A Context is never part of the model's serialized state; it is set again by each constructor
	 * call.
	 */
	private transient Context mAppContext;

	public AppModel(Context context) {
		super(context);
		mAppContext = context;
	}
	
	@Override
	protected Database setDatabase() {
		return new Database(DATABASE, DATABASE_VERSION);
	}
	
	/**
	 * The local data is only a synced copy, so a new version rebuilds the tables.
	 */
	@Override
	protected boolean onUpgrade(int oldVersion, int newVersion) {
		return false;
	}
	
	@Override
	protected SQLModel[] registredModels() {
		// All three offline models share the one "ekapija" database, each built on this model's
		// context.
		return new SQLModel[] { new Article(mAppContext), new Event(mAppContext), new Tender(mAppContext) };
	}
	
	public Context getContext() {
		return mAppContext;
	}
	
	
	/**
	 * Stored rows matching the params (see getWhere)
	 * @throws NoConnectionPendingException in online mode, which keeps no rows
	 */
	public RecordSet getOffLineList(Record params) {
		checkOffLine();
		return find("*", getWhere(params), null, null, null);
	}
	
	
	/**
	 * Stored row with the given id
	 * @throws NotActiveException when there is none
	 * @throws NoConnectionPendingException in online mode, which keeps no rows
	 */
	public Record getOffLineItem(int id) throws NotActiveException {
		checkOffLine();
		Record item = read(new String[] { "*" }, id);
		if(item == null) {
			throw new NotActiveException();
		}
		return item;
	}
	
	
	private void checkOffLine() {
		if(Preferences.isModeOnLine()) {
			throw new NoConnectionPendingException();
		}
	}
	
	
	/**
	 * A copy of the params holding only this table's columns whose value is neither empty nor "0"
	 */
	public Record prepareParams(Record params) {
		Record prepared = new Record();
		for(Map.Entry<String, Object> entry : params.entrySet()) {
			// The text form of the value is tested, but the original object is copied, so types
			// are kept.
			String value = params.get(entry.getKey());
			// "0" counts as no filter: the "all" entries of Config use id 0, and Category sends
			// sgid_is 0 for special types.
			if(hasColumn(entry.getKey()) && !value.equals("") && !value.equals("0")) {
				prepared.put(entry.getKey(), entry.getValue());
			}
		}
		return prepared;
	}
	
	
	/**
	 * SQL condition for the params, null when none of them filters
	 */
	public String getWhere(Record params) {
		Record prepared = prepareParams(params);
		// Null instead of an empty condition, so find returns every row.
		return prepared.isEmpty() ? null : prepared.toQueryDB();
	}
	
	
	/**
	 * Puts each advert, marked by its "advert" key, into the items at its position; an empty list
	 * stays empty (it shows its empty text)
	 */
	public void insertAdverts(RecordSet items, RecordSet adverts) {
		// An empty page gets no adverts, so its empty text stays visible.
		if(items.isEmpty()) {
			return;
		}
		for(Record advert : adverts) {
			// Tender.prepare recognises adverts by this key and leaves them untouched.
			advert.put("advert", true);
			// The position is clamped to 0..size: with 10 items, position 25 is appended at 10 and
			// -3 goes first. Adverts go in one at a time, so each later position counts the
			// adverts already inserted.
			items.add(Math.min(Math.max(advert.getInt("position"), 0), items.size()), advert);
		}
	}
}
