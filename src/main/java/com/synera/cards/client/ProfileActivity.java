package com.synera.cards.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;

import app.api.SessionStore;
import app.api.Urls;

/**
 * The user's profile page of the server, shown and saved there. With "uid" it is the signed-in
 * user's profile, opened from the card home, whose card goes with it; with "socialtoken" (and
 * "email") a new account is completed for a Facebook user. When the page is saved it moves to
 * ".../profile/<token>/<uid>/<card id>" (signed-in user: the card home opens that card again) or
 * ".../profile/<token>/<uid>/<user>" (new account), which is returned as the extra "url" with
 * RESULT_OK.
 */
public class ProfileActivity extends ToolAppActivity {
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
        String path = Uri.parse(url).getPath();
        if (path != null && path.contains("/profile/")) {
          Intent result = new Intent();
          result.putExtra("url", url);
          setResult(RESULT_OK, result);
          finish();
          return true;
        }
        return false;
      }
    });
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      Uri.Builder page = Uri.parse(Urls.LOGIN_APP_URL + "profile").buildUpon();
      String socialToken = intent.getStringExtra("socialtoken");
      if (socialToken != null) {
        page.appendQueryParameter("socialtoken", socialToken);
        if (intent.getStringExtra("email") != null) {
          page.appendQueryParameter("email", intent.getStringExtra("email"));
        }
      } else {
        page.appendQueryParameter("uid", intent.getStringExtra("uid"));
        page.appendQueryParameter("token", SessionStore.getToken(this));
        if (CardHomeActivity.getCurrentCardId() != null) {
          page.appendQueryParameter("card_id", CardHomeActivity.getCurrentCardId());
        }
      }
      page.appendQueryParameter("uuid", SessionStore.getUuid(this));
      webView.loadUrl(page.build().toString());
    }
  }
}
