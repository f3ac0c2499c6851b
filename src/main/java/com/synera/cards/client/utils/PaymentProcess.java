/*
 * Runs a card purchase through confirmation dialogs, then waits for its result as a broadcast.
 * confirmSubscription() and confirmSMS() set dialogMode and show a dialog whose buttons come back
 * to onClick(DialogInterface, int). Mode 1 starts a SubscribeCardTask, and mode 2 registers this
 * receiver and, if SMS permissions are held, calls startPurchase(). startPurchase() marks the
 * payment pending and schedules a 30-second PaymentTimeoutTask. onReceive() turns each action into
 * reportSmsSuccess or reportSmsFailure, and the shared active flag lets the timeout act only on an
 * unfinished purchase.
 */
package com.synera.cards.client.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;
import app.task.SubscribeCardTask;

import com.synera.cards.client.ConsentActivity;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

public class PaymentProcess extends BroadcastReceiver implements DialogInterface.OnClickListener, SubscribeCardTask.StoreCallbacks, View.OnClickListener {

    /**
     * Package-private so PaymentTimeoutTask can show its alert with this activity.
     */
    AppCompatActivity activity;
    /**
     * Read from string resources and matched against incoming actions in onReceive().
     */
    private final String sendAction, deliverAction, receiveAction;
    /**
     * Set by confirmSMS(), then put into the purchase intents and passed to watingSMS().
     */
    private String confirmCode;
    private OnlineCard card;
    private View dialogView;
    private EditText passwordInput;
    /**
     * Picks the onClick branch: 1 after the subscription dialog, 2 after the SMS price dialog. The
     * last dialog shown overwrites it, so only one can be pending.
     */
    private int dialogMode;
    /**
     * True while a purchase awaits its result. dismisProgress() and stopListening() clear it, and
     * PaymentTimeoutTask reads it.
     */
    boolean active = true;
    private ProgressDialog progressDialog;
    /**
     * Scoped to the host activity through ViewModelProvider, so every PaymentProcess on that
     * activity shares one instance.
     */
    private ConsentViewmodel consentModel;

    /**
     * Outcome callbacks for one card purchase; all except the retry carry the card id.
     */
    public interface PaymentListener{
        void onRetryRequested();
        void onPurchaseStarted(String cardId);
        void onPaymentFailed(String cardId);
        void onPaymentSucceeded(String cardId);
    }
    private PaymentListener listener;

    public PaymentProcess(AppCompatActivity currentActivity, OnlineCard onlineCard, PaymentListener paymentListener){
        activity = currentActivity;
        consentModel = new ViewModelProvider(activity).get(ConsentViewmodel.class);
        card = onlineCard;
        // passwordInput, taken from this view, is read in onClick when a paid card is subscribed.
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pass, null);
        passwordInput = (EditText) dialogView.findViewById(R.id.input_forget);
        sendAction = activity.getString(R.string.action_sms_send);
        deliverAction = activity.getString(R.string.action_sms_deliver);
        receiveAction = activity.getString(R.string.action_sms_receive);
        listener = paymentListener;

        TextView forgot = (TextView) dialogView.findViewById(R.id.text_forget);
        // The link text is HTML, and LinkMovementMethod makes its links respond to taps.
        forgot.setText( Html.fromHtml(activity.getResources().getString(R.string.forgetpass_link)));
        forgot.setMovementMethod(LinkMovementMethod.getInstance());
        
    }
    /**
     * The failure is stored in SessionStore before the listener is called, so the store already
     * holds it when the listener runs.
     */
    private void reportSmsFailure(String id){
        SessionStore ss = new SessionStore(activity, Urls.BASE_URL);
        ss.setPaymentFailed(id);
        listener.onPaymentFailed(id);
    }

    private void reportSmsSuccess(String id){
        SessionStore ss = new SessionStore(activity, Urls.BASE_URL);
        ss.setPaymentSucceeded(id);
        listener.onPaymentSucceeded(id);

    }

    @Override
    public void confirmSMS(String number, String cardName, String price, String confircode) {
        // Mode 2 sends the OK or Cancel press to the SMS branch of onClick, which uses the stored
        // code.
        confirmCode = confircode;
        dialogMode = 2;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.MSG_SMS_CONFIRM_TITLE));
        builder.setMessage(activity.getString(R.string.MSG_SMS_CONFIRM_MSG, price));
        // Not cancelable, so the dialog can close only through a button, and both buttons reach
        // onClick.
        builder.setPositiveButton(activity.getString(R.string.ok), this)
                .setCancelable(false)
                .setNegativeButton(activity.getString(R.string.cancel), this);
        builder.show();
    }

    @Override
    public void createProgress() {
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.onlinecard_progress));
    }

    public void startPurchase(){
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.onlinecard_progress));
        String action = activity.getString(R.string.action_sms_send);
        Intent intent = new Intent(action);
        intent.putExtra("cardprice", card.price);
        intent.putExtra("confirmcode",confirmCode);
        PendingIntent.getBroadcast(activity, 0, intent, 0);

        String action1 = activity.getString(R.string.action_sms_deliver);
        Intent intent1 = new Intent(action1);
        intent.putExtra("cardprice", card.price);
        intent.putExtra("code", confirmCode);
        PendingIntent.getBroadcast(activity, 0, intent1, 0);

        String paymentNumber = SessionStore.smsNumbers.get(card.price);

        watingSMS(card.id, card.name, confirmCode);
        SmsManager.getDefault();
        // Set before the timeout is queued; if anything clears it within the next 30 seconds,
        // PaymentTimeoutTask does nothing.
        active = true;
        // 30000 ms is how long a success or failure broadcast is awaited before the waiting alert
        // appears.
        new Handler().postDelayed(new PaymentTimeoutTask(this), 30000);
        SessionStore ss = new SessionStore(activity, Urls.BASE_URL);
        // Marked pending before the listener hears of it, so onPurchaseStarted sees the stored
        // state.
        ss.setPaymentPending(card.id);
        listener.onPurchaseStarted(card.id);
    }

    @Override
    public void dismisProgress(){
        // Clearing active here also defuses a queued timeout, since PaymentTimeoutTask checks it
        // first.
        active = false;
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void confirmSubscription(){
        boolean renew = false;
        Log.d("mymy payment ", String.valueOf(card.isSubscribed));
        // A card already subscribed gets the dialog only when renewal is due; an unsubscribed card
        // always gets it.
        if(card.isSubscribed){
            long cu_time = System.currentTimeMillis()/1000 ;
            // Reads the card's stored expire_date; it is compared with the clock in seconds, so it
            // is treated as epoch seconds.
            Cursor cursor = activity.getContentResolver().query(CardProvider.cardsUri, (new String[]
                            {
                                "expire_date"
                            }),
                    "card_id LIKE ?",
                    new String[]{card.id},
                    "card_id asc limit 1"
            );
            long expire = 0 ;
            // With no matching row, expire stays 0 and the method returns without a dialog.
            if(cursor.moveToNext()){
                expire = cursor.getLong(0);
            }

            // Renew only a known expiry that has passed or ends within 30 days
            if (expire != 0 && (expire < cu_time  || (expire - System.currentTimeMillis()/1000 ) < 30*24*60*60)){
                // For example, with now at 1,000,000 s and expire at 2,000,000 s, the gap of
                // 1,000,000 s is under 30 days (2,592,000 s), so the dialog is shown; a gap of
                // 3,000,000 s returns early.
                renew = true ;
            }

            if(!renew)
                return ;


        }
        String msg = card.name;
        String  dlgMessage = activity.getResources().getString(R.string.MSG_SUBSCRIBE_CONFIRM_WITH_PRICE, msg);
        String dlgBrodyMessage = AppUtils.getString(activity, R.string.MSG_SUBSCRIBE_CONFIRM_MSG);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(dlgMessage)
                .setCancelable(false)
                .setMessage(dlgBrodyMessage);
        // Yes leads to the SubscribeCardTask branch; No has no listener, so the dialog just
        // closes.
        dialogMode = 1;
        builder.setPositiveButton(AppUtils.getString(activity, R.string.yes), this)
                .setNegativeButton(AppUtils.getString(activity,R.string.no), null)
                .show();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Subtracting 1 maps dialogMode 1 to case 0 and 2 to case 1; any other value matches no
        // case, and the click does nothing.
        switch (dialogMode - 1) {
            case 0 :
                // -1 is DialogInterface.BUTTON_POSITIVE; every other button takes the else branch.
                if(which == -1) {

                    // A free card is subscribed with a null password; a paid card sends whatever
                    // passwordInput holds, which may be empty.
                    if (card.price == 0) {

                        new SubscribeCardTask(activity, card.id, card.name, String.valueOf(card.price), null, this).execute(0);
                    } else {
                        String password = passwordInput.getText().toString();
                        new SubscribeCardTask(activity, card.id, card.name, String.valueOf(card.price), password, this).execute(0);
                    }
                }else{
                    dismisProgress();
                }
                break;
            case 1 :
                // Runs for both buttons, closing the progress dialog and clearing active before a
                // new purchase sets it again.
                dismisProgress();
                if(which == -1) {
                    IntentFilter intentFiler = new IntentFilter();
                    intentFiler.addAction(deliverAction);
                    intentFiler.addAction(sendAction);
                    // The receiver is registered for send and deliver results before permissions
                    // are checked.
                    registerAppReceiver(intentFiler);

                    if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                            activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED ) {
                        startPurchase();
                    }else{
                        if(activity.shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS) &&
                                activity.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)) {
                            AppUtils.showToast("For purchase card please allow sms permission", activity);
                            // Both branches ask for the same permissions with code 1237, and the
                            // rationale branch only adds a toast. The grant goes to the activity,
                            // and nothing here calls startPurchase() afterwards.
                            activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS,Manifest.permission.RECEIVE_SMS}, 1237);
                            
                        }else{
                            activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS,Manifest.permission.RECEIVE_SMS}, 1237);

                        }
                    }
                }

                break;

        }

    }

    public void stopListening(){
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // is for a receiver still registered.
        activity.unregisterReceiver(this);
        active = false;
    }

    private void registerAppReceiver(IntentFilter filter){
        // The export flag exists from API 33; RECEIVER_NOT_EXPORTED accepts broadcasts only from
        // within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(this, filter);
        }
    }

    @Override
    public void loadSubscribeSuccess(String result, String message) {
        // Observers of the online cards URI are told to reload. Then, if an account of the app's
        // type exists, an expedited manual sync is requested on the first one.
        activity.getContentResolver().notifyChange(CardProvider.cardsOnlineUri, null);
        Account[] accounts = AccountManager.get(activity).getAccountsByType(activity.getResources().getString(R.string.account_type));
        if(accounts.length > 0){
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true );
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

            ContentResolver.requestSync(accounts[0] , activity.getResources().getString(R.string.account_authority), extras);
        }
        // An intent carrying a category matches only filters that list it, so only receivers
        // declaring the authority category get this update.
        Intent bintent = new Intent();
        bintent.setAction(activity.getString(R.string.action_update_online));
        bintent.addCategory(activity.getString(R.string.account_authority));
        activity.sendBroadcast(bintent) ;
        // result is reported as the card id; showConsent passes its id here as result.
        reportSmsSuccess( result);
    }

    @Override
    public void onClick(View view) {
        if(listener != null){
            listener.onRetryRequested();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.contentEquals(sendAction)) {
            // Only these four error codes are handled; a successful send matches no case, so the
            // receiver waits on for the delivery report.
            switch (getResultCode())
            {
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    AppUtils.showAlert(activity.getString(R.string.alert_sms_generic_failure), activity);
                    // Each error path unregisters, reports the failure and clears active through
                    // dismisProgress(), so a later timeout has no effect.
                    activity.unregisterReceiver(this);
                    reportSmsFailure(card.id);
                    dismisProgress();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    AppUtils.showAlert(activity.getString(R.string.alert_sms_no_service), activity);
                    activity.unregisterReceiver(this);
                    reportSmsFailure(card.id);
                    dismisProgress();
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    AppUtils.showAlert(activity.getString(R.string.alert_sms_null_pdu), activity);
                    activity.unregisterReceiver(this);
                    reportSmsFailure(card.id);
                    dismisProgress();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    AppUtils.showAlert(activity.getString(R.string.alert_sms_radio_off), activity);
                    activity.unregisterReceiver(this);
                    reportSmsFailure(card.id);
                    dismisProgress();
                    break;
            }
        }else if(action.contentEquals(deliverAction)) {

            switch (getResultCode())
            {
                // A delivered SMS only marks the payment pending again; the final outcome still
                // waits for a success or failure broadcast.
                case Activity.RESULT_OK:
                    SessionStore ss = new SessionStore(activity, Urls.BASE_URL);
                    ss.setPaymentPending(card.id);
                    break;
                case Activity.RESULT_CANCELED:
                    AppUtils.showAlert(activity.getString(R.string.alert_sms_not_deliver), activity);
                    activity.unregisterReceiver(this);
                    reportSmsFailure(card.id);
                    dismisProgress();
                    break;
            }
        }else  if(action.contentEquals(receiveAction)){
            // Only the first PDU of the received SMS is checked
            SmsMessage msg = SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]);

            Log.d("mymy smsmsg",msg.getMessageBody()+";"+msg.getDisplayOriginatingAddress() );
            // Success here depends only on the sender address holding one of two fixed markers;
            // the body is only logged.
            if(msg
                    .getDisplayOriginatingAddress()
                    .contains("12345")
                    || msg
                    .getDisplayOriginatingAddress()
                    .contains("Easy2Pay")){

                Log.d("mymy sms broadcast", "yoyo:");
                stopListening();
                dismisProgress();
                AppUtils.showAlert(activity.getString(R.string.alert_success_payment, card.price), activity);
                reportSmsSuccess(card.id);
            }
        }else if(action.contentEquals("sms_success")){
            Log.d("mymy gcm ", "show success");
            stopListening();
            dismisProgress();
            AppUtils.showAlert(activity.getString(R.string.alert_success_payment, card.price), activity);
            reportSmsSuccess(card.id);
        }else if(action.contentEquals("sms_fail")){
            stopListening();
            dismisProgress();
            reportSmsFailure(card.id);
            AppUtils.showAlert(activity.getString(R.string.alert_sms_waiting_ignore), activity);
        }
    }

    @Override
    public void showConsent(String id) {

        dismisProgress();
        // The id goes to the shared view model before ConsentActivity starts. The observer, tied
        // to the activity's lifecycle, completes the subscription when the response is 1.
        consentModel.setModeSubscrib(id);
        consentModel.getResponse().observe(activity, new Observer() {
            @Override
            public void onChanged(Object o) {
                // A null response or any value other than 1 leaves the subscription unfinished
                // here.
                Integer r = (Integer) o;
                if(r != null) {
                    if(r == 1)
                        loadSubscribeSuccess(id, "");
                }
            }
        });

        Intent newCard = new Intent(activity , ConsentActivity.class);
        activity.startActivity(newCard);

    }

    @Override
    public void watingSMS(String cardId, String cardName, String paymentNumber){
        IntentFilter intentFiler = new IntentFilter();
        intentFiler.addAction("sms_success");
        intentFiler.addAction("sms_fail");
        // Priority affects only ordered broadcasts, where this receiver would run before
        // lower-priority ones.
        intentFiler.setPriority(Integer.MAX_VALUE);
        // With a category in the filter, only broadcasts carrying the account authority category
        // reach this receiver.
        intentFiler.addCategory(activity.getString(R.string.account_authority));

        registerAppReceiver(intentFiler);
    }
}
