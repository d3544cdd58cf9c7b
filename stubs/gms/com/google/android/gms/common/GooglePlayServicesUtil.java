/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, which
 * no registry serves. The push service here is GoogleCloudMessaging's stand-in, which every
 * device has, so the services are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// The library checks the device; this always returns SUCCESS.
		return ConnectionResult.SUCCESS;
	}
}
