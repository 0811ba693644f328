/*
 * Shows the stored quick messages as a list dialog and texts the chosen one to the number passed
 * in the starting intent. onCreate reads the number, then copies every quick_message row from the
 * provider into messages, then builds the dialog from that list, so an item's position is also its
 * index in messages. Whatever closes the dialog ends the activity.
 */
package com.ixlavan.quickmessages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Lists the quick messages over the call screen. The one picked is sent by SMS to phone_number.
 */
public class MessagesPopup extends Activity {

    String phoneNumber;
    ArrayList<String> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra gives null when the extra is missing, and that null is passed on to the
        // SMS call unchanged.
        phoneNumber = getIntent().getStringExtra("phone_number");

        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, new String[]{"quick_message"}, null, null, null);
        // A null cursor leaves messages empty, and the dialog then shows no items.
        if (cursor != null) {
            while (cursor.moveToNext())
                messages.add(cursor.getString(cursor.getColumnIndex("quick_message")));
            cursor.close();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setItems(messages.toArray(new String[messages.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.sendSmsSilently(MessagesPopup.this, phoneNumber, messages.get(which));
            }
        });
        // Picking a message dismisses the dialog too, so each way out closes the popup.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }
}
