/*
 * Runs push registration work on a background thread. Creating an instance starts it at once with
 * the given state. The worker first requests a registration id from Google Cloud Messaging, then
 * for the register state resends enabled subscriptions through Preferences. Failures are only
 * printed, and the result string is always empty.
 */
package com.dalmeria.ekapija.bih.notifications;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.FeedReader;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.data.Record;

import java.io.IOException;

public class PushNotification extends AsyncTask<Integer, Integer, String> {

    Context      mContext;
    Integer      mStatus;
    ProgressDialog progress;

    public static final Integer STATE_REGISTER      	= 0;
    public static final Integer STATE_UNREGISTER    	= 1;
    public static final Integer STATE_JUST_REG_KEY  	= 2;

    public PushNotification(Context context, Integer status) {

        mContext = context;
        mStatus  = status;

        // Execution starts in the constructor, and an AsyncTask can execute only once, so each
        // request needs a new object.
        this.execute(mStatus);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... status) {

        try {

            getKey(mContext);
            // Status values 0 and 1 correspond to STATE_REGISTER and STATE_UNREGISTER.
            // STATE_JUST_REG_KEY (2) matches no case, so it performs only the registration request
            // above.
            switch (status[0]) {

                case 0: register();             break;
                case 1: unregister(false);      break;
            }
        } catch (Exception error) {

        	error.printStackTrace();
        }
        return "";
    }

    /**
     * This is a blocking network call, so it must run off the main thread. On any failure it
     * returns an empty string instead of throwing.
     */
    public static String getKey(Context context) throws IOException {

        GoogleCloudMessaging gcm   = null;
        String               regid = "";

        try {

            gcm = GoogleCloudMessaging.getInstance(context);
            regid = gcm.register("YOUR_GCM_SENDER_ID");
        } catch (Exception error) {

            error.printStackTrace();
        }
        return regid;
    }

    public void register() {

    	// Just to send a reminder to the server
    	if (Preferences.getNotification(AppActivity.NOTIFICATIONS_EVENTS)) 	Preferences.setNotification(AppActivity.NOTIFICATIONS_EVENTS, true);
        if (Preferences.getNotification(AppActivity.NOTIFICATIONS_TENDERS)) 	Preferences.setNotification(AppActivity.NOTIFICATIONS_TENDERS, true);
    }

    /**
     * Does nothing without a stored registration id. Server requests go out only when reset is
     * true, sending subscription 0 for both types. These are blocking calls, and any exception is
     * printed and swallowed.
     */
    public static void unregister(boolean reset) {

        String regId = Preferences.getRegistrationId();

        if (regId != null && !regId.equals("")) {

            try {

                if (reset) {

                    FeedReader.readJSON("subscriptionsService.php", new Record("type_s", AppActivity.NOTIFICATIONS_EVENTS, "subscription", 0, "registration_id", regId));
                    FeedReader.readJSON("subscriptionsService.php", new Record("type_s", AppActivity.NOTIFICATIONS_TENDERS, "subscription", 0, "registration_id", regId));
                }
            } catch (Exception error) {

                error.printStackTrace();
            }
        }
    }

    final static String TAG = "PUSN NOTIFICATION";
    final static String DISPLAY_MESSAGE_ACTION = "com.dalmeria.ekapija.DISPLAY_MESSAGE";
}
