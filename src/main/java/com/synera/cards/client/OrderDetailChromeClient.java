/*
 * Mirrors the web page's loading progress on the order detail screen's progress bar.
 */
package com.synera.cards.client;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class OrderDetailChromeClient extends WebChromeClient {
  final OrderDetailActivity activity;
  
  OrderDetailChromeClient(OrderDetailActivity a) {
    activity = a;
  }
  
  @Override
  public void onProgressChanged(WebView view, int newProgress) {
      // WebView reports progress from 0 to 100, which is passed straight to the bar.
      activity.progressBar.setProgress(newProgress);
      super.onProgressChanged(view, newProgress);
  }
  
} /* End of OrderDetailChromeClient class */
