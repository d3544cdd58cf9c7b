/*
 * Static helpers built around one shared Context, which must be supplied through setContext before
 * any helper that reads it. Network status, date-time and log threshold each check a debug
 * override first and fall back to the real source, so values set by setDebugNetworkConnection,
 * setDebugDateAndTime or setLogLevel win until reset to null. Named timers are kept in a shared
 * Record between startTimer and endTimer. The rest are URL, hashing, regex, distance, join,
 * notification and service-lookup utilities.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.dalmeria.studio.data.Record;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Global {
	/**
	 * Null until setContext runs; in that case getNetworkConnection reports NETWORK_ERROR and
	 * getDebugValue falls back to 0.
	 */
	private static Context mContext = null;
	private static String debugDateAndTime = null;
    private static Integer debugLogLevel = null;
	/**
	 * When non-null, getNetworkConnection returns it verbatim without asking the system.
	 */
	private static Integer debugNetworkConnection = null;
	/**
	 * Maps a timer name to its start time in milliseconds.
	 */
	private static Record activeTimers = new Record();

    public static final int    NETWORK_MOBILE = 1;
    public static final int	   NETWORK_WIFI = 2;
    public static final int    NETWORK_NONE = 0;
    public static final int    NETWORK_ERROR = 99;

    /**
     * A message is logged when its level is at or below the threshold from getDebugValue, so lower
     * numbers are more important.
     */
    public static final int    ASSERT = 0;
    public static final int    ERROR = 2;
    public static final int    WARNING = 3;
    public static final int    INFO = 4;
    public static final int    DEBUG = 5;
    public static final int    VERBOSE = 6;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Any status at or above NETWORK_MOBILE gives true; NETWORK_NONE gives false.
	 */
	public static boolean hasNetworkConnection(){
		return (getNetworkConnection() >= NETWORK_MOBILE ? true : false);
	}

	/**
	 * Get the network connection status
	 * 
	 * @return
     *  - 0 if not connected
     *  - 1 if connected to mobile network
     *  - 2 if connected to WiFi network
     *  - 99 network connection error
	 */
	public static Integer getNetworkConnection() {
		Integer status = null;
		if (debugNetworkConnection != null) {
			status = debugNetworkConnection;
			android.util.Log.w("Global", "Network connection read from debug value!");
		} else {
			if(mContext != null){
				try {
					ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo[] netInfo = cm.getAllNetworkInfo();
					// Entries are checked in the order the system returns them, and the first
					// connected WIFI or MOBILE entry decides. Other network types are ignored.
					for (NetworkInfo ni : netInfo) {
						if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
							if (ni.isConnected()) {
								status = NETWORK_WIFI;
								return status;
							}
						}
						if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
							if (ni.isConnected()) {
								status = NETWORK_MOBILE;
								return status;
							}
						}
					}
					status = NETWORK_NONE;
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while querying becomes NETWORK_ERROR rather than propagating.
					status = NETWORK_ERROR;
				}
			} else {
				status = NETWORK_ERROR;
			}
		}
		return status;

	}

    public static String getScreenOrientation()
    {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        // Only ROTATION_0 counts as portrait; rotations of 90, 180 and 270 all report "landscape".
        return (rotation == Surface.ROTATION_0 ? "portrait" : "landscape");
    }

    /**
     * Tablet detection is disabled; always returns false.
     */
    public static boolean isTablet(Context context) {
        return false;
    }

	public static String validURL(String url) {
		// Null, the literal "null", or a value whose trimmed length is 2 or less yields an empty
		// string.
		if (url == null || url.trim().length() <= 2 || url.equals("null")) {
			return "";
		} else {
			if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) {
				url = "http://" + url.trim();
			}
		}
		// Strips embedded line feeds, so the URL comes back on one line.
		url = url.trim().replaceAll("\n", "");
		return url;
	}
	
	/**
	 * Deterministic UUID built from the hash codes of the Android ID, the telephony device ID and
	 * the SIM serial. A missing telephony value is hashed as an empty string.
	 */
	@SuppressWarnings("deprecation")
	public static String getUUID() {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = ((tm.getDeviceId() == null) ? "" : tm.getDeviceId());
		tmSerial = ((tm.getSimSerialNumber() == null) ? "" : tm.getSimSerialNumber());
		androidId = android.provider.Settings.Secure.getString(
				mContext.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		// The Android ID hash fills the high 64 bits. The device-ID hash goes into the upper half
		// of the low 64 bits and is OR-ed with the serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId;
	}
	
	/**
	 * Null restores real detection. Any other value, even one outside the NETWORK_ constants, is
	 * returned as is by getNetworkConnection.
	 */
	public static void setDebugNetworkConnection(Integer debug){
        if (debug != null) {
			android.util.Log.w("Global", "Network connection set to custom value!");
		} else {
			android.util.Log.w("Global", "Network connection reverted to real values.");
		}
		debugNetworkConnection = debug;
	}
	
	/**
	 * Passing null switches the override off again, although the same warning is logged.
	 */
	public static void setDebugDateAndTime(String debug){
		android.util.Log.w("Global", "Date and time set to custom value!");
		debugDateAndTime = debug;
	}
	
	public static String getDateAndTime(){
		if(debugDateAndTime != null){
			android.util.Log.w("Global", "Date and time read from debug value!");
			return debugDateAndTime;
		} else {
			// Locale.US keeps the digits ASCII whatever the device locale; the device's default
			// time zone applies.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Calendar calandar = Calendar.getInstance();
			String date = df.format(calandar.getTime());
			return date;
		}
	}
	
	/**
	 * Replaces any running timer of the same name and returns the shared timer Record itself.
	 */
	public static Record startTimer(String name){
		activeTimers.put(name, System.currentTimeMillis());
		return activeTimers;
	}
	
	public static long endTimer(String name){
		if(!activeTimers.containsKey(name)){
			android.util.Log.e("Timer", "Timer with name "+name+" not found in active timers.");
			return -1;
		} else {
			// Returns elapsed milliseconds: 1500 ms logs "T name: 1.5 s" at INFO. The entry is
			// then removed, so a second call returns -1.
			long timer = System.currentTimeMillis() - activeTimers.getLong(name);
			debug("T "+name+": " + ((1.0*timer)/1000.0)+" s", Global.INFO);
			activeTimers.remove(name);
			return timer;
		}
	}
	
	/**
	 * Null hands the threshold back to the manifest meta-data value.
	 */
	public static void setLogLevel(Integer loglevel){
	    debugLogLevel = loglevel;
	}
	
	public static void debug(Object text, int level){
		String msg = (text != null ? text.toString() : " - NULL VALUE - ");
		if(isDebugValue(level)){
    		// A level with no case, such as 1, passes the check but logs nothing. All messages use
    		// an empty tag.
    		switch(level){
    		case VERBOSE:
    			android.util.Log.v("", msg);
    			break;
    		case DEBUG:
    			android.util.Log.d("", msg);
    			break;
    		case INFO:
    			android.util.Log.i("", msg);
    			break;
    		case WARNING:
    			android.util.Log.w("", msg);
    			break;
    		case ERROR:
    			android.util.Log.e("", msg);
    			break;
    		case ASSERT:
    			android.util.Log.i("", msg);
                break;
    		}
    	}
	}
	
	/**
	 * Hex MD5 of the string's bytes in the platform default charset: 16 digest bytes become 32
	 * lowercase characters. It returns null only if MD5 is unavailable.
	 */
	public static String md5(String s) {
		try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(s.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	            // High nibble first, then low, so byte 0x3A becomes "3a". Masking before the shift
	            // keeps a negative byte from sign-extending.
	            sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(a[i] & 0x0f, 16));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uses setLogLevel's value if set, otherwise the manifest meta-data int
	 * "com.dalmeria.studio.debug". A missing entry reads as 0, and any exception, such as a null
	 * context or no meta-data, also yields 0.
	 */
	public static int getDebugValue(){
		try {
		    if(debugLogLevel != null){
		        return debugLogLevel.intValue();
			} else {
				PackageManager packageMgr = mContext.getPackageManager();
				ApplicationInfo iInfo = packageMgr.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
				int debug = iInfo.metaData.getInt("com.dalmeria.studio.debug");
				return debug;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * With threshold 4 (INFO), levels 0 to 4 pass, and DEBUG (5) and VERBOSE (6) are dropped.
	 */
	public static boolean isDebugValue(int value){
		if(value <= getDebugValue()){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Groups of the first match only: index 0 is the whole match, then groups 1 to n, with null
	 * for groups that took no part. Returns null when nothing matches.
	 */
	public static ArrayList<String> match(String pattern, String string, int flags){
		Matcher matcher = Pattern.compile(pattern, flags).matcher(string);
		if(matcher.find()){
			ArrayList<String> tuple = new ArrayList<String>();
			for(int g = 0; g <= matcher.groupCount(); g++){
				tuple.add(matcher.group(g));
			}
			return tuple;
		} else {
			return null;
		}
	}
	
	public static int getDpFromPx(int pixels){
	    final float scale = mContext.getResources().getDisplayMetrics().density;
	    // Multiplies by display density and truncates: 10 at density 1.5 gives 15, and 3 gives 4
	    // (4.5 cut down).
	    return (int) ((pixels) * scale);
	}

	public static Double[] getLocation(Activity activity, double rLatitude, double rLongitude){
	    LocationManager mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the last known network-provider fix is used and no update is requested. Without a
        // fix, the passed coordinates come back unchanged as the fallback.
        Location mDeviceLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(mDeviceLocation != null) {
            rLatitude = mDeviceLocation.getLatitude();
            rLongitude = mDeviceLocation.getLongitude();
        }
        return new Double[]{rLatitude, rLongitude};
    }

	public static Double getDistance(Activity activity, double rLatitude, double rLongitude){
		Double rDistance = null;
		try {
		    //get location
			Double[] mPosition = getLocation(activity, Double.NaN, Double.NaN);
			// The NaN defaults mark a missing fix, so the result is null when no location is
			// known.
			if (mPosition[0].isNaN()) return null;
			// Latitude and Longitude in Radians
			double dLatitude = Math.toRadians(mPosition[0] - rLatitude);
			double dLongitude = Math.toRadians(mPosition[1] - rLongitude);
			// Haversine formula
			double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
					+ Math.cos(Math.toRadians(mPosition[0])) * Math.cos(Math.toRadians(rLatitude))
					* Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);

			// c is the central angle in radians. Multiplied by 1609 × 3958.75 ≈ 6,369,629 m, one
			// degree of latitude apart gives about 111 km.
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

			// Earth radius in miles, then miles to meters
			rDistance = 1609 * (3958.75 * c);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return rDistance;
	}
	
	public static Double getDistance(Activity activity, String geopoint){
		try {
			// Expects "lat,lng", with spaces allowed around each number; a non-numeric part yields
			// null.
			String glatLng[] = geopoint.split(",");
			double rLatitude = Double.parseDouble(glatLng[0].trim());
			double rLongitude = Double.parseDouble(glatLng[1].trim());
			return Global.getDistance(activity, rLatitude, rLongitude);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static String join(String sandwitch, String[] sandwitchContent){
		if(sandwitchContent.length == 0){
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
		    int i;
		    // Places the separator between elements only: {"a","b","c"} with ", " gives "a, b, c".
		    // After the loop, i is length - 1, so the last element is appended alone.
		    for(i=0;i<sandwitchContent.length-1;i++){
		        sb.append(sandwitchContent[i]+sandwitch);
		    }
		    sb.append(sandwitchContent[i]);
		    return sb.toString();
		}
	}
	
	public static void setNotification(int mynotification_ID, String title, String message, Intent myintent, Notification notification) {
	    NotificationManager m = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    PendingIntent myPendingIntent = PendingIntent.getActivity(mContext,0,myintent,0);
	    // FLAG_AUTO_CANCEL dismisses the notification when it is tapped. Tapping opens myintent,
	    // and notifying again with the same ID replaces the notification shown.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.setLatestEventInfo(mContext,
	            title,
	            message,
	            myPendingIntent);
	    m.notify(mynotification_ID, notification);
	}
	
	public static boolean isMyServiceRuning(Class<?> type, Context mActivityContext){
	    ActivityManager manager = (ActivityManager) mActivityContext.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, and the match is by fully qualified
	    // class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (type.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
