/*
 * Event model. It declares the local events table, sorted by start time, and loads event lists and
 * single events from the JSON feed, using the local store when the network is missing or fails.
 * onlineList picks the feed by whether the params contain a "term" key, and it merges adverts into
 * the result. prepare leaves advert rows alone and builds a date range and an image for the rest.
 * For the details screen it also adds a type label, styling and the published line. The type
 * constants map to labels and icons.
 */
package com.dalmeria.ekapija.bih.events;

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

public class Event extends AppModel {
	private static final long serialVersionUID = 1L;
	@Override
	protected SQLModel.Table setTable() {
		String fields[] = { 
				"id INT(11)",
				"sgid_is INT(11)",
				"es INT(11)", // event type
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
		return new SQLModel.Table("events", fields, "starts ASC");
	}
	
	// event types
	public static final int TYPE_FAIR = 1;
	public static final int TYPE_CONFERENCE = 2;
	public static final int TYPE_WORKSHOP = 3;
	

	public Event(Context context) {
		super(context);
	}
	
	
	/**
	 * Get list of events online
	 * In case of any network interruption return local list
	 * @throws NoConnectionPendingException 
	 * @throws NetworkErrorException 
	 */
	public RecordSet onlineList(Record params, int offset) throws NoConnectionPendingException, NetworkErrorException {
		RecordSet events;
		// With a network connection the page is fetched, and a NetworkErrorException falls back to
		// the local list. Without a connection only the first page (offset 0) comes from the local
		// list; later offsets get an empty set, so paging adds nothing more.
		if(Global.hasNetworkConnection()) {
			params.put("offset", offset);
			try {
				String action;
				// The presence of the key decides the feed, not its value. The list fragment
				// always sends "term", even empty, and gets eventList.php; the personal list sends
				// an empty Record and gets myEvents.php.
				if(params.containsKey("term")) {
					action = "eventList.php";
				} else {
					action = "myEvents.php";
				}
				Record json = new Record(FeedReader.readJSON(action, params));
				events = json.getRecordSet("events");
				// Adverts from the same response are mixed into the event set; prepare and the
				// list rows tell them apart by the "advert" object.
				this.insertAdverts(events, json.getRecordSet("adverts"));
			} catch(NetworkErrorException e) {
				events = this.getOffLineList(params);
			}
		} else if(offset == 0){
			events = this.getOffLineList(params);
		} else {
			events = new RecordSet();
		}
		return events;
	}
	
	
	/**
	 * Get a single event online with given id
	 * Without network connection get local event
	 * @throws IllegalArgumentException 
	 * @throws NoConnectionPendingException 
	 * @throws NetworkErrorException 
	 * @throws NotActiveException 
	 */
	public Record onlineItem(int id) throws NoConnectionPendingException, NetworkErrorException, IllegalArgumentException, NotActiveException {
		Record item;
		// With a network connection, a "404" meta error becomes NotActiveException; otherwise the
		// "event" object is passed through set. Without one, the event comes from the local store.
		if(Global.hasNetworkConnection()) {
			Record response = new Record(FeedReader.readJSON("singleEvent.php", new Record("id", id)));
			if(response.getRecord("meta").get("error").equals("404")) {
				throw new NotActiveException();
			} else {
				item = this.set(response.getRecord("event"));
			}
		} else {
			item = this.getOffLineItem(id);
		}
		return item;
	}
	
	
	public Record prepare(Record record, boolean exteded) {
		// Advert rows are returned untouched. Everything below sits in one try block, so any
		// failure, such as a context that is not an AppActivity, is printed and the record is
		// returned with only the fields set so far.
		if(record.getObject("advert") == null) {
			try {
				AppActivity context = (AppActivity) getContext();
	
				String to = record.formatDate("ends", "dd. MM. yyyy.");
				String from = record.formatDate("starts", "dd. MM. yyyy.");
				// When start and end format to the same day, a single date shows; otherwise the
				// text is "from - to".
				if(from.equals(to) == false) {
					from += " - " + to;
				}
				record.put("time", from);
				
				if(exteded) {
					// High-quality images ("H") span the display width at a 1024:768 ratio; a
					// 1080-pixel-wide display gives 1080*768/1024 = 810 pixels high. Other images
					// are put inline into the text by the activity.
					int width = context.getWindowManager().getDefaultDisplay().getWidth();
					if(record.get("image_quality").equals("H")) {
						ImageRecord inline = new ImageRecord(this.getContext(), record.get("image"), width, width*768/1024, false, "match");
						inline.setAnimation(R.anim.image_details);
						record.put("image", inline);
					} else {
						context.inlineImage(record, "text");
					}
					
					// Unknown types get an empty label, so "type" is always present for the
					// layout.
					switch(record.getInt("es")) {
					case TYPE_FAIR:
						record.put("type", context.getString(R.string.event_type_fair));
						break;
					case TYPE_CONFERENCE:
						record.put("type", context.getString(R.string.event_type_conference));
						break;
					case TYPE_WORKSHOP:
						record.put("type", context.getString(R.string.event_type_workshop));
						break;
					default:
						record.put("type", "");
					}
					
					record.setStyle("text","body { background: #000000; text-align: left; color: #cccccc; padding: 0 5px 0 0; margin: 0; } a { color: #ffffff; text-decoration: underline; -webkit-tap-highlight-color: rgba(0,0,0,0); }");
					String description = record.get("text");
					// Removes the name of each "align" attribute in any case, so the text-align in the
					// style above takes effect.
					description = description.replaceAll("(?i)(?<![\\w-])align(?=\\s*=)", "");
					record.put("text", description);
					
					record.formatDate("published", "dd. MM. yyyy. | HH:mm");
					// A non-empty source is appended after the published value with " | " between
					// them.
					if(record.get("source").equals("") == false) {
						record.put("published", record.get("published") + " | " + record.get("source"));
					}
					
				} else {
					// List rows get an image at the app's fixed list-item size, animated in from
					// the left.
					ImageRecord inline = new ImageRecord(this.getContext(), record.get("image"), AppActivity.LIST_ITEM_WIDTH, AppActivity.LIST_ITEM_HEIGHT, true, "match");
					inline.setAnimation(R.anim.image_list_from_left);
					record.put("image", inline);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return record;
	}
	
	
	/**
	 * A null set passes through; otherwise each record is prepared in place in list mode (false).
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
	 * Return resource id of icon for specific event type
	 */
	public static int getTypeIcon(int type) {
		// Unknown types return 0; the details screen hides the type label in that case.
		switch (type) {
		case TYPE_FAIR:
			return R.drawable.ic_event_type_1;
		case TYPE_CONFERENCE:
			return R.drawable.ic_event_type_2;
		case TYPE_WORKSHOP:
			return R.drawable.ic_event_type_3;
		default:
			return 0;
		}
	}
}
