/*
 * Answers the order calls from JSON kept in StandInServer's entities, so a change made by one call
 * (a cart line, an order, a credit row) is what later calls read back. Unlike LINE Pay, where the
 * user approves a payment on its payment page and is then sent back to the shop's confirm URL with
 * the transactionId, a payment opened here changes only when setPaid is called.
 */
package stubs.server;

import static stubs.server.StandInServer.entity;
import static stubs.server.StandInServer.list;
import static stubs.server.StandInServer.required;
import static stubs.server.StandInServer.now;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Base64;
import java.util.Map;

/**
 * The calls of the order area: credits (list, packages, buying with LINE Pay; spending a scanned
 * code and a credit's history are BookingRoutes'), card codes (one-time level codes, leaving a card), help-desk posts, the cart and
 * its checkout, and the order history. Calls made through SessionStore are POST form fields with
 * "token" and "uuid" below "clientjson/"; the help-desk post is the multipart "api/helpdesk/postmsg".
 *
 * <p>State used besides "users", "cards", "shop" and "messages" (see SessionRoutes):
 * <ul>
 * <li>"credits": card id → [{cdid, credit_name, credit_unit, canbuy}]</li>
 * <li>"credit_prices": card id → cdid → [{id, name, price, currency, credit_value, canbuy,
 * usingline, usingomise}]</li>
 * <li>"credit_transactions": [{uid, card_id, cdid, transaction_id, name, amount, at}] (a credit's
 * balance is the sum of the user's rows)</li>
 * <li>"otp": card id → code → {level, used_by}</li>
 * <li>"checkout": card id → {payment_methods: [{id, isActive, name, remark, type: cash|credit|linepay,
 * cdid (the credit a "credit" method pays with)}], shipment_methods: [{id, isActive, name, remark,
 * fee}]} (ids above 1 ship to an address)</li>
 * <li>"carts": "uid:card id" → {items: [{credit_product_id, numorder}], address}</li>
 * <li>"orders": [{id, uid, card_id, items: [{credit_product_id, product_name, numorder,
 * product_price}], total, fee, note, payment, shipment, address, type, status, status_name,
 * update_date, image, transaction_id}]; status, in the app's codes: N (not paid: waiting for LINE
 * Pay), P (to be paid on delivery or at the shop), C (paid)</li>
 * <li>"linepay": transaction id → {transaction_id, uid, kind: credits|order, amount, currency,
 * status: unpaid|paid, ...}. LINE Pay is billing: its stand-in answers unpaid, and only a test sets
 * a payment paid ({@link #setPaid})</li>
 * </ul>
 */
public class OrderRoutes {

    public static void register(StandInServer s) {
        s.route("clientjson/getCredits", (call, user) -> getCredits(s, call, user));
        s.route("clientjson/getCreditsPrices", (call, user) -> getCreditsPrices(s, call, user));
        s.route("clientjson/purchaseCredits", (call, user) -> purchaseCredits(s, call, user));
        s.route("clientjson/redeemOtp", (call, user) -> redeemOtp(s, call, user));
        s.route("clientjson/unsubscribeCard", (call, user) -> unsubscribeCard(s, call, user));
        s.route("api/helpdesk/postmsg", (call, user) -> postMessage(s, call, user));
        s.route("client/getmsgimg/", call -> messageImage(s, call));
        s.route("clientjson/getCart", (call, user) -> getCart(s, call, user));
        s.route("clientjson/addCartItem", (call, user) -> addCartItem(s, call, user));
        s.route("clientjson/setCartItem", (call, user) -> setCartItem(s, call, user));
        s.route("clientjson/clearCart", (call, user) -> clearCart(s, call, user));
        s.route("clientjson/placeOrder", (call, user) -> placeOrder(s, call, user));
        s.route("clientjson/getOrderHistory", (call, user) -> getOrderHistory(s, call, user));
        s.route("clientjson/getOrder", (call, user) -> getOrder(s, call, user));
        s.route("clientjson/reorder", (call, user) -> reorder(s, call, user));
        s.route("clientjson/reserveOrderLinePay", (call, user) -> reserveOrderLinePay(s, call, user));
        s.route("clientjson/confirmOrderLinePay", (call, user) -> confirmOrderLinePay(s, call, user));
        s.route("linepay/pay", call -> linePayPage(s, call));
        s.route("linepay/return", call -> "<html><body><p>Back to the shop.</p></body></html>");
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers.

    static String uid(JsonObject user) {
        return user.get("uid").getAsString();
    }

    /** Whether the user holds the card. */
    static boolean isMember(JsonObject user, String cardId) {
        return user.has("cards") && user.getAsJsonArray("cards").contains(new JsonPrimitive(cardId));
    }

    private static JsonObject fail(String msg, int code) {
        JsonObject reply = StandInServer.reply(false, msg, null);
        reply.addProperty("code", code);
        return reply;
    }

    private static JsonObject notMember() {
        return fail("You are not member of this card.", 252);
    }

    /** The card's credits (an empty list when it has none). */
    private static JsonArray credits(StandInServer s, String cardId) {
        JsonObject credits = entity(s, "credits");
        return credits.has(cardId) ? credits.getAsJsonArray(cardId) : new JsonArray();
    }

    /** The card's credit cdid, or null. */
    private static JsonObject credit(StandInServer s, String cardId, String cdid) {
        for (JsonElement element : credits(s, cardId)) {
            if (element.getAsJsonObject().get("cdid").getAsString().equals(cdid)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The packages of the card's credit cdid (an empty list when it has none). */
    private static JsonArray prices(StandInServer s, String cardId, String cdid) {
        JsonObject prices = entity(s, "credit_prices");
        if (!prices.has(cardId) || !prices.getAsJsonObject(cardId).has(cdid)) {
            return new JsonArray();
        }
        return prices.getAsJsonObject(cardId).getAsJsonArray(cdid);
    }

    /** The user's balance of the credit: the sum of the user's transactions on it. */
    static double balance(StandInServer s, String uid, String cardId, String cdid) {
        double sum = 0;
        for (JsonElement element : list(s, "credit_transactions")) {
            JsonObject transaction = element.getAsJsonObject();
            if (uid.equals(transaction.get("uid").getAsString()) && cardId.equals(transaction.get("card_id").getAsString())
                    && cdid.equals(transaction.get("cdid").getAsString())) {
                sum += transaction.get("amount").getAsDouble();
            }
        }
        return sum;
    }

    /** Adds a transaction (amount negative when credit is used); returns its id. */
    static String addTransaction(StandInServer s, String uid, String cardId, String cdid, String name, double amount) {
        JsonArray transactions = list(s, "credit_transactions");
        String id = "CT" + cardId.substring(2) + "-" + String.format("%04d", transactions.size() + 1);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("uid", uid);
        transaction.addProperty("card_id", cardId);
        transaction.addProperty("cdid", cdid);
        transaction.addProperty("transaction_id", id);
        transaction.addProperty("name", name);
        transaction.addProperty("amount", amount);
        transaction.addProperty("at", now());
        transactions.add(transaction);
        return id;
    }

    // ---------------------------------------------------------------------------------------------
    // Credits.

    /** The credits of the card with the user's balance in each (code 252: not a member). */
    private static Object getCredits(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "cardid"));
        if (!isMember(user, cardId)) {
            return notMember();
        }
        JsonArray found = new JsonArray();
        for (JsonElement element : credits(s, cardId)) {
            JsonObject def = element.getAsJsonObject();
            String cdid = def.get("cdid").getAsString();
            JsonObject credit = new JsonObject();
            credit.addProperty("cdid", cdid);
            credit.add("credit_name", def.get("credit_name"));
            credit.add("credit_unit", def.get("credit_unit"));
            credit.addProperty("amount", balance(s, uid(user), cardId, cdid));
            found.add(credit);
        }
        JsonObject reply = StandInServer.reply(true, "", found);
        reply.addProperty("code", 200);
        return reply;
    }

    /** The packages of the credit that can be bought. */
    private static Object getCreditsPrices(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "cardid"));
        if (!isMember(user, cardId)) {
            return notMember();
        }
        JsonObject credit = credit(s, cardId, call.param("cdid"));
        if (credit == null) {
            return StandInServer.reply(false, "This card has no such credit", null);
        }
        JsonArray prices = new JsonArray();
        for (JsonElement element : prices(s, cardId, call.param("cdid"))) {
            JsonObject price = element.getAsJsonObject().deepCopy();
            price.addProperty("canbuy", credit.get("canbuy").getAsBoolean() && price.get("canbuy").getAsBoolean());
            prices.add(price);
        }
        return StandInServer.reply(true, "", prices);
    }

    /**
     * Opens a LINE Pay payment for a credit package: data {transaction_id, url}. The credits come
     * only when the payment is paid.
     */
    private static Object purchaseCredits(StandInServer s, StandInServer.Call call, JsonObject user) {
        String priceId = required(call, "price_id");
        JsonObject allPrices = entity(s, "credit_prices");
        for (String cardId : allPrices.keySet()) {
            for (String cdid : allPrices.getAsJsonObject(cardId).keySet()) {
                JsonObject credit = credit(s, cardId, cdid);
                for (JsonElement element : allPrices.getAsJsonObject(cardId).getAsJsonArray(cdid)) {
                    JsonObject price = element.getAsJsonObject();
                    if (!priceId.equals(price.get("id").getAsString())) {
                        continue;
                    }
                    if (!isMember(user, cardId)) {
                        return notMember();
                    }
                    if (!credit.get("canbuy").getAsBoolean() || !price.get("canbuy").getAsBoolean()
                            || !price.get("usingline").getAsBoolean()) {
                        return StandInServer.reply(false, "This package can't be bought with LINE Pay", null);
                    }
                    JsonObject payment = newLinePay(s, user, "credits", price.get("price").getAsDouble(),
                            price.get("currency").getAsString());
                    payment.addProperty("card_id", cardId);
                    payment.addProperty("cdid", cdid);
                    payment.addProperty("name", price.get("name").getAsString());
                    payment.addProperty("credit_value", price.get("credit_value").getAsDouble());
                    return StandInServer.reply(true, "", linePayData(s, payment));
                }
            }
        }
        return StandInServer.reply(false, "No such package", null);
    }

    // ---------------------------------------------------------------------------------------------
    // Card codes.

    /** Redeems a card's one-time code for the level it was made for. */
    private static Object redeemOtp(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "cardid"));
        if (!isMember(user, cardId)) {
            return notMember();
        }
        JsonObject codes = entity(s, "otp");
        JsonObject code = codes.has(cardId) && codes.getAsJsonObject(cardId).has(required(call, "otp"))
                ? codes.getAsJsonObject(cardId).getAsJsonObject(call.param("otp")) : null;
        if (code == null || !code.get("level").getAsString().equals(call.param("level"))) {
            return StandInServer.reply(false, "Invalid code", null);
        }
        if (!code.get("used_by").isJsonNull()) {
            return StandInServer.reply(false, "This code was already used", null);
        }
        code.addProperty("used_by", uid(user));
        if (!user.has("levels")) {
            user.add("levels", new JsonObject());
        }
        user.getAsJsonObject("levels").addProperty(cardId, call.param("level"));
        JsonObject data = new JsonObject();
        data.addProperty("card_id", cardId);
        data.addProperty("level", call.param("level"));
        return StandInServer.reply(true, "Your member level is now " + call.param("level"), data);
    }

    /** The user leaves the card. */
    private static Object unsubscribeCard(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "cardid"));
        if (!isMember(user, cardId)) {
            return notMember();
        }
        user.getAsJsonArray("cards").remove(new JsonPrimitive(cardId));
        return StandInServer.reply(true, "The card was removed", null);
    }

    // ---------------------------------------------------------------------------------------------
    // Help desk.

    /** Posts the user's message (text and/or an image file) to the card's help desk. */
    private static Object postMessage(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        String msg = call.param("msg") == null ? "" : call.param("msg");
        boolean image = call.files.containsKey("image");
        if (msg.isEmpty() && !image) {
            return StandInServer.reply(false, "Nothing to send", null);
        }
        JsonObject messages = entity(s, "messages");
        if (!messages.has(cardId)) {
            messages.add(cardId, new JsonArray());
        }
        JsonArray thread = messages.getAsJsonArray(cardId);
        String id = "M" + cardId.substring(2) + "-" + String.format("%04d", thread.size() + 1);
        long timestamp = now();
        for (JsonElement element : thread) {
            timestamp = Math.max(timestamp, element.getAsJsonObject().get("timestamp").getAsLong() + 1);
        }
        JsonObject message = new JsonObject();
        message.addProperty("msg_id", id);
        message.addProperty("uid", uid(user));
        message.addProperty("timestamp", timestamp);
        message.addProperty("msg", msg);
        message.addProperty("image", image ? "client/getmsgimg/" + id : "");
        if (image) {
            message.addProperty("image_file", Base64.getEncoder().encodeToString(call.files.get("image")));
        }
        message.addProperty("user_type", "C");
        message.addProperty("username", user.has("name") ? user.get("name").getAsString() : "");
        thread.add(message);
        JsonObject data = new JsonObject();
        data.addProperty("msg_id", id);
        data.addProperty("timestamp", timestamp);
        return StandInServer.reply(true, "Success", data);
    }

    /** The image posted with a help-desk message ("client/getmsgimg/<msg_id>"); null (404) for another id. */
    private static Object messageImage(StandInServer s, StandInServer.Call call) {
        String id = call.path.substring("client/getmsgimg/".length());
        for (Map.Entry<String, JsonElement> thread : entity(s, "messages").entrySet()) {
            for (JsonElement element : thread.getValue().getAsJsonArray()) {
                JsonObject message = element.getAsJsonObject();
                if (message.get("msg_id").getAsString().equals(id) && message.has("image_file")) {
                    return Base64.getDecoder().decode(message.get("image_file").getAsString());
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Cart and orders.

    private static String cartKey(JsonObject user, String cardId) {
        return uid(user) + ":" + cardId;
    }

    private static JsonObject cart(StandInServer s, JsonObject user, String cardId) {
        JsonObject carts = entity(s, "carts");
        String key = cartKey(user, cardId);
        if (!carts.has(key)) {
            JsonObject cart = new JsonObject();
            cart.add("items", new JsonArray());
            cart.addProperty("address", "");
            carts.add(key, cart);
        }
        return carts.getAsJsonObject(key);
    }

    /** The card shop's product, or null. */
    private static JsonObject product(StandInServer s, String cardId, String productId) {
        JsonObject shop = entity(s, "shop");
        if (!shop.has(cardId) || productId == null) {
            return null;
        }
        for (JsonElement element : shop.getAsJsonObject(cardId).getAsJsonArray("products")) {
            if (productId.equals(element.getAsJsonObject().get("credit_product_id").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject checkout(StandInServer s, String cardId) {
        JsonObject checkout = entity(s, "checkout");
        if (checkout.has(cardId)) {
            return checkout.getAsJsonObject(cardId);
        }
        JsonObject none = new JsonObject();
        none.add("payment_methods", new JsonArray());
        none.add("shipment_methods", new JsonArray());
        return none;
    }

    /** The active method with the id among the methods, or null. */
    private static JsonObject method(JsonArray methods, String id) {
        for (JsonElement element : methods) {
            JsonObject method = element.getAsJsonObject();
            if (method.get("id").getAsString().equals(id) && method.get("isActive").getAsBoolean()) {
                return method;
            }
        }
        return null;
    }

    /** The cart as the app reads it: its lines (the products with numorder), total and methods. */
    private static JsonObject cartReply(StandInServer s, JsonObject user, String cardId) {
        JsonObject cart = cart(s, user, cardId);
        JsonArray items = new JsonArray();
        double total = 0;
        for (JsonElement element : cart.getAsJsonArray("items")) {
            JsonObject line = element.getAsJsonObject();
            JsonObject product = product(s, cardId, line.get("credit_product_id").getAsString());
            if (product == null) {
                continue;
            }
            JsonObject item = product.deepCopy();
            item.addProperty("numorder", line.get("numorder").getAsInt());
            items.add(item);
            total += product.get("product_price").getAsDouble() * line.get("numorder").getAsInt();
        }
        JsonObject shop = entity(s, "shop").has(cardId) ? entity(s, "shop").getAsJsonObject(cardId) : new JsonObject();
        String currency = shop.has("currency") ? shop.get("currency").getAsString() : "";
        JsonObject checkout = checkout(s, cardId);
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", total);
        data.addProperty("currency", currency);
        data.addProperty("unit", currency);
        data.add("payment_methods", checkout.getAsJsonArray("payment_methods").deepCopy());
        data.add("shipment_methods", checkout.getAsJsonArray("shipment_methods").deepCopy());
        data.add("address", cart.get("address"));
        return StandInServer.reply(true, "", data);
    }

    private static Object getCart(StandInServer s, StandInServer.Call call, JsonObject user) {
        return cartReply(s, user, SessionRoutes.cardKey(required(call, "cardid")));
    }

    /** Adds number pieces (may be negative; a line keeps at least one) of the product to the cart. */
    private static Object addCartItem(StandInServer s, StandInServer.Call call, JsonObject user) {
        return changeCart(s, call, user, true);
    }

    /** Sets the line of the product to number pieces (0 takes it out of the cart). */
    private static Object setCartItem(StandInServer s, StandInServer.Call call, JsonObject user) {
        return changeCart(s, call, user, false);
    }

    private static Object changeCart(StandInServer s, StandInServer.Call call, JsonObject user, boolean add) {
        String cardId = SessionRoutes.cardKey(required(call, "cardid"));
        String productId = required(call, "productid");
        int number = Integer.parseInt(required(call, "number"));
        JsonObject product = product(s, cardId, productId);
        if (product == null) {
            return StandInServer.reply(false, "No such product", null);
        }
        JsonArray items = cart(s, user, cardId).getAsJsonArray("items");
        JsonObject line = null;
        for (JsonElement element : items) {
            if (productId.equals(element.getAsJsonObject().get("credit_product_id").getAsString())) {
                line = element.getAsJsonObject();
            }
        }
        int current = line == null ? 0 : line.get("numorder").getAsInt();
        int wanted = add ? Math.max(current + number, Math.min(current, 1)) : Math.max(number, 0);
        if (wanted > current && !product.get("canbuy").getAsBoolean()) {
            return StandInServer.reply(false, product.get("product_name").getAsString() + " can't be bought", null);
        }
        if (wanted == 0) {
            if (line != null) {
                items.remove(line);
            }
        } else if (line == null) {
            line = new JsonObject();
            line.addProperty("credit_product_id", productId);
            line.addProperty("numorder", wanted);
            items.add(line);
        } else {
            line.addProperty("numorder", wanted);
        }
        return cartReply(s, user, cardId);
    }

    private static Object clearCart(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "cardid"));
        cart(s, user, cardId).add("items", new JsonArray());
        return cartReply(s, user, cardId);
    }

    /**
     * Places the cart as an order with the note, payment and shipment method and address. Paid with
     * credits, the credit is used at once (data type "credit" and transaction_id); paid with LINE
     * Pay, the order waits for the payment and the cart stays until it is paid (type "linepay");
     * otherwise the order waits to be paid on delivery or at the shop (type "cash"). data.id is the
     * order's id.
     */
    private static Object placeOrder(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "cardid"));
        JsonObject cart = cart(s, user, cardId);
        JsonObject placed = cartReply(s, user, cardId).getAsJsonObject("data");
        JsonArray items = placed.getAsJsonArray("items");
        if (items.size() == 0) {
            return StandInServer.reply(false, "Your cart is empty", null);
        }
        JsonObject checkout = checkout(s, cardId);
        JsonObject payment = method(checkout.getAsJsonArray("payment_methods"), String.valueOf(call.param("payment")));
        if (payment == null) {
            return StandInServer.reply(false, "Choose a payment method", null);
        }
        JsonObject shipment = method(checkout.getAsJsonArray("shipment_methods"), String.valueOf(call.param("shipment")));
        if (shipment == null) {
            return StandInServer.reply(false, "Choose a shipment method", null);
        }
        String address = call.param("address") == null ? "" : call.param("address").trim();
        if (shipment.get("id").getAsInt() > 1 && address.isEmpty()) {
            return StandInServer.reply(false, "Enter the delivery address", null);
        }
        double fee = shipment.get("fee").getAsDouble();
        double total = placed.get("total").getAsDouble() + fee;
        JsonArray orders = list(s, "orders");
        String id = "O" + cardId.substring(2) + "-" + String.format("%04d", orders.size() + 1);
        String type = payment.has("type") ? payment.get("type").getAsString() : "cash";
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("uid", uid(user));
        order.addProperty("card_id", cardId);
        JsonArray lines = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            JsonObject line = new JsonObject();
            line.add("credit_product_id", item.get("credit_product_id"));
            line.add("product_name", item.get("product_name"));
            line.add("numorder", item.get("numorder"));
            line.add("product_price", item.get("product_price"));
            lines.add(line);
        }
        order.add("items", lines);
        order.addProperty("total", total);
        order.addProperty("fee", fee);
        order.addProperty("note", call.param("note") == null ? "" : call.param("note"));
        order.add("payment", payment.get("id"));
        order.add("shipment", shipment.get("id"));
        order.addProperty("address", address);
        order.addProperty("type", type);
        order.addProperty("update_date", now());
        order.add("image", items.get(0).getAsJsonObject().get("image"));
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("type", type);
        if (type.equals("credit")) {
            String cdid = payment.get("cdid").getAsString();
            JsonObject credit = credit(s, cardId, cdid);
            if (credit == null || balance(s, uid(user), cardId, cdid) < total) {
                return StandInServer.reply(false, "Not enough " + (credit == null ? "credit" : credit.get("credit_name").getAsString()), null);
            }
            String transaction = addTransaction(s, uid(user), cardId, cdid, "Order " + id, -total);
            order.addProperty("transaction_id", transaction);
            data.addProperty("transaction_id", transaction);
            setStatus(order, "C");
        } else if (type.equals("linepay")) {
            setStatus(order, "N");
        } else {
            setStatus(order, "P");
        }
        orders.add(order);
        if (!address.isEmpty()) {
            cart.addProperty("address", address);
        }
        if (!type.equals("linepay")) {
            cart.add("items", new JsonArray());
        }
        return StandInServer.reply(true, type.equals("credit") ? "Used credits successfully." : "Your order " + id + " was placed", data);
    }

    private static void setStatus(JsonObject order, String status) {
        order.addProperty("status", status);
        order.addProperty("status_name", status.equals("N") ? "Waiting for payment" : status.equals("C") ? "Paid" : "Pending");
        order.addProperty("update_date", now());
    }

    /** The user's order of the given id, or null. */
    private static JsonObject order(StandInServer s, JsonObject user, String orderId) {
        for (JsonElement element : list(s, "orders")) {
            JsonObject order = element.getAsJsonObject();
            if (order.get("id").getAsString().equals(orderId) && order.get("uid").getAsString().equals(uid(user))) {
                return order;
            }
        }
        return null;
    }

    /** The user's orders in the card's shop, newest first. */
    private static Object getOrderHistory(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "cardid"));
        JsonArray found = new JsonArray();
        JsonArray orders = list(s, "orders");
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject order = orders.get(i).getAsJsonObject();
            if (order.get("card_id").getAsString().equals(cardId) && order.get("uid").getAsString().equals(uid(user))) {
                JsonObject row = new JsonObject();
                row.add("id", order.get("id"));
                row.add("update_date", order.get("update_date"));
                row.add("status", order.get("status"));
                row.add("status_name", order.get("status_name"));
                row.add("image", order.get("image"));
                found.add(row);
            }
        }
        return StandInServer.reply(true, "", found);
    }

    /** One of the user's orders: its id, status_name, lines, total, fee, address and note. */
    private static Object getOrder(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonObject order = order(s, user, required(call, "orderid"));
        if (order == null) {
            return StandInServer.reply(false, "No such order", null);
        }
        JsonObject data = order.deepCopy();
        data.remove("uid");
        data.remove("status"); // the reply's own status; the order's is told by status_name
        JsonObject shop = entity(s, "shop").has(order.get("card_id").getAsString())
                ? entity(s, "shop").getAsJsonObject(order.get("card_id").getAsString()) : new JsonObject();
        data.addProperty("currency", shop.has("currency") ? shop.get("currency").getAsString() : "");
        return StandInServer.reply(true, "", data);
    }

    /**
     * Puts the order's products back into the user's cart of the card (products that can no longer
     * be bought are left out): data {status, id, msg} as the app's CartUpdateResponse.
     */
    private static Object reorder(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonObject order = order(s, user, required(call, "orderid"));
        if (order == null) {
            return StandInServer.reply(false, "No such order", null);
        }
        String cardId = order.get("card_id").getAsString();
        JsonArray items = cart(s, user, cardId).getAsJsonArray("items");
        int added = 0;
        for (JsonElement element : order.getAsJsonArray("items")) {
            JsonObject line = element.getAsJsonObject();
            String productId = line.get("credit_product_id").getAsString();
            JsonObject product = product(s, cardId, productId);
            if (product == null || !product.get("canbuy").getAsBoolean()) {
                continue;
            }
            JsonObject existing = null;
            for (JsonElement item : items) {
                if (productId.equals(item.getAsJsonObject().get("credit_product_id").getAsString())) {
                    existing = item.getAsJsonObject();
                }
            }
            if (existing == null) {
                existing = new JsonObject();
                existing.addProperty("credit_product_id", productId);
                existing.addProperty("numorder", 0);
                items.add(existing);
            }
            existing.addProperty("numorder", existing.get("numorder").getAsInt() + line.get("numorder").getAsInt());
            added++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", added > 0);
        data.add("id", order.get("id"));
        data.addProperty("msg", added > 0 ? "The order's products are in your cart" : "None of the order's products can be bought now");
        return StandInServer.reply(added > 0, data.get("msg").getAsString(), data);
    }

    /** Opens the LINE Pay payment of an order that waits for it: data is the payment page's URL. */
    private static Object reserveOrderLinePay(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonObject order = order(s, user, required(call, "orderid"));
        if (order == null || !order.get("status").getAsString().equals("N")) {
            return StandInServer.reply(false, "No order waits for a LINE Pay payment", null);
        }
        if (call.param("address") != null && !call.param("address").isEmpty()) {
            order.addProperty("address", call.param("address"));
        }
        JsonObject shop = entity(s, "shop").has(order.get("card_id").getAsString())
                ? entity(s, "shop").getAsJsonObject(order.get("card_id").getAsString()) : new JsonObject();
        JsonObject payment = newLinePay(s, user, "order", order.get("total").getAsDouble(),
                shop.has("currency") ? shop.get("currency").getAsString() : "");
        payment.add("order_id", order.get("id"));
        return StandInServer.reply(true, "", new JsonPrimitive(linePayData(s, payment).get("url").getAsString()));
    }

    /** Whether the LINE Pay payment of the order was paid. */
    private static Object confirmOrderLinePay(StandInServer s, StandInServer.Call call, JsonObject user) {
        JsonObject order = order(s, user, required(call, "orderid"));
        if (order == null) {
            return StandInServer.reply(false, "No such order", null);
        }
        if (order.get("status").getAsString().equals("C")) {
            return StandInServer.reply(true, "Paid", new JsonPrimitive(order.get("id").getAsString()));
        }
        return StandInServer.reply(false, "The payment was not made", null);
    }

    // ---------------------------------------------------------------------------------------------
    // LINE Pay (billing: unpaid unless a test sets it paid).

    private static JsonObject newLinePay(StandInServer s, JsonObject user, String kind, double amount, String currency) {
        JsonObject payments = entity(s, "linepay");
        String id = "LP" + String.format("%06d", payments.size() + 1);
        JsonObject payment = new JsonObject();
        payment.addProperty("transaction_id", id);
        payment.addProperty("uid", uid(user));
        payment.addProperty("kind", kind);
        payment.addProperty("amount", amount);
        payment.addProperty("currency", currency);
        payment.addProperty("status", "unpaid");
        payments.add(id, payment);
        return payment;
    }

    private static JsonObject linePayData(StandInServer s, JsonObject payment) {
        JsonObject data = new JsonObject();
        String id = payment.get("transaction_id").getAsString();
        data.addProperty("transaction_id", id);
        data.addProperty("url", s.baseUrl() + "linepay/pay?payment=" + id);
        return data;
    }

    /** The payment page the app opens: it shows the payment, which stays unpaid. */
    private static Object linePayPage(StandInServer s, StandInServer.Call call) {
        // LINE Pay's own payment page lets the user approve the payment and then redirects back to
        // the shop. This page offers no approval step and no redirect: it only shows the amount
        // and status, and for an order payment it shows a link back.
        JsonObject payments = entity(s, "linepay");
        String id = call.param("payment");
        if (id == null || !payments.has(id)) {
            return "<html><body><h1>LINE Pay</h1><p>No such payment.</p></body></html>";
        }
        JsonObject payment = payments.getAsJsonObject(id);
        return "<html><body><h1>LINE Pay</h1><p>Payment " + id + ": " + payment.get("amount").getAsString() + " "
                + payment.get("currency").getAsString() + "</p><p id=\"status\">" + payment.get("status").getAsString()
                + "</p>" + (payment.has("order_id") ? "<p><a id=\"back\" href=\"" + s.baseUrl() + "linepay/return?order_id="
                + payment.get("order_id").getAsString() + "&transactionId=" + id + "\">Back to the shop</a></p>" : "")
                + "</body></html>";
    }

    /**
     * For tests only: LINE Pay reports the payment paid. A credits payment adds its credits; an
     * order payment marks the order paid.
     */
    public static void setPaid(StandInServer s, String transactionId) {
        JsonObject payment = entity(s, "linepay").getAsJsonObject(transactionId);
        if (payment == null || "paid".equals(payment.get("status").getAsString())) {
            return;
        }
        payment.addProperty("status", "paid");
        if ("credits".equals(payment.get("kind").getAsString())) {
            addTransaction(s, payment.get("uid").getAsString(), payment.get("card_id").getAsString(),
                    payment.get("cdid").getAsString(), payment.get("name").getAsString(),
                    payment.get("credit_value").getAsDouble());
        } else if (payment.has("order_id")) {
            for (JsonElement element : list(s, "orders")) {
                JsonObject order = element.getAsJsonObject();
                if (order.get("id").getAsString().equals(payment.get("order_id").getAsString())) {
                    setStatus(order, "C");
                    JsonObject carts = entity(s, "carts");
                    String key = order.get("uid").getAsString() + ":" + order.get("card_id").getAsString();
                    if (carts.has(key)) {
                        carts.getAsJsonObject(key).add("items", new JsonArray());
                    }
                }
            }
        }
    }
}
