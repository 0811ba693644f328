/*
 * Shows a draggable overlay over other apps for a call's phone number, started by
 * IncomingCallReceiver with a number and an outgoing flag. onStartCommand builds the overlay only
 * when the service has no window manager yet and the intent carries a non-empty number; a start
 * while one is set stops the service instead. The overlay's position is read from the application
 * store on creation and written back in onDestroy, which also removes the view. A tap that is not
 * a drag opens MessagesPopup for the number, tries to end the call, and stops the service. Quick
 * messages are loaded from DBProvider into a list that showMessagesDialog offers.
 */
package com.ixlavan.quickmessages.services;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixlavan.quickmessages.DBProvider;
import com.ixlavan.quickmessages.MessagesPopup;
import com.ixlavan.quickmessages.MyApplication;
import com.ixlavan.quickmessages.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class QuickMessageService extends Service {

    WindowManager wm;
    WindowManager.LayoutParams params;
    WindowManager.LayoutParams killSpotParams;
    View quickMessageView;
    LayoutInflater inflater;
    /**
     * When true, the overlay stops itself 7 seconds after it is created.
     */
    boolean outgoingCall = false;
    MyApplication myApp;
    String phoneNumber = null;
    ArrayList<String> messages = new ArrayList<>();
    AlertDialog alertDialog;

    /**
     * Saved position read from the store, with Integer.MAX_VALUE meaning nothing was saved.
     */
    int params_x;
    int params_y;
    /**
     * Overlay position at the start of the current drag; each move is added to it.
     */
    int paramsInitialX;
    int paramsInitialY;

    public QuickMessageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        myApp = (MyApplication) getApplication();
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // params is assigned in the same branch as quickMessageView, so it is set whenever this
        // check passes.
        if (quickMessageView != null) {
            myApp.putInt("params_x", params.x);
            myApp.putInt("params_y", params.y);
        }

        // If no overlay was built, wm is null and the exception is logged, so onDestroy still
        // completes.
        try {
            wm.removeView(quickMessageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // wm doubles as the "overlay already shown" marker, because it is assigned only after a
        // non-empty number was received.
        if (wm == null) {
            phoneNumber = intent.getStringExtra("phone_number");
            outgoingCall = intent.getBooleanExtra("outgoing_call", false);

            if (phoneNumber != null && !phoneNumber.isEmpty()) {

                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                // A system-level window that is neither focusable nor touch-modal, so touches
                // outside the overlay reach the windows underneath.
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);

                quickMessageView = inflater.inflate(R.layout.quick_message_view, null);

                params_x = myApp.getInt("params_x", Integer.MAX_VALUE);
                params_y = myApp.getInt("params_y", Integer.MAX_VALUE);

                // The view is added first and moved only if a saved position exists, so the first
                // run keeps the default placement.
                wm.addView(quickMessageView, params);

                if (params_x != Integer.MAX_VALUE && params_y != Integer.MAX_VALUE) {
                    params.x = params_x;
                    params.y = params_y;
                    paramsInitialX = params.x;
                    paramsInitialY = params.y;
                    wm.updateViewLayout(quickMessageView, params);
                }

                quickMessageView.setOnTouchListener(new View.OnTouchListener() {
                    // Set once a drag leaves the dead zone and stays set until the finger lifts,
                    // even if the finger comes back.
                    boolean moved = false;
                    float initialTouchX;
                    float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                moved = false;
                                Log.d("ixlavan", "Down x " + event.getRawX());
                                Log.d("ixlavan", "Down y " + event.getRawY());
                                return true;
                            case MotionEvent.ACTION_UP:
                                // Commits the dragged position as the base for the next gesture.
                                paramsInitialX = params.x;
                                paramsInitialY = params.y;

                                // Example: a release after moving 25px right and 10px up still
                                // counts as a tap, while 31px in any axis makes it a drag.
                                if (!moved) {
                                    Intent showMessages = new Intent(QuickMessageService.this, MessagesPopup.class);
                                    showMessages.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    showMessages.putExtra("phone_number", phoneNumber);
                                    startActivity(showMessages);
                                    // The popup is started before the call is ended and the
                                    // service stopped, and stopSelf leads to onDestroy removing
                                    // the overlay.
                                    endCall(QuickMessageService.this);
                                    stopSelf();
                                }
                                moved = false;
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // Offsets are measured in raw screen coordinates from the
                                // touch-down point. With a base x of 100 and a finger moved 40px
                                // right, params.x becomes 140.
                                int x = (int) (event.getRawX() - initialTouchX);
                                int y = (int) (event.getRawY() - initialTouchY);

                                params.x = paramsInitialX + x;
                                params.y = paramsInitialY + y;

                                wm.updateViewLayout(quickMessageView, params);

                                // Only treat the gesture as a drag once it leaves a 30px dead zone
                                if (x > 30 || y > 30 || x < -30 || y < -30)
                                    moved = true;
                                return true;
                        }
                        return false;
                    }
                });

                // The list is rebuilt whenever an overlay is created.
                messages.clear();
                //Get the messages from the database
                String[] projection = new String[]{"quick_message"};
                Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // After moveToFirst, getCount iterations read every row exactly once; a null
                    // cursor or an empty result leaves the list empty.
                    for (int x = 0; x < cursor.getCount(); x++) {
                        messages.add(cursor.getString(cursor.getColumnIndex("quick_message")));
                        cursor.moveToNext();
                    }
                }

                if (cursor != null)
                    cursor.close();

                // Only outgoing calls time out here; for incoming calls the receiver stops the
                // service when the call is answered or ends.
                if (outgoingCall) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    }, 7000);
                }
            }
        } else {
            stopSelf();
        }
        // If the process is killed, the system restarts the service with the last intent, and the
        // new instance rebuilds the overlay because its wm is null.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Lists the loaded messages; tapping one only shows its text as a short toast, with which
     * indexing the same list.
     */
    private void showMessagesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.app_name));
        builder.setItems(messages.toArray(new String[messages.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                myApp.shortToast(messages.get(which));
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reaches the hidden telephony interface by reflection. Each failure, a missing telephony
     * service included, is logged and ignored, so the call may stay active. Another runtime
     * exception such as SecurityException is not caught.
     */
    private void endCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Uses the manager's runtime class, so getDeclaredMethod finds getITelephony only if
            // that exact class declares it; an inherited method gives NoSuchMethodException.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);

            // The same lookup is repeated on the runtime class of the returned telephony object to
            // reach its endCall method.
            c = Class.forName(telephonyService.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.setAccessible(true);
            m.invoke(telephonyService);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
