/*
 * Every backend call goes through one private post, which adds token and uuid to a form, sends it
 * with a shared OkHttp client and parses the reply as JSON, giving null on any I/O or parse
 * failure. Replies are then shaped three ways: bundle flattens status, msg and data fields into a
 * Bundle, response wraps them in a Response whose data Gson reads into the asked type, and status
 * alone gives a boolean. The comment uploads build multipart forms but read replies alike;
 * reply-less calls go through send so the main thread never blocks.
 */
package app.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.task.SubscribeCardTask;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's session with its backend: the signed-in account's token, the device's uuid, and the
 * calls made with them. Each call is a synchronous POST of form fields (with "token" and "uuid")
 * to baseUrl + the call's name, answered with JSON {"status", "msg", "data"}. Calls that screens
 * make on the main thread and whose answer they don't read run on a thread of their own.
 */
public class SessionStore {

    /** The premium-SMS number for each subscription price. */
    public static final Map<Integer, String> smsNumbers;

    static {
        // Keyed by price as an int, e.g. smsNumbers.get(20); the map is wrapped read-only, so a
        // later put throws.
        Map<Integer, String> numbers = new HashMap<>();
        numbers.put(10, "4541010");
        numbers.put(20, "4541020");
        numbers.put(30, "4541030");
        numbers.put(50, "4541050");
        numbers.put(99, "4541099");
        smsNumbers = Collections.unmodifiableMap(numbers);
    }

    /**
     * One client for all instances, made on first use by client() and dropped by clearCache; both
     * synchronize on the class so two threads never build two clients.
     */
    private static OkHttpClient client;

    private final Context context;
    private final String baseUrl;
    private final Gson gson = new Gson();
    /** The card the session's card calls (syncRecords) are about. */
    private String cardId;

    /**
     * baseUrl may end with or without a slash; url joins either form.
     */
    public SessionStore(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /** The "token" user data of the first account of the app's type, or null when signed out. */
    public static String getToken(Context context) {
        AccountManager manager = AccountManager.get(context);
        // Only the first account counts; with none the token is null, which post then leaves out
        // of the form rather than sending it empty.
        Account[] accounts = manager.getAccountsByType(context.getResources().getString(R.string.account_type));
        return accounts.length > 0 ? manager.getUserData(accounts[0], "token") : null;
    }

    /** This install's uuid (made once and kept in the default preferences). */
    public static synchronized String getUuid(Context context) {
        // Synchronized so two first calls cannot each make and store a different uuid; apply
        // writes to disk later, but the in-memory preferences hold the value for the next read at
        // once.
        String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * Same value as getToken, as is getSessionCode, so the QR code carries the account token
     * itself.
     */
    public static String getSessionToken(Context context) {
        return getToken(context);
    }

    /** The code the card QR codes carry for the session: the session token. */
    public static String getSessionCode(Context context) {
        return getToken(context);
    }

    public String getToken() {
        return getToken(context);
    }

    public String getUuid() {
        return getUuid(context);
    }

    /** True when the session has no token any more. */
    public boolean isExpired() {
        // Only a missing account token counts; a token the server no longer accepts still reads as
        // not expired.
        return getToken() == null;
    }

    /** Drops the HTTP client and its connections (the next call makes a new one). */
    public static synchronized void clearCache() {
        if (client != null) {
            // Evicting before dropping the reference closes idle sockets now rather than leaving
            // them to the discarded client.
            client.connectionPool().evictAll();
            client = null;
        }
    }

    /** Releases the connections this session holds open; later calls open new ones. */
    public void close() {
        // Reads the shared field once so a concurrent clearCache cannot null it between check and
        // use; unlike clearCache the client is kept for reuse.
        OkHttpClient current = client;
        if (current != null) {
            current.connectionPool().evictAll();
        }
    }

    public void setCardId(String cardId) {
        // Read only by syncRecords; the other calls take the card id as an argument.
        this.cardId = cardId;
    }

    public void setCurrentCard(String cardId) {
        setCardId(cardId);
    }

    private static synchronized OkHttpClient client() {
        // Connect, write and read each allow 60 seconds, so one stalled phase can block the
        // calling thread for up to a minute.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    private String url(String call) {
        // Exactly one slash joins the two, e.g. a base of .../api or .../api/ with login both give
        // .../api/login.
        return baseUrl.endsWith("/") ? baseUrl + call : baseUrl + "/" + call;
    }

    /**
     * POSTs the fields (name, value, name, value...; null values left out) with token and uuid to
     * the call's path; returns the JSON reply, or null when there is none.
     */
    private JsonObject post(String call, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        String token = getToken();
        if (token != null) {
            form.add("token", token);
        }
        // uuid is sent even without a token, so signed-out calls still carry a device id.
        form.add("uuid", getUuid());
        // Fields come in name-value pairs; a trailing name without a value is ignored and a pair
        // with a null value is dropped, so optional arguments pass straight through. Example:
        // keyword null, page "0" sends only page=0 besides token and uuid.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                form.add(fields[i], fields[i + 1]);
            }
        }
        Request request = new Request.Builder().url(url(call)).post(form.build()).build();
        // execute blocks until the reply or a timeout, so post must run off the main thread;
        // try-with-resources closes the response and its body.
        try (okhttp3.Response response = client().newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            // An empty or non-JSON body gives a non-object or throws, and both end as null, the
            // same as no connection.
            JsonElement reply = JsonParser.parseString(body);
            return reply.isJsonObject() ? reply.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            Log.d("mymy SessionStore", call + ": " + e);
            return null;
        }
    }

    private static boolean status(JsonObject reply) {
        // A null reply or a missing or JSON-null status is failure.
        if (reply == null || !reply.has("status") || reply.get("status").isJsonNull()) {
            return false;
        }
        JsonElement status = reply.get("status");
        if (status.isJsonPrimitive() && status.getAsJsonPrimitive().isBoolean()) {
            return status.getAsBoolean();
        }
        // Text and numbers are compared as text: "true" or "ok" in any case and "1" succeed, so a
        // number 1 succeeds but 1.0 or "yes" fail.
        String text = status.getAsString();
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("ok") || text.equals("1");
    }

    private static String msg(JsonObject reply) {
        if (reply == null) {
            // A fixed text for a missing reply gives screens something to show for any failure; a
            // reply without msg gives empty text.
            return "No connection";
        }
        return reply.has("msg") && !reply.get("msg").isJsonNull() ? reply.get("msg").getAsString() : "";
    }

    /** The reply as a Response whose data is parsed as the given type (null when absent). */
    private Response response(JsonObject reply, Type dataType) {
        // Never returns null: with no reply, status is false, msg is the no-connection text and
        // data is left unset.
        Response response = new Response();
        response.status = status(reply);
        response.msg = msg(reply);
        // Gson reads data only when it is present and not null, e.g. a failed call with data null
        // leaves response.data as it was made.
        if (reply != null && reply.has("data") && !reply.get("data").isJsonNull()) {
            response.data = gson.fromJson(reply.get("data"), dataType);
        }
        return response;
    }

    /** Runs the call here off the main thread; on the main thread, on a thread of its own. */
    private static void send(Runnable call) {
        // On the main thread each call gets a new thread, with no queue, so several calls may run
        // at once and end in any order; elsewhere it runs synchronously, and callers get no result
        // either way.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(call).start();
        } else {
            call.run();
        }
    }

    /**
     * The reply as a Bundle: "status", "msg" and each field of an object "data" (numbers as int,
     * long or double, booleans, the rest as text).
     */
    private static Bundle bundle(JsonObject reply) {
        Bundle bundle = new Bundle();
        // status and msg are always set, so readers can check status after any failure too.
        bundle.putBoolean("status", status(reply));
        bundle.putString("msg", msg(reply));
        // Only an object data is flattened; array or text data leaves just status and msg.
        if (reply != null && reply.has("data") && reply.get("data").isJsonObject()) {
            for (Entry<String, JsonElement> field : reply.getAsJsonObject("data").entrySet()) {
                JsonElement value = field.getValue();
                // A JSON null becomes a null String entry, so containsKey is true while the value
                // is null.
                if (value.isJsonNull()) {
                    bundle.putString(field.getKey(), null);
                } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                    bundle.putBoolean(field.getKey(), value.getAsBoolean());
                } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    double number = value.getAsDouble();
                    // Whole numbers within int range become int, larger ones long, the rest
                    // double: 42 is an int, 3000000000 a long, 2.5 a double. Readers need the
                    // matching getter, since Bundle's getInt on a long key gives 0.
                    if (number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE) {
                        bundle.putInt(field.getKey(), (int) number);
                    } else if (number == Math.rint(number)) {
                        bundle.putLong(field.getKey(), value.getAsLong());
                    } else {
                        bundle.putDouble(field.getKey(), number);
                    }
                } else if (value.isJsonPrimitive()) {
                    // Strings and other primitives go in as text, so a quoted "5" stays a String.
                    bundle.putString(field.getKey(), value.getAsString());
                } else {
                    // Nested objects and arrays are stored as their JSON text, e.g. an order's
                    // items array, for the reader to parse.
                    bundle.putString(field.getKey(), value.toString());
                }
            }
        }
        return bundle;
    }

    /** Runs the sign-in task (app.task.LoginTask) with the arguments. */
    public void requestLogin(Bundle arguments, app.task.BundleApiTask<Bundle> task) {
        // The thread pool executor lets the task run beside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, arguments);
    }

    public Bundle login(String username, String password) {
        // Returns status, msg and whatever data fields the server adds, flattened by bundle.
        return bundle(post("login", "username", username, "password", password));
    }

    public Bundle loginFacebook(String accessToken, String facebookId, String appId) {
        return bundle(post("loginFacebook", "access_token", accessToken, "userid", facebookId, "appid", appId));
    }

    /** Signs in with the code the OneID page handed back. */
    public Bundle loginOneId(String code) {
        return bundle(post("loginOneId", "code", code));
    }

    /** Whether this app version must be updated: "status", "msg" and "upgrade". */
    public Bundle checkVersion(String version) {
        // The platform field is always android; the server's answer decides the rest.
        return bundle(post("checkVersion", "version", version, "platform", "android"));
    }

    /**
     * Redeems a point ticket (voucher serial) on the card: "status", "msg" and, when it worked,
     * "card_id" and "new" (the points added).
     */
    public Bundle addPointTicket(String serial, String cardId) {
        return bundle(post("addPointTicket", "serial", serial, "cardid", cardId));
    }

    /**
     * A fresh code for the card's QR code: "status", "msg", "displaycode", "verifycode" and "otp"
     * (a one-time code, empty for cards without one).
     */
    public Bundle getCardCode(String cardId) {
        return bundle(post("getCardCode", "cardid", cardId));
    }

    /**
     * Posts a comment (with an optional image file) on the card; returns the server's message,
     * "Success" when it was posted.
     */
    public String addComment(String cardId, String msg, String imagePath) {
        // Multipart instead of post's plain form so an image file can go along; token and uuid are
        // added the same way, and a null msg goes as empty text.
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String token = getToken();
        if (token != null) {
            form.addFormDataPart("token", token);
        }
        form.addFormDataPart("uuid", getUuid());
        form.addFormDataPart("card_id", cardId);
        form.addFormDataPart("msg", msg == null ? "" : msg);
        if (imagePath != null && !imagePath.isEmpty()) {
            // A null or empty path sends no image part; the file is read while the request is
            // written, so a missing file ends in the catch below.
            File image = new File(imagePath);
            form.addFormDataPart("image", image.getName(), RequestBody.create(MediaType.parse("image/jpg"), image));
        }
        Request request = new Request.Builder().url(url("addComment")).post(form.build()).build();
        try (okhttp3.Response response = client().newCall(request).execute()) {
            JsonElement reply = JsonParser.parseString(response.body() == null ? "" : response.body().string());
            // Only msg comes back, whatever the status, so callers judge success by the text; any
            // failure gives the no-connection text.
            return msg(reply.isJsonObject() ? reply.getAsJsonObject() : null);
        } catch (IOException | RuntimeException e) {
            Log.d("mymy SessionStore", "addComment: " + e);
            return msg(null);
        }
    }

    /**
     * The comments on a card's feed post, oldest first: data is a JsonArray of {id, uid, name,
     * comment, image, created}.
     */
    public Response getPostComments(String cardId, String postId) {
        // A JsonArray type keeps data as raw JSON; callers read each comment's fields themselves.
        return response(post("getPostComments", "card_id", cardId, "pid", postId), JsonArray.class);
    }

    /** Posts a comment (text and/or an image file) on a card's feed post: "status" and "msg". */
    public Bundle addPostComment(String cardId, String postId, String msg, String imagePath) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String token = getToken();
        if (token != null) {
            form.addFormDataPart("token", token);
        }
        form.addFormDataPart("uuid", getUuid());
        // Null ids go as empty text rather than being left out, so every field is always in the
        // form.
        form.addFormDataPart("card_id", cardId == null ? "" : cardId);
        form.addFormDataPart("pid", postId == null ? "" : postId);
        form.addFormDataPart("msg", msg == null ? "" : msg);
        if (imagePath != null && !imagePath.isEmpty()) {
            File image = new File(imagePath);
            form.addFormDataPart("image", image.getName(), RequestBody.create(MediaType.parse("image/jpg"), image));
        }
        Request request = new Request.Builder().url(url("addPostComment")).post(form.build()).build();
        try (okhttp3.Response response = client().newCall(request).execute()) {
            JsonElement reply = JsonParser.parseString(response.body() == null ? "" : response.body().string());
            // Shaped by bundle as for post's callers: a failure gives status false and the
            // no-connection msg.
            return bundle(reply.isJsonObject() ? reply.getAsJsonObject() : null);
        } catch (IOException | RuntimeException e) {
            Log.d("mymy SessionStore", "addPostComment: " + e);
            return bundle(null);
        }
    }

    /** The products (orders) the card's shop sells: data is an ArrayList of Order. */
    public Response getOrders(String cardId) {
        // The TypeToken keeps the element type, so data holds Order objects rather than generic
        // maps.
        return response(post("getOrders", "cardid", cardId), new TypeToken<ArrayList<Order>>() { }.getType());
    }

    /** The card shop's categories: data is a List of ShopCategory. */
    public Response getShopCategories(String cardId) {
        return response(post("getShopCategories", "cardid", cardId), new TypeToken<ArrayList<ShopCategory>>() { }.getType());
    }

    /**
     * One page (page from 0, size products) of the card shop's products for a keyword ("#hot",
     * "#recommended", "#*" or null for all, else words of the name) in a category (null or "-1" for
     * any): data is an ArrayList of Order.
     */
    public Response searchOrders(String cardId, String keyword, String category, int page, int size) {
        // A null keyword or category is dropped by post, so the server gets no such field; page
        // and size go as decimal text.
        return response(post("searchOrders", "cardid", cardId, "keyword", keyword, "category", category,
                "page", String.valueOf(page), "size", String.valueOf(size)), new TypeToken<ArrayList<Order>>() { }.getType());
    }

    /** The words offered while a search is typed in the card's shop: data is an ArrayList of String. */
    public Response getSearchSuggest(String cardId) {
        return response(post("getSearchSuggest", "cardid", cardId), new TypeToken<ArrayList<String>>() { }.getType());
    }

    /** The user's cart in the card's shop: data is a Cart. */
    public Response getCart(String cardId) {
        // A plain class suffices because Cart is not generic; the list calls need a TypeToken.
        return response(post("getCart", "cardid", cardId), com.synera.cards.client.models.Cart.class);
    }

    /** Adds number pieces of the product to the cart (a negative number takes some out): data is the Cart. */
    public Response addCartItem(String cardId, String productId, int number) {
        // number goes as signed decimal text, e.g. -1 to take one piece out.
        return response(post("addCartItem", "cardid", cardId, "productid", productId, "number", String.valueOf(number)),
                com.synera.cards.client.models.Cart.class);
    }

    /** Sets the number of pieces of the product in the cart (0 takes it out): data is the Cart. */
    public Response setCartItem(String cardId, String productId, int number) {
        return response(post("setCartItem", "cardid", cardId, "productid", productId, "number", String.valueOf(number)),
                com.synera.cards.client.models.Cart.class);
    }

    /** Empties the cart: data is the (empty) Cart. */
    public Response clearCart(String cardId) {
        return response(post("clearCart", "cardid", cardId), com.synera.cards.client.models.Cart.class);
    }

    /** Places the cart as an order with the note, payment and shipment method and address: data is a PlacedOrder. */
    public Response placeOrder(String cardId, String note, int paymentId, int shipmentId, String address) {
        // Payment and shipment ids go as decimal text; a null note or address is left out.
        return response(post("placeOrder", "cardid", cardId, "note", note, "payment", String.valueOf(paymentId),
                "shipment", String.valueOf(shipmentId), "address", address), com.synera.cards.client.models.PlacedOrder.class);
    }

    /** The user's orders in the card's shop, newest first: data is an ArrayList of CartOrder. */
    public Response getOrderHistory(String cardId) {
        return response(post("getOrderHistory", "cardid", cardId),
                new TypeToken<ArrayList<com.synera.cards.client.models.CartOrder>>() { }.getType());
    }

    /**
     * One of the user's orders: "status", "msg" and the order's "id", "status_name", "total",
     * "fee", "currency", "address", "note" and "items" (its lines as a JSON array).
     */
    public Bundle getOrder(String orderId) {
        return bundle(post("getOrder", "orderid", orderId));
    }

    /** Puts the order's products back into the cart; status false (with the server's msg) when none could be. */
    public com.synera.cards.client.models.CartUpdateResponse reorder(String orderId) {
        Response reply = response(post("reorder", "orderid", orderId), com.synera.cards.client.models.CartUpdateResponse.class);
        // Missing data or data of another type gives a blank result, so the caller always gets an
        // object to read status and msg from.
        com.synera.cards.client.models.CartUpdateResponse result = reply.data instanceof com.synera.cards.client.models.CartUpdateResponse
                ? (com.synera.cards.client.models.CartUpdateResponse) reply.data : new com.synera.cards.client.models.CartUpdateResponse();
        result.status = reply.status;
        result.msg = reply.msg;
        // The id falls back to the argument, so the result names the order even when the server
        // leaves id out.
        if (result.id == null) {
            result.id = orderId;
        }
        return result;
    }

    /** Reserves the LINE Pay payment of a placed order: data is the payment's URL (a String). */
    public Response reserveOrderLinePay(String orderId, String address) {
        // Gson reads a JSON string data as it is, so the URL arrives unchanged.
        return response(post("reserveOrderLinePay", "orderid", orderId, "address", address), String.class);
    }

    /** Asks whether the LINE Pay payment of a placed order went through (status). */
    public Response confirmOrderLinePay(String orderId) {
        return response(post("confirmOrderLinePay", "orderid", orderId), String.class);
    }

    /** Registers the push token for this session; true when the server took it. */
    public boolean verifyRegistration(String pushToken) {
        // Only the status is read; msg and data are dropped.
        return status(post("verifyRegistration", "regid", pushToken));
    }

    /**
     * The card as the server knows it for the user: data is a JsonObject with "online" (the
     * cards_online row) and, when the user holds the card, "card" (the card row).
     */
    public Response loadCard(String cardId) {
        // Keeping data as a JsonObject lets callers test for "card" with has.
        return response(post("loadCard", "cardid", cardId), JsonObject.class);
    }

    /** The cards the user holds: data is a JsonArray of objects as loadCard's data. */
    public Response getCards() {
        // No fields of its own: only token and uuid are sent.
        return response(post("getCards"), JsonArray.class);
    }

    /** Binds the plastic card with the code to the user's card: "status", "msg". */
    public Bundle bindPlastic(String cardId, String code) {
        return bundle(post("bindPlastic", "cardid", cardId, "code", code));
    }

    /** Redeems a membership serial (a scanned "MT" code): "status", "msg", "card_id". */
    public Bundle redeemSerial(String serial) {
        return bundle(post("redeemSerial", "serial", serial));
    }

    /** The ids of the cards the user holds (empty when none or on failure). */
    public String[] getCardIds() {
        JsonObject reply = post("getCardIds");
        List<String> ids = new ArrayList<>();
        // Each element is read as text, so numeric ids come back as decimal strings; a failed or
        // malformed reply gives an empty array, never null.
        if (status(reply) && reply.has("data") && reply.get("data").isJsonArray()) {
            for (JsonElement id : reply.getAsJsonArray("data")) {
                ids.add(id.getAsString());
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Fetches one page (up to 10) of the session card's records changed since lastUpdate, from the
     * offset on, and stores them in the local card table. Returns the number of records fetched.
     */
    public int syncRecords(String lastUpdate, int offset) {
        // Uses the card set by setCardId; with none set the cardid field is left out.
        JsonObject reply = post("syncRecords", "cardid", cardId, "lastupdate", lastUpdate, "offset", String.valueOf(offset));
        if (!status(reply) || !reply.has("data") || !reply.get("data").isJsonArray()) {
            return 0;
        }
        JsonArray records = reply.getAsJsonArray("data");
        ContentResolver resolver = context.getContentResolver();
        // Each field becomes a column of the same name: booleans as 1 or 0, other primitives as
        // text, nested values as JSON text. Every record is inserted; what happens to one already
        // stored is up to the provider.
        for (JsonElement record : records) {
            ContentValues values = new ContentValues();
            for (Entry<String, JsonElement> field : record.getAsJsonObject().entrySet()) {
                JsonElement value = field.getValue();
                if (value.isJsonNull()) {
                    values.putNull(field.getKey());
                } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                    values.put(field.getKey(), value.getAsBoolean() ? 1 : 0);
                } else if (value.isJsonPrimitive()) {
                    values.put(field.getKey(), value.getAsString());
                } else {
                    values.put(field.getKey(), value.toString());
                }
            }
            resolver.insert(CardProvider.cardsUri, values);
        }
        // The count lets callers page: a full page of 10 means calling again with offset plus 10,
        // fewer means the end.
        return records.size();
    }

    /** Takes the card out of the user's pending subscriptions. */
    public void removeCard(final String id) {
        // Fire-and-forget through send: the reply is ignored and no failure reaches the caller.
        send(new Runnable() {
            public void run() {
                post("removeCard", "id", id);
            }
        });
    }

    /**
     * Subscribes to the online card (the account password confirms a paid one). The Bundle holds
     * "status", "msg" and "action": "subscribed", "consent" (the user must consent first) or "sms"
     * (to be paid by SMS: "sms_number", "confirm_code").
     */
    public Bundle subscribeCard(String cardId, String price, String password) {
        // A null price or password is left out of the form by post.
        return bundle(post("subscribeCard", "cardid", cardId, "price", price, "password", password));
    }

    /** Marks the card subscribed for the user. */
    public void markSubscribed(final String cardId) {
        send(new Runnable() {
            public void run() {
                post("markSubscribed", "cardid", cardId);
            }
        });
    }

    /**
     * Fetches the card's helpdesk messages since lastUpdate and stores them in the local message
     * table (one row per msg_id).
     */
    public void updateHelpdesk(final String cardId, final long lastUpdate) {
        send(new Runnable() {
            public void run() {
                // From the main thread this runs later on a thread of its own, so the table is not
                // yet updated when updateHelpdesk returns.
                JsonObject reply = post("updateHelpdesk", "card_id", cardId, "lastupdate", String.valueOf(lastUpdate));
                if (!status(reply) || !reply.has("data") || !reply.get("data").isJsonArray()) {
                    return;
                }
                ContentResolver resolver = context.getContentResolver();
                for (JsonElement element : reply.getAsJsonArray("data")) {
                    JsonObject message = element.getAsJsonObject();
                    ContentValues values = new ContentValues();
                    values.put("card_id", cardId);
                    values.put("msg_id", message.get("msg_id").getAsString());
                    values.put("msg", message.get("msg").getAsString());
                    values.put("timestamp", message.get("timestamp").getAsLong());
                    // Only image may be missing or null and is then stored as empty text; the
                    // other fields are read as given.
                    values.put("image", message.has("image") && !message.get("image").isJsonNull() ? message.get("image").getAsString() : "");
                    values.put("usertype", message.get("user_type").getAsString());
                    values.put("username", message.get("username").getAsString());
                    // New and updated rows alike get status A.
                    values.put("status", "A");
                    // Update first and insert only when no row matched, so a msg_id fetched again
                    // replaces its row instead of adding a second one.
                    if (resolver.update(CardProvider.msgsUri, values, "msg_id LIKE ?", new String[]{values.getAsString("msg_id")}) < 1) {
                        resolver.insert(CardProvider.msgsUri, values);
                    }
                }
                // One change notice after the whole batch, so observers reload once rather than
                // per row.
                resolver.notifyChange(CardProvider.msgsUri, null);
            }
        });
    }

    /** Drops the coupons kept on the device, so that the coupon lists load them again. */
    public void clearCoupons() {
        ContentResolver resolver = context.getContentResolver();
        // All three coupon tables are emptied; nothing is fetched here, and the lists reload on
        // their next query.
        resolver.delete(CardProvider.couponFeedsUri, null, null);
        resolver.delete(CardProvider.couponFeedsValidUri, null, null);
        resolver.delete(CardProvider.couponFeedsInvalidUri, null, null);
    }

    /** Tells the server the user did the action ("share", ...) on the feed post. */
    public void sendAction(final String feedId, final String action) {
        send(new Runnable() {
            public void run() {
                post("sendAction", "feed_id", feedId, "action", action);
            }
        });
    }

    /**
     * One page (up to 10, newest first) of the card's feed posts created before "to" (0: from the
     * newest); apps names the list (0 feed, 1 notes, 2 coupons). data is a JsonArray of feed rows.
     */
    public Response getFeeds(String cardId, long from, long to, int apps) {
        // from and to go as decimal text; apps picks the list, e.g. 2 for coupons.
        return response(post("getFeeds", "card_id", cardId, "from", String.valueOf(from), "to", String.valueOf(to),
                "apps", String.valueOf(apps)), JsonArray.class);
    }

    /** Likes (or unlikes) the feed post; data is {"like_count", "liked"} as the server now has them. */
    public Response likeFeed(String cardId, String feedId, boolean like) {
        // like goes as "1" or "0"; data reflects the server's count after the change.
        return response(post("likeFeed", "card_id", cardId, "feed_id", feedId, "like", like ? "1" : "0"), JsonObject.class);
    }

    /**
     * One page (up to 10) of the card's coupons received before "to" (0: from the newest), the
     * valid ones (valid 1) or the used and expired ones (2). data is a JsonArray of coupon rows.
     */
    public Response getCoupons(String cardId, long from, long to, int valid) {
        // valid goes as the isvalid field, e.g. 1 for the usable coupons.
        return response(post("getCoupons", "card_id", cardId, "from", String.valueOf(from), "to", String.valueOf(to),
                "isvalid", String.valueOf(valid)), JsonArray.class);
    }

    /** Uses one of the user's coupon (feedId) of the card: "status", "msg", the use's "code" and "use_date". */
    public Bundle useCoupon(String cardId, String feedId) {
        return bundle(post("useCoupon", "card_id", cardId, "feed_id", feedId));
    }

    /**
     * The card's point balance and history, all entries or only those received ("G") or used ("U").
     * data is {"point", "expire_point", "items": [{"tid", "point", "type", "remark", "created"}]}.
     */
    public Response getPointHistory(String cardId, String filter) {
        // A null filter is left out of the form.
        return response(post("getPointHistory", "card_id", cardId, "filter", filter), JsonObject.class);
    }

    /**
     * Spends the card's points on a reward or point product: "status", "msg", and "id" (the
     * transaction) or "addin" (the server needs the holder's ID number and card number first).
     */
    public Bundle redeemPoints(String itemId, String cardId, String idNumber, String cardNumber) {
        // A null ID number or card number is left out, as on a first try before the server asks
        // for them with addin.
        return bundle(post("redeemPoints", "item_id", itemId, "card_id", cardId, "id_number", idNumber,
                "card_number", cardNumber));
    }

    /** Answers a merchant's request to use points (answer "1" accept, "-1" decline); true when taken. */
    public boolean confirmPointUse(String tid, String answer) {
        // answer goes as given; only the reply's status is read.
        return status(post("confirmPointUse", "tid", tid, "answer", answer));
    }

    /** The card's rewards: data is an ArrayList of Rewards. */
    public Response getRewards(String cardId) {
        return response(post("getRewards", "card_id", cardId),
                new TypeToken<ArrayList<com.synera.cards.client.models.Rewards>>() { }.getType());
    }

    /**
     * One page (up to 10) of the store's online cards from the offset (-1: the top cards), the
     * featured ones or all, those whose name holds the keyword: data is an ArrayList of OnlineCard.
     */
    public Response getOnlineCards(int offset, String keyword, String filter, boolean featured) {
        // offset goes as decimal text and featured as 1 or 0; a null keyword or filter is dropped.
        return response(post("getOnlineCards", "offset", String.valueOf(offset), "keyword", keyword, "filter", filter,
                "featured", featured ? "1" : "0"), new TypeToken<ArrayList<com.synera.cards.client.models.OnlineCard>>() { }.getType());
    }

    /**
     * One page (up to 10) of the branches carrying the tags from the offset, those whose name or
     * address holds the keyword: data is an ArrayList of Branch.
     */
    public Response getBranches(int offset, String keyword, String tags) {
        // A null keyword or tags is dropped; offset goes as decimal text.
        return response(post("getBranches", "offset", String.valueOf(offset), "keyword", keyword, "tags", tags),
                new TypeToken<ArrayList<com.synera.cards.client.models.Branch>>() { }.getType());
    }

    /**
     * Reports the payment of id as pending, fire-and-forget through send; the calls below differ
     * from it only in the call name.
     */
    public void setPaymentPending(final String id) {
        send(new Runnable() {
            public void run() {
                post("setPaymentPending", "id", id);
            }
        });
    }

    public void setPaymentSucceeded(final String id) {
        send(new Runnable() {
            public void run() {
                post("setPaymentSucceeded", "id", id);
            }
        });
    }

    public void setPaymentFailed(final String id) {
        send(new Runnable() {
            public void run() {
                post("setPaymentFailed", "id", id);
            }
        });
    }

    public void markFailed(final String id) {
        send(new Runnable() {
            public void run() {
                post("markFailed", "id", id);
            }
        });
    }

    /** Reports that the card's purchase SMS reply arrived. */
    public void savePurchasedCard(final String cardId) {
        send(new Runnable() {
            public void run() {
                post("savePurchasedCard", "cardid", cardId);
            }
        });
    }

    /**
     * Sends the purchase SMS (message to sendTo) for the card at the tariff, then waits for the
     * reply (callback.watingSMS).
     */
    public void sendSms(SubscribeCardTask.StoreCallbacks callback, String id, String tariff, String sendTo, String message) {
        try {
            // Sending needs the SMS permission; without it the SecurityException ends the progress
            // and no wait begins. With no sent or delivery intents, watingSMS follows as soon as
            // the message is handed to the system.
            SmsManager.getDefault().sendTextMessage(sendTo, null, message, null, null);
        } catch (SecurityException e) {
            Log.d("mymy SessionStore", "sendSms: " + e);
            callback.dismisProgress();
            return;
        }
        callback.watingSMS(id, tariff, message);
    }

    /**
     * Asks the server to start a carrier-billing payment for the phone number; when it takes the
     * request the callback waits for the confirming SMS (watingSMS), otherwise the progress ends.
     */
    public void submitPayment(final SubscribeCardTask.StoreCallbacks callback, final String serviceId, final String partnerCode,
                              final String purchaseDesc, final String phoneNumber) {
        // The handler is made here so the callback runs on the main thread after the blocking post
        // has finished on the new thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final JsonObject reply = post("submitPayment", "service_id", serviceId, "partner_code", partnerCode,
                        "desc", purchaseDesc, "phone", phoneNumber);
                main.post(new Runnable() {
                    public void run() {
                        // A null reply takes the failure branch and shows the no-connection text.
                        if (status(reply)) {
                            callback.watingSMS(serviceId, partnerCode, purchaseDesc);
                        } else {
                            callback.dismisProgress();
                            AppUtils.showMessage(msg(reply), context);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Uses credit as a scanned code says ("UD:9<card>:<cdid>:<amount>:<label>"): "status", "msg",
     * "code" (200 when the credit was used at once) and "transaction_id".
     */
    public Bundle useCredit(String code) {
        return bundle(post("useCredit", "code", code));
    }

    /** One credit the user holds on the card, with its history: data is a CreditHistory. */
    public Response getCreditHistory(String cardId, String cdid) {
        return response(post("getCreditHistory", "cardid", cardId, "cdid", cdid),
                com.synera.cards.client.models.CreditHistory.class);
    }

    /**
     * The credits the user holds on the card, with the reply's code (252: not a member of the card;
     * 123: no connection).
     */
    public com.synera.cards.client.models.CreditResponse getCredits(String cardId) {
        JsonObject reply = post("getCredits", "cardid", cardId);
        // The whole reply, not only data, is read into CreditResponse; status and msg then follow
        // the shared rules, and a missing reply gets code 123 so callers can tell no connection
        // from a refusal such as 252.
        com.synera.cards.client.models.CreditResponse response = reply == null
                ? new com.synera.cards.client.models.CreditResponse()
                : gson.fromJson(reply, com.synera.cards.client.models.CreditResponse.class);
        response.status = status(reply);
        response.msg = msg(reply);
        if (reply == null) {
            response.code = 123;
        }
        return response;
    }

    /** The packages of the card's credit cdid that can be bought. */
    public com.synera.cards.client.models.CreditsPriceResponse getCreditsPrices(String cardId, String cdid) {
        // status and msg come from response's shared rules and are copied over with the data.
        Response reply = response(post("getCreditsPrices", "cardid", cardId, "cdid", cdid),
                new TypeToken<ArrayList<com.synera.cards.client.models.CreditsPrice>>() { }.getType());
        com.synera.cards.client.models.CreditsPriceResponse response = new com.synera.cards.client.models.CreditsPriceResponse();
        response.status = reply.status;
        response.msg = reply.msg;
        // The cast matches the ArrayList of CreditsPrice token that data was parsed with whenever
        // the reply carried data.
        response.data = (List<com.synera.cards.client.models.CreditsPrice>) reply.data;
        return response;
    }

    /**
     * Opens a LINE Pay payment for the credit package: "status", "msg", "transaction_id" and "url"
     * (the payment page).
     */
    public Bundle purchaseCredits(String priceId) {
        return bundle(post("purchaseCredits", "price_id", priceId));
    }

    /** Redeems the card's one-time code for the level it was made for: "status", "msg". */
    public Bundle redeemOtp(String cardId, String otp, String level) {
        return bundle(post("redeemOtp", "cardid", cardId, "otp", otp, "level", level));
    }

    /** The user leaves the card: "status", "msg". */
    public Bundle unsubscribeCard(String cardId) {
        return bundle(post("unsubscribeCard", "cardid", cardId));
    }

    /** The news of the user's cards: data is an ArrayList of News. */
    public Response getNews() {
        // Only token and uuid are sent; data holds the News objects.
        return response(post("getNews"), new TypeToken<ArrayList<com.synera.cards.client.models.News>>() { }.getType());
    }
}
