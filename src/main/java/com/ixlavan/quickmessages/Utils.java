package com.ixlavan.quickmessages;

import android.content.Context;
import android.telephony.SmsManager;

public class Utils {

    /**
     * Sends the text to the number as an SMS in the background, with no screen shown.
     */
    public static void sendSmsSilently(Context context, String number, String text) {
        // No sent or delivery intents are passed, so the outcome is never reported back.
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
    }
}
