package com.synera.cards.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.coral.R;
import com.synera.cards.client.view.ToolAppActivity;

import app.api.AppUtils;
import app.task.CardLoadTask;

/**
 * A card's information (InformationFragment), for a card the user does not hold, or holds no
 * longer (an expired card). Extras: "cardid", "flag" (the user may subscribe to the card alone),
 * "onlinestatus". A subscription that goes through is the result ("cardid"), and the card is loaded
 * again.
 */
public class InformationActivity extends ToolAppActivity implements InformationFragment.InformationCallback,
        CardLoadTask.CardActionListener, PaymentProcess.PaymentListener {

    public static final String EXTRA_CARD_ID = "cardid";

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        setSupportActionBar((Toolbar) findViewById(R.id.info_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            InformationFragment fragment = InformationFragment.newInstance(getIntent().getStringExtra(EXTRA_CARD_ID),
                    getIntent().getBooleanExtra("flag", false));
            getSupportFragmentManager().beginTransaction().add(R.id.info_container, fragment, "information").commit();
        }
    }

    private InformationFragment getInformationFragment() {
        return (InformationFragment) getSupportFragmentManager().findFragmentByTag("information");
    }

    @Override
    public void onDismiss(String id) {
        finish();
    }

    @Override
    public void onCardAction(String cardId, boolean flag, boolean status, String task, OnlineCard card) {
        InformationFragment fragment = getInformationFragment();
        if (fragment != null) {
            fragment.setBusy(false);
            fragment.refreshContent();
        }
    }

    @Override
    public void onCardLoadFailed(String cardId, String action, ResultResponse result) {
        InformationFragment fragment = getInformationFragment();
        if (fragment != null) {
            fragment.setBusy(false);
        }
        AppUtils.showToast(this, result.msg);
    }

    @Override
    public void onRetryRequested() {
    }

    @Override
    public void onPurchaseStarted(String cardId) {
    }

    @Override
    public void onPaymentFailed(String cardId) {
    }

    @Override
    public void onPaymentSucceeded(String cardId) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CARD_ID, cardId));
        InformationFragment fragment = getInformationFragment();
        if (fragment != null) {
            fragment.loadCard(cardId, true, true);
        }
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
}
