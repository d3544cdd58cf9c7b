/*
 * Model for tenders. It defines the local table, fetches lists and single items from the feed with
 * a local fallback, and shapes records for display by adding a date range, images and styled text.
 * List rows get compact thumbnails, while details get full-width images and styled HTML.
 */
package com.dalmeria.ekapija.bih.tenders;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.AppModel;
import com.dalmeria.ekapija.bih.FeedReader;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

import java.io.NotActiveException;
import java.nio.channels.NoConnectionPendingException;

/**
 * Tender model, stored in the local "tenders" table ordered by start time.
 */
public class Tender extends AppModel {
	private static final long serialVersionUID = 1L;
	@Override
	protected SQLModel.Table setTable() {
		String fields[] = { 
				"id INT(11)",
				"sgid_is INT(11)",
				"title VARCHAR(300)",
				"published DATETIME",
				"ends DATETIME",
				"starts DATETIME",
				"source VARCHAR(80)",
				"image VARCHAR(80)",
				"image_author VARCHAR(80)",
				"image_quality CHAR",
				"terId INT(1) DEFAULT 1",
				"text TEXT",
			};
		// Rows are ordered by start time, and terId defaults to 1.
		return new SQLModel.Table("tenders", fields, "starts ASC");
	}
	

	public Tender(Context context) {
		super(context);
	}
	
	
	/**
	 * Get list of tenders online: params with a "term" search all tenders, params without it
	 * ask for the user's own.
	 * Offline (or when the request fails) the first page comes from the local table.
	 * @throws NoConnectionPendingException 
	 * @throws NetworkErrorException 
	 */
	public RecordSet onlineList(Record params, int offset) throws NoConnectionPendingException, NetworkErrorException {
		RecordSet tenders;
		if(Global.hasNetworkConnection()) {
			// The offset is written into the caller's params, so the same record carries it into
			// the request.
			params.put("offset", offset);
			try {
				// A term in the params selects the search service; without one, the user's own
				// list service is used. Adverts from the answer are merged into the list.
				Record json = new Record(FeedReader.readJSON(params.containsKey("term") ? "tenderList.php" : "myTenders.php", params));
				tenders = json.getRecordSet("tenders");
				this.insertAdverts(tenders, json.getRecordSet("adverts"));
			} catch(NetworkErrorException e) {
				tenders = this.getOffLineList(params);
			}
		} else if(offset == 0) {
			// Offline, only the first page comes from the local table; any later offset gets an
			// empty set.
			tenders = this.getOffLineList(params);
		} else {
			tenders = new RecordSet();
		}
		return tenders;
	}
	
	
	/**
	 * Get a single tender online with given id
	 * Without network connection get local tender
	 * @throws NoConnectionPendingException 
	 * @throws NetworkErrorException 
	 * @throws NotActiveException 
	 */
	public Record onlineItem(int id) throws NoConnectionPendingException, NetworkErrorException, NotActiveException {
		Record item;
		if(Global.hasNetworkConnection()) {
			Record response = new Record(FeedReader.readJSON("singleTender.php", new Record("id", id)));
			// A "404" in the meta block is turned into NotActiveException.
			if(response.getRecord("meta").get("error").equals("404")) {
				throw new NotActiveException();
			} else {
				item = this.set(response.getRecord("tender"));
			}
		} else {
			item = this.getOffLineItem(id);
		}
		return item;
	}
	
	
	public Record prepare(Record record, boolean exteded) {
		// Advert rows are returned untouched.
		if(record.getObject("advert") == null) {
			try {
				AppActivity context = (AppActivity) getContext();
	
				String to = record.formatDate("ends", "dd. MM. yyyy.");
				String from = record.formatDate("starts", "dd. MM. yyyy.");
				// When start and end format to the same day, a single date is shown; otherwise the
				// text reads start - end.
				if(from.equals(to) == false) {
					from += " - " + to;
				}
				record.put("time", from);
				
				if(exteded) {
					int width = context.getWindowManager().getDefaultDisplay().getWidth();
					if(record.get("image_quality").equals("H")) {
						// High-quality images span the screen width at a 1024:768 ratio, so a 720
						// px wide screen gives a 540 px high image. Other images are inlined into
						// the text.
						ImageRecord inline = new ImageRecord(this.getContext(), record.get("image"), width, width*768/1024, false, "match");
						inline.setAnimation(R.anim.image_details);
						record.put("image", inline);
					} else {
						context.inlineImage(record, "text");
					}
					
					// Alignment attribute names are stripped from the text before the style is put in front of it.
					record.put("text", record.get("text").replaceAll("(?i)(?<![\\w-])align(?=\\s*=)", ""));
					// The style gives the text a black background, light grey left-aligned body
					// text and white underlined links.
					record.setStyle("text","body { background: #000000; text-align: left; color: #cccccc; padding: 0 5px 0 0; margin: 0; } a { color: #ffffff; text-decoration: underline; -webkit-tap-highlight-color: rgba(0,0,0,0); }");
					
					record.formatDate("published", "dd. MM. yyyy. | HH:mm");
					// The source is appended to the published line only when it is not empty.
					if(record.get("source").equals("") == false) {
						record.put("published", record.get("published") + " | " + record.get("source"));
					}
				} else {
					ImageRecord inline = new ImageRecord(this.getContext(), record.get("image"), AppActivity.LIST_ITEM_WIDTH, AppActivity.LIST_ITEM_HEIGHT, true, "match");
					inline.setAnimation(R.anim.image_list_from_left);
					record.put("image", inline);
				}
			} catch(Exception e) {
				// A failure while preparing is only logged, and the record is returned as far as
				// it was prepared.
				e.printStackTrace();
			}
		}
		return record;
	}
	
	
	public RecordSet prepare(RecordSet rs) {
		// Each record in the set is prepared in place as a list row, and the same set is returned.
		for(Record item : rs) {
			this.prepare(item, false);
		}
		return rs;
	}
}
