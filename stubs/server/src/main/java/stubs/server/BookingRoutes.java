package stubs.server;

import static stubs.server.StandInServer.list;
import static stubs.server.StandInServer.now;
import static stubs.server.StandInServer.escape;
import static stubs.server.StandInServer.placeholderPng;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The calls of the booking screens (the app's BookingApi on Urls.BASE_URL: "api/booking/..."), of
 * the credit screen and the news screen (SessionStore on Urls.CLIENT_JSON_URL: "clientjson/..."),
 * and the product detail page that OrderDetailActivity shows. Every call needs the token of a user
 * in the state. Times are unix seconds.
 *
 * <p>State used:
 * <ul>
 * <li>"booking": {cards: bare card id ("46") → {time_zone, opening_hours: {SUN: ["HH:mm", "HH:mm"],
 * ...}, slots: [{id, activity_name, description, image, duration (minutes), start_time, end_time
 * (the period the slot runs in, as strings), weekdays ("MON,TUE")}]}, appointments: [{id, uid,
 * card_id, slot_id, activity_name, image, start_time, end_time, duration, contact, remark, status:
 * W waiting, A approved, C cancelled, R rejected}], next_id}. A slot's time is taken while an
 * appointment of the slot in state W or A overlaps it; a removed appointment is gone.</li>
 * <li>"credits": card id ("OL46") → [{cdid, credit_name, credit_unit, canbuy}];
 * "credit_transactions": [{uid, card_id, cdid, name, transaction_id, amount, at}] (a credit's
 * balance is the sum of the user's rows; using credit adds a negative row)</li>
 * <li>"news": [{news_id, card_id, card_name, img_path, link, size ("full" or "half"), type,
 * created}]: a user gets the news of the cards the user holds</li>
 * <li>"shop" (read only): card id → {products: [...]} for the product detail page</li>
 * </ul>
 */
public class BookingRoutes {

    public static void register(StandInServer s) {
        s.route("api/booking/getslots", INVALID_TOKEN, (call, user) -> getSlots(s, call));
        s.route("api/booking/getslot", INVALID_TOKEN, (call, user) -> getSlot(s, call));
        s.route("api/booking/getappointments", INVALID_TOKEN, (call, user) -> getAppointments(s, call, user));
        s.route("api/booking/getappointment", INVALID_TOKEN, (call, user) -> getAppointment(s, call, user));
        s.route("api/booking/createappointment", INVALID_TOKEN, (call, user) -> saveAppointment(s, call, user, false));
        s.route("api/booking/updateappointment", INVALID_TOKEN, (call, user) -> saveAppointment(s, call, user, true));
        s.route("api/booking/removeappointment", INVALID_TOKEN, (call, user) -> removeAppointment(s, call, user));
        s.route("client/getbookingimg/", call -> placeholderPng(0x4FA3D1));
        s.route("clientjson/useCredit", (call, user) -> useCredit(s, call, user));
        s.route("clientjson/getCreditHistory", (call, user) -> getCreditHistory(s, call, user));
        s.route("clientjson/getNews", (call, user) -> getNews(s, call, user));
        s.route("shop/productdetail", call -> productDetail(s, call));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers.

    private static final JsonObject INVALID_TOKEN = result(false, 401, "Invalid token");

    /** {status, code, msg}: the form the booking replies share (ResultResponse reads code and msg). */
    private static JsonObject result(boolean status, int code, String msg) {
        JsonObject reply = StandInServer.reply(status, msg, null);
        reply.addProperty("code", code);
        return reply;
    }

    private static JsonObject booking(StandInServer s) {
        if (!s.state.has("booking")) {
            s.state.add("booking", new JsonObject());
        }
        JsonObject booking = s.state.getAsJsonObject("booking");
        if (!booking.has("cards")) {
            booking.add("cards", new JsonObject());
        }
        if (!booking.has("appointments")) {
            booking.add("appointments", new JsonArray());
        }
        return booking;
    }

    /** The booking setup of a card ("46" or "OL46"), or null when the card takes no bookings. */
    private static JsonObject bookingCard(StandInServer s, String cardId) {
        JsonObject cards = booking(s).getAsJsonObject("cards");
        String id = cardId == null ? "" : SessionRoutes.bare(cardId);
        return cards.has(id) ? cards.getAsJsonObject(id) : null;
    }

    private static JsonObject slot(JsonObject card, String slotId) {
        if (card == null || slotId == null) {
            return null;
        }
        for (JsonElement slot : card.getAsJsonArray("slots")) {
            if (slot.getAsJsonObject().get("id").getAsString().equals(slotId)) {
                return slot.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's appointment with the id, or null. */
    private static JsonObject appointment(StandInServer s, JsonObject user, String id) {
        for (JsonElement element : booking(s).getAsJsonArray("appointments")) {
            JsonObject appointment = element.getAsJsonObject();
            if (appointment.get("id").getAsString().equals(id)
                    && appointment.get("uid").getAsString().equals(user.get("uid").getAsString())) {
                return appointment;
            }
        }
        return null;
    }

    private static long number(StandInServer.Call call, String name) {
        String value = call.param(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return Long.parseLong(value.trim());
    }

    // ---------------------------------------------------------------------------------------------
    // Booking.

    /** The card's slots and opening hours. */
    private static Object getSlots(StandInServer s, StandInServer.Call call) {
        JsonObject card = bookingCard(s, call.param("card_id"));
        JsonObject reply = result(true, 200, "");
        reply.add("data", card == null ? new JsonArray() : card.getAsJsonArray("slots").deepCopy());
        if (card != null) {
            reply.add("opening_hours", card.getAsJsonObject("opening_hours").deepCopy());
        }
        return reply;
    }

    private static Object getSlot(StandInServer s, StandInServer.Call call) {
        JsonObject slot = slot(bookingCard(s, call.param("card_id")), call.param("slot_id"));
        if (slot == null) {
            return result(false, 404, "No such activity");
        }
        JsonObject reply = result(true, 200, "");
        reply.add("data", slot.deepCopy());
        return reply;
    }

    /** Status "A": the user's appointments of the card still ahead (waiting or approved); "I": the others. */
    private static Object getAppointments(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.bare(String.valueOf(call.param("card_id")));
        boolean ahead = !"I".equals(call.param("status"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : booking(s).getAsJsonArray("appointments")) {
            JsonObject appointment = element.getAsJsonObject();
            if (!appointment.get("uid").getAsString().equals(user.get("uid").getAsString())
                    || !appointment.get("card_id").getAsString().equals(cardId)) {
                continue;
            }
            String status = appointment.get("status").getAsString();
            boolean isAhead = appointment.get("end_time").getAsLong() > now()
                    && (status.equals("W") || status.equals("A"));
            if (isAhead == ahead) {
                found.add(appointment);
            }
        }
        found.sort((a, b) -> Long.compare(a.get("start_time").getAsLong(), b.get("start_time").getAsLong()));
        JsonArray data = new JsonArray();
        for (JsonObject appointment : found) {
            data.add(appointment.deepCopy());
        }
        JsonObject reply = result(true, 200, "");
        reply.add("data", data);
        return reply;
    }

    private static Object getAppointment(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonObject appointment = appointment(s, user, String.valueOf(call.param("appointment_id")));
        if (appointment == null) {
            return result(false, 404, "No such appointment");
        }
        JsonObject reply = result(true, 200, "");
        reply.add("data", appointment.deepCopy());
        return reply;
    }

    /**
     * Books (or, when changing, moves) an appointment: the time must lie ahead, inside the slot's
     * period, on one of its weekdays and within the card's opening hours of that day (in the card's
     * time zone), and must not overlap another live appointment of the slot.
     */
    private static Object saveAppointment(StandInServer s, StandInServer.Call call, JsonObject user, boolean change) {
        JsonObject appointment = null;
        if (change) {
            appointment = appointment(s, user, String.valueOf(call.param("appointment_id")));
            if (appointment == null || !appointment.get("status").getAsString().equals("W")) {
                return result(false, 404, "This appointment can no longer be changed");
            }
        }
        JsonObject card = bookingCard(s, call.param("card_id"));
        JsonObject slot = slot(card, call.param("slot_id"));
        if (slot == null) {
            return result(false, 404, "No such activity");
        }
        String contact = call.param("contact");
        if (contact == null || contact.trim().isEmpty()) {
            return result(false, 400, "Please enter a phone number");
        }
        long start = number(call, "start_time");
        long end = number(call, "end_time");
        if (end <= start || start < now()) {
            return result(false, 400, "This time is not available");
        }
        if (start < Long.parseLong(slot.get("start_time").getAsString())
                || end > Long.parseLong(slot.get("end_time").getAsString())) {
            return result(false, 400, "This time is outside the activity's period");
        }
        ZoneId zone = ZoneId.of(card.has("time_zone") ? card.get("time_zone").getAsString() : "Asia/Bangkok");
        ZonedDateTime from = Instant.ofEpochSecond(start).atZone(zone);
        ZonedDateTime to = Instant.ofEpochSecond(end).atZone(zone);
        String day = from.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase(Locale.ENGLISH);
        if (!slot.get("weekdays").getAsString().contains(day)) {
            return result(false, 400, "The activity does not run on " + from.getDayOfWeek());
        }
        JsonObject hours = card.getAsJsonObject("opening_hours");
        String open = "08:00";
        String close = "18:00";
        if (hours != null && hours.has(day) && hours.get(day).isJsonArray()) {
            open = hours.getAsJsonArray(day).get(0).getAsString();
            close = hours.getAsJsonArray(day).get(1).getAsString();
        }
        if (!to.toLocalDate().equals(from.toLocalDate()) || from.toLocalTime().isBefore(LocalTime.parse(open))
                || to.toLocalTime().isAfter(LocalTime.parse(close))) {
            return result(false, 400, "The shop is open " + open + " - " + close + " on that day");
        }
        for (JsonElement element : booking(s).getAsJsonArray("appointments")) {
            JsonObject other = element.getAsJsonObject();
            String status = other.get("status").getAsString();
            if (other != appointment && other.get("slot_id").getAsString().equals(slot.get("id").getAsString())
                    && (status.equals("W") || status.equals("A"))
                    && other.get("start_time").getAsLong() < end && start < other.get("end_time").getAsLong()) {
                return result(false, 409, "This time is already booked");
            }
        }
        if (appointment == null) {
            JsonObject booking = booking(s);
            int id = booking.has("next_id") ? booking.get("next_id").getAsInt() : 1;
            booking.addProperty("next_id", id + 1);
            appointment = new JsonObject();
            appointment.addProperty("id", id);
            appointment.addProperty("uid", user.get("uid").getAsString());
            appointment.addProperty("card_id", SessionRoutes.bare(call.param("card_id")));
            appointment.addProperty("slot_id", slot.get("id").getAsInt());
            appointment.addProperty("activity_name", slot.get("activity_name").getAsString());
            appointment.addProperty("image", slot.get("image").getAsString());
            appointment.addProperty("duration", slot.get("duration").getAsInt());
            appointment.addProperty("status", "W");
            booking.getAsJsonArray("appointments").add(appointment);
        }
        appointment.addProperty("start_time", start);
        appointment.addProperty("end_time", end);
        appointment.addProperty("contact", contact.trim());
        appointment.addProperty("remark", call.param("remark") == null ? "" : call.param("remark"));
        return result(true, 200, change ? "Your appointment was changed" : "Your booking was requested");
    }

    /** Only a waiting appointment can be removed; it is gone afterwards. */
    private static Object removeAppointment(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonObject appointment = appointment(s, user, String.valueOf(call.param("appointment_id")));
        if (appointment == null || !appointment.get("status").getAsString().equals("W")) {
            return result(false, 404, "This appointment can no longer be removed");
        }
        booking(s).getAsJsonArray("appointments").remove(appointment);
        return result(true, 200, "Your appointment was removed");
    }

    // ---------------------------------------------------------------------------------------------
    // Credits.

    private static JsonObject credit(StandInServer s, String cardId, String cdid) {
        if (!s.state.has("credits") || cardId == null || cdid == null) {
            return null;
        }
        JsonObject credits = s.state.getAsJsonObject("credits");
        String key = SessionRoutes.cardKey(cardId);
        if (!credits.has(key)) {
            return null;
        }
        for (JsonElement credit : credits.getAsJsonArray(key)) {
            if (credit.getAsJsonObject().get("cdid").getAsString().equals(cdid)) {
                return credit.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's rows of one credit, oldest first. */
    private static List<JsonObject> rows(StandInServer s, JsonObject user, String cardKey, String cdid) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : list(s, "credit_transactions")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("uid").getAsString().equals(user.get("uid").getAsString())
                    && row.get("card_id").getAsString().equals(cardKey) && row.get("cdid").getAsString().equals(cdid)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static double balance(List<JsonObject> rows) {
        double balance = 0;
        for (JsonObject row : rows) {
            balance += row.get("amount").getAsDouble();
        }
        return balance;
    }

    /** One credit of the card with the user's balance and history (newest first). */
    private static Object getCreditHistory(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonObject credit = credit(s, call.param("cardid"), call.param("cdid"));
        if (credit == null) {
            return StandInServer.reply(false, "No such credit", null);
        }
        List<JsonObject> rows = rows(s, user, SessionRoutes.cardKey(call.param("cardid")), call.param("cdid"));
        JsonObject data = credit.deepCopy();
        data.addProperty("amount", balance(rows));
        data.addProperty("now", String.valueOf(now()));
        JsonArray history = new JsonArray();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject row = rows.get(i);
            JsonObject item = new JsonObject();
            item.add("name", row.get("name"));
            item.add("transaction_id", row.get("transaction_id"));
            item.add("amount", row.get("amount"));
            item.add("at", row.get("at"));
            history.add(item);
        }
        data.add("transactions", history);
        return StandInServer.reply(true, "", data);
    }

    /**
     * Uses credit as a merchant's code says: "UD:9" + the card's number in six digits + ":" cdid +
     * ":" amount + ":" label. The balance must cover the amount.
     */
    private static Object useCredit(StandInServer s, StandInServer.Call call, JsonObject user) {
        String[] code = String.valueOf(call.param("code")).replace("ldcd://", "").split(":");
        if (code.length < 4 || !code[0].equals("UD") || !code[1].startsWith("9") || code[1].length() < 2) {
            return StandInServer.reply(false, "Invalid payment code", null);
        }
        String cardKey = "OL" + Integer.parseInt(code[1].substring(1));
        String cdid = code[2];
        double amount = Double.parseDouble(code[3]);
        JsonObject credit = credit(s, cardKey, cdid);
        if (credit == null) {
            return StandInServer.reply(false, "No such credit", null);
        }
        if (amount <= 0) {
            return StandInServer.reply(false, "Invalid amount", null);
        }
        List<JsonObject> rows = rows(s, user, cardKey, cdid);
        if (balance(rows) < amount) {
            return StandInServer.reply(false, "Not enough " + credit.get("credit_name").getAsString(), null);
        }
        String transactionId = "CT-" + (list(s, "credit_transactions").size() + 1);
        JsonObject row = new JsonObject();
        row.addProperty("uid", user.get("uid").getAsString());
        row.addProperty("card_id", cardKey);
        row.addProperty("cdid", cdid);
        row.addProperty("name", code.length > 4 && !code[4].isEmpty() ? code[4] : "Used credits");
        row.addProperty("transaction_id", transactionId);
        row.addProperty("amount", -amount);
        row.addProperty("at", now());
        list(s, "credit_transactions").add(row);
        JsonObject data = new JsonObject();
        data.addProperty("code", 200);
        data.addProperty("transaction_id", transactionId);
        return StandInServer.reply(true, "Credit used", data);
    }

    // ---------------------------------------------------------------------------------------------
    // News and the product detail page.

    /** The news of the cards the user holds, newest first. */
    private static Object getNews(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonArray cards = user.has("cards") ? user.getAsJsonArray("cards") : new JsonArray();
        List<JsonObject> found = new ArrayList<>();
        if (s.state.has("news")) {
            for (JsonElement element : s.state.getAsJsonArray("news")) {
                JsonObject news = element.getAsJsonObject();
                if (cards.contains(news.get("card_id"))) {
                    found.add(news);
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.get("created").getAsLong(), a.get("created").getAsLong()));
        JsonArray data = new JsonArray();
        for (JsonObject news : found) {
            data.add(news.deepCopy());
        }
        return StandInServer.reply(true, "", data);
    }

    /** The HTML page of one product of a card's shop. */
    private static Object productDetail(StandInServer s, StandInServer.Call call) {
        String cardId = call.param("card_id");
        String productId = call.param("product_id");
        if (cardId != null && productId != null && s.state.has("shop")
                && s.state.getAsJsonObject("shop").has(SessionRoutes.cardKey(cardId))) {
            JsonObject shop = s.state.getAsJsonObject("shop").getAsJsonObject(SessionRoutes.cardKey(cardId));
            for (JsonElement element : shop.getAsJsonArray("products")) {
                JsonObject product = element.getAsJsonObject();
                if (product.get("credit_product_id").getAsString().equals(productId)) {
                    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                            + escape(product.get("product_name").getAsString()) + "</title></head><body>"
                            + "<h1 id=\"name\">" + escape(product.get("product_name").getAsString()) + "</h1>"
                            + "<p id=\"description\">" + escape(product.get("description").getAsString()) + "</p>"
                            + "<p id=\"price\">" + product.get("product_price").getAsString() + " "
                            + escape(product.get("currency").getAsString()) + "</p></body></html>";
                }
            }
        }
        return "<!DOCTYPE html><html><body><p>This product is not sold any more.</p></body></html>";
    }

}
