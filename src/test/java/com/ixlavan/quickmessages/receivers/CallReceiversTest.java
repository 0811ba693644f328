/*
 * Drives IncomingCallReceiver with phone state and outgoing call broadcasts and checks what
 * follows: which QuickMessageService starts and stops, what goes into the preferences, and what
 * SMS is sent. Each broadcast is delivered by idling the main looper, and delayed work is reached
 * by advancing that looper's clock. The tests cover the overlay on ringing, its stop on answering
 * or 7 seconds after a call ends, the auto-reply settings, and that a repeated or stale state
 * changes nothing.
 */
package com.ixlavan.quickmessages.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixlavan.quickmessages.MyApplication;
import com.ixlavan.quickmessages.services.QuickMessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallReceiversTest {

    MyApplication app;
    ShadowApplication shadowApp;
    ShadowSmsManager sms;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        sms = shadowOf(SmsManager.getDefault());
        // The shadow keeps only the last message sent, so clearing it lets the null checks see
        // only this test's messages.
        sms.clearLastSentTextMessageParams();
        // The receiver's last state outlives a test; an idle with no stored call resets it.
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    void callState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // sendBroadcast only queues the delivery on the main looper; idling it runs the receiver
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    void restartedIdle() {
        // Clears the receiver's static last state, as a new process would have it, so the idle
        // that follows has no earlier state to compare with.
        ReflectionHelpers.setStaticField(IncomingCallReceiver.class, "mLastState", null);
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    void missedCall(String number) {
        // Ringing then idle, with no offhook in between, is a missed call.
        callState(TelephonyManager.EXTRA_STATE_RINGING, number);
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void ringingShowsTheOverlayForTheCallerAndStoresTheCall() {
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");

        Intent started = shadowApp.getNextStartedService();
        assertEquals(QuickMessageService.class.getName(), started.getComponent().getClassName());
        assertEquals("5551234", started.getStringExtra("phone_number"));
        assertFalse(started.getBooleanExtra("outgoing_call", true));
        // An incoming ring is stored as call type 1, along with the number, a missed flag and the
        // time of the call.
        assertEquals(1, app.getInt("call_type", 0));
        assertEquals("5551234", app.getString("phone_number", null));
        assertTrue(app.getBoolean("missed_call", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("time_of_call"));

        // Running the started service shows that it adds exactly one view to the window manager.
        QuickMessageService service = Robolectric.buildService(QuickMessageService.class, started).create().startCommand(0, 1).get();
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().size());

        // The idle breaks the ringing state, so the next ringing is a change and not a repeat that
        // would be ignored.
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // With manual_respond_enabled off the overlay is not started, but the number is still
        // stored.
        app.putBoolean("manual_respond_enabled", false);
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
        assertNull(shadowApp.getNextStartedService());
        assertEquals("5559876", app.getString("phone_number", null));
    }

    @Test
    public void answeringStopsTheOverlayAndTheEndOfTheCallSendsNothing() {
        app.putBoolean("auto_respond_enabled", true);
        app.putBoolean("auto_respond_calls", true);
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // Drops the start caused by ringing, so the later null check only sees starts made after
        // answering.
        shadowApp.clearStartedServices();

        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(QuickMessageService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getBoolean("missed_call", true));

        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Seven seconds covers the delayed stop seen after a missed call; after an answered call
        // nothing is started, stopped or sent.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStoppedService());
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void missedCallIsAnsweredBySmsOnlyWhenBothSettingsAreOnAndTheNumberIsKnown() {
        app.putBoolean("auto_respond_enabled", true);
        app.putBoolean("auto_respond_calls", true);
        missedCall("5551234");
        assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Busy right now, I will call you back", sms.getLastSentTextMessageParams().getText());
        // The stop comes exactly 7 seconds after the idle: none after 6 seconds, one after the
        // seventh.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowApp.getNextStoppedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(QuickMessageService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        // A call that rings within those 7 seconds keeps its overlay.
        missedCall("5551234");
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // After the new ringing no stop shows up, even once the full 7 seconds have passed.
        assertNull(shadowApp.getNextStoppedService());
        // Answering the second call sends nothing for it and leaves offhook as the state, so the
        // next ringing counts as new.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        // A stored quick_message preference replaces the default reply text.
        app.putString("quick_message", "In a meeting");
        missedCall("5551234");
        assertEquals("In a meeting", sms.getLastSentTextMessageParams().getText());

        sms.clearLastSentTextMessageParams();
        // An idle with no ringing before it, as after a restart, does not answer the old call again.
        restartedIdle();
        // An empty number gets no reply, and neither does a missed call with either setting off.
        missedCall("");
        app.putBoolean("auto_respond_calls", false);
        missedCall("5551234");
        app.putBoolean("auto_respond_calls", true);
        app.putBoolean("auto_respond_enabled", false);
        missedCall("5551234");
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void outgoingCallShowsTheOverlayForSevenSecondsAfterItEnds() {
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "5554321");
        app.sendBroadcast(outgoing);
        // The dialled number comes from the outgoing call broadcast, since no ringing state
        // carries one.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);

        Intent started = shadowApp.getNextStartedService();
        assertEquals("5554321", started.getStringExtra("phone_number"));
        assertTrue(started.getBooleanExtra("outgoing_call", false));
        QuickMessageService service = Robolectric.buildService(QuickMessageService.class, started).create().startCommand(0, 1).get();
        // The service stops itself 7 seconds after it starts: not yet after 6 seconds, stopped
        // after 7.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());

        restartedIdle();
        // A stale idle after a restart does not show the overlay again for the old outgoing call.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void repeatedStateIsIgnored() {
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        shadowApp.clearStartedServices();
        // A second ringing with no change of state starts nothing and keeps the first caller's
        // number.
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
        assertNull(shadowApp.getNextStartedService());
        assertEquals("5551234", app.getString("phone_number", null));
    }
}
