/*
 * Answers the account calls of StandInServer: JSON sign-in and version checks, and the HTML pages
 * the app shows in its WebView. register maps each path to a handler. Every handler reads the
 * call's parameters and the users entity of s.state and changes user objects in place, so what one
 * call stores, such as a new account or a consent, is seen by the next. JSON calls answer through
 * StandInServer.reply and pages through page(); newUser is the one place accounts are created, by
 * the register page and by a profile saved for a new Facebook user.
 */
package stubs.server;

import static stubs.server.StandInServer.entity;
import static stubs.server.StandInServer.escape;
import static stubs.server.StandInServer.user;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Accounts: the sign-in calls (password, Facebook, OneID code), the version check, and the web
 * pages the app shows in a WebView: register, forgot password and the profile below "app/"
 * (Urls.LOGIN_APP_URL), the consent page below "privateweb/". Each page's outcome is a link the
 * app's WebView client watches for (ids "done", "signin", "approve", "close").
 *
 * <p>State used: "users" (see SessionRoutes; here also "facebook": the Facebook user id linked to
 * the account, "oneid": the OneID code the account signs in with, "consent", "resets"), and
 * "appversion": platform → the lowest version that may still run.
 */
public class AccountRoutes {

    public static void register(StandInServer s) {
        s.route("clientjson/login", call -> login(s, call));
        s.route("clientjson/loginFacebook", call -> loginFacebook(s, call));
        s.route("clientjson/loginOneId", call -> loginOneId(s, call));
        s.route("clientjson/checkVersion", call -> checkVersion(s, call));
        s.route("app/register", call -> registerPage(s, call));
        s.route("app/registered", call -> page("Welcome", "<p>Your account is ready.</p>"));
        s.route("app/forgotpassword", call -> forgotPasswordPage(s, call));
        s.route("app/signin", call -> page("Sign in", "<p>Go back to the app to sign in.</p>"));
        s.route("app/profile", call -> profilePage(s, call));
        s.route("app/profile/", call -> page("Profile", "<p>Your profile is saved.</p>"));
        s.route("privateweb/consent", call -> consentPage(s, call));
        // consentAnswer tells approve from close by call.path, so both sub-paths below this route
        // reach the same handler.
        s.route("privateweb/consent/", call -> consentAnswer(s, call));
    }

    // ---------------------------------------------------------------------------------------------
    // Users.

    private static String text(JsonObject o, String key) {
        // Null when the key is missing or holds JSON null; any other value is read with
        // getAsString.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The user whose field holds the value (user names compared without case), or null. */
    private static JsonObject userBy(StandInServer s, String field, String value) {
        // A missing or empty value never matches, so a call without the parameter finds no user.
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Users are scanned in the entity's order and the first match wins, even when several hold
        // the same value.
        for (Map.Entry<String, JsonElement> entry : entity(s, "users").entrySet()) {
            String held = text(entry.getValue().getAsJsonObject(), field);
            // Only user names ignore case, so a name typed in capitals finds the same user;
            // Facebook ids and OneID codes must match exactly.
            if (held != null && (field.equals("username") ? held.equalsIgnoreCase(value) : held.equals(value))) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    /** A new user with the next free uid and a fresh token. */
    private static JsonObject newUser(StandInServer s, String username, String password, String name) {
        // The uid is one past the highest numeric key and never below 1001: keys 1001 and 1005
        // give 1006, and an empty users entity gives 1001. Every key must parse as an int.
        int uid = 1001;
        for (String key : entity(s, "users").keySet()) {
            uid = Math.max(uid, Integer.parseInt(key) + 1);
        }
        JsonObject user = new JsonObject();
        user.addProperty("uid", String.valueOf(uid));
        user.addProperty("username", username);
        user.addProperty("password", password);
        user.addProperty("name", name);
        // The uid and the current nanoTime in hex keep the tokens of different users apart.
        user.addProperty("token", "tok-" + uid + "-" + Long.toHexString(System.nanoTime()));
        // Empty lists are set up front, so other routes can read cards, pending and regids of a
        // new user.
        user.add("cards", new JsonArray());
        user.add("pending", new JsonArray());
        user.add("regids", new JsonArray());
        // Stored before it is returned, so the caller's later changes land in the state.
        entity(s, "users").add(String.valueOf(uid), user);
        return user;
    }

    /** The session the app keeps for the user: token, uid and user (the account name). */
    private static JsonObject session(JsonObject user) {
        JsonObject data = new JsonObject();
        data.addProperty("token", text(user, "token"));
        data.addProperty("uid", text(user, "uid"));
        data.addProperty("user", text(user, "username"));
        return data;
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in calls.

    private static Object login(StandInServer s, StandInServer.Call call) {
        JsonObject user = userBy(s, "username", call.param("username"));
        String password = call.param("password");
        // An unknown name, an empty password and a wrong one all get the same answer; an account
        // made through a Facebook profile has an empty password, so it can never sign in here.
        if (user == null || password == null || password.isEmpty() || !password.equals(text(user, "password"))) {
            return StandInServer.reply(false, "Wrong e-mail or password", null);
        }
        return StandInServer.reply(true, "Welcome " + text(user, "name"), session(user));
    }

    private static Object loginFacebook(StandInServer s, StandInServer.Call call) {
        String accessToken = call.param("access_token");
        // The access token is only checked for presence; the account is found by the userid
        // parameter against each user's "facebook" field.
        if (accessToken == null || accessToken.isEmpty()) {
            return StandInServer.reply(false, "No Facebook access token", null);
        }
        JsonObject user = userBy(s, "facebook", call.param("userid"));
        if (user == null) {
            return StandInServer.reply(false, "This Facebook account has no account here yet", null);
        }
        return StandInServer.reply(true, "Welcome " + text(user, "name"), session(user));
    }

    private static Object loginOneId(StandInServer s, StandInServer.Call call) {
        // The code is matched exactly against each user's "oneid" field.
        JsonObject user = userBy(s, "oneid", call.param("code"));
        if (user == null) {
            return StandInServer.reply(false, "OneID sign-in failed", null);
        }
        return StandInServer.reply(true, "Welcome " + text(user, "name"), session(user));
    }

    /** upgrade: the version is older than the lowest one that may still run on the platform. */
    private static Object checkVersion(StandInServer s, StandInServer.Call call) {
        String version = call.param("version");
        // A call without platform is checked as android.
        String platform = call.param("platform") == null ? "android" : call.param("platform");
        JsonObject lowest = s.state.has("appversion") ? s.state.getAsJsonObject("appversion") : new JsonObject();
        // Without an appversion entry for the platform, or without a version, the call fails
        // rather than reporting up to date.
        if (version == null || version.isEmpty() || text(lowest, platform) == null) {
            return StandInServer.reply(false, "Unknown version", null);
        }
        JsonObject data = new JsonObject();
        // upgrade is true only when the app's version is strictly lower: 1.9 against a lowest of
        // 1.10 gives true, and 1.10 against 1.10 gives false.
        boolean upgrade = compareVersions(version, text(lowest, platform)) < 0;
        data.addProperty("upgrade", upgrade);
        return StandInServer.reply(true, upgrade ? "Please update the app" : "Up to date", data);
    }

    /**
     * Compares numerically part by part: a missing part counts as 0, so 2.1 equals 2.1.0, and each
     * non-digit becomes a 0 digit, so 1.2b reads as 1.20. An empty part, as in 1..2, throws
     * NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Pages.

    private static String enc(String text) {
        // Form-encodes values for the links below; null becomes an empty string, and a space
        // becomes "+".
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    private static String page(String title, String body) {
        // Only the title is escaped here; body goes in as it is, so callers escape any user text
        // they put into it.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static String field(String label, String name, String type, String value) {
        // The value is escaped; name and type go in unescaped and come only from the fixed strings
        // of the calls below.
        return "<p><label>" + escape(label) + " <input name=\"" + name + "\" type=\"" + type + "\" value=\"" + escape(value)
                + "\"></label></p>";
    }

    private static String hidden(String name, String value) {
        // A null value writes no input, so a parameter that was absent stays absent when the form
        // is posted again.
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
    }

    private static String error(String msg) {
        // With no message nothing is written, which is how the GET forms show no error.
        return msg == null ? "" : "<p class=\"error\">" + escape(msg) + "</p>";
    }

    /** GET: the sign-up form; POST: the new account, then the "done" link with its session. */
    private static Object registerPage(StandInServer s, StandInServer.Call call) {
        String msg = null;
        if (call.method.equals("POST")) {
            // Missing parameters become empty strings, so the checks below treat them as not given
            // instead of throwing.
            String email = call.param("email") == null ? "" : call.param("email").trim();
            String password = call.param("password") == null ? "" : call.param("password");
            String name = call.param("name") == null ? "" : call.param("name").trim();
            // A password of 5 characters is refused; name and e-mail are trimmed first, so spaces
            // alone count as empty.
            if (email.isEmpty() || password.length() < 6 || name.isEmpty()) {
                msg = "Please give your name, e-mail and a password of at least 6 characters.";
            } else if (userBy(s, "username", email) != null) {
                msg = "This e-mail already has an account.";
            } else {
                JsonObject user = newUser(s, email, password, name);
                String welcome = "Welcome " + name;
                // The link carries the new session as query parameters; "&amp;" is how "&" is
                // written inside the HTML attribute.
                return page("Welcome", "<p>" + escape(welcome) + "</p><a id=\"done\" href=\"/app/registered?token="
                        + enc(text(user, "token")) + "&amp;uid=" + enc(text(user, "uid")) + "&amp;user=" + enc(email)
                        + "&amp;msg=" + enc(welcome) + "\">Continue</a>");
            }
        }
        // Shown on GET and after a refused POST, keeping the typed name and e-mail but never the
        // password.
        return page("New account", error(msg) + "<form method=\"post\" action=\"/app/register\">"
                + field("Name", "name", "text", call.param("name")) + field("E-mail", "email", "email", call.param("email"))
                + field("Password", "password", "password", "") + hidden("locale", call.param("locale"))
                + "<button type=\"submit\">Register</button></form><a id=\"signin\" href=\"/app/signin\">I have an account</a>");
    }

    /** GET: the form; POST: a new-password link sent to the account's e-mail, then "signin". */
    private static Object forgotPasswordPage(StandInServer s, StandInServer.Call call) {
        String msg = null;
        if (call.method.equals("POST")) {
            JsonObject user = userBy(s, "username", call.param("email"));
            if (user != null) {
                // Counts each request in "resets" on the user, starting from 0, so the first
                // request leaves 1; no mail is sent by this code.
                user.addProperty("resets", (user.has("resets") ? user.get("resets").getAsInt() : 0) + 1);
                return page("Forgot password", "<p>A link to set a new password was sent to " + escape(text(user, "username"))
                        + ".</p><a id=\"signin\" href=\"/app/signin\">Back to sign in</a>");
            }
            // Reached only on a POST with no matching account; the form is then shown again with
            // this message.
            msg = "There is no account for " + call.param("email") + ".";
        }
        return page("Forgot password", error(msg) + "<form method=\"post\" action=\"/app/forgotpassword\">"
                + field("E-mail", "email", "email", call.param("email")) + hidden("locale", call.param("locale"))
                + "<button type=\"submit\">Send</button></form><a id=\"signin\" href=\"/app/signin\">Back to sign in</a>");
    }

    /**
     * The profile: of the user with uid and token, or, with socialtoken "fb:<id>:<token>:<app id>",
     * of a new account for that Facebook user. Saved by POST, then the "done" link
     * /app/profile/<token>/<uid>/<user>, or /app/profile/<token>/<uid>/<card_id> when the page was
     * opened with the card_id of the card home it came from.
     */
    private static Object profilePage(StandInServer s, StandInServer.Call call) {
        String socialToken = call.param("socialtoken");
        JsonObject user = null;
        String facebookId = null;
        if (socialToken != null) {
            // "fb:123:tok:app" gives the id 123; split drops trailing empty parts, so
            // "fb:123:tok:" has three parts and is refused. The app id is not checked beyond being
            // present.
            String[] parts = socialToken.split(":");
            if (parts.length < 4 || !parts[0].equals("fb") || parts[1].isEmpty() || parts[2].isEmpty()) {
                return page("Profile", error("This Facebook sign-in can't be used."));
            }
            facebookId = parts[1];
            // No user found means a new account will be made for this Facebook id when the form is
            // saved.
            user = userBy(s, "facebook", facebookId);
        } else {
            // The uid parameter must name the same user that user(s, call) finds; a missing uid
            // reads as "null" and never matches.
            user = user(s, call);
            if (user == null || !String.valueOf(call.param("uid")).equals(text(user, "uid"))) {
                return page("Profile", error("Your session has ended. Please sign in again."));
            }
        }
        String msg = null;
        // Posted values come first, then the account's stored ones, then "" for a new Facebook
        // user, so a GET shows the account's current name and e-mail.
        String name = call.param("name") != null ? call.param("name").trim() : user != null ? text(user, "name") : "";
        String email = call.param("email") != null ? call.param("email").trim() : user != null ? text(user, "username") : "";
        if (call.method.equals("POST")) {
            JsonObject holder = userBy(s, "username", email);
            if (name.isEmpty() || email.isEmpty()) {
                msg = "Please give your name and e-mail.";
            } else if (holder != null && holder != user) {
                msg = "This e-mail already has an account.";
            } else {
                if (user == null) {
                    // The new Facebook account gets an empty password, and its facebook field
                    // links it to the next socialtoken with this id.
                    user = newUser(s, email, "", name);
                    user.addProperty("facebook", facebookId);
                }
                user.addProperty("name", name);
                // The e-mail becomes the sign-in name, so a password login afterwards uses the new
                // address.
                user.addProperty("username", email);
                // For uid 1001 with card_id OL46 the link ends in /1001/OL46; without a card_id
                // the e-mail takes that last place.
                return page("Profile", "<p>Saved.</p><a id=\"done\" href=\"/app/profile/" + enc(text(user, "token")) + "/"
                        + enc(text(user, "uid")) + "/" + enc(call.param("card_id") != null ? call.param("card_id") : email)
                        + "\">Continue</a>");
            }
        }
        // The hidden fields carry socialtoken, uid, token, card_id and uuid back on POST, so the
        // save finds the same user and builds the same link.
        return page("Profile", error(msg) + "<form method=\"post\" action=\"/app/profile\">"
                + field("Name", "name", "text", name) + field("E-mail", "email", "email", email)
                + hidden("socialtoken", socialToken) + hidden("uid", call.param("uid")) + hidden("token", call.param("token"))
                + hidden("card_id", call.param("card_id"))
                + hidden("uuid", call.param("uuid")) + "<button type=\"submit\">Save</button></form>");
    }

    /** The consent text for the signed-in user, with the links "approve" and "close" (decline; "Not now" with close=1). */
    private static Object consentPage(StandInServer s, StandInServer.Call call) {
        // Needs a signed-in user; otherwise only the session-ended page is shown.
        JsonObject user = user(s, call);
        if (user == null) {
            return page("Consent", error("Your session has ended. Please sign in again."));
        }
        return page("Consent", "<p>" + escape(text(user, "name")) + ", the shop keeps your name, e-mail, points and"
                + " purchases to run your membership card.</p><a id=\"approve\" href=\"/privateweb/consent/approve?token="
                + enc(call.param("token")) + "\">I agree</a> <a id=\"close\" href=\"/privateweb/consent/close\">"
                + ("1".equals(call.param("close")) ? "Not now" : "I don't agree") + "</a>");
    }

    /** privateweb/consent/approve records the user's consent; privateweb/consent/close does nothing. */
    private static Object consentAnswer(StandInServer s, StandInServer.Call call) {
        // Only the exact approve path changes state; the close path, or any other path below this
        // route, just answers "Closed.".
        if (call.path.equals("privateweb/consent/approve")) {
            JsonObject user = user(s, call);
            if (user == null) {
                return page("Consent", error("Your session has ended. Please sign in again."));
            }
            // Set on the shared user object, so later calls in this run see the consent.
            user.addProperty("consent", true);
            return page("Consent", "<p>Thank you.</p>");
        }
        return page("Consent", "<p>Closed.</p>");
    }
}
