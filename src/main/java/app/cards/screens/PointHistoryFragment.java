/*
 * Shows a card's point balance and history and lets the user spend or add points by QR scan.
 * History comes from loader 1 (PointHistoryLoader), restarted with an optional filter, and its
 * result sets the balance, the labels and the list before running any QR code that was waiting for
 * that balance. A scan result either goes to AddPointTicketTask as a ticket serial or is parsed
 * into card, product and points, checked against the balance and this card's id, and confirmed in
 * a dialog. Confirming runs redeem loader 3 through UsePointCallback, which also downloads the
 * reward and card images and shows the receipt dialog once both the redeem result and the reward
 * image are in.
 */
package app.cards.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.PointHistoryAdapter;
import callback.CardHost;
import loaders.PointUseAnswerLoader;
import loaders.PointHistoryLoader;
import loaders.RedeemLoader;
import models.PointSummary;
import com.bumptech.glide.request.target.SimpleTarget;
import app.task.AddPointTicketTask;
import app.task.BundleApiTask;
import com.bumptech.glide.request.transition.Transition;
import app.api.AccountStore;
import app.api.AppUtils;
import app.api.Urls;
import watchers.CreditCardWatcher;
import watchers.ThaiIdWatcher;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.QrScannerActivity;
import com.synera.cards.client.RewardActivity;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.RoundTransform;
import com.synera.cards.client.view.MyRecyclerView;
import com.santalu.widget.MaskEditText;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.NumberFormat;
import java.util.List;

/**
 * Uses three loader ids: 1 for history, 2 for the answer loader in CardCheckCallback and 3 for
 * redeem. Loaders 2 and 3 are destroyed before each scan and on resume, because initLoader with an
 * id that still exists reuses that loader and its last result instead of starting a new request.
 */
public class PointHistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener {

    // variables
    Bitmap cardImage;
    public static final int DEFAULT_INDEX = 0;

    /**
     * Code-entry view inflated once in onCreateView and reused by every add-in dialog, so it must
     * be detached from an earlier dialog before it is set again.
     */
    View dialogView;
    /**
     * Becomes true on the first successful history load; until then the reward button is disabled
     * and its click does nothing.
     */
    boolean canUseReward = false;
    /**
     * Set by the button that started the scan: true for the get-point button, false for the
     * use-point button. onActivityResult reads it to treat the scan as a ticket serial or as a
     * point-use code.
     */
    boolean isGamingMode = false;
    String cardId;
    /**
     * Balance from the last successful unfiltered history load, 0 before any load. Scanned point
     * amounts are compared against it, and it is passed to RewardActivity.
     */
    int point;
    PointHistoryAdapter historyAdapter;
    CardHost cardInfo;
    /**
     * Confirmation dialog for a point use, opened either from the host's pending bundle or from a
     * scanned code; dismissUsePointDialog closes it.
     */
    private AlertDialog usePointDialog = null;
    AlertDialog couponDialog;
    private View rootView;
    private PopupMenu filterMenu;
    private SwipeRefreshLayout swipeRefresh;
    TextView pointText;
    TextView labelText;
    View reloadLayout;
    TextView noHistoryView;
    TextView usePointButton;
    TextView getPointButton;
    TextView getRewardButton;
    MyRecyclerView historyList;
    /**
     * A QR code that arrived before the balance was known. onLoadFinished runs it once, after
     * storing the balance, and then clears both fields.
     */
    boolean hasPendingQr = false;
    String pendingQrCode = null;
    /**
     * QR string passed to newInstance; if non-empty it replaces the host's pending code in
     * onViewCreated.
     */
    private String qrParam = null;
    /**
     * Null when the host is not a PointList; every use is guarded, so progress is shown only for
     * such hosts.
     */
    PointList pointListener = null;
    Context context;
    EditText firstCodeField;
    EditText secondCodeField;
    EditText thirdCodeField;
    MaskEditText idField;
    ImageView passIcon;
    /**
     * History filter: null for all, "G" for received and "U" for used. It goes to the loader as
     * the "filter" argument and picks the labels and signs in onLoadFinished.
     */
    private String filterType = null;
    /**
     * Transaction id of the pending-point dialog opened in onCreateView; dismissUsePointDialog
     * closes the dialog only for this id.
     */
    String transactionId;
    /**
     * Receipt view and its code are kept here while storage permission is requested, so
     * onRequestPermissionsResult can save that same receipt once granted.
     */
    private View receiptView;
    /**
     * Callback for the current point use, replaced on every confirmation prompt; loader 3 is
     * started with it only when the user confirms.
     */
    UsePointCallback usePointCallback;
    private String receiptCode;

    /**
     * onCreateView reads these arguments back and needs "card_id" to be present; "qrparam" may be
     * null.
     */
    public static PointHistoryFragment newInstance(final String cardId, final String qrparam) {
        final PointHistoryFragment fragment = new PointHistoryFragment();
        final Bundle args = new Bundle();
        args.putString("card_id", cardId);
        args.putString("qrparam", qrparam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        this.labelText.setText(this.getString(com.synera.cards.coral.R.string.loading));
        this.labelText.setTextColor(Color.parseColor("#aaaaaa"));
        if (args != null) {
            return new PointHistoryLoader(this.getActivity(), this.cardId, args.getString("filter"));
        }
        return new PointHistoryLoader(this.getActivity(), this.cardId, null);
    }

    /**
     * Casts the result to PointSummary. On failure only the label changes to the network error in
     * red, and the balance, the list and any pending QR stay as they were.
     */
    public void onLoadFinished(final Loader loader, final Object data) {
        this.reloadLayout.setVisibility(View.GONE);
        this.setRefreshing(false);
        final PointSummary point = (PointSummary)data;
        if (point.success) {
            final List items = point.items;
            // The count is formatted for the default locale, so 12345 shows as "12,345" under an
            // English locale.
            this.pointText.setText(NumberFormat.getInstance().format(point.point));
            this.pointText.setTextColor(Color.BLACK);
            final int expirePoint = point.expirePoint;
            String label_current = this.getString(com.synera.cards.coral.R.string.current_point_label);
            // Only the card id "OL171" uses a different current-balance label.
            if (this.cardId.contentEquals("OL171")) {
                label_current = this.getString(com.synera.cards.coral.R.string.aurora_point_show);
            }
            final int add_color = ResourcesCompat.getColor(this.getResources(), com.synera.cards.coral.R.color.color_filter_add, null);
            final int use_color = ResourcesCompat.getColor(this.getResources(), com.synera.cards.coral.R.color.color_filter_use, null);
            // Unfiltered load: the label shows the plain balance text in black, or the expiring
            // amount in the use colour when expirePoint is non-zero.
            if (this.filterType == null) {
                if (expirePoint == 0) {
                    this.labelText.setText(label_current);
                    this.labelText.setTextColor(Color.BLACK);
                }
                else {
                    this.labelText.setText(this.getResources().getString(com.synera.cards.coral.R.string.expire_point_label, NumberFormat.getInstance().format(expirePoint)));
                    this.labelText.setTextColor(use_color);
                }
            }
            else if (this.filterType.contentEquals("G")) {
                if (expirePoint == 0) {
                    this.labelText.setText(com.synera.cards.coral.R.string.received_point_label);
                    this.labelText.setTextColor(add_color);
                    this.pointText.setText("+" + NumberFormat.getInstance().format(point.point));
                    this.pointText.setTextColor(add_color);
                }
                else {
                    this.labelText.setText(this.getResources().getString(com.synera.cards.coral.R.string.expire_point_label, NumberFormat.getInstance().format(expirePoint)));
                    this.labelText.setTextColor(use_color);
                }
            }
            else if (this.filterType.contentEquals("U")) {
                this.pointText.setTextColor(use_color);
                if (point.point > 0) {
                    this.pointText.setText("-" + NumberFormat.getInstance().format(point.point));
                }
                else {
                    this.pointText.setText(NumberFormat.getInstance().format(point.point));
                }
                this.labelText.setText(com.synera.cards.coral.R.string.used_point_label);
                this.labelText.setTextColor(use_color);
            }
            Log.d("mymy qr scaning check point", this.point + ";");
            // Only the unfiltered load gives the balance; the "G" and "U" totals are not stored. The
            // reward screen and QR balance checks use this value.
            if (this.filterType == null) {
                this.point = point.point;
            }
            // The reward button unlocks after any successful load, filtered or not.
            this.canUseReward = true;
            this.getRewardButton.setEnabled(true);
            // Runs after the balance is stored, so the waiting code is checked against a loaded
            // value. The flag is cleared before the call so a later load does not run the same
            // code again.
            if (this.hasPendingQr && this.pendingQrCode != null) {
                this.hasPendingQr = false;
                this.handleQrCode(this.pendingQrCode);
                this.pendingQrCode = null;
            }
            // A null item list changes neither view; an empty list hides the list and shows the
            // no-history text. A fresh adapter is built on each load.
            if (items != null && items.size() > 0) {
                Log.d("mymy onloadfinished", "yoyo0");
                Log.d("mymy onloadfinished", "yoyo1" + items.size());
                this.historyAdapter = new PointHistoryAdapter(this.context, items);
                this.historyList.setVisibility(View.VISIBLE);
                this.historyList.setAdapter(this.historyAdapter);
                this.historyAdapter.notifyDataSetChanged();
                this.noHistoryView.setVisibility(View.GONE);
            }
            else if (items != null && items.size() == 0) {
                this.historyList.setVisibility(View.GONE);
                this.noHistoryView.setVisibility(View.VISIBLE);
            }
        }
        else {
            this.labelText.setTextColor(Color.RED);
            this.labelText.setText(this.getString(com.synera.cards.coral.R.string.MSG_NETWORK_ERROR));
        }
    }

    /**
     * Pull-to-refresh reloads with the current filter; onLoadFinished turns the spinner off.
     */
    public void onRefresh() {
        this.setRefreshing(true);
        this.reloadHistory();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 1247 is the storage request made in showRedeemResult. Once granted, the receipt saved is
        // the one stored in receiptView and receiptCode.
        if (requestCode == 1247) {
            // An empty grantResults array, as when the request is interrupted, is treated as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.saveReceipt(this.getContext(), this.rootView, this.receiptView, this.getString(com.synera.cards.coral.R.string.savereceipt), this.cardId, "Saved an image for transaction " + this.receiptCode + "(used points)");
            }
            else {
                AppUtils.showToastMessage("For save image please enable storage permission", this.context);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final LoaderManager m = this.getLoaderManager();
        m.destroyLoader(2);
        m.destroyLoader(3);
    }

    /**
     * Builds the views, starts history loader 1 unfiltered, and may open a confirmation for a
     * pending point use. It relies on onAttach having set context and cardInfo.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(com.synera.cards.coral.R.layout.fragment_mpoint, container, false);
        // The code-entry view has no parent yet; it is attached to a dialog only when a redeem
        // asks for card details.
        this.dialogView = inflater.inflate(com.synera.cards.coral.R.layout.dialog_code, null);
        this.idField = this.dialogView.findViewById(com.synera.cards.coral.R.id.thaiid);
        this.firstCodeField = this.dialogView.findViewById(com.synera.cards.coral.R.id.credit_first);
        this.secondCodeField = this.dialogView.findViewById(com.synera.cards.coral.R.id.credit_second);
        this.thirdCodeField = this.dialogView.findViewById(com.synera.cards.coral.R.id.credit_third);
        this.idField.addTextChangedListener(new ThaiIdWatcher(this.idField));
        this.passIcon = this.dialogView.findViewById(com.synera.cards.coral.R.id.ic_credit_pass);
        // The pass icon starts hidden; the three credit-card watchers below share it along with
        // all three fields.
        this.passIcon.setVisibility(View.INVISIBLE);
        this.secondCodeField.addTextChangedListener(new CreditCardWatcher(this.secondCodeField, this.getActivity(), 2, false, this.firstCodeField, this.secondCodeField, this.thirdCodeField, this.passIcon));
        this.firstCodeField.addTextChangedListener(new CreditCardWatcher(this.firstCodeField, this.getActivity(), 4, true, this.firstCodeField, this.secondCodeField, this.thirdCodeField, this.passIcon));
        this.thirdCodeField.addTextChangedListener(new CreditCardWatcher(this.thirdCodeField, this.getActivity(), 4, false, this.firstCodeField, this.secondCodeField, this.thirdCodeField, this.passIcon));
        this.rootView = root;
        final ImageButton filterButton = root.findViewById(com.synera.cards.coral.R.id.filter);
        this.noHistoryView = root.findViewById(com.synera.cards.coral.R.id.nohistory);
        // Each of the three menu choices sets filterType and restarts loader 1 with the spinner
        // on.
        this.filterMenu = new PopupMenu(this.context, filterButton);
        this.filterMenu.getMenuInflater().inflate(com.synera.cards.coral.R.menu.filter_points, this.filterMenu.getMenu());
        this.filterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                final int id = item.getItemId();
                PointHistoryFragment.this.setRefreshing(true);
                if (id == com.synera.cards.coral.R.id.point_all) {
                    PointHistoryFragment.this.filterType = null;
                    PointHistoryFragment.this.reloadHistory();
                }
                else if (id == com.synera.cards.coral.R.id.point_received) {
                    PointHistoryFragment.this.filterType = "G";
                    PointHistoryFragment.this.reloadHistory();
                }
                else if (id == com.synera.cards.coral.R.id.point_used) {
                    PointHistoryFragment.this.filterType = "U";
                    PointHistoryFragment.this.reloadHistory();
                }
                return true;
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PointHistoryFragment.this.filterMenu.show();
            }
        });
        (this.swipeRefresh = root.findViewById(com.synera.cards.coral.R.id.swipe_container)).setColorSchemeColors(this.getResources().getColor(com.synera.cards.coral.R.color.accent));
        this.swipeRefresh.setColorSchemeResources(com.synera.cards.coral.R.color.accent, com.synera.cards.coral.R.color.accent, com.synera.cards.coral.R.color.accent, android.R.color.white);
        this.swipeRefresh.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener)this);
        // cardId is null until this line, so reloadHistory does nothing if called before it.
        this.cardId = this.getArguments().getString("card_id");
        this.qrParam = this.getArguments().getString("qrparam");
        this.reloadLayout = root.findViewById(com.synera.cards.coral.R.id.reload_layout);
        this.pointText = root.findViewById(com.synera.cards.coral.R.id.point_point);
        this.labelText = root.findViewById(com.synera.cards.coral.R.id.point_label);
        // Tapping the balance opens the card image screen for this card.
        this.pointText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Intent intent = new Intent(PointHistoryFragment.this.context, OnlineCardImageActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putString("cardid", PointHistoryFragment.this.cardId);
                intent.putExtras(bundle);
                PointHistoryFragment.this.startActivity(intent);
            }
        });
        this.historyList = root.findViewById(com.synera.cards.coral.R.id.point_history);
        // Loader 1 starts with no filter; later reloadHistory calls restart it with the current
        // filter.
        this.getLoaderManager().initLoader(1, null, this);
        final Bundle pendingPoint = this.cardInfo.getPendingPointBundle();
        this.historyList.setNestedScrollingEnabled(true);
        this.usePointButton = root.findViewById(com.synera.cards.coral.R.id.point_use_buttonn);
        this.getRewardButton = root.findViewById(com.synera.cards.coral.R.id.point_get_rewardn);
        this.getRewardButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this.context, com.synera.cards.coral.R.drawable.ic_reward_point), null, null, null);
        // Disabled until a history load succeeds, because the reward screen is given the balance
        // in point.
        this.getRewardButton.setEnabled(false);
        this.getRewardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (PointHistoryFragment.this.canUseReward) {
                    final Intent intent = new Intent(PointHistoryFragment.this.getActivity(), RewardActivity.class);
                    intent.putExtra("item_id", PointHistoryFragment.this.cardId);
                    intent.putExtra("item_point", PointHistoryFragment.this.point);
                    PointHistoryFragment.this.startActivity(intent);
                }
            }
        });
        this.getPointButton = root.findViewById(com.synera.cards.coral.R.id.point_get_buttonn);
        this.getPointButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this.context, com.synera.cards.coral.R.drawable.ic_add_point), null, null, null);
        this.usePointButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this.context, com.synera.cards.coral.R.drawable.ic_use_point), null, null, null);
        // Both buttons open the scanner through startQrScan; only isGamingMode differs, and it is
        // set before the scan so onActivityResult knows which flow to run.
        this.usePointButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PointHistoryFragment.this.isGamingMode = false;
                startQrScan(PointHistoryFragment.this);
            }
        });
        this.getPointButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PointHistoryFragment.this.isGamingMode = true;
                startQrScan(PointHistoryFragment.this);
            }
        });
        Log.d("mymy try to use point", this.pointText + ";");
        // A pending point use from the host opens its confirmation at once. Its transaction id is
        // kept so the host can close this dialog later through dismissUsePointDialog.
        if (pendingPoint != null) {
            final int point = pendingPoint.getInt("point");
            final String tid = pendingPoint.getString("tid");
            final String remark = pendingPoint.getString("remark");
            Log.d("mymy try to use point show", point + ";");
            this.transactionId = tid;
            final String message = this.context.getString(com.synera.cards.coral.R.string.confirm_use_point_alert, point, remark);
            this.usePointDialog = new AlertDialog.Builder(this.context).setMessage(message).setCancelable(false).setPositiveButton(this.getString(android.R.string.yes), new PositiveLoaderClickListener(this)).setNegativeButton(this.getString(android.R.string.no), new NegativeLoaderClickListener(this)).show();
        }
        return root;
    }

    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs after onAttach, so a non-empty argument code replaces the one taken
        // from the host activity.
        if (this.qrParam != null && !this.qrParam.isEmpty()) {
            this.hasPendingQr = true;
            this.pendingQrCode = this.qrParam;
        }
    }

    /**
     * Keeps the activity as context, requires CardHost, takes PointList if offered, and reads the
     * host's pending QR code, reading the host as CardHomeActivity for that.
     */
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // The host must implement CardHost. The rethrown exception names the
        // activity to make the cause visible.
        try {
            this.cardInfo = (CardHost)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implements CardHost");
        }
        if (activity instanceof PointList) {
            this.pointListener = (PointList)activity;
        }
        // A null code leaves hasPendingQr as it was.
        final String code = ((CardHomeActivity)activity).getPendingQr();
        if ((this.pendingQrCode = code) != null) {
            Log.d("mymy qr", code);
            this.hasPendingQr = true;
        }
        else {
            Log.d("mymy qr", "null");
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible restarts the history load so the balance and list are current.
        if (isVisibleToUser) {
            this.reloadHistory();
        }
    }

    /**
     * Same scanner launch as the granted branch of startQrScan, without a permission check; the
     * result returns to onActivityResult under request code 120.
     */
    public void openQrScanner() {
        final LoaderManager m = this.getLoaderManager();
        m.destroyLoader(2);
        m.destroyLoader(3);
        final Intent intent = new Intent(this.context, QrScannerActivity.class);
        intent.putExtra("arg_title", this.getString(com.synera.cards.coral.R.string.scan_qr_ticket));
        this.startActivityForResult(intent, 120);
    }

    /**
     * Guarded because it can be called before onCreateView has found the refresh layout.
     */
    public void setRefreshing(final boolean refresh) {
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(refresh);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("mymy qr scaning check", requestCode + ";" + resultCode);
        if (data != null) {
            final Bundle bundle = data.getExtras();
            String result = null;
            String code = null;
            if (bundle != null) {
                result = bundle.getString("result");
                code = bundle.getString("code");
            }
            if (code != null && !code.isEmpty()) {
                // Layout used below: index 2 card part, 3 product, 4 points, 5 optional reward
                // name. For example "A:B:C0042:P7:150:Mug" gives card "42", product "P7", 150
                // points and reward "Mug"; with only five fields the reward name stays empty.
                final String[] c_detail = code.split(":");
                String reward_name = "";
                if (c_detail != null && c_detail.length > 5) {
                    reward_name = c_detail[5];
                }
                // Add-point mode sends the whole typed code as the ticket serial without parsing;
                // the activity must implement BundleApiTask.TaskCallback to be the task's
                // callback.
                if (this.isGamingMode) {
                    final AddPointTicketTask task = new AddPointTicketTask(this.getActivity(), (BundleApiTask.TaskCallback)this.getActivity());
                    final Bundle tBundle = new Bundle();
                    tBundle.putString("serial", code);
                    tBundle.putString("cardId", this.cardId);
                    task.execute(tBundle);
                }
                else {
                    Log.d("mymy qr scaning check3 member", "yoyo");
                    // A typed code with a non-numeric card or points part, or fewer than five colon
                    // fields, shows Wrong QR.
                    try {
                        final String card_number = String.valueOf(Integer.valueOf(c_detail[2].substring(1)));
                        Log.d("mymy qr scaning check4 remark", new StringBuilder().append("Code").append(";").append(card_number).append(";").append(this.cardId).toString());
                        final int points = Integer.valueOf(c_detail[4]);
                        // The amount must not exceed the stored balance, and the card part must
                        // match this card's id once "OL" is put in front of it.
                        if (points <= this.point) {
                            if (this.cardId.contentEquals("OL" + card_number)) {
                                final String[] projection = { "name" };
                                final String[] argWhere = { this.cardId };
                                // The card name is looked up in the provider by card id; if no row
                                // is found it stays empty.
                                final Cursor cursor = this.getActivity().getContentResolver().query(CardProvider.cardsUri, projection, " card_id like ? ", argWhere, null);
                                String card_name = "";
                                if (cursor != null && cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    card_name = cursor.getString(0);
                                }
                                // The reward name serves as both the description and the reward
                                // name in this path.
                                this.showUsePointConfirm(points, c_detail[3], card_number, reward_name, reward_name, card_name);
                            }
                            else {
                                AppUtils.showErrorToast("Wrong Card", this.getActivity());
                            }
                        }
                        else {
                            AppUtils.showErrorToast(this.context.getString(com.synera.cards.coral.R.string.not_enough_point), this.getActivity());
                        }
                    }
                    catch (NumberFormatException | ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
                        AppUtils.showErrorToast("Wrong QR", this.context);
                    }
                }
            }
            else if (result != null) {
                if (this.isGamingMode) {
                    // Ticket QR results must start with "TK" and have a second colon field, the
                    // serial: "TK:AB12" sends "AB12".
                    if (result.startsWith("TK") && result.split(":").length > 1) {
                        final String[] detail = result.split(":");
                        final AddPointTicketTask task = new AddPointTicketTask(this.getActivity(), (BundleApiTask.TaskCallback)this.getActivity());
                        final Bundle tBundle = new Bundle();
                        tBundle.putString("serial", detail[1]);
                        tBundle.putString("cardId", this.cardId);
                        task.execute(tBundle);
                    }
                    else {
                        AppUtils.showErrorToast("Wrong QR", this.context);
                    }
                }
                else {
                    // Use-point mode passes the scanned string to handleQrCode, which does the
                    // prefix check and parsing.
                    this.handleQrCode(result);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Parses a scanned point-use string and, if the amount fits the balance and the card matches,
     * opens the confirmation. Anything that does not start with the nine-character prefix,
     * compared ignoring case, shows Wrong QR.
     */
    public void handleQrCode(final String data) {
        final String qrStartKey = "ldcd://UP";
        if (data.length() > 9 && qrStartKey.equalsIgnoreCase(data.substring(0, 9))) {
            Log.d("mymy qr scaning check3 member", "yoyo");
            final String payload = data.substring(10);
            final String[] c_detail = payload.split(":");
            // The first character of the card part is dropped, and the rest goes through Integer
            // so leading zeros vanish: "C0042" becomes "42", which must match a cardId of "OL42".
            // A non-numeric card or points part, or fewer than four colon fields, shows Wrong QR.
            try {
                final String card_number = String.valueOf(Integer.valueOf(c_detail[0].substring(1)));
                final String product_id = c_detail[1];
                final String reward_name = c_detail[3];
                final String remarkStr = "mymy qr scaning check4 remark";
                // The card name comes from the host here, not from the provider as in the
                // typed-code path.
                final String card_name = this.cardInfo.getCardName();
                final String remark = c_detail[3];
                Log.d(remarkStr, new StringBuilder().append(card_name).append(";").append(remark).append(";").append(card_number).append(";").append(this.cardId).toString());
                // The balance compared against is whatever the last successful history load
                // stored, and it is 0 before any load.
                final int points = Integer.valueOf(c_detail[2]);
                if (points <= this.point) {
                    if (this.cardId.contentEquals("OL" + card_number)) {
                        this.showUsePointConfirm(points, product_id, card_number, remark, reward_name, card_name);
                    }
                    else {
                        AppUtils.showErrorToast("Wrong Card", this.getActivity());
                    }
                }
                else {
                    AppUtils.showErrorToast(this.context.getString(com.synera.cards.coral.R.string.not_enough_point), this.getActivity());
                }
            }
            catch (NumberFormatException | ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
                AppUtils.showErrorToast("Wrong QR", this.context);
            }
        }
        else {
            AppUtils.showErrorToast("Wrong QR", this.context);
        }
    }

    /**
     * restartLoader replaces any existing history loader with a new one, so the newest filter
     * wins. Nothing happens while cardId is null, that is before onCreateView.
     */
    public void reloadHistory() {
        if (this.cardId != null) {
            final LoaderManager m = this.getLoaderManager();
            if (this.filterType == null) {
                m.restartLoader(1, null, this);
            }
            else {
                final Bundle bundle = new Bundle();
                bundle.putString("filter", this.filterType);
                m.restartLoader(1, bundle, this);
            }
        }
    }

    /**
     * Closes the confirmation only when tid matches the stored id and the dialog is showing; a
     * null or different tid leaves it open.
     */
    public void dismissUsePointDialog(final String tid) {
        if (tid != null && tid.equals(this.transactionId) && this.usePointDialog != null && this.usePointDialog.isShowing()) {
            this.usePointDialog.dismiss();
        }
    }

    /**
     * Creating UsePointCallback starts the reward and card image downloads as soon as the prompt
     * appears, before the user answers. Yes shows host progress and starts redeem loader 3 with
     * that callback; No does nothing more.
     */
    public void showUsePointConfirm(final int points, final String productId, final String cardNumber, final String description, final String rewardName, final String cardName) {
        Log.d("mymy try to use point show", points + ";");
        this.usePointCallback = new UsePointCallback(points, productId, cardNumber, this.getContext(), rewardName, cardName, description);
        final String message = this.context.getString(com.synera.cards.coral.R.string.confirm_use_point_alert, points, description);
        this.usePointDialog = new AlertDialog.Builder(this.context).setMessage(message).setCancelable(false).setPositiveButton(this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                Log.d("mymy try to use point show 2", "back;");
                if (PointHistoryFragment.this.pointListener != null) {
                    PointHistoryFragment.this.pointListener.createProgress();
                }
                final LoaderManager lm = PointHistoryFragment.this.getLoaderManager();
                // Destroy before init, so initLoader creates a new RedeemLoader bound to the
                // current callback instead of reusing a finished one.
                lm.destroyLoader(3);
                lm.initLoader(3, null, PointHistoryFragment.this.usePointCallback);
            }
        }).setNegativeButton(this.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
            }
        }).show();
    }

    static void startQrScan(final PointHistoryFragment f) {
        // With camera permission, the scanner opens at once. Otherwise permission is requested
        // under code 1235, after a snackbar if a rationale is due.
        if (f.context.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            // Loaders 2 and 3 are dropped first so results of an earlier use cannot be handed back
            // after the scan.
            final LoaderManager m = f.getLoaderManager();
            m.destroyLoader(2);
            m.destroyLoader(3);
            final Intent intent = new Intent(f.context, QrScannerActivity.class);
            intent.putExtra("arg_title", f.getString(com.synera.cards.coral.R.string.scan_qr_ticket));
            f.startActivityForResult(intent, 120);
        }
        else if (((Activity)f.context).shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
            AppUtils.showSnackbar(f.getView(), "For qr scan please allow camera permission", f.context);
            ((Activity)f.context).requestPermissions(new String[] { "android.permission.CAMERA" }, 1235);
        }
        else {
            ((Activity)f.context).requestPermissions(new String[] { "android.permission.CAMERA" }, 1235);
        }
    }

    /**
     * Shows the outcome of a redeem in a custom dialog with a QR of the transaction id. On success
     * it also builds a receipt view and saves it as an image, right away when storage permission
     * is held or after the request under 1247.
     */
    static void showRedeemResult(final PointHistoryFragment f, final int points, final boolean callback_status, final String transaction_id, final Drawable rewardDrawable, final String rewardName, final String cardName, final String description) {
        // Current time in whole seconds since the epoch, used as the receipt date.
        final int now = (int)(System.currentTimeMillis() / 1000L);
        String alertTitle;
        String messageTemplate;
        String cons;
        if (callback_status) {
            alertTitle = f.getResources().getString(com.synera.cards.coral.R.string.activity_coupon_alert_use_point_successful_title);
            messageTemplate = f.getResources().getString(com.synera.cards.coral.R.string.activity_coupon_alert_use_point_successful_msg);
            // The receipt view is inflated without a parent and filled here; it is handed to
            // AppUtils.saveReceipt, not added to the dialog.
            final View receiptView = LayoutInflater.from(f.getContext()).inflate(com.synera.cards.coral.R.layout.reward_used, null);
            final ImageView rewardImg = receiptView.findViewById(com.synera.cards.coral.R.id.img_reward);
            rewardImg.setImageDrawable(rewardDrawable);
            final ImageView img_card = receiptView.findViewById(com.synera.cards.coral.R.id.img_card);
            final TextView reward_name = receiptView.findViewById(com.synera.cards.coral.R.id.reward_name);
            final TextView card_name = receiptView.findViewById(com.synera.cards.coral.R.id.card_name);
            final TextView reward_code = receiptView.findViewById(com.synera.cards.coral.R.id.reward_code);
            final TextView reward_username = receiptView.findViewById(com.synera.cards.coral.R.id.reward_username);
            final TextView card_description = receiptView.findViewById(com.synera.cards.coral.R.id.tv_description_detail);
            final TextView tv_use_coupon_success = receiptView.findViewById(com.synera.cards.coral.R.id.tv_use_coupon_success);
            card_description.setText(description);
            // The success text is formatted with the points count, e.g. 150.
            tv_use_coupon_success.setText(String.format(f.getString(com.synera.cards.coral.R.string.used_reward_successfully), points));
            final TextView coupon_date = receiptView.findViewById(com.synera.cards.coral.R.id.coupon_date);
            final ImageView qrcodeImage = receiptView.findViewById(com.synera.cards.coral.R.id.img_qrcode);
            // Appending "" turns a null id into the text "null" rather than passing null to the
            // generator.
            final Bitmap qrCodebitmap = AccountStore.generateQr(transaction_id + "", 800);
            qrcodeImage.setImageBitmap(qrCodebitmap);
            card_description.setText(description);
            if (f.cardImage != null) {
                img_card.setImageBitmap(f.cardImage);
                Log.d("cardimage ", img_card.getWidth() + ";" + img_card.getHeight());
            }
            reward_name.setText(rewardName);
            card_name.setText(cardName);
            reward_code.setText(transaction_id);
            reward_username.setText(AppUtils.getUserName(f.context));
            coupon_date.setText(AppUtils.formatDate(now, f.getResources().getConfiguration().locale));
            // Granted permission saves at once; a due rationale only shows a snackbar and saves
            // nothing; otherwise the view and id go into fields and the fragment requests
            // permission, so its own onRequestPermissionsResult receives 1247.
            if (f.context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                AppUtils.saveReceipt(f.getContext(), f.rootView, receiptView, f.getString(com.synera.cards.coral.R.string.savereceipt), f.cardId, "Saved an image for transaction " + transaction_id + "(used points)");
            }
            else if (f.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                AppUtils.showSnackbar(f.getView(), "For save image please enable storage permission", f.context);
            }
            else {
                f.receiptView = receiptView;
                f.receiptCode = transaction_id;
                f.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 1247);
            }
            String point_summary;
            // With an id the message gets an HTML code line; without one a single space fills the
            // slot.
            if (transaction_id != null) {
                point_summary = String.format(messageTemplate, "<br>\n<p><b>Code :</b>" + transaction_id + "</p>");
            }
            else {
                point_summary = String.format(messageTemplate, " ");
            }
            cons = f.getResources().getString(com.synera.cards.coral.R.string.done);
        }
        else {
            alertTitle = f.getResources().getString(com.synera.cards.coral.R.string.activity_coupon_alert_use_coupon_fail_title);
            String msg = f.getResources().getString(com.synera.cards.coral.R.string.activity_coupon_alert_use_coupon_fail_msg);
            String cons2 = f.getResources().getString(com.synera.cards.coral.R.string.cancel);
        }
        // Custom layout dialog; its views are looked up after show, once the dialog's content has
        // been built.
        final AlertDialog.Builder alert = new AlertDialog.Builder(f.getContext());
        alert.setTitle(alertTitle);
        final LayoutInflater inflater = (LayoutInflater)f.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(com.synera.cards.coral.R.layout.dialog_custom_alert_layout, null);
        final ImageView image = layout.findViewById(com.synera.cards.coral.R.id.image_alert_qrcode);
        alert.setView(layout);
        // The QR image is set only for a non-null id, while the code text below is set either way.
        if (transaction_id != null) {
            final Bitmap bitmap = AccountStore.generateQr(transaction_id, 800);
            image.setImageBitmap(bitmap);
        }
        f.couponDialog = alert.create();
        // Transparent window so only the custom layout's own background shows.
        f.couponDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        f.couponDialog.show();
        final TextView tv_were_success = f.couponDialog.findViewById(com.synera.cards.coral.R.id.tv_were_success);
        final String tss = f.getText(com.synera.cards.coral.R.string.used_point_successfully).toString();
        tv_were_success.setText(String.format(tss, points));
        ((TextView)f.couponDialog.findViewById(com.synera.cards.coral.R.id.tv_coupon_code_use)).setText("Code: " + transaction_id);
        final Button dismiss_button = f.couponDialog.findViewById(com.synera.cards.coral.R.id.bt_done);
        // couponDialog holds this dialog, and the done button's handler is given the fragment.
        dismiss_button.setOnClickListener(new DismissClickListener(f));
    }

    /**
     * No cleanup on reset; the last history stays on screen.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Callbacks for loader 2, which sends an answer for a transaction through
     * PointUseAnswerLoader. A true result reloads the history, and the loader is destroyed after
     * any result so the next answer makes a new request.
     */
    class CardCheckCallback implements LoaderManager.LoaderCallbacks {
        String transactionId;
        String answer;

        public CardCheckCallback(final String transactionId, final String answer) {
            this.transactionId = transactionId;
            this.answer = answer;
        }

        public Loader onCreateLoader(final int id, final Bundle args) {
            return new PointUseAnswerLoader(PointHistoryFragment.this.getActivity(), this.transactionId, this.answer);
        }

        public void onLoadFinished(final Loader loader, final Object data) {
            // A null result counts as failure and only destroys the loader.
            final Boolean ret = (Boolean)data;
            if (ret != null && ret) {
                PointHistoryFragment.this.reloadHistory();
            }
            PointHistoryFragment.this.getLoaderManager().destroyLoader(2);
        }

        public void onLoaderReset(final Loader loader) {
        }
    }

    /**
     * State of one point use. It is both the Glide target for the reward image and the callback
     * for redeem loader 3. The two can finish in either order: loaded and rewardDrawable record
     * which came first, and whichever arrives second shows the result and reloads history.
     */
    class UsePointCallback extends SimpleTarget implements LoaderManager.LoaderCallbacks {
        final PointHistoryFragment fragment = PointHistoryFragment.this;
        Drawable rewardDrawable;
        Context context;
        String cardName;
        String rewardName;
        String productId;
        String cardNumber;
        String idResult;
        String idNumber;
        String maskedCardNumber;
        int points;
        boolean status;
        boolean loaded;
        AlertDialog addinDialog = null;
        String description;

        /**
         * The reward image URL is built from card number and product id, e.g. card "42" and
         * product "P7" give BASE_URL + "client/getappimg/42/pointproduct/P7/". The Glide signature
         * uses the remote config value "image_version", so a new value makes Glide fetch the image
         * again instead of reusing its cache.
         */
        public UsePointCallback(final int points, final String productId, final String cardNumber, final Context context, final String rewardName, final String cardName, final String description) {
            this.loaded = false;
            // status starts true and idResult empty; both are overwritten when a redeem succeeds
            // before the reward image arrives.
            this.status = true;
            this.idResult = "";
            this.productId = productId;
            this.cardNumber = cardNumber;
            this.points = points;
            this.context = context;
            this.rewardName = rewardName;
            this.description = description;
            this.cardName = cardName;
            StringBuilder imageUrl = new StringBuilder();
            imageUrl.append(Urls.BASE_URL).append("client/getappimg/").append(cardNumber).append("/pointproduct/");
            imageUrl.append(productId);
            imageUrl.append("/");
            final Long cacheTime = FirebaseRemoteConfig.getInstance().getLong("image_version");
            final RequestOptions options = new RequestOptions().signature(new MediaStoreSignature("image", cacheTime, 0)).transform(new RoundTransform(PointHistoryFragment.this.context));
            final RequestBuilder<Bitmap> load = Glide.with(PointHistoryFragment.this.context).asBitmap().apply(options);
            final float density = PointHistoryFragment.this.getResources().getDisplayMetrics().density;

            final String[] param = { "level_id", "img_update", "name", "status", "card_type", "thumb_id", "unread_feeds", "card_id", "card_description", "pin", "created", "expire_date", "nears" };
            // The card must have a row in the provider: on an empty cursor moveToFirst leaves no
            // current row and the reads below throw.
            final Cursor cursor = PointHistoryFragment.this.getContext().getContentResolver().query(CardProvider.cardsUri, param, "card_id like ?", new String[] { PointHistoryFragment.this.cardId }, null);
            cursor.moveToFirst();

            final String cardLevelId = cursor.getString(cursor.getColumnIndex("level_id"));
            final String thumbId = cursor.getString(cursor.getColumnIndex("thumb_id"));
            final String imgUpdate = cursor.getString(cursor.getColumnIndex("img_update"));

            StringBuilder cardImageUrl = new StringBuilder();
            cardImageUrl.append(Urls.BASE_URL).append(thumbId).append("/");
            // Density is truncated to an int, so 2.75 becomes 2. Example: thumb "t9", density 2
            // and update "5" give BASE_URL + "t9/2/5".
            cardImageUrl.append((int) density).append("/");
            cardImageUrl.append(imgUpdate);

            String imageString = cardImageUrl.toString();
            // The level query is added only for a non-empty level other than "0", e.g. level "3"
            // appends "?level=3".
            if (cardLevelId != null && !cardLevelId.isEmpty() && !cardLevelId.contentEquals("0")) {
                imageString += "?level=" + cardLevelId;
            }
            // The card bitmap goes to CardImageCallback, which stores it in cardImage for the
            // receipt.
            load.load(imageString).into(new CardImageCallback());
            try { Thread.sleep(1000L); } catch (InterruptedException e) { e.printStackTrace(); }
            // This callback is the target for the reward image, and onResourceReady fills
            // rewardDrawable. The card image goes to CardImageCallback instead.
            Glide.with(PointHistoryFragment.this.context).asBitmap().load(imageUrl.toString()).into(this);
        }

        public Loader onCreateLoader(final int id, final Bundle args) {
            // The id number and masked card number are sent only when both are non-empty; otherwise
            // the request carries neither.
            if (this.idNumber != null && !this.idNumber.isEmpty() && this.maskedCardNumber != null && !this.maskedCardNumber.isEmpty()) {
                return new RedeemLoader(this.context, this.productId, this.cardNumber, this.idNumber, this.maskedCardNumber);
            }
            return new RedeemLoader(this.context, this.productId, this.cardNumber, null, null);
        }

        /**
         * Destroys loader 3 and hides progress first, then handles success, an add-in request for
         * card details, or an error.
         */
        public void onLoadFinished(final Loader loader, final Object data) {
            final Bundle ret = (Bundle)data;
            PointHistoryFragment.this.getLoaderManager().destroyLoader(3);
            if (PointHistoryFragment.this.pointListener != null) {
                PointHistoryFragment.this.pointListener.dismisProgress();
            }
            if (ret != null && ret.getBoolean("status")) {
                this.loaded = true;
                // The id number and masked card number apply to one request only, so they are
                // cleared once it succeeds.
                this.idNumber = null;
                this.maskedCardNumber = null;
                // If the reward image is already here the result is shown now; otherwise the id
                // and status wait for onResourceReady.
                if (this.rewardDrawable != null) {
                    PointHistoryFragment.showRedeemResult(PointHistoryFragment.this, this.points, ret.getBoolean("status"), ret.getString("id"), this.rewardDrawable, this.rewardName, this.cardName, this.description);
                    PointHistoryFragment.this.reloadHistory();
                }
                else {
                    this.idResult = ret.getString("id");
                    this.status = ret.getBoolean("status");
                }
            }
            else if (ret != null && ret.getBoolean("addin")) {
                final AlertDialog.Builder newbuilder = new AlertDialog.Builder(PointHistoryFragment.this.getContext());
                final ViewGroup parent = (ViewGroup)PointHistoryFragment.this.dialogView.getParent();
                if (parent != null) {
                    parent.removeView(PointHistoryFragment.this.dialogView);
                }
                newbuilder.setView(PointHistoryFragment.this.dialogView);
                newbuilder.setPositiveButton("OK", new NoOpClickListener(this));
                newbuilder.setNegativeButton("Cancel", null);
                this.addinDialog = newbuilder.show();
                // Setting the listener on the button after show replaces the dialog's default
                // handler, so a tap does not close the dialog by itself.
                this.addinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CardNumberSubmitListener(this));
            }
            else {
                // With no bundle a generic failure text is shown; otherwise the bundle's "msg".
                AppUtils.showErrorToast(ret != null ? ret.getString("msg") : PointHistoryFragment.this.getString(com.synera.cards.coral.R.string.activity_coupon_alert_use_coupon_fail_msg), PointHistoryFragment.this.getActivity());
            }
        }

        public void onLoaderReset(final Loader loader) {
        }

        @Override
        public void onResourceReady(final Object resource, final Transition transition) {
            final Bitmap b = (Bitmap)resource;
            this.rewardDrawable = new BitmapDrawable(PointHistoryFragment.this.getResources(), b);
            if (this.loaded) {
                if (PointHistoryFragment.this.pointListener != null) {
                    PointHistoryFragment.this.pointListener.dismisProgress();
                }
                PointHistoryFragment.showRedeemResult(PointHistoryFragment.this, this.points, this.status, this.idResult, this.rewardDrawable, this.rewardName, this.cardName, this.description);
                PointHistoryFragment.this.reloadHistory();
            }
        }
    }

    /**
     * Glide target for the card image; it only stores the bitmap for later receipts.
     */
    class CardImageCallback extends SimpleTarget {
        @Override
        public void onResourceReady(final Object resource, final Transition transition) {
            final Bitmap b = (Bitmap)resource;
            PointHistoryFragment.this.cardImage = b;
        }
    }
}
