/*
 * Answers the feed, coupon, point, reward, store and branch calls by reading and changing the
 * shared JSON state in place, most handlers normalizing the card id with SessionRoutes.cardKey
 * before any lookup. The listing calls share pageBefore, which sorts newest first by a timestamp
 * field and keeps at most PAGE (10) rows older than the "to" cursor, so a client pages by passing
 * the last row's timestamp. Per-user values are derived on every call: like counts from liked_by,
 * coupon uses left from counting coupon_uses, and point balances from summing the user's shared
 * points rows. Spending points appends a negative row through addPoints, and redeemPoints also
 * decrements the stock on the reward object that redeemable hands back. Store and branch lists
 * page by offset instead, and the map page embeds the matched branches as a script array.
 */
package stubs.server;

import static stubs.server.StandInServer.entity;
import static stubs.server.StandInServer.list;
import static stubs.server.StandInServer.required;
import static stubs.server.StandInServer.now;
import static stubs.server.StandInServer.escape;
import static stubs.server.StandInServer.placeholderPng;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A card's feed (posts and likes), coupons, points (history, redeeming, merchants' requests to use
 * points) and rewards; the store of online cards, their branches and the store map page. The calls
 * are POSTs with "token" and "uuid" below "clientjson/" (the app's SessionStore on
 * Urls.CLIENT_JSON_URL); the map page is a GET below the site root.
 *
 * <p>State used besides the shared "users", "cards" and "points" (see SessionRoutes):
 * <ul>
 * <li>"feeds": card id → [{feed_id, card_id, type, detail, created, expired, image_url, link,
 * source_id, status, pin, comment_count, liked_by: [uids]}]</li>
 * <li>"coupons": card id → [{feed_id, card_id, detail, image_url, created, expired, total,
 * duration, duration_type, live_begin, limited}]; "coupon_uses": [{uid, feed_id, at, code}]</li>
 * <li>"rewards": card id → [{reward_id, name, remark, use_point (negative), needs_id, stock (left;
 * none: unlimited)}];
 * "point_products": card id → [{id, name, point, needs_id}]</li>
 * <li>"point_requests": tid → {uid, card_id, point, remark, status: waiting|accepted|declined}</li>
 * <li>"store": card id → {featured, ordering, tags, ooi_id} (the store's view of
 * the online cards in "cards")</li>
 * <li>"branches": [{id, card_id, name, address, tel, lat, lon, tags}]</li>
 * </ul>
 */
public class FeedRoutes {

    private static final int PAGE = 10;

    public static void register(StandInServer s) {
        s.route("clientjson/getFeeds", (call, user) -> getFeeds(s, call, user));
        s.route("clientjson/likeFeed", (call, user) -> likeFeed(s, call, user));
        s.route("clientjson/getCoupons", (call, user) -> getCoupons(s, call, user));
        s.route("clientjson/useCoupon", (call, user) -> useCoupon(s, call, user));
        s.route("clientjson/getPointHistory", (call, user) -> getPointHistory(s, call, user));
        s.route("clientjson/redeemPoints", (call, user) -> redeemPoints(s, call, user));
        s.route("clientjson/confirmPointUse", (call, user) -> confirmPointUse(s, call, user));
        s.route("clientjson/getRewards", (call, user) -> getRewards(s, call));
        s.route("clientjson/getOnlineCards", (call, user) -> getOnlineCards(s, call, user));
        s.route("clientjson/getBranches", (call, user) -> getBranches(s, call));
        s.route("sites/all/modules/longdocard/card_v2/store_map.php", call -> storeMap(s, call));
        s.route("client/getappimg/", call -> placeholderPng(0xE0A040));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers.

    /** The entries of a per-card list ("feeds", "coupons", ...) of the card; empty when none. */
    private static JsonArray ofCard(StandInServer s, String key, String cardId) {
        JsonObject byCard = entity(s, key);
        return byCard.has(cardId) ? byCard.getAsJsonArray(cardId) : new JsonArray();
    }

    private static long number(StandInServer.Call call, String name) {
        String value = call.param(name);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long longOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static String uid(JsonObject user) {
        return user.get("uid").getAsString();
    }

    private static boolean holds(JsonObject user, String cardId) {
        return user.has("cards") && user.getAsJsonArray("cards").contains(new JsonPrimitive(cardId));
    }

    /** Rows sorted by the key, newest first, those before "to" (all for 0), one page. */
    private static JsonArray pageBefore(List<JsonObject> rows, String key, long to) {
        rows.sort(Comparator.comparingLong((JsonObject o) -> longOf(o, key)).reversed());
        JsonArray page = new JsonArray();
        for (JsonObject row : rows) {
            if ((to == 0 || longOf(row, key) < to) && page.size() < PAGE) {
                page.add(row);
            }
        }
        return page;
    }

    // ---------------------------------------------------------------------------------------------
    // Feed.

    /**
     * A page of the card's posts before "to", as rows of the app's feed table, liked as this user;
     * for the user's own photo card, its notes: the comments the user posted on it.
     */
    private static Object getFeeds(StandInServer s, StandInServer.Call call, JsonObject user) {
        if (entity(s, "photocards").has(required(call, "card_id"))) {
            return StandInServer.reply(true, "", pageBefore(notes(s, user, call.param("card_id")), "created", number(call, "to")));
        }
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : ofCard(s, "feeds", cardId)) {
            JsonObject post = element.getAsJsonObject();
            JsonObject row = post.deepCopy();
            row.remove("liked_by");
            JsonArray likedBy = post.has("liked_by") ? post.getAsJsonArray("liked_by") : new JsonArray();
            row.addProperty("like_count", likedBy.size());
            row.addProperty("liked", likedBy.contains(new JsonPrimitive(uid(user))));
            row.addProperty("commented", commented(s, user, text(post, "feed_id")));
            rows.add(row);
        }
        return StandInServer.reply(true, "", pageBefore(rows, "created", number(call, "to")));
    }

    /** The user's comments on the card as rows of the app's notes (comment feeds). */
    private static List<JsonObject> notes(StandInServer s, JsonObject user, String cardId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : list(s, "comments")) {
            JsonObject comment = element.getAsJsonObject();
            if (cardId.equals(text(comment, "card_id")) && uid(user).equals(text(comment, "uid"))) {
                JsonObject row = new JsonObject();
                row.addProperty("feed_id", "N" + text(comment, "id"));
                row.addProperty("card_id", cardId);
                row.addProperty("detail", text(comment, "msg"));
                row.addProperty("image_url", text(comment, "image"));
                row.addProperty("created", longOf(comment, "created"));
                row.addProperty("type", "comment");
                row.addProperty("status", "A");
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean commented(StandInServer s, JsonObject user, String feedId) {
        for (JsonElement element : list(s, "comments")) {
            JsonObject comment = element.getAsJsonObject();
            if (uid(user).equals(text(comment, "uid")) && feedId.equals(text(comment, "feed_id"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject findPost(StandInServer s, String cardId, String feedId) {
        for (JsonElement element : ofCard(s, "feeds", cardId)) {
            if (feedId.equals(text(element.getAsJsonObject(), "feed_id"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** Adds (like=1) or takes away (like=0) the user's like; replies the post's count and state. */
    private static Object likeFeed(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        JsonObject post = findPost(s, cardId, required(call, "feed_id"));
        if (post == null) {
            return StandInServer.reply(false, "No such post", null);
        }
        if (!post.has("liked_by")) {
            post.add("liked_by", new JsonArray());
        }
        JsonArray likedBy = post.getAsJsonArray("liked_by");
        JsonPrimitive me = new JsonPrimitive(uid(user));
        if ("1".equals(call.param("like"))) {
            if (!likedBy.contains(me)) {
                likedBy.add(me);
            }
        } else {
            likedBy.remove(me);
        }
        JsonObject data = new JsonObject();
        data.addProperty("like_count", likedBy.size());
        data.addProperty("liked", likedBy.contains(me));
        return StandInServer.reply(true, "", data);
    }

    // ---------------------------------------------------------------------------------------------
    // Coupons.

    private static int usesOf(StandInServer s, String uid, String feedId) {
        int uses = 0;
        for (JsonElement element : list(s, "coupon_uses")) {
            JsonObject use = element.getAsJsonObject();
            if (uid.equals(text(use, "uid")) && feedId.equals(text(use, "feed_id"))) {
                uses++;
            }
        }
        return uses;
    }

    /** The user's latest use of the coupon, or null when none. */
    private static JsonObject lastUseOf(StandInServer s, String uid, String feedId) {
        JsonObject last = null;
        for (JsonElement element : list(s, "coupon_uses")) {
            JsonObject use = element.getAsJsonObject();
            if (uid.equals(text(use, "uid")) && feedId.equals(text(use, "feed_id"))) {
                last = use;
            }
        }
        return last;
    }

    /**
     * A page (by "received" before "to") of the card's coupons as this user holds them: the valid
     * ones (isvalid 1: some left and not expired) or all of them, used and expired too (2).
     */
    private static Object getCoupons(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        boolean validOnly = !"2".equals(call.param("isvalid"));
        long now = now();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : ofCard(s, "coupons", cardId)) {
            JsonObject coupon = element.getAsJsonObject();
            String feedId = text(coupon, "feed_id");
            int total = coupon.has("total") ? coupon.get("total").getAsInt() : 1;
            int left = total - usesOf(s, uid(user), feedId);
            long expired = longOf(coupon, "expired");
            boolean valid = left > 0 && (expired == 0 || expired >= now);
            if (validOnly && !valid) {
                continue;
            }
            JsonObject row = coupon.deepCopy();
            row.addProperty("card_id", cardId);
            row.addProperty("type", "coupon");
            row.addProperty("status", left > 0 ? "A" : "U");
            row.addProperty("avaiable", Math.max(left, 0));
            row.addProperty("used", total - Math.max(left, 0));
            row.addProperty("received", longOf(coupon, "created"));
            JsonObject lastUse = lastUseOf(s, uid(user), feedId);
            if (lastUse != null) {
                row.addProperty("pass_code", text(lastUse, "code"));
                row.addProperty("use_date", longOf(lastUse, "at"));
            }
            rows.add(row);
        }
        return StandInServer.reply(true, "", pageBefore(rows, "received", number(call, "to")));
    }

    /**
     * Uses one of the user's coupon; a coupon with none left is used. data is the use's "code"
     * (the coupon's feed id and the use's number) and "use_date".
     */
    private static Object useCoupon(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        String feedId = required(call, "feed_id");
        for (JsonElement element : ofCard(s, "coupons", cardId)) {
            JsonObject coupon = element.getAsJsonObject();
            if (!feedId.equals(text(coupon, "feed_id"))) {
                continue;
            }
            int total = coupon.has("total") ? coupon.get("total").getAsInt() : 1;
            long expired = longOf(coupon, "expired");
            if (expired != 0 && expired < now()) {
                return StandInServer.reply(false, "This coupon has expired", null);
            }
            int uses = usesOf(s, uid(user), feedId);
            if (uses >= total) {
                return StandInServer.reply(false, "This coupon is used", null);
            }
            JsonObject use = new JsonObject();
            use.addProperty("uid", uid(user));
            use.addProperty("feed_id", feedId);
            use.addProperty("at", now());
            use.addProperty("code", feedId + "-" + (uses + 1));
            list(s, "coupon_uses").add(use);
            JsonObject data = new JsonObject();
            data.addProperty("code", text(use, "code"));
            data.addProperty("use_date", longOf(use, "at"));
            return StandInServer.reply(true, "Coupon used", data);
        }
        return StandInServer.reply(false, "No such coupon", null);
    }

    // ---------------------------------------------------------------------------------------------
    // Points.

    /** The user's point rows of the card (the shared "points" list). */
    private static List<JsonObject> pointRows(StandInServer s, String uid, String cardId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : list(s, "points")) {
            JsonObject row = element.getAsJsonObject();
            if (uid.equals(text(row, "uid")) && cardId.equals(text(row, "card_id"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static int balance(StandInServer s, String uid, String cardId) {
        int sum = 0;
        for (JsonObject row : pointRows(s, uid, cardId)) {
            sum += row.get("point").getAsInt();
        }
        return sum;
    }

    private static void addPoints(StandInServer s, String uid, String cardId, String tid, String name, int point) {
        JsonObject row = new JsonObject();
        row.addProperty("uid", uid);
        row.addProperty("card_id", cardId);
        row.addProperty("transaction_id", tid);
        row.addProperty("name", name);
        row.addProperty("point", point);
        row.addProperty("at", now());
        list(s, "points").add(row);
    }

    /**
     * The balance (filter "G": the total received, "U": the total used), the points expiring in
     * the next 30 days (rows with "expire_at"), and the entries, newest first.
     */
    private static Object getPointHistory(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        String filter = call.param("filter");
        List<JsonObject> rows = pointRows(s, uid(user), cardId);
        rows.sort(Comparator.comparingLong((JsonObject o) -> longOf(o, "at")).reversed());
        int total = 0;
        int expiring = 0;
        long now = now();
        JsonArray items = new JsonArray();
        for (JsonObject row : rows) {
            int point = row.get("point").getAsInt();
            String type = point >= 0 ? "G" : "U";
            long expireAt = longOf(row, "expire_at");
            if (point > 0 && expireAt > now && expireAt < now + 30L * 86400) {
                expiring += point;
            }
            if (filter != null && !filter.isEmpty() && !filter.equals(type)) {
                continue;
            }
            total += filter != null && !filter.isEmpty() ? Math.abs(point) : point;
            JsonObject item = new JsonObject();
            item.addProperty("tid", text(row, "transaction_id"));
            item.addProperty("point", point);
            item.addProperty("type", type);
            item.addProperty("remark", text(row, "name"));
            item.addProperty("created", longOf(row, "at"));
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("point", total);
        data.addProperty("expire_point", expiring);
        data.add("items", items);
        return StandInServer.reply(true, "", data);
    }

    /** The reward or point product of the card: {name, cost, needs_id}, or null. */
    private static JsonObject redeemable(StandInServer s, String cardId, String itemId) {
        for (JsonElement element : ofCard(s, "rewards", cardId)) {
            JsonObject reward = element.getAsJsonObject();
            if (itemId.equals(text(reward, "reward_id"))) {
                JsonObject item = new JsonObject();
                item.addProperty("name", text(reward, "name"));
                item.addProperty("cost", -reward.get("use_point").getAsInt());
                item.addProperty("needs_id", flag(reward, "needs_id"));
                // A reward with a "stock" count runs out; the count is kept on the reward itself.
                if (reward.has("stock")) {
                    item.add("reward", reward);
                }
                return item;
            }
        }
        for (JsonElement element : ofCard(s, "point_products", cardId)) {
            JsonObject product = element.getAsJsonObject();
            if (itemId.equals(text(product, "id"))) {
                JsonObject item = new JsonObject();
                item.addProperty("name", text(product, "name"));
                item.addProperty("cost", product.get("point").getAsInt());
                item.addProperty("needs_id", flag(product, "needs_id"));
                return item;
            }
        }
        return null;
    }

    /**
     * Spends the user's points of the card on a reward or point product. An item that needs the
     * holder's ID asks for it (addin) until a 13-digit ID number and a card number
     * "dddd-ddxx-xxxx-dddd" come with the request. The points must suffice.
     */
    private static Object redeemPoints(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        JsonObject item = redeemable(s, cardId, required(call, "item_id"));
        if (item == null) {
            return StandInServer.reply(false, "No such reward", null);
        }
        JsonObject stocked = item.has("reward") ? item.getAsJsonObject("reward") : null;
        if (stocked != null && stocked.get("stock").getAsInt() <= 0) {
            return StandInServer.reply(false, "This reward is out of stock", null);
        }
        JsonObject data = new JsonObject();
        if (item.get("needs_id").getAsBoolean()) {
            String idNumber = call.param("id_number");
            String cardNumber = call.param("card_number");
            if (idNumber == null || cardNumber == null) {
                data.addProperty("addin", true);
                return StandInServer.reply(false, "Please enter your ID and card number", data);
            }
            if (!idNumber.matches("\\d{13}") || !cardNumber.matches("\\d{4}-\\d{2}xx-xxxx-\\d{4}")) {
                return StandInServer.reply(false, "The ID or card number is not valid", null);
            }
        }
        int cost = item.get("cost").getAsInt();
        if (balance(s, uid(user), cardId) < cost) {
            return StandInServer.reply(false, "Not enough points", null);
        }
        String tid = "R" + cardId.substring(2) + "-" + (list(s, "points").size() + 1);
        addPoints(s, uid(user), cardId, tid, item.get("name").getAsString(), -cost);
        if (stocked != null) {
            stocked.addProperty("stock", stocked.get("stock").getAsInt() - 1);
        }
        data.addProperty("id", tid);
        return StandInServer.reply(true, "Points used", data);
    }

    /** Accepts (answer 1: the points are spent) or declines (-1) a merchant's waiting request. */
    private static Object confirmPointUse(StandInServer s, StandInServer.Call call, JsonObject user) {
        String tid = required(call, "tid");
        JsonObject requests = entity(s, "point_requests");
        if (!requests.has(tid)) {
            return StandInServer.reply(false, "No such request", null);
        }
        JsonObject request = requests.getAsJsonObject(tid);
        if (!uid(user).equals(text(request, "uid")) || !"waiting".equals(text(request, "status"))) {
            return StandInServer.reply(false, "This request is closed", null);
        }
        if ("1".equals(call.param("answer"))) {
            String cardId = text(request, "card_id");
            int point = request.get("point").getAsInt();
            if (balance(s, uid(user), cardId) < point) {
                return StandInServer.reply(false, "Not enough points", null);
            }
            addPoints(s, uid(user), cardId, tid, text(request, "remark"), -point);
            request.addProperty("status", "accepted");
            return StandInServer.reply(true, "Points used", null);
        }
        request.addProperty("status", "declined");
        return StandInServer.reply(true, "Declined", null);
    }

    /** The card's rewards, each with the card's id and name. */
    private static Object getRewards(StandInServer s, StandInServer.Call call) {
        String cardId = SessionRoutes.cardKey(required(call, "card_id"));
        JsonObject cards = entity(s, "cards");
        String cardName = cards.has(cardId) ? text(cards.getAsJsonObject(cardId), "name") : "";
        JsonArray rewards = new JsonArray();
        for (JsonElement element : ofCard(s, "rewards", cardId)) {
            JsonObject reward = element.getAsJsonObject().deepCopy();
            reward.addProperty("card_id", cardId);
            reward.addProperty("card_name", cardName);
            rewards.add(reward);
        }
        return StandInServer.reply(true, "", rewards);
    }

    // ---------------------------------------------------------------------------------------------
    // Store and branches.

    /**
     * A page of the online cards: the featured ones (featured=1, from offset 0), all (paged by
     * offset), or the top three (offset -1, by the store's ordering); with the keyword in the name.
     */
    private static Object getOnlineCards(StandInServer s, StandInServer.Call call, JsonObject user) {
        int offset = (int) number(call, "offset");
        String keyword = call.param("keyword");
        boolean featured = "1".equals(call.param("featured"));
        JsonObject store = entity(s, "store");
        List<JsonObject> matches = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : entity(s, "cards").entrySet()) {
            String id = entry.getKey();
            JsonObject card = entry.getValue().getAsJsonObject();
            JsonObject inStore = store.has(id) ? store.getAsJsonObject(id) : new JsonObject();
            String name = text(card, "name");
            if (keyword != null && !keyword.isEmpty()
                    && (name == null || !name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))) {
                continue;
            }
            if (featured && offset >= 0 && (keyword == null || keyword.isEmpty()) && !flag(inStore, "featured")) {
                continue;
            }
            boolean subscribed = holds(user, id);
            JsonObject row = new JsonObject();
            row.addProperty("id", id);
            row.addProperty("name", name);
            row.addProperty("description", text(card, "description"));
            row.addProperty("price", card.has("price") ? card.get("price").getAsInt() : 0);
            row.addProperty("isSubscribed", subscribed);
            row.addProperty("selfSubscribe", CardRoutes.selfSubscribe(card));
            row.addProperty("onlineStatus", subscribed ? 2 : 0);
            row.addProperty("expireStatus", longOf(card, "expired"));
            row.addProperty("ordering", longOf(inStore, "ordering"));
            matches.add(row);
        }
        matches.sort(Comparator.comparingLong((JsonObject o) -> longOf(o, "ordering")).thenComparing(o -> text(o, "id")));
        JsonArray page = new JsonArray();
        int from = Math.max(offset, 0);
        int size = offset < 0 ? 3 : PAGE;
        for (int i = from; i < matches.size() && page.size() < size; i++) {
            JsonObject row = matches.get(i);
            row.remove("ordering");
            page.add(row);
        }
        return StandInServer.reply(true, "", page);
    }

    private static boolean sharesTag(String tags, JsonObject branch) {
        String own = text(branch, "tags");
        if (tags == null || tags.isEmpty() || own == null) {
            return false;
        }
        for (String tag : tags.split(",")) {
            for (String mine : own.split(",")) {
                if (!tag.trim().isEmpty() && tag.trim().equalsIgnoreCase(mine.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A page (from the offset) of the branches sharing a tag, with the keyword in name or address. */
    private static Object getBranches(StandInServer s, StandInServer.Call call) {
        String tags = call.param("tags");
        String keyword = call.param("keyword");
        int offset = (int) number(call, "offset");
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : list(s, "branches")) {
            JsonObject branch = element.getAsJsonObject();
            if (!sharesTag(tags, branch)) {
                continue;
            }
            if (keyword != null && !keyword.isEmpty()) {
                String key = keyword.toLowerCase(Locale.ROOT);
                String name = String.valueOf(text(branch, "name")).toLowerCase(Locale.ROOT);
                String address = String.valueOf(text(branch, "address")).toLowerCase(Locale.ROOT);
                if (!name.contains(key) && !address.contains(key)) {
                    continue;
                }
            }
            matches.add(branch);
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < matches.size() && page.size() < PAGE; i++) {
            page.add(matches.get(i).deepCopy());
        }
        return StandInServer.reply(true, "", page);
    }

    /**
     * The store map page: the branches of the card (ooi: the one branch; tag: those sharing the
     * tag), each linking to its place on the map site, the selected one first. The page's script
     * offers moveTo({lon,lat}) (pans to the point: the nearest branch gets selected) and getStore()
     * (the selected branch as {lat, lon, name, id, name_en}).
     */
    private static Object storeMap(StandInServer s, StandInServer.Call call) {
        String ooi = call.param("ooi");
        String tag = call.param("tag");
        String cardId = call.param("card_id");
        List<JsonObject> shown = new ArrayList<>();
        for (JsonElement element : list(s, "branches")) {
            JsonObject branch = element.getAsJsonObject();
            if (ooi != null ? ooi.equals(text(branch, "id"))
                    : tag != null ? sharesTag(tag, branch)
                    : cardId != null && SessionRoutes.cardKey(cardId).equals(text(branch, "card_id"))) {
                shown.add(branch);
            }
        }
        if (call.param("lat") != null && call.param("lon") != null) {
            double lat = Double.parseDouble(call.param("lat"));
            double lon = Double.parseDouble(call.param("lon"));
            shown.sort(Comparator.comparingDouble(b -> Math.pow(b.get("lat").getAsDouble() - lat, 2)
                    + Math.pow(b.get("lon").getAsDouble() - lon, 2)));
        }
        StringBuilder stores = new StringBuilder("[");
        StringBuilder items = new StringBuilder();
        for (JsonObject branch : shown) {
            JsonObject store = new JsonObject();
            store.addProperty("lat", branch.get("lat").getAsDouble());
            store.addProperty("lon", branch.get("lon").getAsDouble());
            store.addProperty("name", text(branch, "name"));
            store.addProperty("id", text(branch, "id"));
            if (branch.has("name_en")) {
                store.addProperty("name_en", text(branch, "name_en"));
            }
            stores.append(stores.length() > 1 ? "," : "").append(store);
            items.append("<li><a href=\"https://map.synera.com/p/").append(escape(text(branch, "id"))).append("\">")
                    .append(escape(text(branch, "name"))).append("</a> ").append(escape(text(branch, "address"))).append("</li>");
        }
        stores.append("]");
        String locale = call.param("locale") == null ? "" : call.param("locale");
        return "<!DOCTYPE html><html lang=\"" + escape(locale) + "\"><head><meta charset=\"utf-8\"><title>Store map</title>"
                + "<script>var stores=" + stores + ";var selected=0;"
                + "function moveTo(p){var best=0,d=-1;for(var i=0;i<stores.length;i++){"
                + "var e=Math.pow(stores[i].lat-p.lat,2)+Math.pow(stores[i].lon-p.lon,2);if(d<0||e<d){d=e;best=i;}}"
                + "selected=best;document.getElementById('here').textContent=p.lat+','+p.lon;}"
                + "function getStore(){return stores.length?JSON.stringify(stores[selected]):'';}</script></head>"
                + "<body><h1>Store map</h1><p id=\"here\"></p><ul id=\"stores\">" + items + "</ul></body></html>";
    }
}
