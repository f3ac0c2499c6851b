/*
 * Serves the card calls from the shared JSON state. register binds each path prefix to a handler:
 * the clientjson handlers receive the signed-in user object, while the page and image handlers
 * look the user up themselves or not at all. Most handlers first normalize a card id with
 * SessionRoutes.cardKey, then read the "cards" entity and build rows with onlineRow and cardRow,
 * which fill every absent field with an empty string, "0", 0 or false. Changes happen in place on
 * the shared objects: held gives a user without one an empty "cards" array, redeemSerial and
 * bindPlastic write "used_by", and redeemSerial appends the card id. The card page is one HTML
 * string whose view index falls back to 0 when missing, unparseable or out of range, and whose
 * links carry the token and uuid query along.
 */
package stubs.server;

import static stubs.server.StandInServer.entity;
import static stubs.server.StandInServer.list;
import static stubs.server.StandInServer.escape;
import static stubs.server.StandInServer.placeholderPng;
import static stubs.server.StandInServer.user;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of the app's card list and card home: loading one card ("clientjson/loadCard"), the
 * user's cards ("clientjson/getCards"), membership serials ("clientjson/redeemSerial"), plastic
 * cards ("clientjson/bindPlastic"), a card's web pages ("client/cardweb/<id>?view=…") and its
 * images ("client/getcardimg/<id>/<type>/<density>/…"; not found for a card the state lacks).
 *
 * <p>State used: "users" and "cards" (as SessionRoutes describes them); "points" (a card's balance
 * is the sum of the user's rows); "serials": serial → {card_id, used_by}; "plastics": code →
 * {card_id, used_by}. A card may carry "self_subscribe" (otherwise a free card may be subscribed
 * alone), "benefits", "greeting_msg", "level", "level_id", "has_plastic", "menu_config", and its
 * notification setting "noti", "mnoti"; "store": card id → {tags, ooi_id, ...} (its card rows carry
 * them). The web pages also read the areas' "booking" appointments, "orders", "linepay", "credits",
 * "credit_transactions", "coupons" and "feeds" (see BookingRoutes, OrderRoutes, FeedRoutes).
 */
public class CardRoutes {

    static final String[] VIEWS = {"Home", "Booking", "Coupon", "Shop order", "Points", "Credits", "Credits order",
            "Coupons and news"};

    public static void register(StandInServer s) {
        s.route("clientjson/loadCard", (call, user) -> loadCard(s, call, user));
        s.route("clientjson/getCards", (call, user) -> getCards(s, call, user));
        s.route("clientjson/redeemSerial", (call, user) -> redeemSerial(s, call, user));
        s.route("clientjson/bindPlastic", (call, user) -> bindPlastic(s, call, user));
        s.route("client/cardweb/", call -> cardPage(s, call));
        s.route("client/getcardimg/", call -> cardImage(s, call));
        // BASE_URL + "/client/getcardimg/…" arrives as "//client/…", which the server reads as the
        // authority "client" and the path "getcardimg/…".
        s.route("getcardimg/", call -> cardImage(s, call));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers.

    private static JsonArray held(JsonObject user) {
        if (!user.has("cards")) {
            user.add("cards", new JsonArray());
        }
        return user.getAsJsonArray("cards");
    }

    private static boolean holds(JsonObject user, String cardId) {
        return held(user).contains(new JsonPrimitive(cardId));
    }

    private static String text(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    private static long number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    /** Whether the user may subscribe to the card alone; the store row and the card row both read it. */
    static boolean selfSubscribe(JsonObject card) {
        return card.has("self_subscribe") ? flag(card, "self_subscribe") : number(card, "price") == 0;
    }

    /** The card's cards_online row as the user sees it. */
    static JsonObject onlineRow(String id, JsonObject card, JsonObject user) {
        JsonObject row = new JsonObject();
        row.addProperty("_id", id);
        row.addProperty("name", text(card, "name", ""));
        row.addProperty("price", String.valueOf(number(card, "price")));
        row.addProperty("merchant", text(card, "merchant_name", ""));
        String image = text(card, "image", "client/getcardimg/" + id.substring(2) + "/full");
        // Stored with a leading "/", so that both HOST_URL + image and BASE_URL + image are paths.
        row.addProperty("image", image.startsWith("/") ? image : "/" + image);
        row.addProperty("img_updated", text(card, "img_updated", "0"));
        row.addProperty("category", text(card, "category", ""));
        row.addProperty("cat_id", text(card, "cat_id", "0"));
        row.addProperty("benefits", text(card, "benefits", ""));
        row.addProperty("description", text(card, "description", ""));
        row.addProperty("greeting_msg", text(card, "greeting_msg", ""));
        row.addProperty("merchant_name", text(card, "merchant_name", ""));
        row.addProperty("merchant_tel", text(card, "merchant_tel", ""));
        row.addProperty("created", number(card, "created"));
        row.addProperty("expired", number(card, "expired"));
        row.addProperty("subscribed", holds(user, id) ? 1 : 0);
        row.addProperty("self_subscribe", selfSubscribe(card));
        row.addProperty("has_shop", flag(card, "has_shop"));
        row.addProperty("has_shop_buy", flag(card, "has_shop"));
        row.addProperty("has_helpdesk", flag(card, "has_helpdesk"));
        row.addProperty("level", text(card, "level", ""));
        row.addProperty("level_id", text(card, "level_id", ""));
        row.addProperty("publish", "Y");
        row.addProperty("status", "A");
        return row;
    }

    /** The card's row of the user's card table (inStore: the card's entry of the store). */
    static JsonObject cardRow(String id, JsonObject card, JsonObject inStore) {
        JsonObject row = new JsonObject();
        row.addProperty("card_id", id);
        row.addProperty("name", text(card, "name", ""));
        row.addProperty("card_description", text(card, "description", ""));
        row.addProperty("category", text(card, "category", ""));
        row.addProperty("cat_id", text(card, "cat_id", "0"));
        row.addProperty("created", number(card, "created"));
        row.addProperty("changed", card.has("changed") ? number(card, "changed") : number(card, "created"));
        row.addProperty("expire_date", number(card, "expired"));
        row.addProperty("status", "A");
        row.addProperty("card_type", 2);
        row.addProperty("level_id", text(card, "level_id", ""));
        // The card's thumbnail (RewardActivity draws it on a redeem receipt: BASE_URL + thumb_id +
        // "/<density>/" + img_update).
        row.addProperty("thumb_id", "client/getcardimg/" + id.substring(2) + "/thumb");
        row.addProperty("img_update", text(card, "img_updated", "0"));
        for (String name : new String[]{"has_shop", "has_point", "has_coupon", "has_helpdesk", "has_credits", "has_plastic", "has_self_redeem", "has_commentpost"}) {
            row.addProperty(name, flag(card, name));
        }
        row.addProperty("has_shop_buy", flag(card, "has_shop"));
        row.addProperty("tags", text(inStore, "tags", ""));
        row.addProperty("ooi_id", text(inStore, "ooi_id", ""));
        row.addProperty("noti", number(card, "noti"));
        row.addProperty("mnoti", number(card, "mnoti"));
        if (card.has("menu_config")) {
            row.addProperty("menu_config", card.get("menu_config").toString());
        }
        return row;
    }

    private static JsonObject entry(StandInServer s, String id, JsonObject card, JsonObject user) {
        JsonObject data = new JsonObject();
        data.add("online", onlineRow(id, card, user));
        if (holds(user, id)) {
            data.add("card", cardRow(id, card, entity(s, "store").has(id) ? entity(s, "store").getAsJsonObject(id) : new JsonObject()));
        }
        return data;
    }

    // ---------------------------------------------------------------------------------------------
    // Calls.

    /** One card: its cards_online row, and its card row when the user holds it. */
    private static Object loadCard(StandInServer s, StandInServer.Call call, JsonObject user) {
        String id = call.param("cardid");
        if (id == null || id.isEmpty()) {
            return StandInServer.reply(false, "No card given", null);
        }
        id = SessionRoutes.cardKey(id);
        if (!entity(s, "cards").has(id)) {
            return StandInServer.reply(false, "No such card", null);
        }
        return StandInServer.reply(true, "", entry(s, id, entity(s, "cards").getAsJsonObject(id), user));
    }

    /** Every card the user holds, as loadCard gives it. */
    private static Object getCards(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement id : held(user)) {
            if (entity(s, "cards").has(id.getAsString())) {
                list.add(entry(s, id.getAsString(), entity(s, "cards").getAsJsonObject(id.getAsString()), user));
            }
        }
        return StandInServer.reply(true, list.size() + " cards", list);
    }

    /** An unused membership serial adds its card to the user's cards. */
    private static Object redeemSerial(StandInServer s, StandInServer.Call call, JsonObject user) {
        String serial = call.param("serial");
        JsonObject serials = entity(s, "serials");
        if (serial == null || !serials.has(serial)) {
            return StandInServer.reply(false, "Unknown serial", null);
        }
        JsonObject entry = serials.getAsJsonObject(serial);
        if (entry.has("used_by") && !entry.get("used_by").isJsonNull()) {
            return StandInServer.reply(false, "This serial was used already", null);
        }
        String cardId = SessionRoutes.cardKey(entry.get("card_id").getAsString());
        entry.addProperty("used_by", user.get("uid").getAsString());
        if (!holds(user, cardId)) {
            held(user).add(cardId);
        }
        JsonObject data = new JsonObject();
        data.addProperty("card_id", cardId);
        return StandInServer.reply(true, "Welcome to " + text(entity(s, "cards").getAsJsonObject(cardId), "name", cardId), data);
    }

    /** An unused plastic card code of a card the user holds is bound to the user. */
    private static Object bindPlastic(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(String.valueOf(call.param("cardid")));
        String code = call.param("code");
        JsonObject plastics = entity(s, "plastics");
        if (code == null || !plastics.has(code)) {
            return StandInServer.reply(false, "Unknown plastic card code", null);
        }
        JsonObject plastic = plastics.getAsJsonObject(code);
        if (!cardId.equals(SessionRoutes.cardKey(plastic.get("card_id").getAsString())) || !holds(user, cardId)) {
            return StandInServer.reply(false, "This plastic card belongs to another card", null);
        }
        if (plastic.has("used_by") && !plastic.get("used_by").isJsonNull()) {
            return StandInServer.reply(false, "This plastic card is bound already", null);
        }
        plastic.addProperty("used_by", user.get("uid").getAsString());
        return StandInServer.reply(true, "Plastic card bound", null);
    }

    /** The user's point balance on the card. */
    private static long balance(StandInServer s, String uid, String cardId) {
        long sum = 0;
        if (s.state.has("points")) {
            for (JsonElement row : s.state.getAsJsonArray("points")) {
                JsonObject point = row.getAsJsonObject();
                if (uid.equals(text(point, "uid", "")) && cardId.equals(text(point, "card_id", ""))) {
                    sum += number(point, "point");
                }
            }
        }
        return sum;
    }

    /**
     * A card's web page of the view ("client/cardweb/<bare id>?view=&detail_id=&token="), for a
     * user who holds the card; "client/cardweb/checkout" is the shop order's checkout link.
     */
    private static Object cardPage(StandInServer s, StandInServer.Call call) {
        String rest = call.path.substring("client/cardweb/".length());
        JsonObject user = user(s, call);
        if (user == null) {
            return "<html><body><h1>Please sign in</h1></body></html>";
        }
        if (rest.startsWith("checkout")) {
            return "<html><body><h1>Checkout</h1></body></html>";
        }
        String cardId = SessionRoutes.cardKey(rest.replaceAll("/.*", ""));
        if (!entity(s, "cards").has(cardId) || !holds(user, cardId)) {
            return "<html><body><h1>You are not a member of this card</h1></body></html>";
        }
        JsonObject card = entity(s, "cards").getAsJsonObject(cardId);
        int view = 0;
        try {
            view = Integer.parseInt(String.valueOf(call.param("view")));
        } catch (NumberFormatException e) {
            view = 0;
        }
        if (view < 0 || view >= VIEWS.length) {
            view = 0;
        }
        String detail = call.param("detail_id");
        String query = "?token=" + call.param("token") + "&uuid=" + call.param("uuid");
        String uid = user.get("uid").getAsString();
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(text(card, "name", cardId)))
                .append("</title></head><body>");
        html.append("<h1>").append(escape(text(card, "name", cardId))).append("</h1>");
        html.append("<h2 id=\"view\">").append(VIEWS[view]).append("</h2>");
        if (detail != null && !detail.isEmpty()) {
            html.append("<p id=\"detail\">").append(escape(detail)).append("</p>");
        }
        if (view == 0) {
            html.append("<p>").append(escape(text(card, "greeting_msg", text(card, "description", "")))).append("</p>");
            html.append("<p id=\"points\">Points: ").append(balance(s, uid, cardId)).append("</p>");
        } else if (view == 4) {
            html.append("<p id=\"points\">Points: ").append(balance(s, uid, cardId)).append("</p><ul>");
            for (JsonElement row : s.state.has("points") ? s.state.getAsJsonArray("points") : new JsonArray()) {
                JsonObject point = row.getAsJsonObject();
                if (uid.equals(text(point, "uid", "")) && cardId.equals(text(point, "card_id", ""))) {
                    html.append("<li>").append(escape(text(point, "name", ""))).append(": ").append(number(point, "point")).append("</li>");
                }
            }
            html.append("</ul>");
        } else if (view == 1) {
            html.append("<ul id=\"bookings\">");
            for (JsonObject appointment : rowsOf(entity(s, "booking").has("appointments") ? entity(s, "booking").getAsJsonArray("appointments")
                    : new JsonArray(), uid, cardId)) {
                html.append("<li>").append(escape(text(appointment, "activity_name", ""))).append(" at ").append(number(appointment, "start_time"))
                        .append(": ").append(text(appointment, "status", "")).append("</li>");
            }
            html.append("</ul>");
        } else if (view == 3 || view == 6) {
            // detail_id names a shop order (3), or a credits order: a credit package paid with LINE Pay (6).
            JsonArray orders = view == 3 ? list(s, "orders") : new JsonArray();
            if (view == 6) {
                entity(s, "linepay").entrySet().forEach(e -> orders.add(e.getValue()));
            }
            for (JsonObject order : rowsOf(orders, uid, cardId)) {
                if (String.valueOf(detail).equals(text(order, "id", text(order, "transaction_id", "")))) {
                    html.append("<p id=\"order\">").append(escape(text(order, "name", "Order " + detail))).append(": ")
                            .append(text(order, "total", text(order, "amount", ""))).append(", ").append(escape(text(order, "status_name", text(order, "status", ""))))
                            .append("</p><ul>");
                    for (JsonElement item : order.has("items") ? order.getAsJsonArray("items") : new JsonArray()) {
                        html.append("<li>").append(escape(text(item.getAsJsonObject(), "product_name", ""))).append(" x ")
                                .append(number(item.getAsJsonObject(), "numorder")).append("</li>");
                    }
                    html.append("</ul>");
                }
            }
            if (view == 3) {
                html.append("<a id=\"checkout\" href=\"/client/cardweb/checkout").append(query).append("\">Checkout</a>");
            }
        } else if (view == 5) {
            html.append("<ul id=\"credits\">");
            for (JsonElement credit : entity(s, "credits").has(cardId) ? entity(s, "credits").getAsJsonArray(cardId) : new JsonArray()) {
                String cdid = text(credit.getAsJsonObject(), "cdid", "");
                html.append("<li>").append(escape(text(credit.getAsJsonObject(), "credit_name", cdid))).append(": ")
                        .append(String.format("%.2f", OrderRoutes.balance(s, uid, cardId, cdid))).append("<ul>");
                for (JsonObject transaction : rowsOf(list(s, "credit_transactions"), uid, cardId)) {
                    if (cdid.equals(text(transaction, "cdid", ""))) {
                        html.append("<li>").append(escape(text(transaction, "name", ""))).append(": ").append(text(transaction, "amount", "")).append("</li>");
                    }
                }
                html.append("</ul></li>");
            }
            html.append("</ul>");
        } else if (view == 7) {
            for (String key : new String[]{"coupons", "feeds"}) {
                html.append("<ul id=\"").append(key).append("\">");
                for (JsonElement row : entity(s, key).has(cardId) ? entity(s, key).getAsJsonArray(cardId) : new JsonArray()) {
                    html.append("<li>").append(escape(text(row.getAsJsonObject(), "detail", ""))).append("</li>");
                }
                html.append("</ul>");
            }
        }
        html.append("<p>");
        for (int v = 0; v < VIEWS.length; v++) {
            if (v != view) {
                html.append("<a href=\"/client/cardweb/").append(cardId.substring(2)).append(query).append("&view=").append(v)
                        .append("\">").append(VIEWS[v]).append("</a> ");
            }
        }
        html.append("</p></body></html>");
        return html.toString();
    }

    /** The rows of the user (uid) on the card (a row's card_id with or without "OL"). */
    private static List<JsonObject> rowsOf(JsonArray rows, String uid, String cardId) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement row : rows) {
            JsonObject entry = row.getAsJsonObject();
            if (uid.equals(text(entry, "uid", "")) && cardId.equals(SessionRoutes.cardKey(text(entry, "card_id", "")))) {
                mine.add(entry);
            }
        }
        return mine;
    }

    /** A card's image (any type and density): a placeholder, for a card the state holds. */
    private static Object cardImage(StandInServer s, StandInServer.Call call) throws Exception {
        String id = call.path.replaceFirst("^(client/)?getcardimg/", "").replaceAll("/.*", "");
        return entity(s, "cards").has(SessionRoutes.cardKey(id)) ? placeholderPng(0x2E7D32) : null;
    }

}
