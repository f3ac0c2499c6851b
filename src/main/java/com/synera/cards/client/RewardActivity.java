/*
 * Shows the rewards for one card, chosen by the item_id extra, and lets the user redeem one.
 * Loader 1100 fetches the list through RewardsLoader, and onLoadFinished builds the
 * RewardListAdapter that the spinner switches between full and filtered mode. The show*State
 * methods choose which of the list, empty, loading and retry views is visible. confirmRedeem
 * checks the points and stores a RewardLoaderCallbacks in pendingRedeem, which serves as the
 * callbacks for a RedeemLoader. On success it loads the card image with Glide and then calls
 * showRedeemResult, which shows the result dialog and saves a receipt image. itemId and userPoints
 * are kept across recreation through the saved-instance bundle.
 */
package com.synera.cards.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.cards.adapters.FilterSpinnerAdapter;
import app.cards.adapters.RewardListAdapter;
import loaders.RedeemLoader;
import loaders.RewardsLoader;
import app.api.AccountStore;
import app.api.AppUtils;
import app.api.Urls;
import watchers.CreditCardWatcher;
import watchers.ThaiIdWatcher;

import com.synera.cards.client.models.Rewards;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.RoundTransform;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;
import com.santalu.widget.MaskEditText;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;

/**
 * Serves as the loader callbacks for the reward list, the click handler for the reconnect button
 * and the row listener for RewardListAdapter.
 */
public class RewardActivity extends ToolAppActivity implements
		LoaderManager.LoaderCallbacks<ArrayList<Rewards>>, View.OnClickListener, RewardListAdapter.RewardItemListener {

	/**
	 * Card id whose rewards are shown. It is the RewardsLoader argument, the CardProvider query
	 * key in hasSelfRedeem and buildImageUrl, and the id passed when a receipt is saved. When it
	 * is null, no loader is started.
	 */
	public String itemId;
	/**
	 * Set whenever a load is started. onLoadFinished acts only while it is true and then clears
	 * it, so a result delivered again for the same load is ignored.
	 */
	private boolean isLoading = false;
	private ListView rewardList;
	private RewardListAdapter rewardAdapter;
	/**
	 * Dialog that holds rewardCodeView when a redeem result asks for extra input through the addin
	 * flag. It stays null until that happens.
	 */
	AlertDialog codeDialog = null;
	AlertDialog useDialog;
	/**
	 * Inflated once in onCreate and reused by every code dialog.
	 */
	View rewardCodeView;
	private ProgressBar progressBar;
	private TextView messageView;
	private Button reconnectButton;
	/**
	 * The redeem in progress. confirmRedeem creates it once the points check passes and replaces
	 * it on each later call.
	 */
	RewardLoaderCallbacks pendingRedeem;
	/**
	 * contentView is the root handed to the receipt-saving helper. receiptView, together with
	 * receiptCode, holds a receipt that is waiting for the answer to the storage-permission
	 * request.
	 */
	private View contentView, receiptView;
	MaskEditText thaiIdInput;
	EditText creditFirstInput;
	EditText creditSecondInput;
	EditText creditThirdInput;
	ImageView creditPassIcon;
	/**
	 * Card image last delivered by Glide to a RewardLoaderCallbacks. It is drawn on the receipt
	 * only when non-null.
	 */
	Bitmap cardBitmap;
	/**
	 * Points the user holds, read from item_point and 0 when absent. confirmRedeem compares each
	 * reward's cost against it.
	 */
	private int userPoints = 0;
	private String receiptCode;
	private ImageView emptyImage;
	/**
	 * Created by createProgress. The redeem callbacks dismiss it both when the redeem result
	 * arrives and when the card image is ready, and they swallow any error from dismiss.
	 */
	ProgressDialog progressDialog;
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved state takes precedence over the intent extras, so a recreated screen keeps the
		// id and points it already had.
		if (savedInstanceState != null) {
			itemId = savedInstanceState.getString("item_id");
			userPoints = savedInstanceState.getInt("item_point");
		} else {
			Intent intent = getIntent();
			this.itemId = intent.getStringExtra("item_id");
			this.userPoints = intent.getIntExtra("item_point", 0);
		}
		setContentView(R.layout.activity_reward);

		// inflate reward code dialog.
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Inflated with no parent, because it is attached to a dialog later in
		// RewardLoaderCallbacks.
		rewardCodeView = layoutInflater.inflate(R.layout.dialog_code, null);
		thaiIdInput = (MaskEditText) rewardCodeView
				.findViewById(R.id.thaiid);
		creditFirstInput = (EditText) rewardCodeView
				.findViewById(R.id.credit_first);
		creditSecondInput = (EditText) rewardCodeView
				.findViewById(R.id.credit_second);
		creditThirdInput = (EditText) rewardCodeView
				.findViewById(R.id.credit_third);
		creditPassIcon = (ImageView) rewardCodeView
				.findViewById(R.id.ic_credit_pass);
		// Starts hidden. Every CreditCardWatcher below receives this icon together with all three
		// credit fields.
		creditPassIcon.setVisibility(View.INVISIBLE);
		thaiIdInput
				.addTextChangedListener(new ThaiIdWatcher(thaiIdInput));

		// Each credit field gets its own watcher. The number argument is 2 for the second field
		// and 4 for the other two, and the boolean is true only for the first field.
		creditSecondInput.addTextChangedListener(new CreditCardWatcher(
				creditSecondInput, this, 2, false, creditFirstInput,
				creditSecondInput, creditThirdInput, creditPassIcon));
		creditFirstInput.addTextChangedListener(new CreditCardWatcher(
				creditFirstInput, this, 4, true, creditFirstInput,
				creditSecondInput, creditThirdInput, creditPassIcon));
		creditThirdInput.addTextChangedListener(new CreditCardWatcher(
				creditThirdInput, this, 4, false, creditFirstInput,
				creditSecondInput, creditThirdInput, creditPassIcon));

		// set up layout
		Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		contentView = findViewById(R.id.content);
		rewardList = (ListView) findViewById(R.id.list_reward);
		progressBar = (ProgressBar) findViewById(R.id.activity_reward_progress);
		messageView = (TextView) findViewById(R.id.activity_reward_msg);
		reconnectButton = (Button) findViewById(R.id.activity_reward_reconnect);
		emptyImage = (ImageView) findViewById(R.id.nocontent_image);
		emptyText = (TextView) findViewById(R.id.nocontent_text);

		// Only the reconnect button uses this activity as its click listener, and onClick checks
		// the view id.
		reconnectButton.setOnClickListener(this);

		// spinner nav
		FilterSpinnerAdapter adapter = new FilterSpinnerAdapter(this);
		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setAdapter(adapter);
		// Position 0 clears the filter and any other position turns it on; the adapter's count
		// afterwards decides between the empty view and the list. Before the first successful load
		// rewardAdapter is null, so a selection changes nothing, which is why onLoadFinished reads
		// the spinner position itself.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					if (rewardAdapter != null) {
						rewardAdapter.setFiltered(false);
						if (rewardAdapter.getCount() == 0) {
							showEmptyState();
						} else {
							showListState();
						}
					}
				} else {
					if (rewardAdapter != null) {
						rewardAdapter.setFiltered(true);
						if (rewardAdapter.getCount() == 0) {
							showEmptyState();
						} else {
							showListState();
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// start loader
		if (itemId != null) {
			showLoadingState();
			isLoading = true;
			// The reconnect button restarts the same id, 1100. initLoader reuses a loader that
			// already exists under that id.
			getSupportLoaderManager().initLoader(1100, null, this);
		}
	}

	/**
	 * Queries has_self_redeem for rows whose card_id matches itemId with LIKE and no added
	 * wildcards. It returns true only when the first row holds 1; a null cursor or no matching row
	 * gives false.
	 */
	private boolean hasSelfRedeem() {
		Cursor cursor = getContentResolver().query(CardProvider.cardsUri, new String[]{"has_self_redeem"} , "card_id LIKE ?", new String[]{itemId}, "card_id asc limit 1");
		if (cursor!=null && cursor.moveToNext()) {
			int selfRedeem = cursor.getInt(0);
			if(selfRedeem==1){
				return true;
			}
		}
		return false;
	}

	/**
	 * Each show*State method sets all six state views, so calling one fully replaces the previous
	 * state.
	 */
	private void showEmptyState(){
		emptyImage.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.VISIBLE);
		// The image is set again here because the load-failure branch swaps it for the try-again
		// drawable.
		emptyImage.setImageResource(R.drawable.reward_empty);
		rewardList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		reconnectButton.setVisibility(View.GONE);
	}
	private void showListState(){
		emptyImage.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
		rewardList.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		reconnectButton.setVisibility(View.GONE);
	}

	private void showLoadingState(){
		emptyImage.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
		rewardList.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		reconnectButton.setVisibility(View.GONE);
	}

	@Override
	public Loader<ArrayList<Rewards>> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored; the loader always fetches rewards for the current itemId.
		return new RewardsLoader(this, itemId);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Rewards>> loader,
			ArrayList<Rewards> data) {
		if (isLoading) {
			isLoading = false;
			if (data != null) {
				// The list state is shown first, and an empty result then switches to the empty
				// view.
				showListState();
				if (data.size() == 0) {
					showEmptyState();
				} else {
					// Only the card id OL171 passes true as the adapter's fifth argument.
					if (itemId.contentEquals("OL171")) {
						// hasSelfRedeem reads the card row synchronously, so its answer is fixed
						// for the life of this adapter instance.
						rewardAdapter = new RewardListAdapter(this, data, this,
								hasSelfRedeem(), true, userPoints);
					} else {
						rewardAdapter = new RewardListAdapter(this, data, this,
								hasSelfRedeem(), false, userPoints);
					}
					// The new adapter takes the spinner's current filter choice, because the
					// spinner listener ignores selections made while no adapter exists.
					rewardAdapter.setFiltered(((Spinner) findViewById(R.id.spinner)).getSelectedItemPosition() != 0);
					rewardList.setAdapter(rewardAdapter);
				}
			} else {
				// A null result means the load failed. Everything is hidden first, then the
				// try-again image, the message and the reconnect button are shown, while emptyText
				// stays hidden.
				emptyImage.setVisibility(View.GONE);
				emptyText.setVisibility(View.GONE);
				rewardList.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				emptyImage.setVisibility(View.VISIBLE);
				emptyImage.setImageResource(R.drawable.reward_tryagain);
				messageView.setVisibility(View.VISIBLE);
				reconnectButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Rewards>> loader) {
	}

	@Override
	public void onClick(View view) {
		// restartLoader discards the previous result so that RewardsLoader runs again. initLoader
		// would hand back the cached null result instead.
		if (view.getId() == R.id.activity_reward_reconnect) {
			showLoadingState();
			isLoading = true;
			getSupportLoaderManager().restartLoader(1100, null, this);
		}
	}

	/**
	 * Called from RewardLoaderCallbacks.onResourceReady once the card image is available. On
	 * success it fills a receipt view with the reward, the card image, a QR of the code, the user
	 * name, the time and the remark, and then saves it as an image. In either outcome it then
	 * shows a non-cancelable dialog that includes the code's QR when a code exists.
	 */
	void showRedeemResult(final int usePoints, boolean isOk,
			final String couponCode, final Drawable rewardDrawable, final String rewardName, final String cardName, final String remark) {
		// Current time in whole seconds since the epoch, which is the unit passed to
		// AppUtils.formatDate.
		final int date = (int) (System.currentTimeMillis() / 1000L);
		String alertTitle;
		String alertMsg;
		String alertMsgButton;
		if (isOk) {
			alertTitle = getResources().getString(
					R.string.activity_coupon_alert_use_point_successful_title);
			alertMsg = getResources().getString(
					R.string.activity_coupon_alert_use_point_successful_msg);
			alertMsgButton = getResources().getString(R.string.done);
			// Signals, under the key updatepoint, that the point balance has changed.
			AppUtils.notifyUpdate(this,"updatepoint");

			// receipt view that is saved as an image
			final View couponDialog = LayoutInflater.from(this).inflate(
					R.layout.reward_used, null);
			ImageView rewardImage = (ImageView) couponDialog
					.findViewById(R.id.img_reward);
			rewardImage.setImageDrawable(rewardDrawable);
			ImageView cardImage = (ImageView) couponDialog
					.findViewById(R.id.img_card);

			TextView rewardTitleView = (TextView) couponDialog.findViewById(R.id.reward_name);
			TextView rewardUsedText = (TextView) couponDialog.findViewById(R.id.tv_use_coupon_success);
			TextView cardTitleView = (TextView) couponDialog.findViewById(R.id.card_name);
			TextView codeView = (TextView) couponDialog.findViewById(R.id.reward_code);
			TextView usernameView = (TextView) couponDialog.findViewById(R.id.reward_username);
			TextView dateView = (TextView) couponDialog.findViewById(R.id.coupon_date);

			TextView rewardDescription = (TextView) couponDialog.findViewById(R.id.tv_description_detail);

			rewardDescription.setText(remark);

			rewardUsedText.setText(String.format(getString(R.string.used_reward_successfully), usePoints));

			ImageView qrImage = (ImageView) couponDialog.findViewById(R.id.img_qrcode);
			// Concatenating with an empty string turns a null code into the text "null" instead of
			// passing null to the QR builder.
			qrImage.setImageBitmap(AccountStore.createQrBitmap(couponCode + "", 800));

			// get card image
			if(cardBitmap!=null) {
				cardImage.setImageBitmap(cardBitmap);
				// The inflated receipt has not been laid out, so the logged size is normally 0;0.
				Log.d("cardimage ",cardImage.getWidth()+";"+cardImage.getHeight());
			}

			rewardTitleView.setText(rewardName);
			cardTitleView.setText(cardName);
			codeView.setText(couponCode);
			usernameView.setText(AppUtils.getUsername(this));
			dateView.setText(AppUtils.formatDate(date, this.getResources()
					.getConfiguration().locale));
			// permission to write file
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				AppUtils.saveViewAsImage(this, contentView, couponDialog,
						getString(R.string.savereceipt), itemId, "Saved an image for transaction "
						+ couponCode + "(used points)");
			} else {
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AppUtils.showSnackbar(
							findViewById(R.id.content),
							"For save image please enable storage permission",
							this);

				} else {
					// set receipt which want to save image
					receiptView = couponDialog;
					receiptCode = couponCode;

					// Request code 1247 is the one matched in onRequestPermissionsResult.
					requestPermissions(
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							1247);
				}
			}
			if (couponCode != null) {
				alertMsg = String.format(alertMsg, "<br>\n" + "<p><b>" + "Code: " + "</b><b>" + couponCode + "<b></p>");
			} else {
				alertMsg = String.format(alertMsg, " ");
			}
		} else {
			alertTitle = getResources().getString(
					R.string.activity_coupon_alert_use_coupon_fail_title);
			alertMsg = getResources().getString(
					R.string.activity_coupon_alert_use_coupon_fail_msg);
			alertMsgButton = getResources().getString(R.string.cancel);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(RewardActivity.this);
		// The dialog can be closed only through its done button, whose listener receives this
		// activity.
		builder.setCancelable(false);

		LayoutInflater inflater = (LayoutInflater) RewardActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View alertView = inflater.inflate(R.layout.dialog_custom_alert_layout, null);
		ImageView alertQrImage = (ImageView) alertView
				.findViewById(R.id.image_alert_qrcode);
		builder.setView(alertView);
		// When the code is null no QR is drawn, and the code line below then reads "Code: null".
		if (couponCode != null) {
			Bitmap qrMap = AccountStore.createQrBitmap(couponCode, 800);
			alertQrImage.setImageBitmap(qrMap);
		}
		useDialog = builder.create();
		// A transparent window background lets the custom layout supply the visible background.
		useDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The dialog's child views exist only after show(), so the findViewById calls below must
		// come after it.
		useDialog.show();
		TextView titleText = (TextView) useDialog
				.findViewById(R.id.tv_were_success);
		titleText.setText(String.format(getText(
				R.string.used_point_successfully).toString(), usePoints));
		TextView codeText = (TextView) useDialog
				.findViewById(R.id.tv_coupon_code_use);
		codeText.setText("Code: " + couponCode);
		Button dismissButton = (Button) useDialog.findViewById(R.id.bt_done);
		dismissButton.setOnClickListener(new RewardDismissListener(this));
	}

	/*
	 * loader callbacks for redeeming a reward, also the target that receives
	 * the card image
	 */
	class RewardLoaderCallbacks extends SimpleTarget implements LoaderManager.LoaderCallbacks {
		/**
		 * Cost in points. confirmRedeem passes use_point multiplied by -1, so a stored -50 arrives
		 * here as 50.
		 */
		int usePoints;
		String rewardId;
		String cardId;
		String rewardName;
		Context context;
		String cardName;
		Drawable rewardDrawable;
		String remark;
		// extra values passed to the redeem loader
		String pendingToken;
		/**
		 * Used only together with pendingToken: unless both are non-empty, the loader is created
		 * with neither.
		 */
		String pendingCode;
		// result bundle
		Bundle resultBundle;

		public RewardLoaderCallbacks(int usePoints, String rewardId,
				String cardId, Context context, String rewardName,
									 String cardName, Drawable rewardImage, String remark) {
			super();
			this.rewardId = rewardId;
			this.cardId = cardId;
			this.usePoints = usePoints;
			this.context = context;
			this.rewardName = rewardName;
			this.remark = remark;
			this.cardName = cardName;
			this.rewardDrawable = rewardImage;
		}

		@Override
		public Loader onCreateLoader(int id, Bundle args) {
			// Both extras must be non-null and non-empty to be passed on; otherwise RedeemLoader
			// receives two nulls.
			if (pendingToken == null || pendingToken.isEmpty()
					|| pendingCode == null || pendingCode.isEmpty()) {
				return new RedeemLoader(context, rewardId, cardId, null, null);
			} else {
				return new RedeemLoader(context, rewardId, cardId, pendingToken,
						pendingCode);
			}
		}

		@Override
		public void onLoadFinished(Loader loader, Object data) {
			Bundle result = (Bundle) data;
			// Loader 3 is destroyed at once, so a later redeem creates a fresh RedeemLoader
			// instead of receiving this cached result.
			getSupportLoaderManager().destroyLoader(3);
			// dismis progress dialog.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					// Do nothing.
				}
			}
			// Token and code are cleared whatever the outcome, so the next loader this object
			// creates starts without them.
			pendingToken = null;
			pendingCode = null;
			// There are three outcomes. A true status loads the card image and shows the result
			// when it arrives, and a true addin opens the code dialog. Anything else, including a
			// null result, shows the server's msg or a generic failure text.
			if (result != null && result.getBoolean("status")) {
				String resolvedImagePath = buildImageUrl(RewardActivity.this);
				// Set before the load: a card image already in Glide's memory cache reaches
				// onResourceReady inside into(this), which reads status and id from resultBundle.
				resultBundle = result;
				// image_version from remote config becomes part of the Glide signature, so raising
				// it makes previously cached card images count as stale.
				Long imageVersion = FirebaseRemoteConfig.getInstance().getLong("image_version");
				RequestOptions options = new RequestOptions()
						.signature(new MediaStoreSignature("image", imageVersion, 0))
						.transform(new RoundTransform(context));
				// into(this) delivers the bitmap to onResourceReady, which then shows the result
				// dialog.
				Glide
						.with(context)
						.asBitmap()
						.apply(options)
						.load(resolvedImagePath)
						.into(this);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (result != null && result.getBoolean("addin")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						RewardActivity.this);
				// rewardCodeView is shared across dialogs, and a view can have only one parent. It
				// is therefore removed from the previous dialog first, or adding it to the new one
				// would throw.
				ViewGroup oldParent = (ViewGroup) rewardCodeView
						.getParent();
				if (oldParent != null) {
					oldParent.removeView(rewardCodeView);
				}
				alert.setView(rewardCodeView);
				codeDialog = alert
						.setPositiveButton("OK",
								new RewardDialogIgnoreListener(
										RewardActivity.this))
						.setNegativeButton("Cancel", null).show();
				// The positive button's listener is replaced after show() so that
				// RewardSubmitListener handles clicks. A listener set through the builder would
				// dismiss the dialog on every click.
				Button positiveButton = codeDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new RewardSubmitListener(
						RewardActivity.this));
			} else {
				AppUtils.showMessage(result != null ? result.getString("msg") : getString(R.string.activity_coupon_alert_use_coupon_fail_msg), context);
			}
		}

		@Override
		public void onLoaderReset(Loader loader) {
		}

		@Override
		public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {

			// Glide hands the transformed bitmap over as an Object because the target is raw. It
			// is stored in the activity field that showRedeemResult reads.
			cardBitmap = (Bitmap) resource;
			if(progressDialog!=null) {
				try {
					progressDialog.dismiss();
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					// Do nothing.
				}
			}
			// The bundle's id value becomes the coupon code that is shown and encoded as a QR.
			showRedeemResult(usePoints, resultBundle.getBoolean("status"),
					resultBundle.getString("id"), rewardDrawable, rewardName, cardName, remark);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items, so the toolbar offers only the up action.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes this screen with the left-to-right animation pair, and the item is then
			// still passed to super.
			finish();
			this.overridePendingTransition(R.anim.left_to_right_re,
					R.anim.left_to_right);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * permission result listener for storing the receipt image
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// A grant saves the receipt parked by showRedeemResult. An empty result array, as when the
		// request is interrupted, counts as a denial.
		switch (requestCode) {
		case 1247: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppUtils.saveViewAsImage(this, contentView, receiptView,
						getString(R.string.savereceipt), itemId, "Saved an image for transaction "
						+ receiptCode + "(used points)");
			} else {
				// permission denied,
				AppUtils.showNotice("For save image please enable storage permission",
						this);
			}
		}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// itemId is written only when set, while userPoints is always written. A restore without
		// item_id therefore leaves itemId null and skips loading.
		if (itemId != null) {
			outState.putString("item_id", itemId);
		}
		outState.putInt("item_point", userPoints);
		super.onSaveInstanceState(outState);
	}

	/*
	 *
	 * Confirm Redeem
	 */
	public void confirmRedeem(Rewards rewardItem, Drawable rewardImage) {
		//check if user point is enough or not
		String message;
		// The stored use_point is negated; for example -50 becomes a cost of 50.
		int usePoints = rewardItem.use_point * -1;
		String rewardName = rewardItem.name;
		String rewardId = rewardItem.reward_id;
		String cardId   = rewardItem.card_id;
		String cardName = rewardItem.card_name;
		String remark   = rewardItem.remark;
		// Having exactly enough points is allowed; only a cost strictly above userPoints is
		// refused.
		if( usePoints > userPoints) {
			AppUtils.showMessage(getString(R.string.not_enough_point),this);
		}else{
			// Created before the dialog appears, so it exists whatever the user answers; the next
			// call replaces it.
			pendingRedeem = new RewardLoaderCallbacks(usePoints,
					rewardId, cardId, this, rewardName, cardName, rewardImage, remark);
			message = getString(R.string.confirm_use_point_alert, usePoints, rewardName);
			new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
					.setPositiveButton(getString(android.R.string.yes),
							new RewardConfirmListener(this))
					.setNegativeButton(getString(android.R.string.no),
							new RewardDialogSkipListener(this)).show();
		}
	}

	/**
	 * Shows a spinner the user cannot cancel; RewardLoaderCallbacks dismisses it when the result
	 * or the card image arrives. Any exception while building or showing it is ignored, so
	 * progressDialog may be set but not showing.
	 */
	public void createProgress(){
		// Create a ProgressDialog and specify a message
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage( getString(R.string.MSG_WAITING)) ;
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);

			// show it
			progressDialog.show();
		}catch (Exception e){

		}
	}
	/**
	 * this method builds url for loading the card image
	 */
	static String buildImageUrl(RewardActivity activity){
		// Builds BASE_URL + thumb_id + "/" + density truncated to int + "/" + img_update, and
		// appends ?level= when level_id is set and not 0. For example, thumb T, density 2.75,
		// update U and level 3 give BASE_URL + T/2/U?level=3. It reads only the first row matching
		// itemId.
		String imagePath;
		Resources r = activity.getResources();
		float density = r.getDisplayMetrics().density;
		Cursor cursor = activity.getContentResolver().query(CardProvider.cardsUri, new String[]{"level_id",
				"img_update","name","status","card_type", "thumb_id",
				"unread_feeds","card_id","card_description","pin","created",
				"expire_date","nears"}, "card_id like ?", new String[] { activity.itemId }, null);
		cursor.moveToFirst();
		String levelId = cursor.getString(cursor.getColumnIndex("level_id"));
		String thumbId = cursor.getString(cursor.getColumnIndex("thumb_id"));
		String imgUpdate = cursor.getString(cursor.getColumnIndex("img_update"));
		imagePath = Urls.BASE_URL + thumbId + "/" + ((int)density) +"/"+imgUpdate;
		// A level that is null, empty or "0" adds no query string.
		if(( levelId!= null && !levelId.isEmpty()) && !levelId.contentEquals("0")){
			imagePath+="?level="+levelId;
		}
		return imagePath;
	}
}
