package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.coral.R;
import app.cards.screens.StoreFragment;
import app.task.CardLoadTask;
import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;

public class StoreActivity extends BaseAppActivity implements StoreFragment.OnlineCardListener, CardLoadTask.CardActionListener {
    private MenuItem searchMenuItem;
    private ProgressDialog progressDialog;

    boolean wasShowingAll = false;

    private StoreFragment getCurrentFragment() {
        StoreFragment storefragment;
        FragmentManager fragmentManager = getSupportFragmentManager();

        String showing = "storefragment";
        storefragment = (StoreFragment) fragmentManager
                .findFragmentByTag(showing);
        if ((storefragment == null) || (!storefragment.isVisible())) {
            showing = "allfragment";
            storefragment = (StoreFragment) fragmentManager
                    .findFragmentByTag(showing);
        }

        return storefragment;
    }

    @Override
    public void createProgress() {
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.onlinecard_progress));
    }

    @Override
    public void dismisProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (pendingPayment != null) unregisterReceiver(this.pendingPayment.smsReceiver);
    }

    class PaymentRecord {
        String cardId;
        String cardName;
        String expectedMessage;
        PaymentReceiver smsReceiver;

        public PaymentRecord(String cardId, String cardName, String expectedMessage) {
            this.cardId = cardId;
            this.cardName = cardName;
            this.expectedMessage = expectedMessage;

            this.smsReceiver = new PaymentReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            intentFilter.setPriority(0x7fffffff);
            registerReceiver(this.smsReceiver, intentFilter);
        }
    }

    private PaymentRecord pendingPayment;

    public void setPendingPayment(String cardId, String cardName, String expectedMessage) {
        this.pendingPayment = new PaymentRecord(cardId, cardName, expectedMessage);
    }

    static void handlePaymentResult(StoreActivity instance, Bundle extras) {
        if (instance.pendingPayment != null) {
            if ((extras != null) && extras.getString("msg").contains(instance.pendingPayment.expectedMessage)) {
                SessionStore sessionStore = new SessionStore(instance, Urls.BASE_URL);
                sessionStore.savePurchasedCard(instance.pendingPayment.cardId);
                String id = instance.pendingPayment.cardId;
                instance.getContentResolver().notifyChange(CardProvider.cardsOnlineUri, null);

                AccountManager accountManager = AccountManager.get(instance);
                Account[] accounts = accountManager.getAccountsByType(instance
                        .getResources().getString(R.string.account_type));
                if (accounts.length > 0) {
                    Account account = accounts[0];
                    String auth = instance.getResources().getString(R.string.account_authority);
                    Bundle settingsBundle = new Bundle();
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    ContentResolver.requestSync(account, auth, settingsBundle);
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(instance.updateAction);
                broadcastIntent.addCategory(instance
                        .getString(R.string.account_authority));
                instance.sendBroadcast(broadcastIntent);

                AppUtils.showAlert(instance.getString(R.string.alert_success_payment, instance.pendingPayment.cardName), instance);
            } else {
                if (extras != null) {
                    AppUtils.showAlert(extras.getString("msg"), instance);
                } else {
                    AppUtils.showAlert(instance.getString(R.string.alert_waiting_payment), instance);
                }
            }
            instance.pendingPayment = null;
        }
    }

    @Override
    public void onCardAction(String titleid, boolean isOnline, boolean interactiveCard, String openurl, OnlineCard card) {
        if (isOnline) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("extra.id", titleid);
            startActivityForResult(intent, REQUEST_INFORMATION);
        } else {
            Intent intent = new Intent(this, InformationActivity.class);
            intent.putExtra("cardid", titleid);
            intent.putExtra("flag", interactiveCard);
            if (card != null) {
                intent.putExtra("onlinestatus", card.onlineStatus);
            }
            startActivityForResult(intent, REQUEST_INFORMATION);
        }
    }

    private static final int REQUEST_INFORMATION = 200;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INFORMATION && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String newId = extras.getString("cardid");
                StoreFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.loadSubscribeSuccess(newId, "");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String updateAction;
    private String progressDismissAction;
    private String logoutAction;
    private String smsSendAction;
    private String smsDeliverAction;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.left_to_right_re,
                R.anim.left_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateAction = getString(R.string.action_update_online);
        progressDismissAction = getString(R.string.action_progress_dismiss);
        logoutAction = getString(R.string.action_logout);
        smsSendAction = getString(R.string.action_sms_send);
        smsDeliverAction = getString(R.string.action_sms_deliver);
        setContentView(R.layout.activity_store);
        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();

            Fragment fragment = new StoreFragment();

            fragmentTransaction.replace(R.id.store_container, fragment,
                    "storefragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.onlinecard, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(true);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    StoreFragment fragment = getCurrentFragment();
                    wasShowingAll = fragment.isShowingAll();
                    fragment.setShowingAll(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    StoreFragment fragment = getCurrentFragment();
                    fragment.setShowingAll(wasShowingAll);
                    fragment.reloadList();
                    wasShowingAll = false;

                    fragment.setKeyword(null);

                    return true;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    StoreFragment fragment = getCurrentFragment();
                    fragment.setKeyword(null);
                    return false;
                }
            });

            searchView.setOnQueryTextListener(new SearchQueryListener());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                finish();
                overridePendingTransition(R.anim.left_to_right_re,
                        R.anim.left_to_right);
            }
            return true;
        } else if (itemId == R.id.action_add_photo) {
            Long current = Long.valueOf(System.currentTimeMillis());
            String cardId = "TMP" + current;
            ContentValues cv = new ContentValues();
            cv.put("card_id", cardId);
            cv.put("created", current);
            cv.put("changed", current);
            cv.put("category", "others");
            cv.put("cat_id", 8);
            cv.put("unread_feeds", Integer.valueOf(0));
            cv.put("card_description", "");
            cv.put("has_helpdesk", Integer.valueOf(0));
            cv.put("card_type", Integer.valueOf(1));
            cv.put("name", this.getResources().getString(R.string.activity_photocard_edit_untitled_card_name));
            cv.put("status", "A");
            cv.put("expire_date", Integer.valueOf(0));
            cv.put("unique_id", current);
            this.getContentResolver().insert(CardProvider.cardsUri, cv);
            Intent intent = new Intent(this, PhotoCardEdit.class);
            Bundle bundle = new Bundle();
            bundle.putString("card_id", cardId);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult) {
        if (requestCode == 1237) {
            // an interrupted request delivers empty result arrays
            if (grantResult.length > 1 && grantResult[0] == PackageManager.PERMISSION_GRANTED && grantResult[1] == PackageManager.PERMISSION_GRANTED) {
                StoreFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.refreshCards();
                }
            } else {
                AppUtils.showMessage("For purchase card please allow sms permission", this);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

        IntentFilter filter = new IntentFilter();
        filter.addAction(logoutAction);
        filter.addAction(updateAction);
        filter.addAction(progressDismissAction);
        filter.addAction(smsSendAction);
        filter.addAction(smsDeliverAction);
        filter.addCategory(getString(R.string.account_authority));

        // drop the receiver registered by an earlier resume
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.contentEquals(logoutAction)) {
                    StoreActivity.this.finish();
                } else if (action.contentEquals(updateAction)) {
                    String id = intent.getStringExtra("id");
                    String status = intent.getStringExtra("status");
                    Log.d("mymy delete", updateAction + ";" + status);
                    if (status != null) {
                        if (status.contentEquals("d")) {
                            StoreFragment instance = (StoreFragment) getSupportFragmentManager()
                                    .findFragmentByTag("storefragment");
                            if (instance != null) {
                                instance.markUnsubscribed(id);
                            }

                        } else if (status.contentEquals("a")) {
                            StoreFragment instance = (StoreFragment) getSupportFragmentManager()
                                    .findFragmentByTag("storefragment");
                            if (instance != null) {
                                instance.markSubscribed(id);
                            }
                        }
                    }
                } else if (intent.getAction().contentEquals(progressDismissAction)) {
                    Bundle extras = intent.getExtras();
                    dismisProgress();
                    handlePaymentResult(StoreActivity.this, extras);
                }
            }
        };

        registerReceiver(receiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private BroadcastReceiver receiver;
    private SearchView searchView;

    class SearchQueryListener implements SearchView.OnQueryTextListener {
        private DelayedSearchTask pendingSearch = null;
        private Handler searchHandler = new Handler();

        @Override
        public boolean onQueryTextChange(String queryText) {
            if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
                pendingSearch = new DelayedSearchTask(queryText);
                searchHandler.postDelayed(pendingSearch, 1000L);
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String queryText) {
            if (searchView != null) searchView.clearFocus();
            return false;
        }
    }

    @Override
    public void onCardLoadFailed(String cardName, String message, ResultResponse response) {
    }

    class DelayedSearchTask implements Runnable {
        private String query;

        public DelayedSearchTask(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            StoreFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.setKeyword(query);
            }
        }
    }

}
