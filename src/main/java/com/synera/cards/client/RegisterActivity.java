package com.synera.cards.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;

import app.api.Urls;

/**
 * A sign-up web page of the server (baseUrl, the register page unless a subclass sets another one
 * before onCreate). When the page reaches ".../registered" the new account's "token", "user", "uid"
 * and "msg" (from its query) are returned with RESULT_OK; ".../signin" closes the page, back to
 * the sign-in.
 */
public class RegisterActivity extends ToolAppActivity {
  protected String baseUrl = Urls.REGISTER_URL;
  WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    webView = findViewById(R.id.webview);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.endsWith("/registered")) {
          Intent result = new Intent();
          result.putExtra("token", uri.getQueryParameter("token"));
          result.putExtra("user", uri.getQueryParameter("user"));
          result.putExtra("uid", uri.getQueryParameter("uid"));
          result.putExtra("msg", uri.getQueryParameter("msg"));
          setResult(RESULT_OK, result);
          finish();
          return true;
        }
        if (path.endsWith("/signin")) {
          finish();
          return true;
        }
        return false;
      }
    });
    if (savedInstanceState == null) {
      webView.loadUrl(baseUrl);
    }
  }
}
