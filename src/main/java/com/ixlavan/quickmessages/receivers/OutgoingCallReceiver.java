/*
 * Records an outgoing call in the application store when a NEW_OUTGOING_CALL broadcast arrives, so
 * that the IDLE handling in IncomingCallReceiver later treats the call as outgoing. Nothing is
 * sent or shown here.
 */
package com.ixlavan.quickmessages.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixlavan.quickmessages.MyApplication;

public class OutgoingCallReceiver extends BroadcastReceiver {

    /**
     * Must equal the OUTGOING_CALL value that IncomingCallReceiver switches on.
     */
    private final int OUTGOING_CALL = 2;
    MyApplication myApp;
    String phoneNumber;
    public OutgoingCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ixlavan", "Outgoing received");

        if (intent.getAction().equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {
            myApp = (MyApplication) context.getApplicationContext();
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            myApp.putInt("call_type", OUTGOING_CALL);
            myApp.putString("phone_number", phoneNumber);
            // This flag must be cleared: the idle handler checks missed_call before call_type, so
            // a stale true would report this outgoing call as missed.
            myApp.putBoolean("missed_call", false);
            myApp.putLong("time_of_call", System.currentTimeMillis());
        }
    }
}
