/*
 * Shows the checkout screen for one card. It reads the card id, card name and an edit flag from
 * saved state or from the launching intent, and passes them to a shared order view model. On first
 * creation it adds either an editable checkout fragment or a read-only review fragment into
 * R.id.content. onSaveInstanceState writes the same three keys back, so a recreated activity
 * rebuilds the same view model state without adding a fragment again.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import app.cards.screens.CheckoutFragment;
import app.cards.screens.ReviewCheckoutFragment;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;

public class CheckoutActivity extends ToolAppActivity {
    public final static int INITIAL_VALUE = 0;

    OrderNGViewmodel viewModel;

    /**
     * Defaults to true, the same default the intent lookup uses; it selects the editable fragment
     * over the review fragment.
     */
    private boolean canChange = true;
    private String cardId;
    private String cardName;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout);

        // Saved state takes precedence over the intent so that rotation keeps the values. If
        // cardId was null when the state was saved, no keys were written, so getString returns
        // null and the view model is not initialised below.
        if (savedInstanceState != null) {
            cardId = savedInstanceState.getString("cardid");
            cardName = savedInstanceState.getString("cardname");
            canChange = savedInstanceState.getBoolean("canchange");
        } else {
            final Intent intent = this.getIntent();
            cardId = intent.getStringExtra("cardid");
            cardName = intent.getStringExtra("cardname");
            canChange = intent.getBooleanExtra("canchange", true);
        }


        // The instance held by OrderNGViewmodel itself is preferred, so other screens share one
        // order. The provider lookup is only a fallback scoped to this activity.
        viewModel = OrderNGViewmodel.getInstance();
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);
        }



        viewModel.getCardID();

        // With a null or empty card id, the view model is left untouched and the cart is not
        // refreshed. updateCart runs only in editable mode.
        if ((cardId != null) && !cardId.isEmpty()) {
            viewModel.init(this, cardId, cardName);
            if (canChange) {
                viewModel.updateCart();
            }
        }

        // Fragments are added only on first creation because the fragment manager restores them
        // after recreation. Adding them again would stack a second copy.
        if (savedInstanceState == null) {
            if (canChange)
                getSupportFragmentManager().beginTransaction().add(R.id.content, new CheckoutFragment()).commit();
            else
                getSupportFragmentManager().beginTransaction().add(R.id.content, new ReviewCheckoutFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys are written only when a card id exists, which pairs with the null check on restore
        // in onCreate.
        if (cardId != null) {
            outState.putString("cardid", cardId);
            outState.putString("cardname", cardName);
            outState.putBoolean("canchange", canChange);

        }
        super.onSaveInstanceState(outState);
    }
}
