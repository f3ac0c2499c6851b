/*
 * Shows the consent web page in a WebView and turns its link loads into the consent result.
 * onCreate builds the page URL from the session token, uuid, locale, app id and device name. An
 * approve path records acceptance, sets RESULT_OK and reports to the shared ConsentViewmodel; a
 * close path reports cancel; any other link goes to an external viewer. The page calls canGoBack
 * through the Android bridge. A receiver registered in onResume sends the user to WelcomeActivity
 * on a logout broadcast.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.api.AppUtils;
import app.api.DeviceInfo;
import app.api.SessionStore;
import app.api.Urls;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.coral.R;

import java.util.Objects;

public class ConsentActivity extends AppCompatActivity {
    private WebView webView;
    private ConsentViewmodel viewModel;

    View closeButton;

    /**
     * Set in onCreate and cleared in finish, so it points at the live screen; it is passed to the
     * view model on approval.
     */
    public static ConsentActivity instance;

    private BroadcastReceiver receiver;

    @JavascriptInterface
    public void canGoBack() {
        // Page script calls this off the main thread, so the history check and the script callback
        // are posted to the WebView's thread. The page receives true or false through its
        // backCallback function.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:backCallback(" + webView.canGoBack() + ")");
            }
        });
    }

    public void cancelConsent() {
        viewModel.setCancel();
    }

    @Override
    public void finish() {
        instance = null;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back only steps back through web history; with no history the press is consumed and the
        // screen stays open.
        if ((webView != null) && webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);

        String token = SessionStore.getToken(this);

        if ((token == null) || token.isEmpty()) {
            finish();
        }

        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_consent);

        viewModel = ConsentViewmodel.getInstance();

        closeButton = findViewById(R.id.close_button);
        webView = (WebView) findViewById(R.id.webview);
        // Remote page debugging is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        int mode = viewModel.getMode();
        // Modes 0 and 1 hide the close button so the user must answer on the page. Every other
        // mode shows the button and routes its click to a cancel on the view model.
        if ((mode == 0) || (mode == 1)) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelConsent();
                }
            });
        }

        webView.setWebViewClient(new WebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Exposes this activity to page script as the Android object; only canGoBack carries the
        // annotation script can call.
        webView.addJavascriptInterface(this, "Android");
        webView.callOnClick();
        settings.setLightTouchEnabled(false);
        settings.setTextZoom(100);
        webView.setOnTouchListener(null);
        settings.setSupportZoom(false);

        // Cancelled is the default result, so leaving by any path other than approval reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        // Replaces the plain client set above.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("overid url0", request.toString());
                // A mail or phone link has no path.
                String path = String.valueOf(request.getUrl().getPath());
                // String.valueOf turns a missing path into the text "null", so such links skip
                // both checks and reach the external branch.
                Log.d("overid url1", path);


                // approve and close end the consent flow; any other link opens outside the app
                if (path.contains("/privateweb/consent/approve")) {
                    // Acceptance is recorded through AppUtils before the result is set and the
                    // view model is told.
                    AppUtils.setConsentAccepted(getApplicationContext(),true);
                    setResult(RESULT_OK);
                    viewModel.setOK(instance);

                    finish();
                } else if (path.contains("/privateweb/consent/close")) {
                    setResult(RESULT_CANCELED);
                    viewModel.setCancel();
                    finish();
                } else {
                    // For example, a mailto link has no path, so it opens in whichever app handles
                    // it. Returning true keeps the WebView on the consent page.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    return true;
                }

                // Approve and close fall through to default handling after finish has already been
                // requested.
                return super.shouldOverrideUrlLoading(view,request);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("overid url2", url);

                return super.shouldOverrideUrlLoading(view, url);
            }
        });


        // The page loads only on first creation; after recreation, onRestoreInstanceState rebuilds
        // the WebView from saved state instead.
        if (savedInstanceState == null) {
            String channel = "C";

            String extraQuery = "&channel=" + channel+"&customapp_id="+ AppUtils.getCustomAppId(this);
            // Only modes 2, 3 and 4 add close=1 to the query.
            if ((mode == 2) || (mode == 3) || (mode== 4)) {
                extraQuery += "&close=1";
            }

            // The query starts with token, uuid and locale, then channel, customapp_id and any
            // close flag, and ends with client.
            webView.loadUrl(Urls.BASE_URL + "privateweb/consent" +
                    "?token=" + SessionStore.getToken(this) +"&uuid="+SessionStore.getUuid(this)+ "&locale=" + AppUtils.getLocale(this) + extraQuery + "&client=" + DeviceInfo.deviceName());
        }


    }

    @Override
    public void onDestroy() {
        // Drops the logout receiver registered by the last onResume.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String token = SessionStore.getToken(this);

        if ((token == null) || token.isEmpty()) {
            finish();
        }

        // The same string serves both as the filter action and as the value matched in onReceive.
        final String action = this.getResources().getString(R.string.action_logout);

        AppEventsLogger.activateApp(this.getApplication());
        supportInvalidateOptionsMenu();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        filter.addCategory(getString(R.string.account_authority));

        // Any receiver from an earlier onResume is unregistered before a new one is created, so at
        // most one is registered at a time.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the logout action is handled: it opens WelcomeActivity, clears the session,
                // then closes this screen.
                if (intent.getAction().contentEquals(action)) {
                    Objects.requireNonNull(ConsentActivity.this)
                            .startActivity(new Intent(ConsentActivity.this, WelcomeActivity.class));

                    AppUtils.clearSession();
                    finish();
                }
            }
        };

        registerReceiver(receiver, filter);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history and page so that onRestoreInstanceState can restore them
        // without a reload.
        webView.saveState(outState);
    }
}
