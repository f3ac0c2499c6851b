package stubs.server;

import static stubs.server.StandInServer.entity;
import static stubs.server.StandInServer.list;
import static stubs.server.StandInServer.required;
import static stubs.server.StandInServer.now;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * The calls of the app's SessionStore (and of the tasks that call through it): POST form fields
 * with "token" and "uuid", the path named after the call, below "clientjson/" for the calls the
 * app makes on Urls.CLIENT_JSON_URL. Every call needs the token of a user in the state.
 *
 * <p>State used (the shape other areas share):
 * <ul>
 * <li>"users": uid → {uid, username, password, name, token, cards: [card ids held], pending: [card
 * ids awaiting payment], regids: [push tokens]}</li>
 * <li>"cards": card id ("OL45") → the online card's fields (name, description, category, price,
 * created, expired, has_shop, has_point, ...)</li>
 * <li>"shop": card id → {currency, categories: [{id, name}], products: [Order fields + category]}</li>
 * <li>"tickets": serial → {card_id, points, used_by}; "points": [{uid, card_id, transaction_id,
 * name, point, at}] (a card's balance is the sum of the user's rows)</li>
 * <li>"payments": "uid:bare card id" → {uid, id, status: pending|paid|failed, ...}; only a test sets
 * "paid" (billing stand-in: the app's own reports never make a payment paid)</li>
 * <li>"messages": card id → [{msg_id, uid, timestamp, msg, image, user_type, username, image_file
 * (the posted image)}]</li>
 * <li>"comments": [{id, uid, card_id, msg, image, created}]; "actions": [{uid, feed_id, action, at}]</li>
 * </ul>
 */
public class SessionRoutes {

    public static void register(StandInServer s) {
        // On Urls.CLIENT_JSON_URL.
        s.route("clientjson/getOrders", (call, user) -> getOrders(s, call, user));
        s.route("clientjson/getShopCategories", (call, user) -> getShopCategories(s, call, user));
        s.route("clientjson/verifyRegistration", (call, user) -> verifyRegistration(s, call, user));
        s.route("clientjson/getCardIds", (call, user) -> getCardIds(s, call, user));
        s.route("clientjson/syncRecords", (call, user) -> syncRecords(s, call, user));
        s.route("clientjson/removeCard", (call, user) -> removeCard(s, call, user));
        s.route("clientjson/sendAction", (call, user) -> sendAction(s, call, user));
        s.route("clientjson/addPointTicket", (call, user) -> addPointTicket(s, call, user));
        s.route("clientjson/addComment", (call, user) -> addComment(s, call, user));
        s.route("clientjson/getCardCode", (call, user) -> getCardCode(s, call, user));
        // On Urls.BASE_URL.
        s.route("subscribeCard", (call, user) -> subscribeCard(s, call, user));
        s.route("markSubscribed", (call, user) -> markSubscribed(s, call, user));
        s.route("updateHelpdesk", (call, user) -> updateHelpdesk(s, call, user));
        s.route("submitPayment", (call, user) -> submitPayment(s, call, user));
        s.route("setPaymentPending", (call, user) -> setPaymentPending(s, call, user));
        s.route("setPaymentSucceeded", (call, user) -> paidOrNot(s, call, user));
        s.route("savePurchasedCard", (call, user) -> paidOrNot(s, call, user));
        s.route("setPaymentFailed", (call, user) -> setPaymentFailed(s, call, user));
        s.route("markFailed", (call, user) -> setPaymentFailed(s, call, user));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers.

    private static JsonArray array(JsonObject owner, String key) {
        if (!owner.has(key)) {
            owner.add(key, new JsonArray());
        }
        return owner.getAsJsonArray(key);
    }

    /** A card id as the state keys it: "OL" + the bare id. */
    static String cardKey(String id) {
        return id.startsWith("OL") ? id : "OL" + id;
    }

    /** A payment's id: the card id without "OL". */
    static String bare(String id) {
        return id.startsWith("OL") ? id.substring(2) : id;
    }

    private static boolean contains(JsonArray array, String value) {
        return array.contains(new JsonPrimitive(value));
    }

    // ---------------------------------------------------------------------------------------------
    // Shop.

    private static Object getOrders(StandInServer s, StandInServer.Call call, JsonObject user) {
        return shopList(s, call, user, "products");
    }

    private static Object getShopCategories(StandInServer s, StandInServer.Call call, JsonObject user) {
        return shopList(s, call, user, "categories");
    }

    /** One list of the card's shop ("products" or "categories"), for a signed-in user. */
    private static Object shopList(StandInServer s, StandInServer.Call call, JsonObject user, String list) {
        String cardId = cardKey(required(call, "cardid"));
        JsonObject shop = entity(s, "shop");
        if (!shop.has(cardId)) {
            return StandInServer.reply(false, "This card has no shop", null);
        }
        return StandInServer.reply(true, "", shop.getAsJsonObject(cardId).getAsJsonArray(list).deepCopy());
    }

    // ---------------------------------------------------------------------------------------------
    // Push registration, cards and records.

    private static Object verifyRegistration(StandInServer s, StandInServer.Call call, JsonObject user) {
        String regid = required(call, "regid");
        JsonArray regids = array(user, "regids");
        if (!contains(regids, regid)) {
            regids.add(regid);
        }
        return StandInServer.reply(true, "Registered", null);
    }

    private static Object getCardIds(StandInServer s, StandInServer.Call call, JsonObject user) {
        return StandInServer.reply(true, "", array(user, "cards").deepCopy());
    }

    /**
     * The card-table rows of the user's cards (only the given card when one is named) changed
     * after lastupdate, 10 from offset on.
     */
    private static Object syncRecords(StandInServer s, StandInServer.Call call, JsonObject user) {
        String only = call.param("cardid");
        long lastUpdate = call.param("lastupdate") == null ? 0 : Long.parseLong(call.param("lastupdate"));
        int offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
        JsonObject cards = entity(s, "cards");
        JsonArray rows = new JsonArray();
        for (JsonElement held : array(user, "cards")) {
            String id = held.getAsString();
            if ((only != null && !only.isEmpty() && !cardKey(only).equals(id)) || !cards.has(id)) {
                continue;
            }
            JsonObject card = cards.getAsJsonObject(id);
            long changed = card.has("changed") ? card.get("changed").getAsLong() : card.get("created").getAsLong();
            if (changed <= lastUpdate) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("card_id", id);
            row.addProperty("name", card.get("name").getAsString());
            row.addProperty("card_description", card.has("description") ? card.get("description").getAsString() : "");
            row.addProperty("category", card.has("category") ? card.get("category").getAsString() : "");
            row.addProperty("cat_id", card.has("cat_id") ? card.get("cat_id").getAsInt() : 0);
            row.addProperty("created", card.get("created").getAsLong());
            row.addProperty("changed", changed);
            row.addProperty("expire_date", card.has("expired") ? card.get("expired").getAsLong() : 0);
            row.addProperty("status", "A");
            row.addProperty("card_type", 2);
            for (String flag : new String[]{"has_shop", "has_shop_buy", "has_point", "has_coupon", "has_helpdesk", "has_credits"}) {
                row.addProperty(flag, card.has(flag) && card.get(flag).getAsBoolean());
            }
            rows.add(row);
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < rows.size() && i < offset + 10; i++) {
            page.add(rows.get(i));
        }
        return StandInServer.reply(true, "", page);
    }

    /** Takes the card out of the user's cards awaiting payment. */
    private static Object removeCard(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = cardKey(required(call, "id"));
        boolean removed = array(user, "pending").remove(new JsonPrimitive(cardId));
        return StandInServer.reply(removed, removed ? "Removed" : "Not pending", null);
    }

    /** The premium-SMS number for each subscription price (as the app's SessionStore.smsNumbers). */
    private static final Map<Integer, String> SMS_NUMBERS = Map.of(10, "4541010", 20, "4541020", 30, "4541030",
            50, "4541050", 99, "4541099");

    /**
     * Subscribes the user to the card. A card that needs consent asks for it first (unless the
     * request says consent=1). A free card, or a paid one whose payment was received, is added to
     * the user's cards. Otherwise (a password given, unless empty, must be the user's) the card
     * waits for its payment by SMS: its payment turns pending and the reply names the SMS number
     * and a confirm code.
     */
    private static Object subscribeCard(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = cardKey(required(call, "cardid"));
        JsonObject cards = entity(s, "cards");
        if (!cards.has(cardId)) {
            return StandInServer.reply(false, "No such card", null);
        }
        JsonObject card = cards.getAsJsonObject(cardId);
        JsonObject data = new JsonObject();
        boolean needConsent = card.has("need_consent") && card.get("need_consent").getAsBoolean();
        if (needConsent && !"1".equals(call.param("consent"))) {
            data.addProperty("action", "consent");
            return StandInServer.reply(true, "Consent required", data);
        }
        int price = card.has("price") ? card.get("price").getAsInt() : 0;
        if (price > 0 && !"paid".equals(paymentStatus(s, user, cardId))) {
            String password = call.param("password");
            if (password != null && !password.isEmpty() && !password.equals(user.get("password").getAsString())) {
                return StandInServer.reply(false, "Wrong password", null);
            }
            JsonObject payment = payment(s, user, cardId);
            payment.addProperty("status", "pending");
            JsonArray pending = array(user, "pending");
            if (!contains(pending, cardId)) {
                pending.add(cardId);
            }
            data.addProperty("action", "sms");
            data.addProperty("sms_number", SMS_NUMBERS.getOrDefault(price, SMS_NUMBERS.get(10)));
            data.addProperty("confirm_code", "C" + user.get("uid").getAsString() + bare(cardId));
            data.addProperty("price", price);
            return StandInServer.reply(true, "Waiting for payment", data);
        }
        JsonArray held = array(user, "cards");
        if (!contains(held, cardId)) {
            held.add(cardId);
        }
        array(user, "pending").remove(new JsonPrimitive(cardId));
        data.addProperty("action", "subscribed");
        return StandInServer.reply(true, "Subscribed", data);
    }

    /** Adds the card to the user's cards: a free card at once, a paid one only once it is paid. */
    private static Object markSubscribed(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = cardKey(required(call, "cardid"));
        JsonObject cards = entity(s, "cards");
        if (!cards.has(cardId)) {
            return StandInServer.reply(false, "No such card", null);
        }
        JsonObject card = cards.getAsJsonObject(cardId);
        boolean paidCard = card.has("price") && card.get("price").getAsDouble() > 0;
        if (paidCard && !"paid".equals(paymentStatus(s, user, cardId))) {
            return StandInServer.reply(false, "Payment not received", null);
        }
        JsonArray held = array(user, "cards");
        if (!contains(held, cardId)) {
            held.add(cardId);
        }
        array(user, "pending").remove(new JsonPrimitive(cardId));
        return StandInServer.reply(true, "Subscribed", null);
    }

    /** The user's helpdesk messages of the card newer than lastupdate, oldest first. */
    private static Object updateHelpdesk(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = cardKey(required(call, "card_id"));
        long lastUpdate = call.param("lastupdate") == null ? 0 : Long.parseLong(call.param("lastupdate"));
        JsonObject messages = entity(s, "messages");
        JsonArray found = new JsonArray();
        if (messages.has(cardId)) {
            for (JsonElement element : messages.getAsJsonArray(cardId)) {
                JsonObject message = element.getAsJsonObject();
                boolean mine = !message.has("uid") || user.get("uid").getAsString().equals(message.get("uid").getAsString());
                if (mine && message.get("timestamp").getAsLong() > lastUpdate) {
                    found.add(message.deepCopy());
                }
            }
        }
        return StandInServer.reply(true, "", found);
    }

    private static Object sendAction(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonObject action = new JsonObject();
        action.addProperty("uid", user.get("uid").getAsString());
        action.addProperty("feed_id", required(call, "feed_id"));
        action.addProperty("action", required(call, "action"));
        action.addProperty("at", now());
        list(s, "actions").add(action);
        return StandInServer.reply(true, "", null);
    }

    // ---------------------------------------------------------------------------------------------
    // Points and comments.

    /** Redeems an unused ticket of the card: adds its points to the user's points of the card. */
    private static Object addPointTicket(StandInServer s, StandInServer.Call call, JsonObject user) {
        String serial = required(call, "serial");
        JsonObject tickets = entity(s, "tickets");
        if (!tickets.has(serial)) {
            return StandInServer.reply(false, "Invalid ticket", null);
        }
        JsonObject ticket = tickets.getAsJsonObject(serial);
        String cardId = ticket.get("card_id").getAsString();
        String asked = call.param("cardid");
        if (asked != null && !asked.isEmpty() && !cardKey(asked).equals(cardId)) {
            return StandInServer.reply(false, "This ticket is not for this card", null);
        }
        if (ticket.has("used_by") && !ticket.get("used_by").isJsonNull()) {
            return StandInServer.reply(false, "This ticket has already been used", null);
        }
        if (!contains(array(user, "cards"), cardId)) {
            return StandInServer.reply(false, "You are not member of this card.", null);
        }
        String uid = user.get("uid").getAsString();
        ticket.addProperty("used_by", uid);
        int points = ticket.get("points").getAsInt();
        JsonObject row = new JsonObject();
        row.addProperty("uid", uid);
        row.addProperty("card_id", cardId);
        row.addProperty("transaction_id", "T" + serial);
        row.addProperty("name", "Point ticket " + serial);
        row.addProperty("point", points);
        row.addProperty("at", now());
        list(s, "points").add(row);
        JsonObject data = new JsonObject();
        data.addProperty("card_id", cardId);
        data.addProperty("new", points);
        return StandInServer.reply(true, points + " points added", data);
    }

    /**
     * A fresh code for the QR code of a card the user holds. A card with "has_otp" gets a new
     * 6-digit one-time code (kept in "card_codes" under "uid:card id" with its verify code, so that
     * the merchant side can check it); other cards show their member code only.
     */
    private static Object getCardCode(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = cardKey(required(call, "cardid"));
        if (!contains(array(user, "cards"), cardId)) {
            return StandInServer.reply(false, "You are not member of this card.", null);
        }
        JsonObject card = entity(s, "cards").getAsJsonObject(cardId);
        String uid = user.get("uid").getAsString();
        JsonObject data = new JsonObject();
        data.addProperty("displaycode", "M" + uid + bare(cardId));
        if (card != null && card.has("has_otp") && card.get("has_otp").getAsBoolean()) {
            String otp = String.format("%06d", RANDOM.nextInt(1000000));
            String verify = Integer.toHexString((uid + ":" + cardId + ":" + otp).hashCode());
            JsonObject code = new JsonObject();
            code.addProperty("otp", otp);
            code.addProperty("verifycode", verify);
            code.addProperty("at", now());
            entity(s, "card_codes").add(uid + ":" + cardId, code);
            data.addProperty("otp", otp);
            data.addProperty("verifycode", verify);
        } else {
            data.addProperty("otp", "");
            data.addProperty("verifycode", "");
        }
        return StandInServer.reply(true, "", data);
    }

    private static final java.util.Random RANDOM = new java.util.Random();

    /**
     * Keeps a comment on a card the user holds or on one of the user's photo cards (by the id the
     * photo-card sync gave it); the reply's msg is "Success" when kept.
     */
    private static Object addComment(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = cardKey(required(call, "card_id"));
        String msg = call.param("msg") == null ? "" : call.param("msg").trim();
        boolean image = call.files.containsKey("image");
        if (msg.isEmpty() && !image) {
            return StandInServer.reply(false, "Empty comment", null);
        }
        JsonObject photo = entity(s, "photocards").getAsJsonObject(call.param("card_id"));
        boolean ownPhotoCard = photo != null && user.get("uid").getAsString().equals(photo.get("uid").getAsString());
        if (!ownPhotoCard && !contains(array(user, "cards"), cardId)) {
            return StandInServer.reply(false, "You are not member of this card.", null);
        }
        if (ownPhotoCard) {
            cardId = call.param("card_id");
        }
        JsonArray comments = list(s, "comments");
        JsonObject comment = new JsonObject();
        comment.addProperty("id", String.valueOf(comments.size() + 1));
        comment.addProperty("uid", user.get("uid").getAsString());
        comment.addProperty("card_id", cardId);
        comment.addProperty("msg", msg);
        comment.addProperty("image", image ? "client/getcommentimg/" + (comments.size() + 1) : "");
        comment.addProperty("created", now());
        comments.add(comment);
        return StandInServer.reply(true, "Success", null);
    }

    // ---------------------------------------------------------------------------------------------
    // Payments. The app's reports never make a payment paid: only a test sets "paid".

    private static String paymentKey(JsonObject user, String id) {
        return user.get("uid").getAsString() + ":" + bare(id);
    }

    static String paymentStatus(StandInServer s, JsonObject user, String id) {
        JsonObject payments = entity(s, "payments");
        String key = paymentKey(user, id);
        return payments.has(key) ? payments.getAsJsonObject(key).get("status").getAsString() : null;
    }

    private static JsonObject payment(StandInServer s, JsonObject user, String id) {
        JsonObject payments = entity(s, "payments");
        String key = paymentKey(user, id);
        if (!payments.has(key)) {
            JsonObject payment = new JsonObject();
            payment.addProperty("uid", user.get("uid").getAsString());
            payment.addProperty("id", bare(id));
            payment.addProperty("status", "pending");
            payment.addProperty("created", now());
            payments.add(key, payment);
        }
        return payments.getAsJsonObject(key);
    }

    /** Starts (or restarts) the payment of a card; the card waits for it in the user's pending cards. */
    private static Object setPaymentPending(StandInServer s, StandInServer.Call call, JsonObject user) {
        String id = required(call, "id");
        JsonObject payment = payment(s, user, id);
        if (!"paid".equals(payment.get("status").getAsString())) {
            payment.addProperty("status", "pending");
            JsonArray pending = array(user, "pending");
            if (!contains(pending, cardKey(id))) {
                pending.add(cardKey(id));
            }
        }
        return StandInServer.reply(true, payment.get("status").getAsString(), null);
    }

    /** The app reports a payment done: the answer is whether the payment was received. */
    private static Object paidOrNot(StandInServer s, StandInServer.Call call, JsonObject user) {
        String id = call.param("id") != null ? call.param("id") : required(call, "cardid");
        String status = paymentStatus(s, user, id);
        if ("paid".equals(status)) {
            return StandInServer.reply(true, "paid", null);
        }
        return StandInServer.reply(false, "Payment not received", null);
    }

    /** The payment failed (a paid payment stays paid). */
    private static Object setPaymentFailed(StandInServer s, StandInServer.Call call, JsonObject user) {
        String id = required(call, "id");
        JsonObject payment = payment(s, user, id);
        if (!"paid".equals(payment.get("status").getAsString())) {
            payment.addProperty("status", "failed");
        }
        return StandInServer.reply(true, payment.get("status").getAsString(), null);
    }

    /**
     * Starts a carrier-billing payment for the phone number; the payment stays pending until paid
     * (by a test).
     */
    private static Object submitPayment(StandInServer s, StandInServer.Call call, JsonObject user) {
        String serviceId = required(call, "service_id");
        String phone = call.param("phone") == null ? "" : call.param("phone").replaceAll("[\\s-]", "");
        if (!phone.matches("\\+?[0-9]{9,12}")) {
            return StandInServer.reply(false, "Invalid phone number", null);
        }
        JsonObject payment = payment(s, user, serviceId);
        if (!"paid".equals(payment.get("status").getAsString())) {
            payment.addProperty("status", "pending");
        }
        payment.addProperty("phone", phone);
        payment.addProperty("partner_code", call.param("partner_code"));
        payment.addProperty("desc", call.param("desc"));
        JsonObject data = new JsonObject();
        data.addProperty("payment_id", payment.get("id").getAsString());
        return StandInServer.reply(true, "Waiting for payment", data);
    }
}
