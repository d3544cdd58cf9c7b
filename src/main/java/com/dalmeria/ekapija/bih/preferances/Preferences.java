/*
 * Reads and writes the app's settings in shared storage through a static context that setContext
 * must supply first. setTerritory, setMode and the Google Play check also show dialogs on that
 * context or cast it to AppActivity, so there it must be such an activity. The language is derived
 * once from the package name and cached, and the locale follows from language and territory.
 * Notification subscriptions are a bit field with one bit per type, changed locally and then
 * confirmed with the server on a background thread. Territory and mode changes may clear and
 * resync the local database.
 */
package com.dalmeria.ekapija.bih.preferances;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.FeedReader;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.notifications.AppPushReceiver;
import com.dalmeria.ekapija.bih.notifications.PushNotification;
import com.dalmeria.ekapija.bih.sync.Sync;
import com.dalmeria.ekapija.bih.sync.SyncService;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.SharedStorage;
import com.dalmeria.studio.data.Record;

public abstract class Preferences {

	private static Context mContext;
	/**
	 * -1 means not yet derived; setActiveLanguage fills it in once.
	 */
	private static int mLanguage = -1;

    public static final String KEY_MODE = "sp_mode";
    public static final String KEY_SETUP = "sp_setup";
    public static final String KEY_USER_ID = "sp_user_id";
    public static final String KEY_LANGUAGE = "sp_language";
    public static final String KEY_TERRITORY = "sp_territory";
    public static final String KEY_USER_NAME = "sp_user_name";
    public static final String KEY_NOTIFICATIONS = "sp_notifications";
    public static final String KEY_LOCALE = "sp_locale";
    public static final String KEY_REGISTRATION_KEY = "sp_registration_key";

	public static final String GOOGLE_PLAY_SERVICES_DOWNLOAD_LINK = "https://play.google.com/store/apps/details?id=com.google.android.gms";

    public static void setContext(Context context) {

		mContext = context;
	}

	public static void debug() {
		Global.debug("\tPREFERENCES | " + KEY_MODE + ": " + getMode(), Global.VERBOSE);
		Global.debug("\tPREFERENCES | " + KEY_SETUP + ": " + (isSetupCompleted() ? "Completed" : "Uncompleted"), Global.VERBOSE);
		Global.debug("\tPREFERENCES | " + KEY_LOCALE + ": " + getLocale(), Global.VERBOSE);
		Global.debug("\tPREFERENCES | " + KEY_USER_ID + ": " + getUserId(), Global.VERBOSE);
		Global.debug("\tPREFERENCES | " + KEY_LANGUAGE + ": " + getLanguage(), Global.VERBOSE);
		Global.debug("\tPREFERENCES | " + KEY_TERRITORY + ": " + getTerritory(), Global.VERBOSE);
		Global.debug("\tPREFERENCES | " + KEY_USER_NAME + ": " + getUserName(), Global.VERBOSE);
		Global.debug("\tPREFERENCES | " + KEY_NOTIFICATIONS + ": " + getNotifications(), Global.VERBOSE);
		Global.debug("\tPREFERENCES | " + KEY_REGISTRATION_KEY + ": " + getRegistrationId(), Global.VERBOSE);
	}

	/**
	 * Once these keys are removed, getters fall back to their defaults, such as online mode and
	 * user id 0.
	 */
	public static void reset() {

		SharedStorage.remove(mContext, KEY_MODE);
		SharedStorage.remove(mContext, KEY_SETUP);
		SharedStorage.remove(mContext, KEY_USER_ID);
		SharedStorage.remove(mContext, KEY_LANGUAGE);
		SharedStorage.remove(mContext, KEY_TERRITORY);
		SharedStorage.remove(mContext, KEY_USER_NAME);
		SharedStorage.remove(mContext, KEY_NOTIFICATIONS);
		SharedStorage.remove(mContext, KEY_REGISTRATION_KEY);
	}

	public static void setSetupCompleted() {

		log("Setup marked as completed");
		SharedStorage.put(mContext, KEY_SETUP, true);
	}

	public static boolean isSetupCompleted() {

		return SharedStorage.getBoolean(mContext, KEY_SETUP, false);
	}

    public static void setLocale(String locale) {

    	log("Locale set: " + locale);
    	SharedStorage.put(mContext, KEY_LANGUAGE, locale);
    }

	/**
	 * Derived, not read from storage. Serbian gives bh when the territory is BiH and sr otherwise;
	 * English gives en and German de. Any other value, including the unset -1, gives sr.
	 */
	public static String getLocale() {

        switch (getLanguage()) {

            case LANGUAGE_SR:

                switch (getTerritory()) {

                    case AppActivity.TERRITORY_SRB: return "sr";
                    case AppActivity.TERRITORY_BIH: return "bh";
                }
                return "sr";

            case LANGUAGE_EN:    return "en";
            case LANGUAGE_DE:    return "de";
        }
        return "sr";
	}

	/**
	 * Acts only on a real change. The locale is captured before the territory is written, so
	 * KEY_LOCALE stores the previous locale while Polyglot receives the new one from getLocale.
	 */
	public static void setTerritory(final int territory) {

		if (territory != Preferences.getTerritory()) {

			final String locale = Preferences.getLocale();
			// In offline mode the local database holds territory data, so it is cleared and
			// resynchronized. Without a network the user must first confirm the data loss in a
			// dialog, and the change happens only on yes.
			if (!Preferences.isModeOnLine()) {
                
                if (!Global.hasNetworkConnection()) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setMessage(R.string.data_will_be_deleted_territory);
                    alert.setNegativeButton(R.string.no, null);
                    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            log("Territory set: " + territory);
                            SharedStorage.put(mContext, KEY_LOCALE, locale);
                            SharedStorage.put(mContext, KEY_TERRITORY, territory);

                            Sync.clearDatabase(mContext);
                            Sync.synchronize(mContext, true, false);
                            ((AppActivity) mContext).handleTerritories(true);
                            Polyglot.setLocale(mContext, getLocale());
                        }
                    });
                    alert.show();
                } else {

                    log("Territory set: " + territory);
                    SharedStorage.put(mContext, KEY_LOCALE, locale);
                    SharedStorage.put(mContext, KEY_TERRITORY, territory);

                    Sync.clearDatabase(mContext);
                    Sync.synchronize(mContext, true, true);
                    Polyglot.setLocale(mContext, getLocale());
                }
			} else {

				log("Territory set: " + territory);
				SharedStorage.put(mContext, KEY_LOCALE, locale);
				SharedStorage.put(mContext, KEY_TERRITORY, territory);
                Polyglot.setLocale(mContext, getLocale());
			}

            try { new PushNotification(mContext, PushNotification.STATE_REGISTER); }
            catch (Exception error) { error.printStackTrace(); }
		}
	}

	public static int getTerritory() {

        // Territory applies only to Serbian; other languages always report TERRITORY_SRB, and
        // Serbian with nothing stored also defaults to it.
        return Preferences.isLanguage(Preferences.LANGUAGE_SR) ? SharedStorage.getInt(mContext, KEY_TERRITORY, AppActivity.TERRITORY_SRB) : AppActivity.TERRITORY_SRB;
	}

	/**
	 * Acts only on a real change. Going offline needs a network for the initial sync, otherwise a
	 * toast appears and nothing changes. Going online clears the local database, either directly
	 * with a network or after a confirmation dialog without one.
	 */
	public static void setMode(final int mode) {

		if (mode != Preferences.getMode()) {

			if (mode == AppActivity.MODE_OFFLINE) {

				if (Global.hasNetworkConnection()) {
					log("Mode set: " + mode);
					SharedStorage.put(mContext, Preferences.KEY_MODE, mode);
					Sync.synchronize(mContext, true, true);
				} else {
					Toast.makeText(mContext, R.string.no_offline, Toast.LENGTH_SHORT).show();
				}
            } else {

                if (Global.hasNetworkConnection()) {

                    Sync.clearDatabase(mContext);

                    Log.d("Service", Global.isMyServiceRuning(SyncService.class, mContext) + "");
                    log("Mode set: " + mode);
                    SharedStorage.put(mContext, KEY_MODE, mode);
                } else {

                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setMessage(R.string.data_will_be_deleted_mode);
                    alert.setNegativeButton(R.string.no, null);
                    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Sync.clearDatabase(mContext);
                            log("Mode set: " + mode);
                            SharedStorage.put(mContext, KEY_MODE, mode);
                            ((AppActivity) mContext).handleMode(true);
                        }
                    });
                    alert.show();
                }
			}
		}
	}

	public static int getMode() {

		// Online is the default when no mode is stored.
		return SharedStorage.getInt(mContext, KEY_MODE, AppActivity.MODE_ONLINE);
	}

	/**
	 * A null argument toggles the current state. Enabling first requires Google Play services; if
	 * they are missing, a dialog is shown and false is returned. The local bit is added or
	 * subtracted only when the state actually changes, so repeated calls never double-count: with
	 * 1 stored, enabling type 2 gives 3. False is also returned when no user id is stored, and
	 * then the server is not told.
	 */
	public static boolean setNotification(final int type, Boolean notification) {

		boolean success = true;
		final boolean status = getNotification(type);

		if (notification == null) {

			notification = !status;
		}

		if (!notification || handleGooglePlayServicesStatus()) {

			if (notification && !status) {

				SharedStorage.put(mContext, KEY_NOTIFICATIONS, getNotifications() + type);
				new PushNotification(mContext, PushNotification.STATE_REGISTER);
			} else if (!notification && status) {

				SharedStorage.put(mContext, KEY_NOTIFICATIONS, getNotifications() - type);
				new PushNotification(mContext, PushNotification.STATE_UNREGISTER);
			}

            // Sends the notification reminder to the server
            if (getUserId() != 0) {

                log("Notifications set to " + getNotifications());
                final boolean subscribed = notification;
                // Any type other than the events flag is sent to the server as tenders.
                final int typeS = (type == AppActivity.NOTIFICATIONS_EVENTS) ? AppActivity.NOTIFICATIONS_EVENTS : AppActivity.NOTIFICATIONS_TENDERS;
                final int subscription = subscribed ? 1 : 0;

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // All bits except the one of this notification type
                        int key = 127 - type;

                        try {

                            // This blocking request is why the work runs on a separate thread. The
                            // registration id is read at send time, and the reply's subscription
                            // object is parsed.
                            Record response = new Record(FeedReader.readJSON("subscriptionsService.php", new Record("type_s", typeS, "subscription", subscription, "registration_id", Preferences.getRegistrationId())).getJSONObject("subscription"));

                            if (response.getBool("success")) {

                                // Stores the new state of the subscription
                                SharedStorage.put(mContext, KEY_NOTIFICATIONS, (Preferences.getNotifications() & (response.getInt("status") * type + key)));
                                debug();
                            }
                        } catch (Exception error) {

                            // On failure, the bit is cleared if it was off before this call and
                            // otherwise left as it now stands, since an AND mask can only clear
                            // bits.
                            SharedStorage.put(mContext, KEY_NOTIFICATIONS, (Preferences.getNotifications() & ((status ? type : 0) + key)));
                            error.printStackTrace();
                        }
                    }
                }).start();
                success = true;
            } else success = false;
        } else success = false;

		return success;
	}

	public static int getNotifications() {

		return SharedStorage.getInt(mContext, KEY_NOTIFICATIONS, 0);
	}

	/**
	 * True when the type's bit is set; for example, stored 3 with type 2 gives 2, so true.
	 */
	public static boolean getNotification(int type) {

		int notifications = SharedStorage.getInt(mContext, KEY_NOTIFICATIONS, 0);
		return (notifications & type) > 0;
	}

	public static void setUser(int id, String name) {

		log("User id set: " + id);
		SharedStorage.put(mContext, KEY_USER_ID, id);
		SharedStorage.put(mContext, KEY_USER_NAME, name);
	}

	public static int getUserId() {

		// Returns 0 before setContext; setNotification treats 0 as no user.
		return mContext != null ? SharedStorage.getInt(mContext, KEY_USER_ID, 0) : 0;
	}

	public static String getUserName() {

		return mContext != null ? SharedStorage.getString(mContext, KEY_USER_NAME, "") : "";
	}

	public static String getRegistrationId() {

		// Delegates to the push receiver's static registration lookup.
		return AppPushReceiver.getRegistrationId(mContext);
	}

	// ///////////////////////////////////////////////////////////////////
	// INTERNAL
	// ///////////////////////////////////////////////////////////////////

	public static boolean isModeOnLine() {

		return getMode() == AppActivity.MODE_ONLINE;
	}

	/**
	 * Returns true only when services are available. For missing or outdated services the dialog
	 * offers a download through the activity; for disabled or invalid ones it only informs. Every
	 * non-success result shows the dialog and returns false.
	 */
	private static boolean handleGooglePlayServicesStatus() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

		switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext)) {

		case ConnectionResult.SUCCESS:

			return true;

		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:

			dialog.setMessage(R.string.missing_google_play_services);
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.setPositiveButton(R.string.download_from_Google_Play,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							((AppActivity) mContext).triggerIntent(GOOGLE_PLAY_SERVICES_DOWNLOAD_LINK);
						}
					});

			break;

		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:

			dialog.setMessage(R.string.invalid_google_play_services);
			dialog.setNegativeButton(R.string.back, null);

			break;
		}

		dialog.show();
		return false;
	}

	private static void log(String log) {
		
		// Global is given the current context before debug output.
		Global.setContext(mContext);
		Global.debug(log, Global.VERBOSE);
	}

    // ///////////////////////////////////////////////////////////////////
    // LANGUAGE
    // ///////////////////////////////////////////////////////////////////

    public static final int LANGUAGE_SR = 0;
    public static final int LANGUAGE_EN = 1;
    public static final int LANGUAGE_DE = 2;

    public static int getLanguage() {

        return mLanguage;
    }

    public static boolean isLanguage(int language) {

        return getLanguage() == language;
    }

    public static void setActiveLanguage() {

        // Derived once per process; later calls reuse the cached value but still reapply the
        // locale.
        if (mLanguage == -1) mLanguage = getLanguageFromPackageName(mContext);
        Polyglot.setDefaultLocale("sr");
        Polyglot.setLocale(mContext, getLocale());
    }

    public static int getLanguageFromPackageName(Context context) {

        String packageName = context.getPackageName();
        // Keeps the text after the last dot, so a package ending in .en yields en. A name with no
        // dot is used whole, because lastIndexOf returns -1.
        packageName = packageName.substring(packageName.lastIndexOf(".") + 1);

        // en maps to English, de to German, and anything else to Serbian.
        return packageName.equals("en") ? Preferences.LANGUAGE_EN : (packageName.equals("de") ? Preferences.LANGUAGE_DE : Preferences.LANGUAGE_SR);
    }
}
