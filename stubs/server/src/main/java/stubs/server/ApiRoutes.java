package stubs.server;

import static stubs.server.StandInServer.entity;
import static stubs.server.StandInServer.user;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's HTTP layer (app.api): the help desk's message pages (HelpdeskClient, read by
 * MessageLoadTask), the photo-card upload (CardSyncTask) and its images. State: "messages" (per
 * card, shared with the help desk's post call) and "photocards" (the users' photo cards by id,
 * each image with its uploaded "file").
 */
public class ApiRoutes {

    /** Messages in one page when the call names no limit. */
    private static final int PAGE = 20;

    public static void register(StandInServer s) {
        s.route("api/helpdesk/getmsg", (call, user) -> getMessages(s, call, user));
        s.route("longdocard/longdocard_sync/post_android", call -> syncPhotoCard(s, call));
        s.route("client/getphotocardimg/", call -> photoCardImage(s, call));
    }

    // ---------------------------------------------------------------------------------------------
    // Help desk.

    /**
     * The user's messages with the card's help desk, newest first: those older than "to" (0: from
     * the newest), at most "limit" of them.
     */
    private static Object getMessages(StandInServer s, StandInServer.Call call, JsonObject user) {
        String cardId = call.param("card_id");
        if (cardId == null || cardId.isEmpty()) {
            return StandInServer.reply(false, "missing card_id", null);
        }
        long to = number(call.param("to"), 0);
        long limit = number(call.param("limit"), PAGE);
        String uid = user.get("uid").getAsString();
        JsonObject messages = entity(s, "messages");
        JsonArray thread = messages.has(SessionRoutes.cardKey(cardId))
                ? messages.getAsJsonArray(SessionRoutes.cardKey(cardId)) : new JsonArray();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement element : thread) {
            JsonObject message = element.getAsJsonObject();
            boolean forUser = !message.has("uid") || uid.equals(message.get("uid").getAsString());
            if (forUser && (to <= 0 || message.get("timestamp").getAsLong() < to)) {
                mine.add(message);
            }
        }
        mine.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
        JsonArray page = new JsonArray();
        for (JsonObject message : mine.subList(0, (int) Math.min(limit, mine.size()))) {
            JsonObject row = new JsonObject();
            row.addProperty("msg_id", message.get("msg_id").getAsString());
            row.addProperty("timestamp", message.get("timestamp").getAsLong());
            row.addProperty("msg", message.get("msg").getAsString());
            row.addProperty("image", message.has("image") ? message.get("image").getAsString() : "");
            row.addProperty("user_type", message.get("user_type").getAsString());
            row.addProperty("username", message.has("username") ? message.get("username").getAsString() : "");
            page.add(row);
        }
        return StandInServer.reply(true, page.size() + " messages", page);
    }

    // ---------------------------------------------------------------------------------------------
    // Photo cards.

    /**
     * Stores a photo card sent by CardSyncTask: its fields, and its images as the parallel lists
     * fid, imageId (local id + status; "D" deletes the image), order, and the files of the new
     * images (a fid the card does not have yet) as imagefile0, imagefile1, ... in their order. A
     * new card (empty nid) and new images get ids. The reply is plain text "cardid:fids:orders:version" over the images kept, in the order
     * sent.
     */
    private static Object syncPhotoCard(StandInServer s, StandInServer.Call call) {
        String token = call.param("token");
        if (token == null && call.param("password") != null && call.param("password").startsWith("token://")) {
            token = call.param("password").substring("token://".length());
            call.params.put("token", token);
        }
        JsonObject user = user(s, call);
        if (user == null) {
            return "Invalid token";
        }
        String uid = user.get("uid").getAsString();
        JsonObject cards = entity(s, "photocards");
        String nid = call.param("nid");
        JsonObject card;
        if (nid == null || nid.isEmpty()) {
            nid = String.valueOf(9001 + cards.size());
            card = new JsonObject();
            card.addProperty("uid", uid);
            card.addProperty("version", 0);
            card.add("images", new JsonArray());
            cards.add(nid, card);
        } else if (cards.has(nid) && uid.equals(cards.getAsJsonObject(nid).get("uid").getAsString())) {
            card = cards.getAsJsonObject(nid);
        } else {
            return "Unknown card " + nid;
        }
        for (String field : new String[]{"title", "tags", "createDate", "changeDate", "uniqueId"}) {
            if (call.param(field) != null) {
                card.addProperty(field, call.param(field));
            }
        }
        String[] fids = split(call.param("fid"));
        String[] imageIds = split(call.param("imageId"));
        String[] orders = split(call.param("order"));
        JsonArray images = new JsonArray();
        List<String> keptFids = new ArrayList<>();
        List<String> keptOrders = new ArrayList<>();
        int version = card.get("version").getAsInt() + 1;
        Map<String, JsonObject> known = new HashMap<>();
        for (JsonElement image : card.getAsJsonArray("images")) {
            known.put(image.getAsJsonObject().get("fid").getAsString(), image.getAsJsonObject());
        }
        int files = 0;
        for (int i = 0; i < imageIds.length; i++) {
            String fid = i < fids.length ? fids[i] : "";
            if (imageIds[i].replaceAll("[0-9]", "").startsWith("D")) {
                continue;
            }
            JsonObject image = known.getOrDefault(fid, new JsonObject());
            if (!known.containsKey(fid)) {
                byte[] file = call.files.get("imagefile" + files++);
                if (file == null) {
                    return "Missing image " + i;
                }
                fid = nid + "-" + version + "-" + i;
                image.addProperty("file", Base64.getEncoder().encodeToString(file));
            }
            String order = i < orders.length ? orders[i] : String.valueOf(i);
            image.addProperty("fid", fid);
            image.addProperty("order", order);
            images.add(image);
            keptFids.add(fid);
            keptOrders.add(order);
        }
        card.add("images", images);
        card.addProperty("version", version);
        return nid + ":" + String.join(",", keptFids) + ":" + String.join(",", keptOrders) + ":" + version;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers.

    private static String[] split(String list) {
        return list == null || list.isEmpty() ? new String[0] : list.split(",", -1);
    }

    private static long number(String value, long fallback) {
        try {
            return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A photo card's image as uploaded ("client/getphotocardimg/<fid>/..."); null (404) for another fid. */
    private static Object photoCardImage(StandInServer s, StandInServer.Call call) {
        String fid = call.path.substring("client/getphotocardimg/".length()).split("/")[0];
        for (Map.Entry<String, JsonElement> card : entity(s, "photocards").entrySet()) {
            for (JsonElement image : card.getValue().getAsJsonObject().has("images")
                    ? card.getValue().getAsJsonObject().getAsJsonArray("images") : new JsonArray()) {
                if (image.getAsJsonObject().get("fid").getAsString().equals(fid) && image.getAsJsonObject().has("file")) {
                    return Base64.getDecoder().decode(image.getAsJsonObject().get("file").getAsString());
                }
            }
        }
        return null;
    }
}
