/*
 * Holds the settings for one notification; the setters fill fields, setTriggeredAction turns an
 * activity action into the click PendingIntent, and dispatch builds the notification and posts it
 * under an id the caller chooses. On Jelly Bean and later dispatch uses the platform
 * Notification.Builder wrapped in BigTextStyle, so the whole message shows when the notification
 * is expanded. Older versions get NotificationCompat.Builder. Both branches set each value on the
 * builder and also on the notification object the builder exposes. The context passed to the
 * constructor is not stored.
 */
package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class DalmeriaNotification {

    /**
     * -1 means unset; dispatch applies the number only when it is positive.
     */
    private int mNumber = -1;

    /**
     * Null means the default notification ringtone; dispatch fills that in and keeps it for later
     * dispatches.
     */
    private Uri mSound;
    private int mIcon;
    /**
     * Ticker text shown when the notification arrives.
     */
    private String mFlash;
    private String mTitle;
    private String mMessage;
    /**
     * 0 means no defaults flags are applied; any other value (DEFAULT_ALL is -1) is passed to
     * setDefaults.
     */
    private int mDefaults = 0;
    private boolean mAutoCancel = true;
    private PendingIntent mOnClickIntent = null;

    public DalmeriaNotification(Context context, int icon, String text, String title,
            String message) {
        mIcon = icon;
        mFlash = text;
        mTitle = title;
        mMessage = message;
    }

    public void setAutoCancel(boolean autoCancel) {
        mAutoCancel = autoCancel;
    }

    public void setSound(Uri sound) {
        mSound = sound;
    }

    public void setIcon(int icon) {
        mIcon = icon;
    }

    public void setFlash(String flash) {
        mFlash = flash;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setDefaults(int defaults) {
        mDefaults = defaults;
    }

    public void setTriggeredAction(Context context, Class<? extends DalmeriaActivity> activity,
            String actionName, Object... arguments) {
        // The action string joins the activity's canonical name, the action name and the argument
        // array's toString, which includes the array's identity hash, so each call gets a distinct
        // action. PendingIntents are matched by action and not by extras, so FLAG_UPDATE_CURRENT
        // with request code 0 does not overwrite the extras of a PendingIntent from an earlier
        // call.
        Intent clickIntent = DalmeriaActivity.actionIntent(context, activity, actionName, arguments)
                .setAction(activity.getCanonicalName() + actionName + arguments.toString());
        clickIntent.setAction(activity.getCanonicalName() + actionName + arguments.toString());
        mOnClickIntent = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressLint("NewApi")
    public void dispatch(Context context, int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = null;
        // Notification.Builder.build and BigTextStyle need API 16; the SuppressLint annotation
        // silences the lint check that this branch already guards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(mAutoCancel);
            builder.setSmallIcon(mIcon);
            if (mDefaults != 0) {
                builder.setDefaults(mDefaults);
                builder.getNotification().defaults = mDefaults;
            }
            builder.setContentTitle(mTitle);
            builder.setContentText(mMessage);
            builder.getNotification().tickerText = mFlash;
            builder.setTicker(mFlash);
            if (mSound == null) {
                mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            builder.getNotification().sound = mSound;
            builder.setSound(mSound);
            // Zero or negative counts are left out; a positive count is set both as the number and
            // as the content info text, e.g. 3 becomes "3".
            if (mNumber > 0) {
                builder.setNumber(mNumber);
                builder.setContentInfo(mNumber + "");
                builder.getNotification().number = mNumber;
            }
            if (mOnClickIntent != null) {
                builder.setContentIntent(mOnClickIntent);
            }
            // The style wraps the builder, and calling build on the style yields the final
            // notification with the expanded message text.
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);
            bigTextStyle.bigText(mMessage);
            notification = bigTextStyle.build();
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setAutoCancel(mAutoCancel);
            mBuilder.setSmallIcon(mIcon);
            if (mDefaults != 0) {
                mBuilder.setDefaults(mDefaults);
                mBuilder.getNotification().defaults = mDefaults;
            }
            mBuilder.setContentTitle(mTitle);
            mBuilder.setContentText(mMessage);
            mBuilder.getNotification().tickerText = mFlash;
            mBuilder.setTicker(mFlash);
            if (mSound == null) {
                mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            mBuilder.getNotification().sound = mSound;
            mBuilder.setSound(mSound);
            if (mNumber > 0) {
                mBuilder.setNumber(mNumber);
                mBuilder.setContentInfo(mNumber + "");
                mBuilder.getNotification().number = mNumber;
            }
            if (mOnClickIntent != null) {
                mBuilder.setContentIntent(mOnClickIntent);
            }
            // On older versions the compat builder's getNotification produces the finished
            // notification.
            notification = mBuilder.getNotification();
        }
        // Posting with an id that is already showing replaces that notification.
        mNotificationManager.notify(notificationId, notification);
    }
}
