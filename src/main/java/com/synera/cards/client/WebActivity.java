package com.synera.cards.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;
import com.synera.cards.client.view.ToolAppActivity;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;
import app.task.CardLoadTask;

/**
 * An online card's web pages, as its server shows them. Extras: "extra.id" (the card id, with or
 * without "OL"), "extra.view" (0 the card's home; 1 booking, 2 coupon, 3 shop order, 4 points,
 * 5 credits, 6 credits order, 7 coupons and feeds) and "extra.detail_id" (the item the page is
 * about). A card not in the local card store is loaded first (CardLoadTask). The open instance
 * is kept in {@link #instance}, so that other screens can show another page in it.
 */
public class WebActivity extends ToolAppActivity implements CardLoadTask.CardActionListener {

    /** The WebActivity on screen, or null. */
    public static WebActivity instance;

    /** The result code that asks the caller to open the checkout. */
    public static final int RESULT_CHECKOUT = 2;

    WebView webView;
    String cardId;
    String detailId;
    int view;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setSupportActionBar((Toolbar) findViewById(R.id.web_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new CardPageClient());
        instance = this;
        readExtras(getIntent());
        if (hasCard("OL" + cardId)) {
            showCard();
        } else {
            new CardLoadTask(this, "OL" + cardId, true, "webload").execute(0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
        showCard();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        dismisProgress();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void readExtras(Intent intent) {
        String id = intent.getStringExtra("extra.id");
        cardId = id == null ? "" : id.replace("OL", "");
        view = intent.getIntExtra("extra.view", 0);
        detailId = intent.getStringExtra("extra.detail_id");
    }

    private boolean hasCard(String id) {
        Cursor cursor = getContentResolver().query(CardProvider.cardsUri, new String[]{"name"}, "card_id LIKE ?",
                new String[]{id}, null);
        boolean found = false;
        if (cursor != null) {
            found = cursor.moveToFirst();
            if (found) {
                setTitle(cursor.getString(0));
            }
            cursor.close();
        }
        return found;
    }

    /** The held card's page: the caller is told the card's id. */
    private void showCard() {
        Intent result = new Intent();
        result.putExtra("cardid", "OL" + cardId);
        setResult(RESULT_OK, result);
        loadView(cardId, detailId, view);
    }

    /** Shows the card's page of the view (see the class comment) about the item detailId. */
    public void loadView(String id, String detailId, int view) {
        this.cardId = id == null ? cardId : id.replace("OL", "");
        this.detailId = detailId;
        this.view = view;
        String url = Urls.BASE_URL + "client/cardweb/" + cardId + "?view=" + view
                + (detailId != null ? "&detail_id=" + Uri.encode(detailId) : "")
                + "&token=" + Uri.encode(String.valueOf(SessionStore.getToken(this)))
                + "&uuid=" + Uri.encode(SessionStore.getUuid(this))
                + "&locale=" + AppUtils.getLocale(this);
        webView.loadUrl(url);
    }

    @Override
    public void onCardAction(String id, boolean flag, boolean status, String task, OnlineCard card) {
        if (isFinishing()) {
            return;
        }
        if (flag) {
            hasCard(id);
            showCard();
        } else {
            Intent info = new Intent(this, InformationActivity.class);
            info.putExtra("cardid", id);
            info.putExtra("flag", status);
            startActivity(info);
            finish();
        }
    }

    @Override
    public void onCardLoadFailed(String id, String action, ResultResponse result) {
        if (isFinishing()) {
            return;
        }
        AppUtils.showToast(this, result.msg);
        finish();
    }

    @Override
    public void createProgress() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.MSG_WAITING));
    }

    @Override
    public void dismisProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** Keeps the card's pages in this view; the checkout link returns to the caller, other sites open outside. */
    class CardPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("/cardweb/checkout")) {
                setResult(RESULT_CHECKOUT);
                finish();
                return true;
            }
            if (url.startsWith(Urls.BASE_URL)) {
                return false;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }
}
