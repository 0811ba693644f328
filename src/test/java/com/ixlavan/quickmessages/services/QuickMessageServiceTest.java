/*
 * Runs QuickMessageService directly and checks its floating view through the shadow window
 * manager. It covers when the view appears, how a second start stops the service, how a drag moves
 * the view and keeps its place for the next start, and how a tap opens MessagesPopup, whose chosen
 * message goes out by SMS to the caller.
 */
package com.ixlavan.quickmessages.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;

import com.ixlavan.quickmessages.MessagesPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickMessageServiceTest {

    Application app = RuntimeEnvironment.getApplication();

    /** Starts the service with the intent that IncomingCallReceiver sends. */
    ServiceController<QuickMessageService> start(String number) {
        Intent intent = new Intent(app, QuickMessageService.class);
        intent.putExtra("phone_number", number);
        intent.putExtra("outgoing_call", false);
        return Robolectric.buildService(QuickMessageService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Views currently added through the window manager; the overlay is taken as the first one.
     */
    List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    void touch(int action, float x, float y) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; both times
        // are 0 here.
        views().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void drag(int x, int y) {
        // Down at (100, 100) and up at the moved point, so the offset of the drag is exactly (x,
        // y).
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100 + x, 100 + y);
        touch(MotionEvent.ACTION_UP, 100 + x, 100 + y);
    }

    /** A touch that strays less than 30 px counts as a tap. */
    void tap() {
        drag(20, -20);
    }

    @Test
    public void overlayIsShownOnlyForANumberAndASecondStartStopsIt() {
        // Neither an empty nor a null number adds a view.
        start("").destroy();
        start(null).destroy();
        assertTrue(views().isEmpty());

        ServiceController<QuickMessageService> controller = start("5551234");
        assertEquals(1, views().size());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // A second start command stops the service, while the view stays until the service is
        // destroyed.
        controller.startCommand(0, 2);
        assertEquals(1, views().size());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void draggedOverlayMovesAndOpensAtTheSavedPlaceNextTime() {
        ServiceController<QuickMessageService> controller = start("5551234");
        drag(60, -40);
        // From the first start at (0, 0) the drag offset becomes the position, and a drag this
        // long opens no popup.
        assertEquals(60, controller.get().params.x);
        assertEquals(-40, controller.get().params.y);
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.destroy();

        QuickMessageService next = start("5551234").get();
        assertEquals(60, next.params.x);
        assertEquals(-40, next.params.y);
        drag(40, 40);
        // The second drag adds to the saved place: 60 + 40 = 100 and -40 + 40 = 0.
        assertEquals(100, next.params.x);
        assertEquals(0, next.params.y);
    }

    @Test
    public void tapOpensThePopupForTheNumberAndStopsTheService() {
        ServiceController<QuickMessageService> controller = start("5551234");
        tap();
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagesPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("5551234", popup.getStringExtra("phone_number"));
        // The tap both opens the popup and stops the service, and destroying the service removes
        // the view.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(views().isEmpty());
    }

    @Test
    public void pickedQuickMessageIsSentToTheNumberAndThePopupCloses() {
        start("5551234");
        tap();
        // setup runs onCreate, which loads the messages and shows the dialog.
        MessagesPopup popup = Robolectric.buildActivity(MessagesPopup.class, shadowOf(app).getNextStartedActivity()).setup().get();

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Only the default reply seeded by DBProvider is stored.
        assertArrayEquals(new String[]{"Busy right now, I will call you back"}, dialog.getItems());
        dialog.clickOnItem(0);
        // Lets messages posted by the click, such as the dismissal, run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Busy right now, I will call you back", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(popup.isFinishing());
    }
}
