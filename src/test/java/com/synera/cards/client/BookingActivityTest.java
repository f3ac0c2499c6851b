/*
 * Each test starts the server and signs in with the default zone set to Bangkok, and tearDown
 * restores the zone. bookings enters the screens as the app does: it hands a booking push to the
 * messaging service and builds the list from the first intent of the notification's stack. next
 * then builds whatever screen the previous one started, so tests walk list, slots, detail, form
 * and status in order. Server state is read back through appointments, and rewritten in place for
 * the no-time and failing-reply cases.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.client.services.FcmListenerService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import stubs.server.StandInServer;

/**
 * The booking screens of card OL46 on the stand-in. The app reaches BookingActivity only from the
 * "booking" push: its notification opens the booking's page above the booking list. The screens
 * count opening hours in UTC+7: the device is put in Bangkok time.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingActivityTest {

    private StandInServer server;
    /**
     * The zone in force before setUp, put back in tearDown.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // Set before any screen is built, so the hours they count and the times read back below
        // are in Bangkok time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"));
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
    }

    @After
    public void tearDown() {
        StandInApp.settle();
        server.stop();
        TimeZone.setDefault(zone);
    }

    private JsonArray appointments() {
        return server.state.getAsJsonObject("booking").getAsJsonArray("appointments");
    }

    /** The activity the screen started next, run to its resumed state. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the screen started something else, instead of building the wrong
        // activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the list's rows, then taps the row. */
    private static void tapRow(RecyclerView list, int rows, int row) {
        // Waits for the exact row count and a bound holder; clicking a missing holder would throw
        // NullPointerException.
        StandInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The booking list, as Back from the page a "booking" push opened shows it. */
    private BookingActivity bookings() {
        Bundle push = new Bundle();
        push.putString("command", "booking");
        push.putString("id", "OL46");
        push.putString("obj_id", "1");
        push.putString("msg", "Your booking was approved");
        // The push is handed straight to the service, which posts the notification.
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification("46".hashCode());
        // The content intent carries a stack: 0 is the booking list and 1 the page on top, so
        // building opens[0] gives the screen Back from that page reaches.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(WebActivity.class.getName(), opens[1].getComponent().getClassName());
        return Robolectric.buildActivity(BookingActivity.class, opens[0]).setup().get();
    }

    /** The form once its days are loaded: picks the second day offered (wholly ahead) in the day picker. */
    private static void pickSecondDay(BookingManagingActivity form) {
        StandInApp.waitFor(() -> text(form, R.id.tvActivityName).equals("Bread baking class"));
        form.findViewById(R.id.tvDate).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker days = picker.findViewById(R.id.pickerDay);
        // setValue does not fire the change listener, so it is called by hand with old 0 and new
        // 1.
        days.setValue(1);
        shadowOf(days).getOnValueChangeListener().onValueChange(days, 0, 1);
        picker.findViewById(R.id.btOK).performClick();
    }

    /** Sends the form; returns the status screen it opens. */
    private static BookingJoinStatusActivity submit(BookingManagingActivity form) {
        form.findViewById(R.id.btDetailJoin).performClick();
        // The form finishes once it has the reply and has started the status screen, whether the
        // booking was made or refused.
        StandInApp.waitFor(form::isFinishing);
        return next(form, BookingJoinStatusActivity.class);
    }

    @Test
    public void listsTheAppointmentsAheadThenThoseOver() {
        BookingActivity list = bookings();
        RecyclerView rows = list.findViewById(R.id.rv_appointment);
        // The first tab shows one appointment ahead; tapping it opens its detail.
        tapRow(rows, 1, 0);
        assertEquals("Bread baking class", text(list, R.id.tvActivityName));
        assertEquals(View.GONE, list.findViewById(R.id.tvWarnStatus).getVisibility());
        BookingAppointmentDetailActivity ahead = next(list, BookingAppointmentDetailActivity.class);
        // An appointment ahead can be removed, so its menu has the remove item.
        assertNotNull(shadowOf(ahead).getOptionsMenu().findItem(R.id.bookingTab_bt_remove));

        TabLayout tabs = list.findViewById(R.id.bookingTab);
        // Tab 1 lists appointments that are over: one, status A, whose detail has no remove item.
        tabs.getTabAt(1).select();
        StandInApp.waitFor(() -> rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null
                && ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvStatus)).getText().toString().equals("A"));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        BookingAppointmentDetailActivity over = next(list, BookingAppointmentDetailActivity.class);
        StandInApp.waitFor(() -> text(over, R.id.tvStatus).equals("Approved"));
        assertNull(shadowOf(over).getOptionsMenu().findItem(R.id.bookingTab_bt_remove));
    }

    /** Slot list, detail, form: a bad phone is refused, a free time is booked, the same time again is not. */
    @Test
    public void bookingAFreeTimeThenTheSameTimeAgain() {
        BookingActivity list = bookings();
        list.findViewById(R.id.btAddActivity).performClick();
        BookingSlotActivity slots = next(list, BookingSlotActivity.class);
        tapRow(slots.findViewById(R.id.rv_slot), 2, 0);
        BookingDetailActivity detail = next(slots, BookingDetailActivity.class);
        StandInApp.waitFor(() -> text(detail, R.id.tvSlotDetail).equals("Bake your own loaf with our baker."));
        detail.findViewById(R.id.btDetailJoin).performClick();
        // Peeked, not consumed, so the same intent can reopen the form for the second attempt.
        Intent join = shadowOf(detail).peekNextStartedActivity();
        BookingManagingActivity form = next(detail, BookingManagingActivity.class);
        pickSecondDay(form);

        ((EditText) form.findViewById(R.id.etPhone)).setText("12345");
        form.findViewById(R.id.btDetailJoin).performClick();
        assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.btDetailJoin).isEnabled());
        assertEquals(2, appointments().size());

        ((EditText) form.findViewById(R.id.etPhone)).setText("0812345678");
        ((EditText) form.findViewById(R.id.etRemark)).setText("Window seat");
        BookingJoinStatusActivity status = submit(form);
        assertEquals(200, status.getIntent().getIntExtra("status", 0));
        // Index 2 is the new, third appointment.
        JsonObject booked = appointments().get(2).getAsJsonObject();
        assertEquals("Window seat", booked.get("remark").getAsString());
        assertEquals("W", booked.get("status").getAsString());
        long start = booked.get("start_time").getAsLong();
        // It starts at 08:00 Bangkok time on the picked day and lasts 3600 seconds, one hour.
        assertEquals(LocalTime.of(8, 0), Instant.ofEpochSecond(start).atZone(ZoneId.of("Asia/Bangkok")).toLocalTime());
        assertEquals(start + 3600, booked.get("end_time").getAsLong());
        // Success finishes the slot and detail screens; the list stays.
        StandInApp.waitFor(() -> slots.isFinishing() && detail.isFinishing());
        assertFalse(list.isFinishing());

        BookingManagingActivity again = Robolectric.buildActivity(BookingManagingActivity.class, join).setup().get();
        pickSecondDay(again);
        ((EditText) again.findViewById(R.id.etPhone)).setText("0812345678");
        BookingJoinStatusActivity refused = submit(again);
        // The server answers 409 for the taken time; the count stays at 3.
        assertEquals(409, refused.getIntent().getIntExtra("status", 0));
        assertEquals("This time is already booked", ShadowToast.getTextOfLatestToast());
        assertEquals(3, appointments().size());
    }

    /** The waiting appointment, opened from the list. */
    private BookingAppointmentDetailActivity waitingAppointment() {
        BookingActivity list = bookings();
        tapRow(list.findViewById(R.id.rv_appointment), 1, 0);
        BookingAppointmentDetailActivity detail = next(list, BookingAppointmentDetailActivity.class);
        // The appointment ahead waits for approval, shown as Wait.
        StandInApp.waitFor(() -> text(detail, R.id.tvStatus).equals("Wait"));
        return detail;
    }

    @Test
    public void removingTheWaitingAppointment() {
        BookingAppointmentDetailActivity detail = waitingAppointment();
        assertEquals("0812345678", text(detail, R.id.tvPhone));
        assertEquals("Two people", text(detail, R.id.etRemark));
        shadowOf(detail).clickMenuItem(R.id.bookingTab_bt_remove);
        StandInApp.waitFor(detail::isFinishing);
        assertEquals("Remove appointment success", ShadowToast.getTextOfLatestToast());
        // One appointment is left, the approved one.
        assertEquals(1, appointments().size());
        assertEquals("A", appointments().get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void editingMovesTheAppointmentAndClosesItsScreen() {
        BookingAppointmentDetailActivity detail = waitingAppointment();
        shadowOf(detail).clickMenuItem(R.id.bookingTab_bt_edit);
        StandInApp.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        BookingManagingActivity form = next(detail, BookingManagingActivity.class);
        StandInApp.waitFor(() -> text(form, R.id.btDetailJoin).equals("UPDATE"));
        assertEquals("0812345678", text(form, R.id.etPhone));
        String day = text(form, R.id.tvDate);
        // Opening the date picker and pressing OK without a change keeps the day.
        form.findViewById(R.id.tvDate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        assertEquals(day, text(form, R.id.tvDate));
        pickSecondDay(form);
        BookingJoinStatusActivity status = submit(form);
        assertEquals(200, status.getIntent().getIntExtra("status", 0));
        JsonObject moved = appointments().get(0).getAsJsonObject();
        // Id 1 is kept, so the edit moves the appointment instead of adding one; the remark
        // carries over.
        assertEquals(1, moved.get("id").getAsInt());
        assertTrue(moved.get("start_time").getAsLong() < 1862103600L);
        assertEquals("Two people", moved.get("remark").getAsString());
        StandInApp.waitFor(detail::isFinishing);
    }

    /** Opened on a day whose last slot has begun (each day open 00:00 - 01:00), the form has no time to offer. */
    @Test
    public void noTimeLeftOnTheDayOpensNoTimePicker() {
        JsonObject card = server.state.getAsJsonObject("booking").getAsJsonObject("cards").getAsJsonObject("46");
        // Every weekday is opened for the first slot, so today is offered.
        card.getAsJsonArray("slots").get(0).getAsJsonObject().addProperty("weekdays", "SUN,MON,TUE,WED,THU,FRI,SAT");
        for (Map.Entry<String, JsonElement> hours : card.getAsJsonObject("opening_hours").entrySet()) {
            // Each day's hours become 00:00 to 01:00, so when the test runs the day's last slot
            // has begun.
            hours.setValue(JsonParser.parseString("[\"00:00\", \"01:00\"]"));
        }
        BookingActivity list = bookings();
        list.findViewById(R.id.btAddActivity).performClick();
        BookingSlotActivity slots = next(list, BookingSlotActivity.class);
        tapRow(slots.findViewById(R.id.rv_slot), 2, 0);
        BookingDetailActivity detail = next(slots, BookingDetailActivity.class);
        detail.findViewById(R.id.btDetailJoin).performClick();
        BookingManagingActivity form = next(detail, BookingManagingActivity.class);
        StandInApp.waitFor(() -> text(form, R.id.tvActivityName).equals("Bread baking class"));
        // The latest dialog is remembered; the same instance after the tap shows no time picker
        // opened.
        Dialog shown = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.tvTime).performClick();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    /**
     * The server answers with an error status (no body), then not at all: each screen stays as it
     * was and its loading dialog goes. The detail screen's own client logs no request in this
     * (not debuggable) build.
     */
    @Test
    public void failedRepliesLeaveTheScreensAsTheyWere() {
        BookingActivity list = bookings();
        RecyclerView rows = list.findViewById(R.id.rv_appointment);
        tapRow(rows, 1, 0);
        // The appointment's intent is taken now and built later, after the replies start failing.
        Intent appointment = shadowOf(list).getNextStartedActivity();
        list.findViewById(R.id.btAddActivity).performClick();
        BookingSlotActivity slots = next(list, BookingSlotActivity.class);
        tapRow(slots.findViewById(R.id.rv_slot), 2, 0);
        // Settling first lets pending loads finish with normal replies before the routes change.
        StandInApp.settle();
        for (String call : new String[] {"getappointments", "getappointment", "getslots", "getslot", "removeappointment"}) {
            // From here these five booking calls get the failing reply; other calls answer as
            // before.
            server.route("api/booking/" + call, c -> null);
        }
        ((TabLayout) list.findViewById(R.id.bookingTab)).getTabAt(1).select();
        // Switching tabs reloads; when the reply fails, the loading dialog goes and the list keeps
        // its one row.
        StandInApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, rows.getAdapter().getItemCount());

        List<String> logged = new CopyOnWriteArrayList<>();
        // Collects every log message while the detail screen loads.
        Handler log = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(log);
        BookingAppointmentDetailActivity detail = Robolectric.buildActivity(BookingAppointmentDetailActivity.class, appointment).setup().get();
        StandInApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Removed right after the load, so the handler does not stay on the shared logger for
        // later tests.
        Logger.getLogger("okhttp3.OkHttpClient").removeHandler(log);
        // The signed-in user's token must not appear in any message logged during the load.
        assertFalse(logged.toString().contains("tok-1001-demo"));

        BookingDetailActivity slot = next(slots, BookingDetailActivity.class);
        slot.findViewById(R.id.btDetailJoin).performClick();
        BookingManagingActivity form = next(slot, BookingManagingActivity.class);
        StandInApp.waitFor(() -> text(form, R.id.tvActivityName).equals("Bread baking class"));
        // Edit needs the appointment from the server; with that call failing, no form is started.
        shadowOf(detail).clickMenuItem(R.id.bookingTab_bt_edit);
        StandInApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(detail).getNextStartedActivity());
        shadowOf(detail).clickMenuItem(R.id.bookingTab_bt_remove);
        // With the route failing, remove gives the fail toast; with the server stopped, it gives
        // the error toast.
        StandInApp.waitFor(() -> "Remove appointment fail".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        shadowOf(detail).clickMenuItem(R.id.bookingTab_bt_remove);
        StandInApp.waitFor(() -> "Error remove appointment".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The detail screen stays open after both failures.
        assertFalse(detail.isFinishing());
        // The slot's detail stays empty, as its load failed.
        assertEquals("", text(slot, R.id.tvSlotDetail));
    }
}
