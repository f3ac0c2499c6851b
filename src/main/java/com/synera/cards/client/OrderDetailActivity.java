package com.synera.cards.client;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;

import app.api.Urls;

/**
 * The detail page of one shop product (extra "product"), shown from the server in a WebView that
 * pull-to-refresh reloads. The buy button puts the product into the cart and returns RESULT_OK.
 */
public class OrderDetailActivity extends ToolAppActivity implements SwipeRefreshLayout.OnRefreshListener {
    Order order;
    OrderNGViewmodel viewModel;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        order = (Order) getIntent().getSerializableExtra("product");
        viewModel = OrderNGViewmodel.getInstance();
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml(order.product_name));

        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new OrderDetailWebViewClient(this));
        webView.setWebChromeClient(new OrderDetailChromeClient(this));
        Button buyButton = findViewById(R.id.btBuy);
        buyButton.setEnabled(order.canbuy);
        buyButton.setOnClickListener(new OrderBuyListener(this));
        webView.loadUrl(Urls.BASE_URL + "shop/productdetail?card_id=" + order.cardId
                + "&product_id=" + order.credit_product_id);
    }

    @Override
    public void onRefresh() {
        webView.post(new OrderDetailRefreshTask(this));
    }

    void refresh() {
        webView.reload();
    }

    void onOrderAdded() {
        Toast.makeText(this, Html.fromHtml(order.product_name) + " added to cart", Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK);
        finish();
    }
}
