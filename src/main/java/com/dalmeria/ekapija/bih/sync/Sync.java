package com.dalmeria.ekapija.bih.sync;

import android.content.Context;
import android.content.Intent;

import com.dalmeria.ekapija.bih.Config;
import com.dalmeria.ekapija.bih.articles.Article;
import com.dalmeria.ekapija.bih.events.Event;
import com.dalmeria.ekapija.bih.tenders.Tender;
import com.dalmeria.studio.Synchronization;
import com.dalmeria.studio.data.SQLModel;

/**
 * Keeps the local copy of the offline models (articles, events, tenders) in step with the feed.
 */
public class Sync extends Synchronization {

	public Sync(Context context) {
		super(context);
	}

	@Override
	protected String defineURL(Context context) {
		return Config.FEED_URL + "sync";
	}

	@Override
	protected SQLModel[] defineUsedModels(Context context) {
		return models(context);
	}
	
	private static SQLModel[] models(Context context) {
		// The same three models as AppModel.registredModels, built as new instances on every call.
		return new SQLModel[] { new Article(context), new Event(context), new Tender(context) };
	}
	
	
	/**
	 * Online: runs a sync, in SyncService when inBackground, else here (errors are only logged).
	 * Not online: no request, the local database is only opened (created when missing).
	 */
	public static void synchronize(Context context, boolean online, boolean inBackground) {
		// Returns at once; the sync runs in SyncService on its own thread.
		if(online && inBackground) {
			context.startService(new Intent(context, SyncService.class));
		} else if(online) {
			try {
				// Runs on the calling thread; SyncService calls this from its worker thread.
				new Sync(context).execute();
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			// Building a model and opening the handle creates the database if it is missing.
			new Article(context);
			SQLModel.openHandle();
			SQLModel.closeHandle();
		}
	}
	
	
	/**
	 * Empties the tables of the synced models and forgets the time of the last sync
	 */
	public static void clearDatabase(Context context) {
		for(SQLModel model : models(context)) {
			model.truncate();
		}
		Synchronization.resetTime(context);
	}
	
	
	public static boolean isSyncComplete(Context context) {
		return Synchronization.hasBeenCompletedAtLeastOnce(context);
	}
}
