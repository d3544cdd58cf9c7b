/*
 * Supplies app-wide constants and lookup tables: the base address to which feed and sync requests
 * append their service names, and id-to-label maps for the news category and event type choices.
 * The labels are read from string resources through the global context.
 */
package com.dalmeria.ekapija.bih;

import android.content.Context;
import android.util.SparseArray;

import com.dalmeria.ekapija.bih.events.Event;
import com.dalmeria.studio.Global;

/**
 * Application wide settings: the feed address and the options of the search spinners.
 */
public class Config {

	/**
	 * Service names such as "sync" or a list script are appended directly to this value, so it
	 * keeps its trailing slash.
	 */
	public static final String FEED_URL = "http://www.news-portal.example/mobile/";
	
	
	/**
	 * News categories by id (0 = all), the ids of Article.getCategories
	 */
	public static SparseArray<String> getAvailableCategories() {
		Context context = Global.getContext();
		// A new SparseArray is built and filled on each call, so the labels come from the
		// resources as they are at call time.
		SparseArray<String> categories = new SparseArray<String>();
		categories.put(0, context.getString(R.string.category_all));
		categories.put(1, context.getString(R.string.category_agro));
		categories.put(2, context.getString(R.string.category_energy));
		categories.put(3, context.getString(R.string.category_industry));
		categories.put(4, context.getString(R.string.category_construction));
		categories.put(5, context.getString(R.string.category_traffic));
		categories.put(6, context.getString(R.string.category_finance));
		categories.put(7, context.getString(R.string.category_it_telecomunications));
		categories.put(8, context.getString(R.string.category_tourism_sport_culture));
		categories.put(9, context.getString(R.string.category_healthcare));
		return categories;
	}
	
	
	/**
	 * Event types by id (0 = all), the types of Event
	 */
	public static SparseArray<String> getAvailableEventTypes() {
		Context context = Global.getContext();
		SparseArray<String> types = new SparseArray<String>();
		types.put(0, context.getString(R.string.event_type_all));
		// The keys come from Event's type constants, so a chosen spinner id matches an event's
		// type; key 0 is the all entry.
		types.put(Event.TYPE_FAIR, context.getString(R.string.event_type_fairs));
		types.put(Event.TYPE_CONFERENCE, context.getString(R.string.event_type_conferences));
		types.put(Event.TYPE_WORKSHOP, context.getString(R.string.event_type_workshops));
		return types;
	}
}
