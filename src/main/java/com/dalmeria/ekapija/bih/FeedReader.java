package com.dalmeria.ekapija.bih;

import android.accounts.NetworkErrorException;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;

import java.io.IOException;
import java.nio.channels.NoConnectionPendingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the portal's feed services (Config.FEED_URL + service).
 */
public class FeedReader {

	/**
	 * Posts the params to the service and returns its JSON answer
	 * @throws NoConnectionPendingException without a network connection
	 * @throws NetworkErrorException when the request or the answer fails
	 */
	public static JSONObject readJSON(String service, Record params) throws NoConnectionPendingException, NetworkErrorException {
		// Checked before any request, so a missing connection stays separate from a request that
		// fails.
		if(Global.hasNetworkConnection() == false) {
			throw new NoConnectionPendingException();
		}
		try {
			return RemoteContent.readJSON(Config.FEED_URL + service, null, params, null);
		} catch(IOException e) {
			// Failures in transport and in parsing both become NetworkErrorException. Callers such
			// as Tender.onlineList then fall back to the stored rows in either case.
			throw new NetworkErrorException(e);
		} catch(JSONException e) {
			throw new NetworkErrorException(e);
		}
	}
}
