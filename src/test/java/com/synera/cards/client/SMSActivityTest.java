/*
 * Drives SMSActivity's purchase flow for card OL45 against a freshly started server, with the SMS
 * permissions granted before the screen is built. buy() answers the first question and the price
 * dialog, after which the server's payment record reads pending. The tests then advance the main
 * looper's clock and read the alert shown, either the waiting alert or the success alert raised by
 * an FCM push delivered straight to the service.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonPrimitive;
import com.synera.cards.client.services.FcmListenerService;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.server.StandInServer;

/** Buying the paid card OL45 by SMS on the payment screen: the stand-in's billing stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SMSActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private SMSActivity screen;

    @Before
    public void openScreen() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        // Granted before buildActivity, so the screen's setup already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        screen = Robolectric.buildActivity(SMSActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        StandInApp.settle();
        server.stop();
    }

    /** The last question or alert shown (progress dialogs passed over). */
    private static AlertDialog alert() {
        // Keeps the last showing AlertDialog of all those shown; ProgressDialog is an AlertDialog
        // subclass, so it has to be excluded by name.
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a null message into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    private String payment() {
        return server.state.getAsJsonObject("payments").getAsJsonObject("1001:45").get("status").getAsString();
    }

    /** "Add card", Yes, then OK to the SMS price: the purchase waits for its payment. */
    private void buy() {
        screen.findViewById(R.id.add_card).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The price question does not show at once; the wait polls until the showing alert has its
        // title.
        StandInApp.waitFor(() -> alert() != null
                && app.getString(R.string.MSG_SMS_CONFIRM_TITLE).equals(String.valueOf(shadowOf(alert()).getTitle())));
        assertEquals(app.getString(R.string.MSG_SMS_CONFIRM_MSG, "10"), message(alert())); // the price
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the OK handler run before the payment record is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pending", payment());
    }

    @Test
    public void unpaidPurchaseTimesOut() {
        buy();
        // Thirty seconds of looper time with no payment bring up the waiting alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(app.getString(R.string.alert_waiting_payment), message(alert()));
        assertEquals("pending", payment());
    }

    /** The server's push that the SMS was paid ends the wait; the app's report makes nothing paid. */
    @Test
    public void paymentPushEndsTheWaitButBillingStaysUnpaid() {
        buy();
        Bundle push = new Bundle();
        // The push data is written into a Bundle, then wrapped in a RemoteMessage and fed straight
        // to the service's onMessageReceived.
        for (String[] kv : new String[][]{{"command", "subscribecard"}, {"id", "45"}, {"status", "OK"}, {"code", "C100145"}}) {
            push.putString(kv[0], kv[1]);
        }
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        shadowOf(Looper.getMainLooper()).idle();
        String success = app.getString(R.string.alert_success_payment, 10);
        assertEquals(success, message(alert()));
        // Another 30 seconds pass, and the success alert must still be the one showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(success, message(alert())); // no time-out after it
        assertEquals("pending", payment());
        // User 1001's card list on the server still lacks OL45.
        assertFalse(server.state.getAsJsonObject("users").getAsJsonObject("1001").getAsJsonArray("cards")
                .contains(new JsonPrimitive("OL45")));
    }
}
