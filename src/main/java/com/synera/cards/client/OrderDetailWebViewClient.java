/*
 * Drives an order-detail screen's loading indicators from its WebView: the progress bar appears
 * when a page starts loading, and when it finishes the bar hides and the pull-to-refresh spinner
 * stops.
 */
package com.synera.cards.client;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class OrderDetailWebViewClient extends WebViewClient {
    final OrderDetailActivity activity;
    OrderDetailWebViewClient(OrderDetailActivity activity){
        this.activity=activity;
    }
    @Override
    public void onPageFinished(WebView view, String url){
        activity.progressBar.setVisibility(View.GONE);
        // Ends a pull-to-refresh once the reloaded page has finished.
        activity.swipeRefreshLayout.setRefreshing(false);
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        activity.progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view,url,favicon);
    }
}
