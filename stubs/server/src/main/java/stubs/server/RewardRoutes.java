package stubs.server;

import static stubs.server.StandInServer.entity;
import static stubs.server.StandInServer.list;
import static stubs.server.StandInServer.required;
import static stubs.server.StandInServer.now;
import static stubs.server.StandInServer.placeholderPng;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The comments on a card's feed posts (the app's comment screen, SessionStore.getPostComments and
 * addPostComment, POSTs below "clientjson/") and the images of the try-on and of comments. (The
 * rewards list and redeeming are FeedRoutes' getRewards and redeemPoints.)
 *
 * <p>State used besides the shared "users", "cards" and "shop" (see SessionRoutes) and "feeds"
 * (see FeedRoutes):
 * <ul>
 * <li>"comments": [{id, uid, card_id, msg, image, created}] as SessionRoutes keeps them; a comment
 * on a post also has "feed_id", and the post's "comment_count" counts them</li>
 * <li>a try-on product of "shop" has "hasTry": true, "image_try" (client/gettryimg/&lt;product
 * id&gt;/full) and "image_logo" (client/getbrandimg/&lt;bare card id&gt;)</li>
 * </ul>
 */
public class RewardRoutes {

    public static void register(StandInServer s) {
        s.route("clientjson/getPostComments", (call, user) -> getPostComments(s, call));
        s.route("clientjson/addPostComment", (call, user) -> addPostComment(s, call, user));
        s.route("client/getcommentimg/", call -> commentImage(s, call));
        s.route("client/gettryimg/", call -> tryImage(s, call));
        s.route("client/getbrandimg/", call -> brandImage(s, call));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers.

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** The segment of the path after the route's prefix, up to the next "/". */
    private static String segment(StandInServer.Call call, String prefix) {
        String rest = call.path.substring(call.path.indexOf(prefix) + prefix.length());
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    private static boolean holds(JsonObject user, String cardId) {
        return user.has("cards") && user.getAsJsonArray("cards").contains(new JsonPrimitive(cardId));
    }

    /** The card's feed post, or null. */
    private static JsonObject post(StandInServer s, String cardId, String feedId) {
        JsonObject feeds = entity(s, "feeds");
        if (!feeds.has(cardId)) {
            return null;
        }
        for (JsonElement element : feeds.getAsJsonArray(cardId)) {
            if (feedId.equals(text(element.getAsJsonObject(), "feed_id"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Comments on feed posts.

    /** The post's comments, oldest first, each with its writer's name. */
    private static Object getPostComments(StandInServer s, StandInServer.Call call) {
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        String feedId = required(call, "pid");
        if (post(s, cardId, feedId) == null) {
            return StandInServer.reply(false, "No such post", null);
        }
        JsonObject users = entity(s, "users");
        JsonArray comments = new JsonArray();
        for (JsonElement element : list(s, "comments")) {
            JsonObject comment = element.getAsJsonObject();
            if (!feedId.equals(text(comment, "feed_id")) || !cardId.equals(text(comment, "card_id"))) {
                continue;
            }
            String uid = text(comment, "uid");
            JsonObject row = new JsonObject();
            row.addProperty("id", text(comment, "id"));
            row.addProperty("uid", uid);
            row.addProperty("name", users.has(uid) ? text(users.getAsJsonObject(uid), "name") : "");
            row.addProperty("comment", text(comment, "msg"));
            row.addProperty("image", text(comment, "image"));
            row.addProperty("created", comment.get("created").getAsLong());
            comments.add(row);
        }
        return StandInServer.reply(true, "", comments);
    }

    /**
     * Keeps a comment (text, an image file or both) of a card member on one of the card's posts
     * and counts it on the post.
     */
    private static Object addPostComment(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        String feedId = required(call, "pid");
        String msg = call.param("msg") == null ? "" : call.param("msg").trim();
        boolean image = call.files.containsKey("image") && call.files.get("image").length > 0;
        if (msg.isEmpty() && !image) {
            return StandInServer.reply(false, "Empty comment", null);
        }
        if (!holds(user, cardId)) {
            return StandInServer.reply(false, "You are not member of this card.", null);
        }
        JsonObject post = post(s, cardId, feedId);
        if (post == null) {
            return StandInServer.reply(false, "No such post", null);
        }
        JsonArray comments = list(s, "comments");
        String id = String.valueOf(comments.size() + 1);
        JsonObject comment = new JsonObject();
        comment.addProperty("id", id);
        comment.addProperty("uid", user.get("uid").getAsString());
        comment.addProperty("card_id", cardId);
        comment.addProperty("feed_id", feedId);
        comment.addProperty("msg", msg);
        comment.addProperty("image", image ? "client/getcommentimg/" + id : "");
        comment.addProperty("created", now());
        comments.add(comment);
        int count = post.has("comment_count") ? post.get("comment_count").getAsInt() : 0;
        post.addProperty("comment_count", count + 1);
        return StandInServer.reply(true, "Success", null);
    }

    /** The image of a comment that has one. */
    private static Object commentImage(StandInServer s, StandInServer.Call call) throws Exception {
        String id = segment(call, "getcommentimg/");
        for (JsonElement element : list(s, "comments")) {
            JsonObject comment = element.getAsJsonObject();
            if (id.equals(text(comment, "id")) && !text(comment, "image").isEmpty()) {
                return placeholderPng(0x6D4C41);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Try-on images.

    /** The try-on image of a shop product that has one (client/gettryimg/<product id>/<size>). */
    private static Object tryImage(StandInServer s, StandInServer.Call call) throws Exception {
        String productId = segment(call, "gettryimg/");
        for (java.util.Map.Entry<String, JsonElement> shop : entity(s, "shop").entrySet()) {
            JsonObject owner = shop.getValue().getAsJsonObject();
            if (!owner.has("products")) {
                continue;
            }
            for (JsonElement element : owner.getAsJsonArray("products")) {
                JsonObject product = element.getAsJsonObject();
                if (productId.equals(text(product, "credit_product_id")) && product.has("hasTry")
                        && product.get("hasTry").getAsBoolean()) {
                    return placeholderPng(0x6D4C41);
                }
            }
        }
        return null;
    }

    /** The brand logo of a card (client/getbrandimg/<bare card id>). */
    private static Object brandImage(StandInServer s, StandInServer.Call call) throws Exception {
        String cardId = SessionRoutes.cardKey(segment(call, "getbrandimg/"));
        return entity(s, "cards").has(cardId) ? placeholderPng(0x6D4C41) : null;
    }
}
