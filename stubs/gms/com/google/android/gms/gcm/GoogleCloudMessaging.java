/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (the Google
 * Cloud Messaging client), which no registry serves. register() gives a registration id made
 * from the sender ids and the device's ANDROID_ID and, as the push service does, broadcasts it
 * to the app's package (com.google.android.c2dm.intent.REGISTRATION, extra "registration_id").
 * Push messages themselves are broadcasts of com.google.android.c2dm.intent.RECEIVE with extra
 * "message", sent by whoever plays the service (a test or a run).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
	private static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Never throws here, unlike the library, which throws IOException when registration fails.
	 */
	public String register(String... senderIds) throws IOException {
		String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String registrationId = TextUtils.join(",", senderIds) + ":" + deviceId;
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("registration_id", registrationId);
		mContext.sendBroadcast(intent);
		return registrationId;
	}
}
