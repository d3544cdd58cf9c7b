/*
 * Turns incoming push messages into status-bar notifications. handleMessage filters each message
 * by language, by the user's subscription bits and by a stored user id. parseMessage then picks
 * the icon and title for the message's type. A notification is reused from, or created into, a
 * static cache keyed by type, so one notification per type persists until removeCache drops it.
 * Tapping it opens NotificationActivity's Index action with the type and, for a single item, that
 * item's id.
 */
package com.dalmeria.ekapija.bih.notifications;

import android.app.Notification;
import android.content.Context;
import android.preference.PreferenceManager;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.DalmeriaNotification;
import com.dalmeria.studio.PushBroadcastReceiver;
import com.dalmeria.studio.data.Record;

public class AppPushReceiver extends PushBroadcastReceiver {

    /**
     * Holds one notification per message type, keyed by the type as a string. It is static, so
     * every instance shares it and repeated pushes of one type update a single notification.
     */
    private static final Record mCache = new Record();

    private String  mPrefix;
    private String  mTitle;
    private Record  mMessage;
    private int     mIcon;

    /**
     * Lazily creates the receiver in the inherited instance field and returns it cast to this
     * class.
     */
    public static AppPushReceiver getInstance() {
    	if (mInstance == null) mInstance = new AppPushReceiver();
        return (AppPushReceiver) mInstance;
    }

    @Override
    protected String defineSenderId(Context context) {
        return "YOUR_GCM_SENDER_ID";
    }

    @Override
    protected void handleMessage(Context context, Record data) {

        // The message's lang_is must equal the language derived from this app's package name. For
        // example, a package ending in en gives 1, so a message for any other language is ignored.
        boolean containsUpdate = data.getInt("lang_is") == Preferences.getLanguageFromPackageName(context);
        // ANDs the stored subscription bits with the message type. With sp_notifications 3 and
        // type_s 2 the result is 2, so it notifies; with 1 and 2 it is 0, so it does not. A stored
        // user id of 0 also blocks notifying.
        boolean notify = containsUpdate && ((PreferenceManager.getDefaultSharedPreferences(context).getInt("sp_notifications", 0) & data.getInt("type_s")) > 0) && (PreferenceManager.getDefaultSharedPreferences(context).getInt("sp_user_id", 0) > 0);

        if (containsUpdate && notify) {

        	// Must run first because it stores the message and sets the icon and title used below.
        	// For a type matching neither case, those fields keep their earlier values.
        	parseMessage(context, data);

            int key = mMessage.getInt("type_s");
            DalmeriaNotification notification = getFromCache(key);

            // If there is already a notification, we won't create a new one
            if (notification == null) notification = new DalmeriaNotification(context, mIcon,
                    (!mMessage.get("short").equals("") ? mMessage.get("short") : mTitle),
                    (!mMessage.get("header").equals("") ? mMessage.get("header") : context.getString(R.string.app_name)),
                    mMessage.get("title")
            );

            int itemPushId = mMessage.getInt("id");
            int numberNewItems = mMessage.getInt("count");

            Record pushNotificationRecord = new Record("type_s", key);
            // A count above 1 is shown as the notification's number and leads to the type's list.
            // Otherwise a positive item id is passed along so tapping opens that item's details.
            if (numberNewItems > 1) {
                notification.setNumber(numberNewItems);
            } else if (itemPushId >  0) {
                pushNotificationRecord.put("id", itemPushId);
            }
            // Enables every default effect except vibration.
            notification.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE);
            notification.setTriggeredAction(context, NotificationActivity.class, "Index", pushNotificationRecord);

            // Stored before dispatch so the next message of this type reuses this object.
            mCache.put("" + key, notification);
            notification.dispatch(context, key);
        }
    }

    public void parseMessage(Context context, Record message) {

    	mMessage = message;
    	switch (mMessage.getInt("type_s")) {

    		case AppActivity.NOTIFICATIONS_TENDERS:

	    		mIcon = R.drawable.ic_notify;
	    		mTitle = context.getString(R.string.ekapija_new_tenders_for_you);
	    		mPrefix = context.getString(R.string.new_tenders_count);

    			break;

    		case AppActivity.NOTIFICATIONS_EVENTS:

	    		mIcon = R.drawable.ic_notify;
	    		mTitle = context.getString(R.string.ekapija_new_events_for_you);
	    		mPrefix = context.getString(R.string.new_events_count);

    			break;
    	}
    }

    private DalmeriaNotification getFromCache(int key) {
        return (DalmeriaNotification) mCache.getObject("" + key);
    }

    /**
     * Drops the cached notification for a type so the next message of that type builds a fresh
     * one.
     */
    public static void removeCache(int key) {
        mCache.remove("" + key);
    }

	@Override
	protected void handleNewRegistrationId(Context context, String oldRegistrationId, String newRegistrationId) {
		// Setting each enabled type to true again makes setNotification resend that subscription
		// to the server whenever a user id is stored. The request carries the current registration
		// id.
		if (Preferences.getNotification(AppActivity.NOTIFICATIONS_EVENTS)) 	Preferences.setNotification(AppActivity.NOTIFICATIONS_EVENTS, true);
		if (Preferences.getNotification(AppActivity.NOTIFICATIONS_TENDERS)) 	Preferences.setNotification(AppActivity.NOTIFICATIONS_TENDERS, true);
	}
}
