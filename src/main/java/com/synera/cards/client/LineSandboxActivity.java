package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a LINE Pay payment page ("extra.url") in the app. When the page sends the user on to the
 * shop's confirmation URL (LINE Pay adds the transactionId to it), the screen returns that URL as
 * "url" with RESULT_OK; leaving the page by back returns RESULT_CANCELED.
 */
public class LineSandboxActivity extends AppCompatActivity {

    class SandboxWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Uri.parse(url).getQueryParameter("transactionId") != null) {
                Intent data = new Intent();
                data.putExtra("url", url);
                setResult(Activity.RESULT_OK, data);
                finish();
                return true;
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SandboxWebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("extra.url"));
    }
}
