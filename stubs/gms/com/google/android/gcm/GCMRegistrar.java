/*
 * Stand-in for the old Google Cloud Messaging helper library's com.google.android.gcm.GCMRegistrar,
 * which no registry serves: register() does the same registration as the GoogleCloudMessaging
 * stand-in (the id reaches the app by the REGISTRATION broadcast).
 */
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public final class GCMRegistrar {
	public static void register(Context context, String... senderIds) {
		try {
			GoogleCloudMessaging.getInstance(context).register(senderIds);
		} catch (IOException e) {
			Log.e("GCMRegistrar", "Registration failed: " + e.getMessage());
		}
	}
}
