/*
 * Hands FCM payloads straight to FcmListenerService.onMessageReceived and checks what the service
 * leaves behind: notifications posted under ids taken from the card id, the intents their taps
 * start, rows in the card store, broadcasts, and dialogs on open screens. Before each test the
 * server is started and the account signed in, and only then is the service created; afterwards
 * pending app work is settled before the server stops. Results that arrive off the test thread are
 * polled with StandInApp.waitFor instead of being asserted at once.
 */
package com.synera.cards.client.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.WelcomeActivity;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.server.StandInServer;

/** Push messages as FCM hands them to the app's service, signed in on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by the point-use test with a single-card server, so stopServer stops whichever one
     * was started last.
     */
    private StandInServer server;
    private FcmListenerService service;

    @Before
    public void signIn() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        // Built only after sign-in, so the service is created on a signed-in app; create() runs
        // its onCreate.
        service = Robolectric.buildService(FcmListenerService.class).create().get();
    }

    @After
    public void stopServer() {
        // Settles first so that work a message started can still finish while the server answers.
        StandInApp.settle();
        server.stop();
    }

    /**
     * Takes keys and values in turn: ("command", "helpdesk", "id", "OL46") gives a bundle with
     * command=helpdesk and id=OL46; an odd count throws on the missing value.
     */
    private void receive(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        // Called on the service directly, so no FCM delivery is involved and the call itself runs
        // on the test thread.
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** The intents the notification's tap starts, the parent screen first. */
    private static List<Intent> tap(Notification n) {
        return java.util.Arrays.asList(shadowOf(n.contentIntent).getSavedIntents());
    }

    private int rows(android.net.Uri uri, String selection, String arg) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, new String[]{arg}, null)) {
            return c.getCount();
        }
    }

    /** A help-desk answer: the messages are fetched, the card's notification opens the list and gets its icon. */
    @Test
    public void helpdeskMessageFetchesTheMessagesAndNotifiesWithTheCardsIcon() {
        receive("command", "helpdesk", "id", "OL46", "msg", "We answered");
        // The notification id is the card id's hash code, here "OL46".hashCode().
        Notification n = shadowOf(notifications()).getNotification("OL46".hashCode());
        assertEquals("We answered", shadowOf(n).getContentText().toString());
        // Index 0 is the parent screen; index 1 is the help-desk list, carrying the card id as its
        // extra.
        List<Intent> opens = tap(n);
        assertEquals(CardHomeActivity.class.getName(), opens.get(0).getComponent().getClassName());
        assertEquals(HelpdeskList.class.getName(), opens.get(1).getComponent().getClassName());
        assertEquals("OL46", opens.get(1).getStringExtra("card_id"));
        // LIKE without wildcards matches the whole value, so this waits for the one fetched
        // message with that id.
        StandInApp.waitFor(() -> rows(CardProvider.msgsUri, "msg_id LIKE ?", "M46-0001") == 1);
        // The notification is looked up again on each poll, since one re-posted under the same id
        // with the icon replaces the first.
        StandInApp.waitFor(() -> shadowOf(notifications()).getNotification("OL46".hashCode()).getLargeIcon() != null);
    }

    /** A booking push for a card the start has synced shows (the card's notification setting is on). */
    @Test
    public void bookingPushShowsForACardTheStartSynced() {
        // Setting up WelcomeActivity starts the sync that writes card OL46 to the store; the push
        // is sent only once that row exists.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        StandInApp.waitFor(() -> rows(CardProvider.cardsUri, "card_id LIKE ?", "OL46") == 1);
        receive("command", "booking", "id", "OL46", "obj_id", "1", "msg", "Your booking was approved");
        // The booking's notification is looked up under "46".hashCode(), not under the payload's
        // id "OL46" as the help-desk one is.
        Notification n = shadowOf(notifications()).getNotification("46".hashCode());
        assertEquals("Your booking was approved", shadowOf(n).getContentText().toString());
    }

    /**
     * A merchant asks to use points (the single-card app of OL46): open screens are told, the point
     * screen asks Yes or No; the merchant's cancel closes the question.
     */
    @Test
    public void pointUseRequestAsksOnThePointScreenUntilTheMerchantCancels() throws Exception {
        // The server is restarted in its single-card form for card 46, and the account is signed
        // in again on it.
        server.stop();
        server = StandInApp.start("46");
        StandInApp.signIn("demo@example.com", "demo1234");
        PointList open = Robolectric.buildActivity(PointList.class, new Intent(app, PointList.class).putExtra("card_id", "OL46")).setup().get();
        // No request is showing yet, so this cancel must leave the open point screen as it is.
        receive("command", "use_point_cancel", "tid", "TR46-0001"); // no request shown there: nothing happens
        // Runs the main looper's queued work before the check, so a finish the cancel had posted
        // would already show.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(false, open.isFinishing());
        receive("command", "use_point_confirm", "tid", "TR46-0001", "id", "OL46", "point", "20", "remark", "Coffee");
        // The last broadcast is the one this message just sent to open screens.
        Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("confirm_point", told.getAction());
        // Sets up the screen from the intent the service started; that screen is where the
        // question dialog appears.
        Robolectric.buildActivity(PointList.class, shadowOf(app).getNextStartedActivity()).setup();
        StandInApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog request = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Built from the payload: point "20" and remark "Coffee" give "Use 20 points for Coffee?".
        assertEquals("Use 20 points for Coffee?", shadowOf(request).getMessage().toString());
        receive("command", "use_point_cancel", "tid", "TR46-0001");
        // The cancel carries the same tid, TR46-0001, as the request it closes.
        StandInApp.waitFor(() -> !request.isShowing());
    }

    /** A plain notification with a link opens the link. */
    @Test
    public void notificationWithALinkOpensIt() {
        // Keys with the gcm.n. prefix form the message's notification part rather than its data,
        // and gcm.n.e set to 1 marks the message as carrying one.
        receive("gcm.n.e", "1", "gcm.n.title", "Open day", "gcm.n.body", "Come by", "gcm.n.link", "https://cards.example/open");
        // The only notification this test posts.
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Open day", shadowOf(n).getContentTitle().toString());
        Intent link = tap(n).get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://cards.example/open", link.getDataString());
    }

    /** A payment's result: the paid card's records are synced into the card store. */
    @Test
    public void paidSubscriptionSyncsTheCardsRecords() {
        // The row is deleted first, so the count of 1 below can only come from the sync this
        // payload triggers.
        app.getContentResolver().delete(CardProvider.cardsUri, "card_id LIKE ?", new String[]{"OL46"});
        receive("command", "subscribecard", "id", "46", "status", "OK", "code", "C100146", "msg", "Paid");
        // Asserted at once, without waitFor: the sync is expected to have written the row by the
        // time onMessageReceived returns.
        assertEquals(1, rows(CardProvider.cardsUri, "card_id LIKE ?", "OL46"));
    }
}
