/*
 * Shows a card's home page in a WebView with JavaScript enabled. newInstance stores the card id as
 * an argument, onCreateView reads it and loads the page once, and refresh builds the URL from the
 * base URL, the card id, the session token, the device uuid and the locale.
 */
package app.cards.screens;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.synera.cards.coral.R;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;

/**
 * The home tab of an online card: the card's home page as its server shows it (the page
 * WebActivity shows for view 0). Argument "card_id".
 */
public class InfoTabFragment extends Fragment {

    private WebView webView;
    private String cardId;

    public static InfoTabFragment newInstance(String cardId) {
        InfoTabFragment fragment = new InfoTabFragment();
        Bundle args = new Bundle();
        args.putString("card_id", cardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_tab, container, false);
        cardId = getArguments() != null ? getArguments().getString("card_id") : null;
        webView = (WebView) view.findViewById(R.id.info_tab_web);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links loading inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        refresh();
        return view;
    }

    /** Loads the card's home page again. */
    public void refresh() {
        // Calls before the view exists, without a card id, or while detached do nothing.
        if (webView == null || cardId == null || getContext() == null) {
            return;
        }
        // Example: id "OL123" gives "client/cardweb/123?view=0" after the base URL; every "OL" in
        // the id is removed, not only a prefix. The token and uuid are URL-encoded, and the locale
        // is appended as is.
        webView.loadUrl(Urls.BASE_URL + "client/cardweb/" + cardId.replace("OL", "") + "?view=0"
                + "&token=" + Uri.encode(String.valueOf(SessionStore.getToken(getContext())))
                + "&uuid=" + Uri.encode(SessionStore.getUuid(getContext()))
                + "&locale=" + AppUtils.getLocale(getContext()));
    }
}
