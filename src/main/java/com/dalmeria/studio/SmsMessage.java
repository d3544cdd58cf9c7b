/*
 * Sends one SMS through the default SmsManager and reports the sent and delivered results to
 * optional listeners. Each listener set before sendSMS gets a PendingIntent and a broadcast
 * receiver for its own action. With no listener, null is passed for that stage and no receiver is
 * registered. Registered receivers are kept in a list so unregisterReceivers can later remove them
 * from the context.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

public class SmsMessage {

    private SmsEventListener mSendListener;
    private SmsEventListener mDeliveryListener;
    private final Context mContext;
    /**
     * Holds the receivers registered by sendSMS, so unregisterReceivers can unregister them from
     * mContext.
     */
    private final ArrayList<BroadcastReceiver> mRegisteredReceivers = new ArrayList<BroadcastReceiver>();
    private final String mMessage;
    private final String mPhoneNumber;

    public SmsMessage(Context context, String number, String message) {
        this.mContext = context;
        this.mMessage = message;
        this.mPhoneNumber = number;
    }

    /**
     * Returns this for chaining. It must be called before sendSMS, which reads the listener when
     * it runs.
     */
    public SmsMessage setSendReceiver(SmsEventListener listener) {
        this.mSendListener = listener;
        return this;
    }

    public SmsMessage setDeliveryReceiver(SmsEventListener listener) {
        this.mDeliveryListener = listener;
        return this;
    }

    /**
     * Each call registers new receivers for the same action strings. After two sends with
     * listeners, two receivers answer every broadcast of that action until unregisterReceivers
     * runs.
     */
    public void sendSMS() {
        // SENDING
        PendingIntent sentPI = null;
        if (this.mSendListener != null) {
            String SENT = "SMS_SENT";
            Intent piSent = new Intent(SENT);
            sentPI = PendingIntent.getBroadcast(this.mContext, 0, piSent, 0);
            this.mContext.registerReceiver(this.addReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The result code set for the sent broadcast arrives here. RESULT_OK calls
                    // onSuccess, and any other code is passed unchanged to onError.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            mSendListener.onSuccess();
                            break;
                        default:
                            mSendListener.onError(getResultCode());
                    }
                }
            }), new IntentFilter(SENT));
        }

        // DELIVERING
        PendingIntent deliveredPI = null;
        if (this.mDeliveryListener != null) {
            String DELIVERED = "SMS_DELIVERED";
            Intent piDelivered = new Intent(DELIVERED);
            deliveredPI = PendingIntent.getBroadcast(this.mContext, 0, piDelivered, 0);
            this.mContext.registerReceiver(this.addReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The delivery broadcast is handled the same way as the sent one, using the
                    // delivery listener.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            mDeliveryListener.onSuccess();
                            break;
                        default:
                            mDeliveryListener.onError(getResultCode());
                    }
                }
            }), new IntentFilter(DELIVERED));
        }

        // SENDING
        SmsManager.getDefault().sendTextMessage(this.mPhoneNumber, null, this.mMessage, sentPI, deliveredPI);

        Log.i("SmsMessage", "SMS Message sent to " + this.mPhoneNumber);
    }

    /**
     * Stores the receiver before it is registered and returns it, so the call can be nested inside
     * registerReceiver.
     */
    private BroadcastReceiver addReceiver(BroadcastReceiver instance) {
        this.mRegisteredReceivers.add(instance);
        return instance;
    }

    /**
     * The list is cleared, so calling this again unregisters only receivers added since.
     */
    public void unregisterReceivers() {
        // For unregistering receivers
        for (BroadcastReceiver receiver : this.mRegisteredReceivers) {
            if (receiver != null) {
                this.mContext.unregisterReceiver(receiver);
            }
        }
        // The list is emptied only after every stored receiver has been unregistered.
        this.mRegisteredReceivers.clear();
    }

    public interface SmsEventListener {
        public void onSuccess();

        public void onError(int code);
    }

}
