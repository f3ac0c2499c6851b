/*
 * Runs a web sign-in page in a WebView and hands the returned authorization code back to the
 * caller. onCreate sets up the WebView with JavaScript, DOM storage, a fixed user agent and
 * debugging tied to the debuggable flag. It then loads oauthUrl and installs a client that
 * inspects each navigation. A URL containing the redirect path ends the activity with RESULT_OK
 * and the "code" parameter. A load error shows an alert, and this class's onClick finishes the
 * activity when it is tapped.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;
import app.api.AppUtils;

import java.util.Locale;

public class OneActivity extends ToolAppActivity implements DialogInterface.OnClickListener{

    /**
     * The scope parameter is empty, and the same URL is loaded for every locale.
     */
    protected String oauthUrl = "https://one.th/api/oauth/getcode" +
            "?client_id=YOUR_CLIENT_ID" +
            "&response_type=code" +
            "&scope=";

    private WebView webView;
    private Activity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.synera.cards.coral.R.layout.activity_profile);
        activity = this;
        webView = (WebView) findViewById(com.synera.cards.coral.R.id.webview);
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
        { WebView.setWebContentsDebuggingEnabled(true); }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4.4; zh-cn; MX4 Pro Build/KTU84P) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        // Passes the flag test as the value, so builds without FLAG_DEBUGGABLE have web debugging
        // switched off.
        WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        webView.setWebChromeClient(new WebChromeClient());

        String language = Locale.getDefault().getLanguage();
        String authorizeUrl;
        if (language.contains("th")) {
            authorizeUrl = oauthUrl;
        } else {
            authorizeUrl = oauthUrl;
        }
        Log.d("mymy url", authorizeUrl);
        webView.loadUrl(authorizeUrl);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                webView.stopLoading();

                if (!failingUrl.contains("cardapp://")) {
                    AppUtils.showAlert(getString(com.synera.cards.coral.R.string.MSG_NETWORK_ERROR), activity,
                            (DialogInterface.OnClickListener) activity);
                }

                // Replaces the failed page with a page bundled in the app's assets.
                webView.loadUrl("file:///android_asset/error.html");
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Detected by substring; for a redirect ending in "oneid?code=abc" the extra
                // "code" is "abc", and a URL without a code parameter gives a null extra.
                if (urlNewString.contains("cards.example/oneid?")) {
                    Uri uri = Uri.parse(urlNewString);
                    String code = uri.getQueryParameter("code");
                    Intent result = new Intent();
                    result.putExtra("result", true);
                    result.putExtra("code", code);
                    setResult(RESULT_OK, result);
                    // When this activity is embedded in a parent, the result is also set on the
                    // parent so the caller receives it there.
                    if (getParent() == null) {
                        setResult(RESULT_OK, result);
                    }
                    else {
                        getParent().setResult(RESULT_OK, result);
                    }
                    activity.finish();
                }
                else {

                    // Any other URL is loaded in the same WebView, so navigation never leaves to
                    // an external browser.
                    view.loadUrl(urlNewString);
                }

                return false;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes without setting a result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
