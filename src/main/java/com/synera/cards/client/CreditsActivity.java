/*
 * Shows one card's credit in a store fragment, offers a purchase screen, and confirms spending
 * credit from a payment code. onCreate takes card and credit fields from saved state or the
 * launching intent, attaches a TaskFragment tagged "task" and places CreditStoreFragment. If a
 * code came with the intent, the confirmation opens at once when the unit is known; otherwise
 * CreditFetchTask runs and onCreditsLoaded fills the name, unit and balance first. Yes starts
 * UseCreditTask through the TaskFragment, and onPreExecute and onPostExecute show progress and the
 * outcome. buyMode and the fragment back stack decide the title and the buy menu item, and a
 * receiver registered in onResume handles logout, dismiss and credit-update broadcasts.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;

import app.api.AppUtils;
import app.cards.screens.BranchListFragment;
import app.cards.screens.CreditStoreFragment;
import app.cards.screens.CreditsFragment;
import app.cards.screens.TaskFragment;
import app.task.BundleApiTask;
import app.task.CreditFetchTask;
import app.task.UseCreditTask;

import java.util.ArrayList;
import java.util.Arrays;

public class CreditsActivity extends ToolAppActivity
		implements BranchListFragment.OnlineCardListener, BundleApiTask.TaskCallback, CreditFetchTask.CreditsCallbacks {

	private Context context;
	private String updateActionLabel;
	private String dismissActionLabel;
	private String logoutActionLabel;
	/**
	 * In AmountWatcher the card id has "OL" removed and must then parse as an int; getCardName
	 * also uses it as a LIKE argument.
	 */
	private String cardId;
	/**
	 * Identifies the credit within the card; onCreditsLoaded matches it against each Credit's
	 * cdid.
	 */
	private String cdId;
	private String timestamp;
	private String creditName;
	private String creditUnit;
	private boolean canBuy = false;
	/**
	 * Compared with amount when Yes is pressed; too low a balance blocks the spend.
	 */
	private double balance;
	private BroadcastReceiver updateReceiver;
	private ProgressDialog progressDialog;
	private TaskFragment taskFragment;
	/**
	 * Payment code from the intent extra "code"; it is only read from a fresh intent, not from
	 * saved state.
	 */
	private String pendingCode = null;
	/**
	 * Amount of the current confirmation, taken from payload field 3 or from the typed value.
	 */
	private double amount;
	private Menu optionsMenu;
	private String merchantName = null;
	/**
	 * Colon-separated code sent as "code" to UseCreditTask; the dialog and AmountWatcher may
	 * rewrite it before sending.
	 */
	private String payloadCode;
	/**
	 * Set while a confirmation dialog is open so a second call cannot stack another; Yes, No and
	 * dismiss clear it.
	 */
	private boolean confirming = false;
	/**
	 * True while the CreditsFragment purchase screen sits above the store.
	 */
	private boolean buyMode = false;

	/**
	 * The buy item is shown only when canBuy holds outside buyMode; when canBuy is false its
	 * visibility is left untouched. Nothing happens to the menu before onCreateOptionsMenu has
	 * stored it.
	 */
	private void refreshTitle() {
		if (optionsMenu != null) {
			if (canBuy && !buyMode) {
				optionsMenu.findItem(R.id.action_buy_credit).setVisible(true);

			} else if (canBuy) {
				optionsMenu.findItem(R.id.action_buy_credit).setVisible(false);

			}
		}

		if (buyMode) {
			getSupportActionBar().setTitle("Purchase " + creditName);
		} else {
			getSupportActionBar().setTitle(creditName);
		}
	}

	/**
	 * Splits the code on ":" and needs at least four fields with field 3 parsable as a number. A
	 * positive amount gives a fixed message; zero or less gives an entry dialog whose
	 * AmountWatcher rebuilds the code as the user types.
	 */
	private void showConfirmDialog(String code) {

		if (confirming)
			return;

		confirming = true;

		payloadCode = code;
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				String message;

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					confirming = false;

					// Uses the amount recorded when the dialog was built or last typed; on failure
					// only a message is shown and no task starts.
					if (balance < amount) {
						message = getString(R.string.not_enough_credit, creditName);
						AppUtils.showMessage(message, context);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("code", payloadCode);
						UseCreditTask handler = new UseCreditTask(instance, instance);
						// The bundle carries payloadCode, which may have gained a description
						// field below.
						if (taskFragment != null)
							taskFragment.startTask(bundle, handler);
					}

					// Cleared after Yes whether or not the spend started, so the same code is not
					// confirmed again.
					pendingCode = null;
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					confirming = false;
					break;

				}
			}
		};

		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] payload = payloadCode.split(":");

		// For "UD:9000123:7:10", payload[3] is "10", so amount becomes 10 and the fixed-amount
		// dialog is used.
		Double inputAmount = Double.valueOf(payload[3]);
		if (inputAmount > 0) {
			amount = inputAmount;
			String msg = "";
			if (merchantName != null && !merchantName.isEmpty()) {
				msg = String.format("%-17s %s\n", "Card:", getCardName());
				msg += String.format("%-13s %s\n", "Merchant:", merchantName);
				msg += String.format("%-17s %s\n", "Credit:", creditName);
				msg += String.format("%-14s %s %s\n\n", "Amount:", payload[3], creditUnit);
			} else {
				msg = String.format("%-15s %s\n", "Card:", getCardName());
				msg += String.format("%-15s %s\n", "Credit:", creditName);
				msg += String.format("%-11s %s %s\n\n", "Amount:", payload[3], creditUnit);
			}
			String confirmLine = "";
			// A description of two or more characters in field 4 names what is paid for, e.g.
			// "UD:9000123:7:10:Coffee" asks "Confirm using 10 <unit> for Coffee ?".
			if (payload.length >= 5 && !payload[4].isEmpty() && payload[4].length() >= 2) {
				confirmLine = String.format("Confirm using %s %s for %s ?", payload[3], creditUnit, payload[4]);
			} else {
				confirmLine = String.format("Confirm using %s %s %s ?", creditName, payload[3], creditUnit);
				// Otherwise a four-field code gains "Used credits" as field 4 and a short or empty
				// field 4 is replaced by it, so "UD:9000123:7:10" is sent as "UD:9000123:7:10:Used
				// credits".
				if (payload.length == 4) {
					payload = Arrays.copyOf(payload, payload.length + 1);
					payload[payload.length - 1] = "Used credits";
				} else {
					payload[4] = "Used credits";
				}

				payloadCode = TextUtils.join(":", payload);
			}
			msg += confirmLine;
			builder.setMessage(msg).setTitle("Payment Confirmation")
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface arg0) {
							confirming = false;

						}
					}).setPositiveButton(getResources().getString(R.string.yes), confirmListener)
					.setNegativeButton(getResources().getString(R.string.no), confirmListener);

			dialog = builder.show();
		} else {

			// Reached for an amount of zero or less, so the user types the amount instead.
			LayoutInflater inflater = this.getLayoutInflater();

			View layout = inflater.inflate(R.layout.dialog_confirm_amount, null);

			EditText amountMsg = (EditText) layout.findViewById(R.id.msg_amount);
			TextView confirmMsg = (TextView) layout.findViewById(R.id.msg_confirm);
			TextView prefixMsg = (TextView) layout.findViewById(R.id.msg_prefix);
			String msg;
			if (merchantName != null && !merchantName.isEmpty()) {
				msg = String.format("%-17s %s\n", "Card:", getCardName());
				msg += String.format("%-13s %s\n", "Merchant:", merchantName);
				msg += String.format("%-17s %s\n\n", "Credit:", creditName);
			} else {
				msg = String.format("%-15s %s\n", "Card:", getCardName());
				msg += String.format("%-15s %s\n\n", "Credit:", creditName);
			}
			prefixMsg.setText(msg);
			confirmMsg.setText("");
			AmountWatcher watcher = new AmountWatcher(confirmMsg);
			amountMsg.addTextChangedListener(watcher);
			dialog = builder.setView(layout).setTitle("Payment Confirmation")
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface arg0) {
							confirming = false;

						}
					}).setPositiveButton(getResources().getString(R.string.yes), confirmListener)
					.setNegativeButton(getResources().getString(R.string.no), confirmListener).show();
			// Yes stays disabled until the watcher sees a digit; getButton is called after show,
			// since the buttons exist only then.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			// The watcher toggles Yes through this dialog, which exists only once show has
			// returned.
			watcher.dialog = dialog;
		}

	}

	/**
	 * Keeps amount and payloadCode in step with the typed amount in the entry dialog, and enables
	 * Yes only for input with a digit ("." alone is no amount yet).
	 */
	class AmountWatcher implements TextWatcher {
		TextView confirmText;
		AlertDialog dialog = null;

		public AmountWatcher(TextView confirmText) {
			this.confirmText = confirmText;
		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// Requires at least one digit, so empty text or "." alone disables Yes and leaves
			// amount and payloadCode at their last values.
			if (s.toString().matches(".*\\d.*")) {
				Double parsed = Double.valueOf(s.toString());
				amount = parsed;
				// 5.0 rounds to 5 with no remainder and prints as "5"; 2.5 rounds to 3, differs by
				// 0.5, and is printed with %f as "2.500000".
				int wholeAmount = (int) (Math.round(parsed));
				String msg = "";
				if (Math.abs(parsed - wholeAmount) < 0.001) {
					msg = String.format("Confirm using %s %d %s ?", creditName, wholeAmount, creditUnit);
					confirmText.setText(msg);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					// Card "OL123" becomes "9000123": "OL" is stripped, the rest is zero-padded to
					// six digits and prefixed with 9, giving "UD:9000123:<cdId>:5:Used credits".
					payloadCode = "UD:9" + String.format("%06d", Integer.valueOf(cardId.replace("OL", "")))
							+ ":" + cdId + ":" + wholeAmount + ":Used credits";
				} else {
					msg = String.format("Confirm using %s %f %s ?", creditName, parsed, creditUnit);
					confirmText.setText(msg);

					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					payloadCode = "UD:9" + String.format("%06d", Integer.valueOf(cardId.replace("OL", "")))
							+ ":" + cdId + ":" + parsed + ":Used credits";
				}
			} else {
				confirmText.setText("");
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}

		}
	}

	public boolean canBuy() {
		return canBuy;
	}

	public void setCreditInfo(double balance, String now, String name, String unit, boolean canBuy) {
		this.timestamp = now;
		this.balance = balance;
		this.creditName = name;
		this.creditUnit = unit;
		this.canBuy = canBuy;
		getSupportActionBar().setTitle(creditName);
		updateBuyMenuItem();
		if (pendingCode != null) {
			pendingCode = pendingCode.replace("ldcd://", "");
			showConfirmDialog(pendingCode);
			pendingCode = null;
		}
	}

	/**
	 * Unlike refreshTitle this ignores buyMode, and it does nothing before the menu exists.
	 */
	public void updateBuyMenuItem() {
		if (optionsMenu != null) {
			if (canBuy) {
				optionsMenu.findItem(R.id.action_buy_credit).setVisible(true);
			} else {
				optionsMenu.findItem(R.id.action_buy_credit).setVisible(false);
			}
		}
	}

	@Override
	public void createProgress() {
		// Opens a new progress dialog only when none is showing, so repeated calls do not stack.
		if (progressDialog == null || !progressDialog.isShowing())
			progressDialog = ProgressDialog.show(CreditsActivity.this, "", getString(R.string.onlinecard_progress));
	}

	@Override
	public void dismisProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Looks up the card name by card_id in CardProvider.cardsUri first, then by _id in CardProvider.cardsOnlineUri.
	 * Returns null if neither has a row.
	 */
	public String getCardName() {
		String name = null;

		// "limit 1" is appended to the sort order so at most one row comes back; only the first
		// column, name, is read.
		Cursor mem = getContentResolver().query(CardProvider.cardsUri, new String[] { "name" },
				"card_id" + " LIKE ?", new String[] { cardId }, "card_id"
						+ " asc limit 1");
		int memCnt = 0;
		if (mem != null) {
			memCnt = mem.getCount();
			if (memCnt > 0) {
				mem.moveToFirst();
				name = mem.getString(0);
			}
			mem.close();
		}
		// Tried only when the first table gave no name.
		if (name == null) {
			Cursor card = getContentResolver().query(CardProvider.cardsOnlineUri, new String[] { "name" },
					"_id" + " LIKE ?", new String[] { cardId }, "_id"
							+ " asc limit 1");
			int cardCount = 0;
			if (card != null) {
				cardCount = card.getCount();
				if (cardCount > 0) {
					card.moveToFirst();
					name = card.getString(0);
				}
				card.close();
			}
		}

		return name;
	}

	@Override
	public void showMessage(int actionCode, String msg) {
		AppUtils.showMessage(msg, this);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Credit Activity Result", requestCode + ";" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Any back-stack entry means this back press pops the purchase screen, so buyMode is
		// cleared before the title is chosen.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			buyMode = false;
		if (buyMode) {
			getSupportActionBar().setTitle("Purchase " + creditName);
		} else {
			getSupportActionBar().setTitle(creditName);
			// The result carries "buysuccess2" as true whenever buyMode ends up false.
			Intent intent = new Intent();
			intent.putExtra("buysuccess2", true);
			setResult(Activity.RESULT_OK, intent);
		}
		super.onBackPressed();

		// Runs after super so the buy item and title match the state left after the pop.
		refreshTitle();
		overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// Saved state wins over the intent; pendingCode and merchantName are not saved, so a
		// recreated activity does not reopen the confirmation.
		if (savedInstanceState != null) {
			cardId = savedInstanceState.getString("cardid");
			cdId = savedInstanceState.getString("cdid");
			timestamp = savedInstanceState.getString("now");
			creditName = savedInstanceState.getString("name");
			creditUnit = savedInstanceState.getString("unit");
			buyMode = savedInstanceState.getBoolean("isbuy");
			canBuy = savedInstanceState.getBoolean("canbuy");
			balance = savedInstanceState.getDouble("dnow");
		} else {
			Intent intent = getIntent();
			cardId = intent.getStringExtra("cardid");
			cdId = intent.getStringExtra("cdid");
			timestamp = intent.getStringExtra("now");
			creditName = intent.getStringExtra("name");
			creditUnit = intent.getStringExtra("unit");
			canBuy = intent.getBooleanExtra("canbuy", false);
			pendingCode = intent.getStringExtra("code");
			merchantName = intent.getStringExtra("mname");
			balance = intent.getDoubleExtra("dnow", 0);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Looked up by tag so recreation reuses the attached fragment instead of adding a second
		// one.
		taskFragment = (TaskFragment) fragmentManager.findFragmentByTag("task");

		if (taskFragment == null) {
			taskFragment = new TaskFragment();
			fragmentManager.beginTransaction().add(taskFragment, "task").commit();
		}

		updateActionLabel = getString(R.string.action_update_online);
		dismissActionLabel = getString(R.string.action_progress_dismiss);
		logoutActionLabel = getString(R.string.action_logout);

		setContentView(R.layout.activity_credit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (buyMode) {
			getSupportActionBar().setTitle("Purchase " + creditName);
		} else {
			getSupportActionBar().setTitle(creditName);
		}

		// Added only on first creation; after recreation the fragment manager restores the
		// existing store fragment.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			Fragment fragment = new CreditStoreFragment();
			Bundle args = new Bundle();
			args.putString("cardid", cardId);
			args.putString("cdid", cdId);
			args.putString("now", timestamp);
			args.putString("name", creditName);
			args.putString("unit", creditUnit);
			fragment.setArguments(args);
			transaction.replace(R.id.store_container, fragment, "storefragment");
			transaction.commit();

		}

		// With the unit already known, the dialog can be shown at once. Otherwise credits are
		// fetched, and onCreditsLoaded supplies the name, unit and balance first.
		if (pendingCode != null && creditUnit != null) {
			pendingCode = pendingCode.replace("ldcd://", "");
			showConfirmDialog(pendingCode);

		} else if (pendingCode != null) {
			// The fetched list arrives in onCreditsLoaded; an IllegalStateException from starting
			// the task is only printed.
			AsyncTask<Integer, Integer, CreditResponse> creditFetch = new CreditFetchTask(this, cardId, this);
			try {
				creditFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.credits, menu);
		if (canBuy && !buyMode) {
			menu.findItem(R.id.action_buy_credit).setVisible(true);
		} else {
			menu.findItem(R.id.action_buy_credit).setVisible(false);
		}
		// Kept so refreshTitle and updateBuyMenuItem can toggle the buy item later.
		optionsMenu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (updateReceiver != null) {
			// Releases the receiver registered in onResume.
			unregisterReceiver(updateReceiver);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Added over the store rather than replacing it, with a back-stack entry, so back or home
		// pops to the store again.
		case R.id.action_buy_credit:
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			Fragment fragment = new CreditsFragment();
			Bundle args = new Bundle();
			args.putString("cardid", cardId);
			args.putString("cdid", cdId);
			args.putString("unit", creditUnit);
			fragment.setArguments(args);

			transaction.addToBackStack(null);
			transaction.add(R.id.store_container, fragment, "buyfragment");
			transaction.commit();
			item.setVisible(false);
			getSupportActionBar().setTitle("Purchase " + creditName);
			buyMode = true;
			break;
		case android.R.id.home:
			FragmentManager manager = getSupportFragmentManager();
			// Home pops the purchase screen when there is one; otherwise it finishes with the same
			// transition as back.
			if (manager.getBackStackEntryCount() > 0) {
				manager.popBackStack();
				buyMode = false;
				updateBuyMenuItem();
			} else {
				finish();
				overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
			}
			if (buyMode) {
				getSupportActionBar().setTitle("Purchase " + creditName);
			} else {
				getSupportActionBar().setTitle(creditName);
			}
			return true;
		default:

		}

		return (super.onOptionsItemSelected(item));
	}

	@Override
	public void onPostExecute(Object output) {
		Bundle result = (Bundle) output;
		dismisProgress();
		// Only the "UseCoupon" result is handled: code 200 with status true refreshes the store,
		// another code with status true shows the waiting message, and status false shows the
		// returned msg.
		if (result.getString("task").contentEquals("UseCoupon")) {
			boolean status = result.getBoolean("status");
			String message = result.getString("msg");
			String transactionId = result.getString("transaction_id");
			int resultCode = result.getInt("code");
			if (status) {
				if (resultCode == 200) {
					AppUtils.showMessage(getString(R.string.credit_used_success), this);
					CreditStoreFragment fragment = (CreditStoreFragment) getSupportFragmentManager().findFragmentByTag(
							"storefragment");
					if (fragment != null)
						fragment.onRefresh();
				} else {
					AppUtils.showMessage(getString(R.string.credit_used_wating), this);
				}
			} else
				AppUtils.showMessage(message, this);
		}

	}

	@Override
	public void onPreExecute() {
		createProgress();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forces onCreateOptionsMenu to run again so the buy item matches canBuy and buyMode.
		supportInvalidateOptionsMenu();
		AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(logoutActionLabel);
		intentFilter.addAction(updateActionLabel);
		intentFilter.addAction("updatecredit");
		intentFilter.addAction(dismissActionLabel);

		intentFilter.addCategory(getString(R.string.account_authority));

		// listen for broadcasts; the receiver of the previous resume is released first
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
		updateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				final String actionName = intent.getAction();

				// Logout finishes the screen, dismiss closes the progress dialog, and
				// "updatecredit" reloads the store fragment.
				if (actionName.contentEquals(logoutActionLabel)) {
					finish();

				} else if (intent.getAction().contentEquals(dismissActionLabel)) {
					Bundle extras = intent.getExtras();

					dismisProgress();
				} else if (actionName.contentEquals("updatecredit")) {
					CreditStoreFragment fragment = (CreditStoreFragment) getSupportFragmentManager().findFragmentByTag(
							"storefragment");
					if (fragment != null)
						fragment.onRefresh();
				}
			}
		};
		// register the receiver for the filters
		registerReceiver(updateReceiver, intentFilter);
		refreshTitle();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is written only once a card id is known; otherwise onCreate falls back to the
		// intent.
		if (cardId != null) {
			outState.putString("cardid", cardId);
			outState.putString("cdid", cdId);
			outState.putString("now", timestamp);
			outState.putString("name", creditName);
			outState.putString("unit", creditUnit);
			outState.putBoolean("canbuy", canBuy);
			outState.putBoolean("isbuy", buyMode);
			outState.putDouble("dnow", balance);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * instance is set in onStart and cleared in onStop. UseCreditTask receives it when a
	 * payment starts. resumed is set in onStart, which comes before a returning activity result.
	 */
	public static boolean resumed = false;
	public static CreditsActivity instance = null;

	@Override
	public void onStart() {
		super.onStart();

		instance = this;
		resumed = true;

	}

	@Override
	public void onStop() {
		super.onStop();
		instance = null;
	}

	// implement other callbacks

	@Override
	public void onAllFinished() {

	}

	@Override
	public void onProgressUpdate(Bundle progress) {

	}

	@Override
	public void onCancelled() {

	}

	@Override
	public void onAttatchAgain() {

	}

	@Override
	public void onCreditsLoaded(ArrayList<Credit> creditList) {
		// Without cdId no credit can match. Each match fills the name, unit and balance and shows
		// the confirmation.
		if (pendingCode != null && cdId != null) {
			boolean found = false;
			for (int i = 0; i < creditList.size(); i++) {
				// Every match sets the fields and calls showConfirmDialog, but while the first
				// dialog is open the confirming flag makes later calls return, so the fields hold
				// the last match's values.
				if (creditList.get(i).cdid.contentEquals(cdId)) {
					creditUnit = creditList.get(i).credit_unit;
					creditName = creditList.get(i).credit_name;
					balance = creditList.get(i).amount;
					found = true;
					pendingCode = pendingCode.replace("ldcd://", "");
					showConfirmDialog(pendingCode);
				}
			}
			// No credit in the list had this cdId.
			if (!found) {
				AppUtils.showMessage(String.format("Not have credit with id %s in this card.", cdId), this);
			}
		}

	}

}
