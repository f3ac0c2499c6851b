/*
 * Shows a card's store map in a WebView and lets the user open or share a store. The map URL is
 * built from the card id plus an ooi id, taken from the arguments or else from the card row, or
 * failing that from the card's tags. Card data comes from CardProvider's online table, with a
 * fallback to the local cards table. A LocationReceiver started on attach delivers a position,
 * which reloads the map with lat and lon and stops updates; requestLocate also asks for a pan to
 * that spot once the page finishes loading. The page reaches back through a JavaScript interface
 * named "android". The share menu item runs getStore() in the page, and onData turns the result
 * into a chooser that mixes map apps with text sharing.
 */
package app.cards.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import app.api.AppUtils;
import app.api.LocationReceiver;
import app.api.Urls;

import com.synera.cards.client.BranchesActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreMapFragment extends BaseFragment implements LocationReceiver.Listener {
    /**
     * Holds the fragment most recently built by newInstance; nothing else in this class reads it.
     */
    private static StoreMapFragment currentInstance;
    View rootView;
    private String cardId;
    private WebView webView;
    private ContentResolver contentResolver;
    private Context context;
    /**
     * ooi id read from the card row in onCreateView; onLocationChanged uses it when no ooi was
     * passed in the arguments.
     */
    String ooiId;

    private LocationReceiver locationHelper;
    private double curLat;
    private double curLon;
    /**
     * Set by requestLocate and consumed once by onPageFinished, which then pans the page to curLat
     * and curLon.
     */
    private boolean requestMoveToMyLocation = false;
    private ProgressBar progressBar;
    /**
     * Card tags from loadTags; refreshed each time the options menu is prepared.
     */
    String tags;
    /**
     * ooi passed through newInstance; when it is non-null it always wins over ooiId and tags in
     * the map URL.
     */
    String argOoiId=null;


    /**
     * Reads the card's tags from the online cards table keyed by _id. When that gives nothing
     * usable, it reads them from the local cards table keyed by card_id. Returns "" when neither
     * table has a row.
     */
    private String loadTags(){
        String query = String.format("%s like ?", "_id");
        Cursor cardCursor = contentResolver.query(CardProvider.cardsOnlineUri, new String[]{"tags"}, query, new String[]{cardId}, null);
        String cardTags = "";
        // When several rows match, the last one's value is kept.
        while (cardCursor.moveToNext()) {
            cardTags = cardCursor.getString(0);
        }
        cardCursor.close();
        // The literal text "null" counts as missing, as do null and empty values.
        if(cardTags == null || cardTags.contentEquals("null") || cardTags.length() < 1){
            query = String.format("%s like ?", "card_id");
            Cursor fallbackCursor = contentResolver.query(CardProvider.cardsUri, new String[]{"tags"}, query, new String[]{cardId}, null);
            cardTags = "";
            while (fallbackCursor.moveToNext()) {
                cardTags = fallbackCursor.getString(0);
            }
            fallbackCursor.close();
        }

        return cardTags;

    }
    /**
     * The keys CARDID and CARDOOI are read back in onCreateView.
     */
    public static StoreMapFragment newInstance(String card_id, String ooId) {
        StoreMapFragment fragment = new StoreMapFragment();
        currentInstance = fragment;
        Bundle args = new Bundle();
        args.putString("CARDID", card_id);
        args.putString("CARDOOI", ooId);
        fragment.setArguments(args);
        return fragment;
    }

    public void requestLocate() {
        if(locationHelper!=null) locationHelper.startUpdates();
        // Also flags that the next finished page load should pan to the new position, which
        // onLocationChanged supplies by reloading the map.
        requestMoveToMyLocation = true;
    }

    @Override
    public void onLocationChanged(double lat, double lon) {
        // Locations that arrive before the WebView exists are dropped, and updates keep running
        // until one is used.
        if (webView != null) {
        	String url = "";
        	// Same priority as in onCreateView, but it tests the ooiId field. The thresholds
        	// matter: an ooi of "1234" is too short, since it needs more than 4 characters, so
        	// tags longer than 2 characters are used instead.
        	if(argOoiId != null){
        		url = Urls.BASE_URL + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId +
                        "&ooi=" + argOoiId;
        	}else if(this.ooiId != null && this.ooiId.length() > 4 && !this.ooiId.contentEquals("null")){
				url = Urls.BASE_URL + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId +
	                    "&ooi=" + this.ooiId;
			}else if(tags != null && tags.length() > 2 && !tags.contentEquals("null")){
				url = Urls.BASE_URL + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId +
                    "&tag=" + this.tags;
			}
            // The position and locale are appended to whichever URL was chosen; curLat and curLon
            // keep the fix for a later moveTo.
            String newMapUrl = url + "&lat=" + lat + "&lon=" + lon+"&locale="+ AppUtils.getLocale(getContext());
            webView.loadUrl(newMapUrl);
            curLat = lat;
            curLon = lon;
            // Stops after the first fix that is used, so the map reloads once rather than on every
            // movement.
            if(locationHelper!=null) locationHelper.stopUpdates();
        }
    }

    @Override
    public void onAttach(Activity act) {
        this.context = act;
        if(locationHelper!=null) locationHelper.stopUpdates();
        locationHelper = new LocationReceiver(context, this);
        locationHelper.startUpdates();
        super.onAttach(act);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registering for the options menu makes onPrepareOptionsMenu and onOptionsItemSelected
        // below run for this fragment.
        super.onCreate(savedInstanceState);
        //noinspection deprecation
        setHasOptionsMenu(true);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        contentResolver = getActivity().getContentResolver();
        // The root view is kept across view recreation. It is detached from its old parent, if it
        // still has one, and reused instead of being inflated again.
        View parent = rootView;
        // Inflate the layout for this fragment
        if (parent != null && parent.getParent() != null) {
            ((ViewGroup) parent.getParent()).removeView(parent);
        } else if (parent == null) {
            rootView = inflater.inflate(R.layout.fragment_mmap, container, false);
            parent = rootView;
        }

        // Arguments are re-read on every view creation, though the map URL is only built the first
        // time.
        cardId = getArguments().getString("CARDID");
        argOoiId = getArguments().getString("CARDOOI");

        // The WebView and its page survive view recreation along with rootView, so setup, table
        // lookups and the first load run once per fragment instance.
        if (webView == null) {
            webView = parent.findViewById(R.id.maplayout);

            progressBar = parent.findViewById(R.id.ProgressBarWeb);

            // Remote debugging of the page is on only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled(
                    (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(false);
            webSettings.setSupportZoom(false);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setDomStorageEnabled(true);

            // Exposes this fragment to page scripts as "android"; only methods annotated
            // @JavascriptInterface, here onData, can be called from there.
            webView.addJavascriptInterface(this, "android");

            tags = loadTags();
            String query = String.format("%s like ?", "_id");
            // Same two-table lookup as loadTags, but for ooi_id instead of tags.
            Cursor cursor = contentResolver.query(CardProvider.cardsOnlineUri, new String[]{"ooi_id"}, query, new String[]{cardId}, null);
            String ooi_id = null;
            while (cursor.moveToNext()) {
                ooi_id = cursor.getString(0);
            }
            cursor.close();
            if(ooi_id == null || ooi_id.contentEquals("null") || ooi_id.length() < 1){
                query = String.format("%s like ?", "card_id");
                Cursor fallbackCursor = contentResolver.query(CardProvider.cardsUri, new String[]{"ooi_id"}, query, new String[]{cardId}, null);
                ooi_id = "";
                while (fallbackCursor.moveToNext()) {
                    ooi_id = fallbackCursor.getString(0);
                }
                fallbackCursor.close();
            }
            this.ooiId = ooi_id;

            String locale = AppUtils.getLocale(getContext());
            String url = "";
            // Priority: the ooi from the arguments, then the card's ooi if longer than 4
            // characters, then tags longer than 2 characters; otherwise url stays empty.
            if(argOoiId != null){
            	url = Urls.BASE_URL + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId +
                        "&ooi=" + argOoiId + "&locale="+locale;
            }else if(ooi_id != null && ooi_id.length() > 4 && !ooi_id.contentEquals("null")){
				url = Urls.BASE_URL + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId +
	                    "&ooi=" + ooi_id + "&locale="+locale;
			}else if(tags != null && tags.length() > 2 && !tags.contentEquals("null")){
				url = Urls.BASE_URL + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId +
                    "&tag=" + tags + "&locale="+locale;
			}   

            Log.d("show map", url);
           
            // Gives the WebView a place under the app's files directory for its geolocation
            // database.
            webSettings.setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.3; de-ch; HTC Sensation Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
            webView.loadUrl(url);

            webView.setWebChromeClient(new WebChromeClient(){
                public void onProgressChanged(WebView view, int progress) {
                    // progress runs from 0 to 100 as the page loads.
                    progressBar.setProgress(progress);
                    super.onProgressChanged(view, progress);
                }
            });

            webView.setWebViewClient(new WebViewClient() {

                                         @Override
                                         public void onPageFinished(WebView view, String url) {
                                             // Hidden on every finish and shown again by
                                             // onPageStarted, so each reload shows the bar.
                                             progressBar.setVisibility(View.GONE);

                                             if (requestMoveToMyLocation) {
                                                 // Calls the page's moveTo with the stored fix, for
                                                 // example moveTo({lon:100.5,lat:13.7}), then clears
                                                 // the flag so later loads don't pan again.
                                                 webView.loadUrl("javascript:moveTo({lon:" + curLon + ",lat:" + curLat + "})");
                                                 requestMoveToMyLocation = false;
                                             }
                                         }

                                         @Override
                                         public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                             progressBar.setVisibility(View.VISIBLE);
                                             super.onPageStarted(view, url, favicon);
                                         }

                                         @Override
                                         public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                             // Every navigation the page starts is handed to an
                                             // outside app as a browsable VIEW intent. Returning
                                             // true keeps the WebView on the map. Clearing
                                             // component and selector keeps the intent implicit.
                                             Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                             viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                             viewIntent.setComponent(null);
                                             viewIntent.setSelector(null);
                                             try {
                                                 view.getContext().startActivity(viewIntent);
                                             } catch (ActivityNotFoundException e) {
                                                 e.printStackTrace();
                                             }

                                             return true;
                                         }
                                     }
            );
            // Keeps a scrolling parent from taking over gestures meant for the map.
            webView.setOnTouchListener(new View.OnTouchListener() {
                float startX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // From the first touch the parent may not intercept. A horizontal
                                // move beyond the touch slop, for example more than 16 px, repeats
                                // the request, and lifting the finger releases it.
                                StoreMapFragment.this.webView.getParent().requestDisallowInterceptTouchEvent(true);
                                startX = event.getRawX();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (Math.abs(startX - event.getRawX()) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                                    StoreMapFragment.this.webView.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                StoreMapFragment.this.webView.getParent().requestDisallowInterceptTouchEvent(false);
                                startX = 0;
                                break;
                        }
                    } catch (Exception ignored) {
                    }

                    // Returning false leaves the event to the WebView itself, so panning and taps
                    // on the map still work.
                    return false;
                }
            });
        }

        return parent;
    }

    @JavascriptInterface
    public void onData(String data) {
        // Called from the page with a JSON store object; null or empty input is ignored.
        if (data == null || data.isEmpty()) return;
        try {
            JSONObject store = new JSONObject(data);

            String geoString;
            // lat, lon, name and id are required, and showlevel adds a zoom. For
            // {"lat":"13.7","lon":"100.5","name":"A B","id":"42","showlevel":"15"} this gives
            // geo:13.7,100.5?q=A%20B&z=15&ooiid=42.
            if (store.has("showlevel")) {
                geoString = String.format("geo:%s,%s?q=%s&z=%s&ooiid=%s", store.getString("lat"), store.getString("lon"), Uri.encode(store.getString("name")), store.getString("showlevel"), store.getString("id"));
            } else {
                geoString = String.format("geo:%s,%s?q=%s&ooiid=%s", store.getString("lat"), store.getString("lon"), Uri.encode(store.getString("name")), store.getString("id"));
            }

            // The shared text is a map link built from the store id.
            String sharedLink = String.format("https://map.synera.com/p/%s", store.getString("id"));
            // When an English name exists and the locale is not "th", the whole geo string is
            // rebuilt from name_en, which drops zoom and ooiid.
            if (store.has("name_en") && !  AppUtils.getLocale(getContext()).equalsIgnoreCase("th")) {
                geoString = String.format("geo:%s,%s?q=%s", store.getString("lat"), store.getString("lon"), Uri.encode(store.getString("name_en")));
            }

            Uri gmmIntentUri = Uri.parse(geoString);

            //Create a new Intent with view action
            Intent locationIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

            //Create the Intent with send action
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            //Set the MIME type
            sendIntent.setType("text/plain");
            //Add the shared link as text to the Intent
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedLink);

            /** use show custom chooser begin **/
            PackageManager manager = getActivity().getPackageManager();
            //get the list of the packages with implicit intents
            List<ResolveInfo> info = manager.queryIntentActivities(locationIntent, 0);
            // One entry per app that can open the geo URI, each made explicit and wrapped in a
            // LabeledIntent carrying that app's label and icon.
            Intent[] intentArray = new Intent[info.size()];

            for (int i = 0; i < info.size(); i++) {
                ResolveInfo ri = info.get(i);
                String packageName = ri.activityInfo.packageName;
                //create explicit intent for each package that can
                //be launched for the action
                Intent packageIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                packageIntent.setComponent(new
                        ComponentName(packageName, ri.activityInfo.name));
                //place explicit intent in the array
                CharSequence label = ri.loadLabel(manager);
                int icon = ri.icon;
                LabeledIntent li = new LabeledIntent(packageIntent, packageName, label, icon);
                intentArray[i] = li;
            }

            //create a chooser with the share apps
            Intent chooser = Intent.createChooser(sendIntent, "Share");
            //add other apps as an array of explicit intents
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            //start the activity
            startActivity(chooser);
            /** use show custom chooser end **/
        } catch (JSONException e) {
            // A missing field throws JSONException, and nothing is shown. The second catch covers
            // other failures, such as getActivity() returning null.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Stops updates whenever the screen leaves the foreground; in this class only
        // requestLocate or a new attach starts them again.
        if(locationHelper!=null) locationHelper.stopUpdates();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Tags are reloaded each time the menu is prepared. Search is hidden when they are null,
        // "null", or shorter than 2 characters.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        tags = loadTags();
        if(tags == null || tags.length() < 2 || tags.contentEquals("null")){
            searchItem.setVisible(false);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // BranchesActivity receives freshly loaded tags under "tags" and the card id under
                // "cardid".
                Intent intent = new Intent(getContext(), BranchesActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("tags", loadTags());
                bundle.putString("cardid", cardId);
                intent.putExtras(bundle);
                startActivity(intent);
            	break;
            case R.id.action_share:
                // Runs getStore() in the page and passes its result to onData through the
                // "android" interface. onData parses its argument as JSON, so getStore() must
                // yield a JSON string.
                webView.loadUrl("javascript:android.onData(" + "getStore()" + ")");
        }
        return super.onOptionsItemSelected(item);
    }
}
