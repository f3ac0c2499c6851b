package stubs.server;

import static stubs.server.StandInServer.required;
import static stubs.server.StandInServer.placeholderPng;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The calls of the shop screens: searching a card shop's products a page at a time (the shop
 * home's hot, recommended and all lists, the search screen, the category lists), the words the
 * search offers, and the products' images. The products and categories are those of "shop" (see
 * SessionRoutes); the cart and orders are OrderRoutes'.
 *
 * <p>State used besides "users" and "shop":
 * <ul>
 * <li>"shop_home": card id → {hot: [product ids], recommended: [product ids]}, the products the
 * merchant puts in the shop home's hot and recommended lists</li>
 * </ul>
 */
public class ShopRoutes {

    public static void register(StandInServer s) {
        s.route("clientjson/searchOrders", (call, user) -> searchOrders(s, call));
        s.route("clientjson/getSearchSuggest", (call, user) -> getSearchSuggest(s, call));
        s.route("client/getproductimg/", call -> placeholderPng(0xC08040));
    }

    private static int number(StandInServer.Call call, String name, int fallback) {
        String value = call.param(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    /** The card's shop, or null when the card has none. */
    private static JsonObject shop(StandInServer s, String cardId) {
        if (!s.state.has("shop") || !s.state.getAsJsonObject("shop").has(cardId)) {
            return null;
        }
        return s.state.getAsJsonObject("shop").getAsJsonObject(cardId);
    }

    /** The product ids the merchant put in the card's list ("hot" or "recommended"). */
    private static Set<String> homeList(StandInServer s, String cardId, String list) {
        Set<String> ids = new LinkedHashSet<>();
        if (s.state.has("shop_home") && s.state.getAsJsonObject("shop_home").has(cardId)) {
            JsonObject home = s.state.getAsJsonObject("shop_home").getAsJsonObject(cardId);
            if (home.has(list)) {
                for (JsonElement id : home.getAsJsonArray(list)) {
                    ids.add(id.getAsString());
                }
            }
        }
        return ids;
    }

    /**
     * One page of the products that match the keyword and the category. "#hot" and "#recommended"
     * are the shop home's lists; null, "" and "#*" match every product; other words must all be in
     * the product's name or description. A category of null, "" or "-1" takes every category.
     */
    private static Object searchOrders(StandInServer s, StandInServer.Call call) {
        String cardId = SessionRoutes.cardKey(required(call, "cardid"));
        JsonObject shop = shop(s, cardId);
        if (shop == null) {
            return StandInServer.reply(false, "This card has no shop", null);
        }
        String keyword = call.param("keyword") == null ? "" : call.param("keyword").trim();
        String category = call.param("category");
        boolean anyCategory = category == null || category.isEmpty() || category.equals("-1");
        int page = number(call, "page", 0);
        int size = number(call, "size", 10);
        Set<String> listed = keyword.equals("#hot") || keyword.equals("#recommended")
                ? homeList(s, cardId, keyword.substring(1)) : null;
        String[] words = keyword.isEmpty() || keyword.startsWith("#") ? new String[0]
                : keyword.toLowerCase(Locale.ROOT).split("\\s+");

        JsonArray found = new JsonArray();
        for (JsonElement element : shop.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            String id = product.get("credit_product_id").getAsString();
            if (listed != null && !listed.contains(id)) {
                continue;
            }
            if (!anyCategory && !(product.has("category") && product.get("category").getAsString().equals(category))) {
                continue;
            }
            String text = (product.get("product_name").getAsString() + " "
                    + (product.has("description") ? product.get("description").getAsString() : "")).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches) {
                found.add(product.deepCopy());
            }
        }
        JsonArray pageOf = new JsonArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            pageOf.add(found.get(i));
        }
        return StandInServer.reply(true, "", pageOf);
    }

    /** The words the search offers: the names of the shop's products. */
    private static Object getSearchSuggest(StandInServer s, StandInServer.Call call) {
        JsonObject shop = shop(s, SessionRoutes.cardKey(required(call, "cardid")));
        if (shop == null) {
            return StandInServer.reply(false, "This card has no shop", null);
        }
        JsonArray words = new JsonArray();
        for (JsonElement element : shop.getAsJsonArray("products")) {
            JsonPrimitive name = element.getAsJsonObject().getAsJsonPrimitive("product_name");
            if (!words.contains(name)) {
                words.add(name);
            }
        }
        return StandInServer.reply(true, "", words);
    }

}
