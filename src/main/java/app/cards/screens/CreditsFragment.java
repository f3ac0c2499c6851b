/*
 * Screen that lists credit prices for one card and starts purchases. onCreateView reads the card
 * id, detail id and currency unit from the arguments, shows the loading state and runs
 * FetchCreditsPricesTask with this fragment as its callback. showCreditsPrices fills the list, and
 * showError switches to the reload panel, whose reconnect button reruns the fetch like swipe
 * refresh does. Choosing a price either buys through PurchaseCreditsTask or first asks for a
 * method when both options are enabled. The static CreditsActivity.resumed flag links the
 * external-app launch in openLinePay to the finish in onActivityResult.
 */
package app.cards.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cards.adapters.CreditPriceAdapter;
import app.task.FetchCreditsPricesTask;
import app.task.PurchaseCreditsTask;
import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.coral.R;

import java.util.List;

public class CreditsFragment extends BaseFragment
        implements FetchCreditsPricesTask.FetchCreditsCallback, SwipeRefreshLayout.OnRefreshListener,
        CreditPriceAdapter.PriceClickListener, PurchaseCreditsTask.PurchaseCreditsCallback, View.OnClickListener {

    public static ProgressDialog progressDialog;
    private CreditPriceAdapter priceAdapter;
    private String logTag = "mymy";
    private MyRecyclerView recyclerView;
    private View reloadLayout;
    private TextView reloadMessage;
    private Button reconnectButton;
    private ProgressBar progressBar;
    private String cardId;
    private String cardDetailId;
    private String currencyUnit;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Threshold is inclusive: an installed versionCode of exactly 230 opens the link directly.
     */
    int minLineVersion = 230;

    /**
     * Called directly and from LinePayClickListener; an IllegalStateException from
     * executeOnExecutor is only printed, leaving the screen unchanged.
     */
    final void payWithLine(CreditsPrice price) {
        AsyncTask<Integer, Integer, Bundle> purchaseCreditsTask = new PurchaseCreditsTask(getContext(), price, this);
        try {
            purchaseCreditsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so the user must pick a button; the
     * negative one just closes it.
     */
    private void showLineInstallDialog(Context context) {
        new AlertDialog.Builder(context).setTitle("LINE Pay")
                .setMessage(getString(R.string.linepay_confirm))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.linepay_install),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openLinePay("market://details?id=jp.naver.line.android");
                            }
                        })
                .setNegativeButton(getString(R.string.linepay_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
    }

    /**
     * The flag is cleared before launching, so onActivityResult finishes the activity only if the
     * flag becomes true again after this launch; request code 3123 is the one checked there.
     */
    private void openLinePay(String google_path) {
        Uri uri = Uri.parse(google_path);
        Intent linepayIntent = new Intent(Intent.ACTION_VIEW, uri);
        CreditsActivity.resumed = false;
        startActivityForResult(linepayIntent, 3123, null);
    }

    /**
     * Shows the reload panel with message and spinner but no reconnect button; showCreditsPrices,
     * showError and dismisProgress each leave this state differently.
     */
    private void showLoadingState() {
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(android.view.View.VISIBLE);
        reconnectButton.setVisibility(android.view.View.GONE);
        reloadMessage.setVisibility(android.view.View.VISIBLE);
        progressBar.setVisibility(android.view.View.VISIBLE);
    }

    /**
     * A new task is built on every call, so repeated reconnects or refreshes start separate
     * fetches that can overlap.
     */
    private void loadCreditsPrices() {
        AsyncTask<Integer, Integer, CreditsPriceResponse> getCreditsTask = new FetchCreditsPricesTask(getContext(), cardId, cardDetailId, this);
        try {
            getCreditsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android.R.attr.data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credits_buy, container, false);

        // Requires arguments to be set; a missing key yields null here, which is then passed to
        // the fetch task.
        cardId = getArguments().getString("cardid");
        cardDetailId = getArguments().getString("cdid");
        currencyUnit = getArguments().getString("unit");

        Log.d("mymy initView", "init");
        recyclerView = view.findViewById(R.id.listview);

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));
        swipeRefresh.setOnRefreshListener(this);


        if (recyclerView == null) {
            Log.d("mymy initView", "init null");
        } else {
            Log.d("mymy initView", "init not null");
        }

        reloadLayout = view.findViewById(R.id.reload_layout);

        reloadMessage = view.findViewById(R.id.reload_msg);
        reconnectButton = view.findViewById(R.id.reload_reconnect);
        reconnectButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.reload_progress);

        // Every new view starts in the loading state and fetches again, so recreating the view
        // refetches the prices.
        showLoadingState();
        loadCreditsPrices();
        return view;
    }

    /**
     * A package that is not installed raises NameNotFoundException and gets the same install
     * dialog as a too-old version.
     */
    public void launchLinePay(String tag, String google_path) {
        Context context = getActivity();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("jp.naver.line.android", 0);
            // Older LINE versions get the install prompt instead.
            if (minLineVersion <= pi.versionCode) {
                openLinePay(google_path);
            } else {
                showLineInstallDialog(context);
            }
        } catch (PackageManager.NameNotFoundException e) {
            showLineInstallDialog(context);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Credit Fragment Result", requestCode + ";" + requestCode);

        // 3123 is the request code used by openLinePay.
        if (requestCode == 3123 && CreditsActivity.resumed) {
            // Finishes only when the flag was set after the launch, and clears it so a later
            // result with the same code does not finish again.
            getActivity().finish();
            CreditsActivity.resumed = false;
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showCreditsPrices(List<CreditsPrice> prices) {
        Log.d(logTag, "getCreditsSuccess: " + prices.size());

        swipeRefresh.setRefreshing(false);

        if (priceAdapter == null) {
            priceAdapter = new CreditPriceAdapter(getContext(), prices, currencyUnit, this);
            recyclerView.setVisibility(View.VISIBLE);
            reloadLayout.setVisibility(android.view.View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(priceAdapter);
        } else {
            priceAdapter.updatePrices(prices);
        }
    }

    @Override
    public void onClick(View v) {
        showLoadingState();
        loadCreditsPrices();
    }

    @Override
    public void onRefresh() {
        loadCreditsPrices();
    }

    @Override
    public void choosePaymentMethod(CreditsPrice price) {
        if (price.usingline && price.usingomise) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Choose A payment method");
            builder.setPositiveButton("LINE Pay", new LinePayClickListener(this, price));
            builder.setOnCancelListener(new DismissOnCancelListener(this));
            builder.setNegativeButton("Credit Card", new CreditCardClickListener(this, price));
            builder.show();
        } else {
            if (price.usingline)
                payWithLine(price);
        }

    }

    @Override
    public void showError(String message) {
        recyclerView.setVisibility(android.view.View.GONE);
        reloadLayout.setVisibility(android.view.View.VISIBLE);
        reconnectButton.setVisibility(android.view.View.VISIBLE);
        reloadMessage.setVisibility(android.view.View.VISIBLE);
        reloadMessage.setText(message);
        progressBar.setVisibility(android.view.View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void createProgress() {
        showLoadingState();
    }

    @Override
    public void dismisProgress() {
        recyclerView.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
    }
}
