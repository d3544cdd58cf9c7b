/*
 * Receives push broadcasts, keeps the push registration id in the default shared preferences, and
 * hands parsed message payloads to a subclass. onReceive first switches to the fallback registrar
 * on an AUTHENTICATION_FAILED error. Otherwise it stores any registration id and calls
 * handleNewRegistrationId only when the id differs from the stored one. It then parses a "message"
 * extra as JSON into a Record and passes it to handleMessage while a static wake lock is held.
 * register asks GoogleCloudMessaging for an id on a background thread; if that fails, it polls the
 * stored id that onReceive may write in the meantime.
 */
package com.dalmeria.studio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalmeria.studio.data.Record;

import java.io.IOException;

import org.json.JSONObject;

public abstract class PushBroadcastReceiver extends BroadcastReceiver {

	// Static fields
	protected static Object mInstance = null;
	/**
	 * Number of times the stored id is polled after a failed register call; with REGID_FAIL_PAUSE
	 * at 1000 ms the wait lasts at most about 5 seconds.
	 */
	protected static final int REGID_FAIL_TRIES = 5;
	protected static final int REGID_FAIL_PAUSE = 1000;
	private static final String SHARED_KEY_REGISTRATION_ID = "gcm_registration_key";
	/**
	 * Static, so one lock spans all receiver instances; acquireLock releases any earlier lock
	 * before making a new one.
	 */
	private static PowerManager.WakeLock wakeLock;

	@Override
	public final void onReceive(Context context, Intent intent) {
		Global.setContext(context);
		Global.debug("Received action to broadcast receiver: " + intent.getAction(), Global.VERBOSE);

		String message = intent.getExtras().getString("message");
		Polyglot.updateConfiguration(context);
		String error = intent.getStringExtra("error");

		// Handle registration fallback
		if(error != null && error.equals("AUTHENTICATION_FAILED")) {
			Global.debug("Registration failed. Using GCM Registration Fallback", Global.WARNING);
			// Falls back to the older GCMRegistrar and returns, so a broadcast carrying this error
			// never reaches the id or message handling below.
			GCMRegistrar.register(context, defineSenderId(context));
			return;
		}

		// Handle possible registration id
		String registrationId = intent.getExtras().getString("registration_id");
		if(registrationId != null && !registrationId.equals("")) {
			String oldRegistrationId = PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_REGISTRATION_ID, "");
			// The id is stored before it is compared with the old value, so getRegistrationId sees
			// it even when nothing changed; commit writes synchronously.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_KEY_REGISTRATION_ID, registrationId).commit();
			Global.debug("GCM registration id: " + registrationId, Global.VERBOSE);

			if(!oldRegistrationId.equals(registrationId)) {
				Global.debug("GCM registration id has changed", Global.INFO);
				// An empty stored id means there was no earlier registration, so the handler gets
				// null as the old id rather than an empty string.
				handleNewRegistrationId(context, (!oldRegistrationId.equals("")) ? (oldRegistrationId) : (null), registrationId);
			}
		}

		// Handle possible message
		if(message != null) {
			Global.debug("PUSH: " + message, Global.INFO);
			// The lock covers only the parse and the handleMessage call; any exception from either
			// is caught, so releaseLock below still runs.
			acquireLock(context);

			try {
				// Create forward packet
				Record record = new Record(new JSONObject(message));

				// Perform forwarding
				handleMessage(context, record);
			} catch(Exception e) {
				// Catch parsing exceptions
				e.printStackTrace();
			}

			releaseLock();
		}
	}

	private void acquireLock(Context context) {
		if(wakeLock != null) releaseLock();
		PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
		// keeps it lit briefly after release.
		wakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLock");
		wakeLock.acquire();
	}

	private void releaseLock() {
		// Clearing the field makes a second release call do nothing.
		if(wakeLock != null) wakeLock.release();
		wakeLock = null;
	}

	protected void notify(Context context, int id, Notification notification) {
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	/**
	 * Returns null, not an empty string, when no id has been stored yet.
	 */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_REGISTRATION_ID, null);
	}

	public void register(final Context context, final TaskListener<String> listener) {
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					return gcm.register(defineSenderId(context));
				} catch(IOException e) {
					// Try several more times to get registration id
					for(int i = REGID_FAIL_TRIES; i > 0; i --) {
						String registrationId = PushBroadcastReceiver.getRegistrationId(context);
						if(registrationId != null && !registrationId.equals("")) return registrationId;
						try {
							Thread.sleep(REGID_FAIL_PAUSE);
						} catch(InterruptedException e2) {
						}
					}

					e.printStackTrace(); // Unresolved IOException
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread. A found id, even one taken from the polled value, is
				// stored and reported as new with a null old id before the listener gets it;
				// failure is reported as error code -1.
				if(result != null) {
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_KEY_REGISTRATION_ID, result).commit();
					handleNewRegistrationId(context, null, result);
					if(listener != null) listener.onSuccess(result);
				} else if(listener != null) listener.onError(-1);
			}
		}.execute(new Void[0]);
	}

	protected abstract String defineSenderId(Context context);

	protected abstract void handleNewRegistrationId(Context context, String oldRegistrationId, String newRegistrationId);

	protected abstract void handleMessage(Context context, Record message);
}
