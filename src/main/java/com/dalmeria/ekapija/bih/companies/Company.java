/*
 * Company model. It declares the columns of the local company table, fetches paged company lists
 * and single companies from the JSON feed, and adapts records for display. For display it wraps
 * the logo as a sized image and copies fields under second keys. Constants give the territory
 * codes that searches send and the credit-rating codes that map to icons.
 */
package com.dalmeria.ekapija.bih.companies;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.dalmeria.ekapija.bih.AppModel;
import com.dalmeria.ekapija.bih.FeedReader;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

import java.io.NotActiveException;
import java.nio.channels.NoConnectionPendingException;

public class Company extends AppModel {
	private static final long serialVersionUID = 1L;
	@Override
	protected SQLModel.Table setTable() {
		String fields[] = { 
				"name VARCHAR(300)", 
				"full_name VARCHAR(300)",
				"city VARCHAR(100)",
				"post INT(11)",
				"address VARCHAR(500)",
				"person VARCHAR(500)",
				"phone VARCHAR(500)",
				"fax VARCHAR(500)",
				"website VARCHAR(500)",
				"email VARCHAR(500)",
				"mb VARCHAR(16)",
				"PIB VARCHAR(16)",
				"belex VARCHAR(16)",
				"main_activity TEXT",
				"description TEXT",
				"finances TEXT",
			};
		return new SQLModel.Table("name", fields, "name ASC");
	}
	
	/**
	 * Codes accepted by getCreditRatingIcon; any other value yields 0.
	 */
	public static final int CREDIT_RATING_RED = 0;
	public static final int CREDIT_RATING_YELLOW = 1;
	public static final int CREDIT_RATING_GREEN = 2;
	
	
	/**
	 * Codes sent as the "ft" search parameter; "all" is the value for the search form's All
	 * button.
	 */
	public static final String TERRITORY_ALL = "all";
	/**
	 * Serbia and Montenegro territory
	 */
	public static final String TERRITORY_SERBIA_AND_MONTENEGRO = "1";
	/**
	 * Bosnia and Hercegovina territory
	 */
	public static final String TERRITORY_BOSNIA_AND_HERCEGOVINA = "2";
	/**
	 * Others territory
	 */
	public static final String TERRITORY_OTHER = "3";
	

	public Company(Context context) {
		super(context);
	}
	
	
	/**
	 * Get list of companies online
	 * In case of any network interruption throws NetworkErrorException
	 * @throws NoConnectionPendingException 
	 * @throws NetworkErrorException 
	 */
	public RecordSet onlineList(Record params, int offset) throws NoConnectionPendingException, NetworkErrorException {
		// The offset is written into the caller's own params Record, so that Record carries the
		// paging position into the request.
		params.put("offset", offset);
		// The list is the "companies" array of the feed response.
		return new Record(FeedReader.readJSON("searchCompanies.php", params)).getRecordSet("companies");
	}
	
	
	/**
	 * Get a single company online with given id
	 * If the company is not found throws NotActiveException
	 * In case of any other error throws NetworkErrorException
	 * @throws IllegalArgumentException 
	 * @throws NoConnectionPendingException 
	 * @throws NetworkErrorException 
	 * @throws NotActiveException 
	 */
	public Record onlineItem(int id) throws NoConnectionPendingException, NetworkErrorException, IllegalArgumentException, NotActiveException {
		Record json = new Record(FeedReader.readJSON("singleCompanyGeneral.php", new Record("id", id)));
		// An empty meta error means success; only the code "404" maps to NotActiveException.
		String error = json.getRecord("meta").get("error");
		if(error.equals("") == false) {
			if(error.equals("404")) {
				throw new NotActiveException();
			} else {
				throw new NetworkErrorException();
			}
		} else {
			// The "company" object is passed through set and its result is returned.
			return set(json.getRecord("company"));
		}
	}
	
	
	public Record prepare(Record record, boolean details) {
		// The logo becomes a 120 by 60 image with the "clip" mode, and the same ImageRecord
		// instance is stored under both "logo" and "logo2"; the name is likewise copied to
		// "name2".
		ImageRecord logo = new ImageRecord(getContext(), record.get("logo"), 120, 60, true, "clip");
		logo.setBackgoundColor("");
		record.put("logo", logo);
		record.put("logo2", logo);
		record.put("name2", record.get("name"));
		return record;
	}
	
	
	/**
	 * A null set passes through unchanged; otherwise each record is changed in place and the same
	 * set is returned.
	 */
	public RecordSet prepare(RecordSet rs) {
		if(rs != null) {
			for(Record item : rs) {
				this.prepare(item, false);
			}
			return rs;
		} else {
			return rs;
		}
	}
	
	
	/**
	 * Return resource id of specific type of company credit rating
	 */
	public static int getCreditRatingIcon(int type) {
		// Unknown types return 0, which names no drawable.
		switch (type) {
		case CREDIT_RATING_RED:
			return R.drawable.credit_rating_0;
		case CREDIT_RATING_YELLOW:
			return R.drawable.credit_rating_1;
		case CREDIT_RATING_GREEN:
			return R.drawable.credit_rating_2;
		default:
			return 0;
		}
	}
}
