/*
 * Sends helpdesk commands as form posts and stores the returned messages through a content
 * provider. request builds a body from parallel key and value arrays. The body is multipart for
 * api/helpdesk/postmsg and url-encoded for other commands. request adds credentials, posts to
 * baseUrl plus command, and parses the reply into an ApiResponse. saveMessages writes one card's
 * message array as a single batch of inserts or updates, keyed by msg_id, and returns the oldest
 * timestamp in that array.
 */
package app.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class HelpdeskClient {

    /**
     * keys[i] names params[i] in request. A params array for these keys therefore holds the card
     * id, the message text and the image file path, in that order.
     */
    public static final String[] MESSAGE_KEYS = {"card_id", "msg", "image"};
    public static final String[] CARD_QUERY_KEYS = {"card_id", "to", "from", "lastupdate", "limit"};
    private Context context;
    private PostRequester client;
    private String baseUrl;

    public HelpdeskClient(Context context, String baseUrl) {
        this.context = context;
        this.client = new PostRequester();
        this.baseUrl = baseUrl;
    }

    /**
     * Only the first account of the app's account type is used. With no such account the result is
     * null, and the url-encoded branches check for null before adding token.
     */
    protected String getToken() {
        AccountManager am = AccountManager.get(this.context);
        Account[] accounts = am.getAccountsByType(this.context.getResources().getString(R.string.account_type));
        if (accounts.length > 0) {
            return am.getUserData(accounts[0], "token");
        }
        return null;
    }

    protected String getUuid() {
        return SessionStore.getUuid(this.context);
    }

    protected ApiResponse request(String command, String[] keys, String[] params) {

        // checkinvalidapp goes without credentials only when params is non-empty; the empty-params
        // branch adds token and uuid for every command.
        Boolean requiredToken = true;

        if (command.contentEquals("api/helpdesk/checkinvalidapp")) {
            requiredToken = false;
        }

        RequestBody requestBody;

        // keys is read at the same index as params, so it must be at least as long as params. Any
        // extra keys are ignored.
        if (params.length > 0) {
            int len = params.length;

            if (command.contentEquals("api/helpdesk/postmsg")) {
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);

                for(int i = 0; i < len; i++) {
                    // A null value is left out of the multipart body, so a message without an
                    // image sends only its text fields.
                    if (params[i] != null) {
                        // An image value is a local file path, and the file is sent with type
                        // image/jpg.
                        if (keys[i].equalsIgnoreCase("image")) {
                            String[] headerParams = {"Content-Disposition", "form-data; name=\"image\""};
                            Headers headers = Headers.of(headerParams);

                            builder.addPart(headers, RequestBody.create(MediaType.parse("image/jpg"), new File(params[i])));
                            builder.addFormDataPart("image", params[i], RequestBody.create(MediaType.parse("image/jpg"), new File(params[i])));

                        } else {
                            builder.addFormDataPart(keys[i], params[i]);
                        }
                    }
                }

                if (requiredToken) {
                    builder.addFormDataPart("token", this.getToken());
                    builder.addFormDataPart("uuid", this.getUuid());
                }

                requestBody = builder.build();

            } else {
                FormBody.Builder builder = new FormBody.Builder();

                for (int i = 0; i < len; i++) {
                    Log.d("mymy param", keys[i] + ";" + params[i]);
                    builder.add(keys[i], params[i]);
                }

                if (requiredToken) {
                    String token = this.getToken();
                    if (token != null) {
                        builder.add("token", token);
                        Log.d("mymy param", "token;***");
                    }
                    builder.add("uuid", this.getUuid());
                    Log.d("mymy param", "uuid;" + this.getUuid());
                }

                requestBody = builder.build();
            }
        }
        else {
            // With no params, the body carries only uuid plus token when one exists.
            FormBody.Builder builder = new FormBody.Builder();

            if (this.getToken() != null) {
                builder.add("token", this.getToken());
            }

            builder.add("uuid", this.getUuid());
            requestBody = builder.build();
        }

        ApiResponse response = new ApiResponse();
        // postData's Bundle carries the reply text under data. Any failure while reading or
        // parsing it, including a null Bundle or non-JSON text, is caught and leaves success false
        // and json null.
        Bundle result = this.client.postData(this.baseUrl + command, requestBody);
        response.success = false;

        try {
            String raw = result.getString("data");
            Log.d("mymy helpdeskjson Command", command + ";");
            for(int i = 0; i < params.length; i++) {
                Log.d("mymy helpdeskjson param", keys[i] + "=" + params[i]);
            }
            Log.d("mymy helpdeskjson rawdata", raw);
            response.json = new JSONObject(raw);
            response.success = true;
        } catch(JSONException err) {
            err.getLocalizedMessage();
        } catch(Exception err) {
            err.getLocalizedMessage();
        }

        return response;
    }

    /**
     * When refresh is true, every stored message for cardId is deleted first, so the batch
     * rebuilds that card's list.
     */
    protected long saveMessages(JSONArray jsonarr, String cardId,  boolean refresh) throws JSONException {
        JSONObject json;
        Uri uri;
        Cursor cursor;
        ContentResolver cr = this.context.getContentResolver();
        if (refresh) {
            cr.delete(CardProvider.msgsUri, "card_id LIKE ?", new String[]{cardId});
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        long oldest = -1, timestamp;
        String msgId;

        // Walks the array from last to first, so operations enter the batch in reverse of the
        // server's order.
        for(int i = jsonarr.length() - 1; i >= 0; i--) {
            ContentValues values = new ContentValues();
            json = jsonarr.getJSONObject(i);

            // update to oldest timestamp
            msgId = json.getString("msg_id");
            timestamp = json.getLong("timestamp");

            Log.d("mymy json update msg", msgId +";"+ timestamp +";"+ json.getString("msg"));

            // oldest starts at -1, meaning not yet set. Example: timestamps visited as 500, 300,
            // 400 give 500, then 300, then stay at 300.
            oldest = (oldest > timestamp || oldest < 0) ? timestamp : oldest;

            values.put("card_id", cardId);
            values.put("image", json.getString("image"));
            values.put("msg", json.getString("msg"));
            values.put("usertype", json.getString("user_type"));
            values.put("username", json.getString("username"));
            values.put("msg_id", msgId);
            values.put("status", "A");
            values.put("timestamp", timestamp);

            uri = CardProvider.msgsUri;
            // Existing rows are looked up before the batch runs. A msg_id that appears twice in
            // the array and not yet in the store therefore produces two inserts.
            cursor = cr.query(uri, new String[] {"msg_id"}, "msg_id LIKE ?", new String[]{msgId}, null);

            if (cursor != null && cursor.getCount() > 0) {
                batch.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(values)
                        .withSelection("msg_id LIKE ?", new String[]{msgId})
                        .build());
                cursor.close();
            }
            else {
                if (cursor != null)
                    cursor.close();

                batch.add(ContentProviderOperation.newInsert(uri)
                        .withValues(values)
                        .build());
            }
        }

        try {
            // All operations are applied together. If the batch fails, the error is printed,
            // observers are not notified, and oldest is still returned.
            cr.applyBatch("com.synera.cards.coral", batch);
            cr.notifyChange(CardProvider.msgsUri, null);
        } catch (RemoteException err) {
            err.printStackTrace();
        } catch (OperationApplicationException err) {
            err.printStackTrace();
        }

        Log.d("mymy older time", String.valueOf(oldest));

        // Returns -1 when the array is empty.
        return oldest;
    }


    /**
     * Non-static inner class, so each instance is tied to a HelpdeskClient. success is true only
     * when the reply parsed as a JSON object.
     */
    public class ApiResponse {
        public JSONObject json;
        public Boolean success;
    }
}
