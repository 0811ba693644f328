package com.ixlavan.quickmessages.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.ixlavan.quickmessages.MyApplication;
import com.ixlavan.quickmessages.Utils;
import com.ixlavan.quickmessages.services.QuickMessageService;

/**
 * Reacts to phone-state broadcasts. A ringing state starts the overlay service and marks the call
 * as missed; offhook clears that mark; idle then decides between a missed call and an outgoing
 * one.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    private final int INCOMING_CALL = 1, OUTGOING_CALL = 2, MISSED_CALL = 3;
    /**
     * Static, so it survives across broadcasts, which each get a fresh receiver instance. The
     * instance fields do not carry anything between calls.
     */
    private static String mLastState;
    /** Holds the delayed stop of a missed call, so that the next ringing can cancel it. */
    private static Handler stopService;
    private int callType;
    MyApplication myApp;
    Context mContext;

    private boolean missedCall = false;
    String phoneNumber;
    public IncomingCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        myApp = (MyApplication) context.getApplicationContext();
        mContext = context;

        String state;

        // A broadcast with no extras is ignored and leaves mLastState unchanged.
        if (bundle != null) {
            // Get the call state (RINGING,OFFHOOK,IDLE)
            state = bundle.getString(TelephonyManager.EXTRA_STATE);

            // If the state is the same as last broadcast then ignore
            if (state.equalsIgnoreCase(mLastState)) {

            } else {
                // If the call state was useful (new)
                if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // Handle call state ringing.
                    phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (stopService != null)
                        stopService.removeCallbacksAndMessages(null);
                    // The call details below are stored even when the manual overlay is off,
                    // because the later idle broadcast reads them.
                    if (myApp.getBoolean("manual_respond_enabled", true)) {
                        Intent messages = new Intent(context, QuickMessageService.class);
                        messages.putExtra("phone_number", phoneNumber);
                        messages.putExtra("outgoing_call", false);
                        context.startService(messages);
                    }
                    myApp.putInt("call_type", INCOMING_CALL);
                    myApp.putString("phone_number", phoneNumber);
                    // Assumed missed until an offhook broadcast clears it. Ringing followed
                    // directly by idle keeps it true.
                    myApp.putBoolean("missed_call", true);
                    myApp.putLong("time_of_call", System.currentTimeMillis());
                }

                // An idle state with no earlier state still takes this path. The stored flags from
                // a previous call then decide the outcome; each case clears its own once handled.
                if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // Handle call ended.
                    phoneNumber = myApp.getString("phone_number", null);
                    // The missed flag takes priority over the stored call_type. An incoming call
                    // that was answered clears the flag on offhook, so it falls through to
                    // call_type, which is INCOMING_CALL and has no case.
                    if (myApp.getBoolean("missed_call", false))
                        callType = MISSED_CALL;
                    else
                        callType = myApp.getInt("call_type", 0);

                    switch (callType) {

                        case OUTGOING_CALL:
                            // Handle Outgoing call
                            if (myApp.getBoolean("manual_respond_enabled", true)) {
                                Intent messages = new Intent(context, QuickMessageService.class);
                                messages.putExtra("phone_number", phoneNumber);
                                messages.putExtra("outgoing_call", true);
                                context.startService(messages);
                            }
                            myApp.putInt("call_type", 0);
                            break;

                        case MISSED_CALL:
                            // Handle missed call.
                            myApp.putBoolean("missed_call", false);
                            if (myApp.getBoolean("auto_respond_enabled", false)
                                    && myApp.getBoolean("auto_respond_calls", false)
                                    && phoneNumber != null && !phoneNumber.isEmpty()) {
                                // Runs only when both settings are on and a non-empty number was
                                // captured at ringing. A withheld number sends nothing.
                                Utils.sendSmsSilently(context, phoneNumber, myApp.getString("quick_message", "Busy right now, I will call you back"));
                            }
                            // Removes the overlay 7 seconds after a missed call ends, unless
                            // another call rings first. mContext is read when the task runs, so a
                            // later broadcast may have replaced it by then.
                            stopService = new Handler();
                            stopService.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mContext.stopService(new Intent(mContext, QuickMessageService.class));
                                }
                            }, 7000);
                            break;
                    }
                }

                // Answering or dialling removes the overlay straight away.
                if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    //This is an incoming call which is answered or an outgoing call.
                    myApp.putBoolean("missed_call", false);
                    mContext.stopService(new Intent(mContext, QuickMessageService.class));

                }
            }

            // Recorded even when the state repeats, so only state changes are acted on.
            mLastState = state;
        }
    }
}
