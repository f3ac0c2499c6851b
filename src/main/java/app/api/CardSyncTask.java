/*
 * Uploads one card's photo-card data to a server, then rewrites the local card and image rows to
 * match the server's reply. syncPhotoCards reads image rows through PhotoCardStore and card fields
 * through getCardColumn. It joins the per-image values into comma lists in paramNames order and
 * posts them with token and uuid credentials through PostRequester. The reply's "data" string is
 * split on colons into card id, fids, orders and version. On success, deleteLocalImages runs
 * first, and then the local rows are renamed to the server card id and linked to server fids.
 */
package app.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class CardSyncTask {

    /**
     * Index x here names the form field for paramValues[x] in syncPhotoCards, so both arrays must
     * keep the same order and length (eleven). "imagefile[]" is never sent under that name: its
     * comma list is expanded into file parts imagefile0, imagefile1 and so on.
     */
    public static final String[] paramNames = {
            "title", "tags", "nid", "fid",
            "imageId", "order", "defaultOrder", "createDate",
            "changeDate", "uniqueId", "imagefile[]",
    };

    private Context mContext;
    private PostRequester requester;
    private String serverUrl;
    /**
     * Local card id used as the key of every provider query; each query compares it with LIKE, so
     * % or _ in it act as wildcards.
     */
    private String cardId;

    public CardSyncTask(Context context, String serverUrl, String cardId) {
        this.mContext = context;
        this.requester = new PostRequester();
        this.serverUrl = serverUrl;
        this.cardId = cardId;
    }

    // Removes the local files of this card's images; remote (http) URLs are skipped
    private void deleteLocalImages() {
        ContentResolver resolver = mContext.getContentResolver();
        // Selects only this card's rows by the id given to the constructor.
        String sel = " card_id like ? ";
        String[] selArgs = {
                cardId
        };
        String[] projection = {
                "img_url"
        };
        Cursor imageCursor = resolver.query(CardProvider.imagesRealUri,
                projection,
                sel,
                selArgs,
                null);
        // A null cursor or a card with no image rows deletes nothing.
        while (imageCursor != null && imageCursor.moveToNext()) {
            String uri = imageCursor.getString(0);
			if (uri.startsWith("http") == false) {
				AppUtils.deleteFile(uri);
			}
        }
    }

    /**
     * Returns the first matching row's value of one card column, or null when no row matches; each
     * call runs its own query, so syncPhotoCards runs four of them.
     */
    protected String getCardColumn(String column) {
        String data = null;
        Cursor column_cursor = mContext.getContentResolver().query(
                CardProvider.cardsUri,
                new String[]{
                        column
                },
                "card_id LIKE ?",
                new String[]{
                        cardId
                },
                null
        );
        if (column_cursor != null && column_cursor.moveToNext()) {
            data = column_cursor.getString(column_cursor.getColumnIndex(column));
        }
        column_cursor.close();
        return data;
    }

    /**
     * Reads the "token" user data of the first account whose type is the app's account_type
     * string; returns null when there is no such account. syncPhotoCards calls this several times,
     * and each call queries AccountManager again.
     */
    protected String getAuthToken() {
        String authToken = null;
        AccountManager accountManager = AccountManager.get(mContext);
        final Account[] accounts = accountManager.getAccountsByType(
                mContext.getResources().getString(R.string.account_type));
        if (accounts.length > 0) {
            authToken = accountManager.getUserData(accounts[0], "token");
        }
        Log.d("mymy gettoken", authToken != null ? "found" : "none");
        return authToken;
    }

    protected String getDeviceUuid() {
        Log.d("mymy getuuid", "start");
        String uuid = SessionStore.getUuid(mContext);
        Log.d("mymy getuuid", "end:" + uuid);
        return uuid;
    }

    /**
     * Returns a Bundle whose boolean "status" is set on every path; after a successful post it
     * also holds cardid, fids, orders and version.
     */
    public Bundle syncPhotoCards() {
        ContentResolver resolver = mContext.getContentResolver();
		PhotoCardStore store = new PhotoCardStore(mContext, cardId);
        ArrayList<HashMap<String, String>> imagesData = (ArrayList<HashMap<String, String>>) store.getImageRows();

        String[] paramValues = null;
        // With no image rows and no pending changes nothing is posted and status true is returned,
        // but DU rows are still deleted below.
        if (imagesData.size() < 1 && store.hasPendingChanges() == false) {
            paramValues = null;
        }
        else {
            ArrayList<String> fids = new ArrayList<String>();
            ArrayList<String> imageIds = new ArrayList<String>();
            ArrayList<String> imgOrders = new ArrayList<String>();
            ArrayList<String> defaultOrders = new ArrayList<String>();
            ArrayList<String> imgUris = new ArrayList<String>();

            for (HashMap<String, String> row : imagesData) {
                fids.add(row.get("fid"));
                // Joins local_id and status, e.g. "7" and "N" give "7N"; a null part becomes the
                // text "null" through string concatenation.
                imageIds.add(row.get("local_id") + row.get("status"));
                imgOrders.add(row.get("img_order"));
                defaultOrders.add(row.get("defaultOrder"));
				// Null urls are skipped, so imgUris can be shorter than the other lists and its
				// positions need not line up with them.
				if (row.get("img_url") != null) {
                imgUris.add(row.get("img_url"));
				}
            }

            String cardTitle = getCardColumn("name");
            String cardTag = getCardColumn("category");
            String serverCardId = this.cardId;
			// Ids beginning with "TMP" are sent as an empty nid.
			if (serverCardId.startsWith("TMP")) {
				serverCardId = "";
			}
            // For fids "12" and "15" this gives "12,15"; the other lists are joined the same way
            // and keep the same row order.
            String cardFids = AppUtils.join(",", fids.toArray(new String[]{}));
            String localIds = AppUtils.join(",", imageIds.toArray(new String[]{}));
            String imgOrderText = AppUtils.join(",", imgOrders.toArray(new String[]{}));
            String defaultOrdersText = AppUtils.join(",", defaultOrders.toArray(new String[]{}));
            String imgUrisText = AppUtils.join(",", imgUris.toArray(new String[]{}));
            String created = getCardColumn("created");
            // Unix time in seconds, taken at build time rather than read from the card.
            String changed = String.valueOf(System.currentTimeMillis() / 1000L);
            String unique_id = getCardColumn("unique_id");

            // Order must follow paramNames exactly; a swap would send values under the wrong field
            // names.
            paramValues = new String[]{
                    cardTitle,
                    cardTag,
                    serverCardId,
                    cardFids,
                    localIds,
                    imgOrderText,
                    defaultOrdersText,
                    created,
                    changed,
                    unique_id,
                    imgUrisText
            };
        }
        // Rows with status DU are removed before the post, whatever its outcome.
        resolver.delete(CardProvider.imagesRealUri, " card_id like ? and status like 'DU'", new String[]{cardId});

        Bundle response = new Bundle();
        if (paramValues == null) {
            Log.d("mymy syncphotocard argument null", this.cardId);
            response.putBoolean("status", true);
        }
        else {
            Log.d("mymy syncphotocard argument not null", this.cardId);
            String[] params = CardSyncTask.paramNames;
            String command = "longdocard/longdocard_sync/post_android";
            RequestBody request;
            Log.d("mymy postsync command", command);
			Log.d("mymy generateAPIParam", "yoyo");
            if (paramValues.length > 0) {
				Log.d("mymy generateAPIParam", "hasparam");
                int len = paramValues.length;
				Log.d("mymy generateAPIParam", "hasmultipart");
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                for (int x = 0; x < len; x++) {
                    // Null values, such as a card column with no row, are left out of the form.
                    if (paramValues[x] != null) {
						Log.d("mymy generateAPIParam", "param" + x);
						if (params[x].equalsIgnoreCase("image")) {
                        builder.addFormDataPart("image", paramValues[x], RequestBody.create(MediaType.parse("image/jpg"), new File(paramValues[x])));
					}
					else if (params[x].equalsIgnoreCase("imagefile[]")) {
                        // An empty image list gives an empty joined string, so no file parts are
                        // added.
                        if (paramValues[x] != null && paramValues[x].length() > 1) {
                            String[] imgUri = paramValues[x].split(",");
							int counter = 0;
                            for (String uri : imgUri) {
								Log.d("mymy ximage", counter + ";" + uri);
                                String postP = "imagefile" + counter;
                                // Each part uses the full local path as its filename and reads its
                                // body from that file.
                                builder.addFormDataPart(postP, uri, RequestBody.create(MediaType.parse("image/jpg"), new File(uri)));
								counter++;
                            }
                        }
					}
					else {
                        builder.addFormDataPart(params[x], paramValues[x]);
					}
                    }
                }
				Log.d("mymy generateAPIParam", "end param");
				Log.d("mymy generateAPIParam", "has token");
                if (getAuthToken() != null) {
                builder.addFormDataPart("token", getAuthToken());
                }
                builder.addFormDataPart("uuid", getDeviceUuid());
				builder.addFormDataPart("password", "token://" + getAuthToken());
				builder.addFormDataPart("username", "uuid://" + getDeviceUuid());
				Log.d("mymy generateAPIParam", "end has token");
				Log.d("mymy generateAPIParam", "build params");
                request = builder.build();
				Log.d("mymy generateAPIParam", "end param2");
            }
            else {
				Log.d("mymy generateAPIParam", "no param");
                String postParam;
				String postP;
                FormBody.Builder builder = new FormBody.Builder();
				
                if (getAuthToken() != null) {
                    postParam = "password";
                    postP = "token://" + getAuthToken();
                    builder.add(postParam, postP);
				}

				postParam = "username";
                postP = "uuid://" + getDeviceUuid();
                builder.add(postParam, postP);
				
                request = builder.build();
            }
			Log.d("mymy generateAPIParam", "end generaterequest");

            response = new Bundle();
            // The reply must have exactly four colon-separated fields, e.g. "55:101,102:1,2:3"
            // gives cardid "55", fids "101,102", orders "1,2" and version "3"; any other count
            // sets status false.
            String rawData = requester.postData(this.serverUrl + command, request).getString("data");
            if (rawData != null) {
                Log.d("mymy postsync json rawdata", rawData);
                String[] splitted = rawData.split(":");
                if (splitted.length == 4) {
                    response.putString("cardid", splitted[0]);
                    response.putString("fids", splitted[1]);
                    response.putString("orders", splitted[2]);
                    response.putString("version", splitted[3]);
                    response.putBoolean("status", true);
                } else {
                    response.putBoolean("status", false);
                }
            } else {
                response.putBoolean("status", false);
            }

            // On failure the local card and image rows stay as they were, apart from the DU
            // deletion above.
            boolean status = response.getBoolean("status");
            if (status) {
                // An exception in any step below is printed and swallowed, so later steps are
                // skipped while the returned status stays true.
                try {
					// Must run while the image rows still carry the old card id, because it
					// selects by this.cardId.
					deleteLocalImages();
					
					// Order and fids are paired by index; the loop runs order.length times, so
					// fids needs at least that many entries.
					String[] order = response.getString("orders").split(",");
					String[] fids = response.getString("fids").split(",");
					
					ContentValues cValues = new ContentValues();
					// The local card is renamed to the server id first; its images keep the old id
					// until the update below renames them. Its changed name and category are sent now.
					cValues.put("card_id", response.getString("cardid"));
					// Clears the card's changed column in the same update that renames it.
					cValues.put("changed", 0);
					resolver.update(CardProvider.cardsUri, cValues, " card_id like ? ", new String[]{this.cardId});

					int size = order.length;
					Uri imageUri = CardProvider.imagesRealUri;
					// Rows with status D are dropped while they still carry the old id, before the
					// rename below.
					resolver.delete(imageUri, " card_id like ? and status like 'D'", new String[]{this.cardId});
					
					ContentValues iValues = new ContentValues();
					// Every remaining image row of the card gets status N and the server card id
					// in one update.
					iValues.put("status", "N");

					iValues.put("card_id", response.getString("cardid"));
					resolver.update(imageUri, iValues, " card_id like ? ", new String[]{this.cardId});

					for (int i = 0; i < size; i++) {
						// The image URL combines the server fid with the session token and uuid as
						// query parameters.
						String imageUrl = Urls.BASE_URL
								+ "client/getphotocardimg/"
								+ fids[i]
								+ "/full?token="
								+ SessionStore.getToken(this.mContext)
								+ "&uuid="
								+ SessionStore.getUuid(this.mContext);
						Log.d("mymy postsync imageurl", fids[i] + ";" + order[i] + ";" + i);
						// iValues is reused across iterations: status and card_id stay set, fid
						// and img_url are overwritten, and image_id is removed in the else branch
						// so a value from an earlier fid is not carried over.
						iValues.put("fid", fids[i]);
						iValues.put("img_url", imageUrl);
						String sel = "fid" + " like ?";
						String[] selArgs = {
								fids[i]
						};
						// If an image row already has this fid, its image_id is copied onto the
						// row matched by order; otherwise the row keeps its own.
						Cursor checkCursor = resolver.query(CardProvider.imagesRealUri, new String[]{"fid", "image_id"}, sel, selArgs, null);
						// This query matches the fid across all image rows, not only this card's.
						if (checkCursor != null && checkCursor.getCount() > 0) {
							checkCursor.moveToFirst();
							String imageId = checkCursor.getString(1);
							iValues.put("image_id", imageId);
						} else {
							iValues.remove("image_id");
						}
						// Targets the row by the new card id and position, e.g. order[i] "2"
						// updates the image at img_order 2.
						resolver.update(CardProvider.imagesRealUri, iValues, " card_id like ? and img_order = ?", new String[]{response.getString("cardid"), order[i]});
					}
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        Log.d("mymy syncphoto:", this.cardId + " success");

        return response;
    }
}
