package com.synera.cards.client;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.task.UnsubscribeCardTask;

import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.coral.R;

/**
 * test screen for adding a card through the payment process and removing
 * it again
 */
public class SMSActivity extends BaseAppActivity implements
        UnsubscribeCardTask.UnsubscribeListener, PaymentProcess.PaymentListener {
    private OnlineCard onlineCard;
    private Button addCardButton, removeCardButton;
    private Context activityContext;
    private PaymentProcess paymentProcess;

    /*
     * This method is use to set content view for layout and init global
     * variables
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_sms);
        addCardButton = (Button) findViewById(R.id.add_card);
        removeCardButton = (Button) findViewById(R.id.remove_card);
        activityContext = this;

        // The card is built in code with fixed values. Its id must match the one given to
        // UnsubscribeCardTask, so both buttons act on the same card.
        OnlineCard card = new OnlineCard();
        // temporary initiate new test card
        onlineCard = card;
        onlineCard.id = "OL45";
        onlineCard.isSubscribed = false;
        onlineCard.price = 10;
        onlineCard.description = "asfsafsaf";
        onlineCard.expireStatus = 1433548799L;
        removeCardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UnsubscribeCardTask otpHolder = new UnsubscribeCardTask(activityContext,
                        "OL45");
                otpHolder.execute(0);
            }
        });
        // This activity is both host and listener of the payment process, so every callback below
        // lands here.
        paymentProcess = new PaymentProcess(this, onlineCard, this);
        addCardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                paymentProcess.confirmSubscription();
            }
        });

    }

    /**
     * All listener callbacks are empty, so progress, failures and messages from the payment
     * process change nothing on this screen.
     */
    @Override
    public void onRetryRequested() {

    }

    @Override
    public void onPurchaseStarted(String msgToUser) {

    }

    @Override
    public void onPaymentFailed(String msgToUser) {
    }

    @Override
    public void onPaymentSucceeded(String token) {
    }

    @Override
    public void onPaymentMessage(String message) {
    }

    @Override
    public void dismisProgress() {

    }

    @Override
    public void createProgress() {

    }

}
