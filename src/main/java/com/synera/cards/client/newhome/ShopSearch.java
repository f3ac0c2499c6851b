/*
 * Hosts a product search screen for one card. It reads the card, keyword and category from the
 * saved state or the launching Intent, then shows either a product list or a suggestion page in
 * R.id.container. It reruns the search as the user types, presses the search key or taps the
 * button. runSearch creates the ShopProductListFragment on first use and feeds it the field text
 * and catId, but only once onCreate has assigned viewModel, which happens after every listener is
 * registered. The view model supplies dropdown suggestions and the cart count, and the count
 * reaches orderCountView only after onCreateOptionsMenu has found it.
 */
package com.synera.cards.client.newhome;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.api.AppUtils;
import app.cards.screens.ShopProductListFragment;
import app.cards.screens.ShopSuggestCallback;
import app.cards.screens.ShopSuggestFragment;

import com.synera.cards.coral.R;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;

public class ShopSearch extends ToolAppActivity implements ShopSuggestCallback {
	AppCompatAutoCompleteTextView searchView;
	private AppCompatImageButton searchButton;
	private OrderNGViewmodel viewModel;
	/**
	 * Stays null until onCreateOptionsMenu runs, so the cart count observer skips updates that
	 * arrive before the menu exists.
	 */
	TextView orderCountView;
	/**
	 * These four values are read in onCreate and written back in onSaveInstanceState under the
	 * same keys; keyword is never updated from the typed text, so a recreated screen rebuilds the
	 * page it was first opened with.
	 */
	private String cardId = null;
	private String keyword = null;
	private String catId = null;
	private String catName = null;
	private ShopProductListFragment searchFragment;
	private Context context;

	/**
	 * Closes the dropdown in every case, then returns false without searching while viewModel is
	 * still null. The first call after that creates the results fragment and swaps it into the
	 * container; later calls reuse it and only reload it with the new text and the current catId.
	 */
	static boolean runSearch(final ShopSearch shopSearch, final TextView v) {
		shopSearch.searchView.dismissDropDown();
		if (shopSearch.viewModel != null) {
			if (shopSearch.searchFragment == null) {
				shopSearch.searchFragment = ShopProductListFragment.newInstance("", shopSearch.cardId);
				shopSearch.getSupportFragmentManager().beginTransaction().replace(R.id.container, shopSearch.searchFragment).commit();
			}
			shopSearch.searchFragment.loadOrders(v.getText().toString(), shopSearch.catId);
			return true;
		}

		return false;

	}

	/**
	 * Only the button and IME search paths call this after runSearch; typing does not, so only
	 * explicit searches reach saveSearchKeyword. Does nothing before a results fragment exists.
	 */
	static void refreshSearchResults(ShopSearch shopSearch) {
		if (shopSearch.searchFragment != null) {
			shopSearch.searchFragment.saveSearchKeyword();
		}
	}

	@Override
	public void setCardName(String name) {
		// Runs when a suggestion is picked: the keyboard is hidden and focus dropped before the
		// text changes.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchView.clearFocus();
		// setText fires onTextChanged, which may already run a search through runSearch; moving
		// the selection to the end puts the cursor after the picked name.
		searchView.setText(name);
		int len = searchView.getText().length();
		searchView.setSelection(len);
		searchView.dismissDropDown();
		searchView.clearFocus();
		// A new fragment is built and loaded with the picked name regardless, and it replaces
		// whatever page runSearch may have just created or reused.
		searchFragment = ShopProductListFragment.newInstance("", cardId);
		searchFragment.loadOrders(name, catId);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, searchFragment).commit();

	}

	@Override
	public String getCardId() {
		return cardId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.synera.cards.coral.R.layout.activity_shopsearch);
		context = this;
		// Saved state takes precedence over the Intent so a recreated screen keeps its launch
		// values; both sources use the same four keys, including "kerword_arg".
		if (savedInstanceState != null) {
			cardId = savedInstanceState.getString("card_arg");
			keyword = savedInstanceState.getString("kerword_arg");
			catId = savedInstanceState.getString("catid_arg");
			catName = savedInstanceState.getString("catname_arg");
		} else {
			Intent intent = getIntent();
			cardId = intent.getStringExtra("card_arg");
			keyword = intent.getStringExtra("kerword_arg");
			catId = intent.getStringExtra("catid_arg");
			catName = intent.getStringExtra("catname_arg");
		}

		searchView = findViewById(com.synera.cards.coral.R.id.msearch);

		searchButton = findViewById(com.synera.cards.coral.R.id.msearch_button);
		searchButton.setImageDrawable(AppUtils.getDrawable(getResources(), com.synera.cards.coral.R.drawable.ic_shop_search));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runSearch(ShopSearch.this, searchView);
				refreshSearchResults(ShopSearch.this);
			}
		});
		// Only IME_ACTION_SEARCH is consumed; any other editor action returns false and gets the
		// default handling.
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch(ShopSearch.this, v);
					refreshSearchResults(ShopSearch.this);
					return true;
				}
				return false;
			}
		});
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s,
										  int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s,
									  int start, int before, int count) {
				// Searches on every keystroke, not on a restore that changes nothing (the empty
				// field of a keyword search). Before viewModel is set this returns false and does
				// nothing.
				if (before != 0 || count != 0) runSearch(ShopSearch.this, searchView);
			}

		});
		// Replaced, not added: after recreation the container already holds the restored page.
		// "#*" lists everything in the category with no keyword and keeps the default title.
		if (keyword != null && keyword.contentEquals("#*")) {
			searchFragment = ShopProductListFragment.newInstance("", cardId);
			searchFragment.loadOrders(null, catId);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, searchFragment).commit();
		} else if (keyword != null) {
			getSupportActionBar().setTitle(keyword);
			searchFragment = ShopProductListFragment.newInstance("", cardId);
			searchFragment.loadOrders(keyword, catId);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, searchFragment).commit();
		} else if (catName != null && !catName.isEmpty()) {
			// Reached with keyword null, so the whole category is listed: catName "Drinks" with
			// catId "4" gives the title Drinks and loadOrders(null, "4").
			getSupportActionBar().setTitle(catName);
			searchFragment = ShopProductListFragment.newInstance("", cardId);
			searchFragment.loadOrders(keyword, catId);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, searchFragment).commit();
		} else {
			// With no keyword and no category name, the suggestion page is shown and the keyboard
			// is forced up; the same request is posted again on a Handler to run 300 ms later,
			// after the transaction has been committed.
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			searchView.requestFocus();
			ShopSuggestFragment suggestFragment = new ShopSuggestFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.container, suggestFragment).commit();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
					searchView.requestFocus();
				}
			}, 300L);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Assigned only after the listeners and the initial page are set up, so runSearch returns
		// false for any text event fired before this point.
		viewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);
		// Looks up the card's display name for the view model; with no matching row the name stays
		// empty, and the cursor is closed whenever one was returned.
		Cursor cursor = getContentResolver().query(CardProvider.cardsUri, new String[]{"name"}, "card_id LIKE ?", new String[]{cardId}, null);
		String cardName = "";
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			cardName = cursor.getString(cursor.getColumnIndex("name"));
		}
		if (cursor != null) {
			cursor.close();
		}
		viewModel.init(this, cardId, cardName);
		viewModel.updateCart();
		viewModel.getSuggestData().observe(this, new Observer<String[]>() {
			@Override
			public void onChanged(String[] data) {
				// Feed the new suggestions to the dropdown.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
						com.synera.cards.coral.R.layout.item_search_suggest,
						com.synera.cards.coral.R.id.suggest_item,
						data);
				// Each new suggestion array replaces the adapter; a threshold of 1 lets the
				// dropdown open after a single typed character.
				searchView.setAdapter(adapter);
				searchView.setThreshold(1);
			}
		});
		viewModel.getOrdersNumber().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(@Nullable Integer newNumber) {
				if (orderCountView != null) {
					// A positive count is shown as text, e.g. 3 gives "3"; zero or less hides the
					// badge entirely.
					if (newNumber > 0) {
						orderCountView.setVisibility(View.VISIBLE);
						orderCountView.setText(String.valueOf(newNumber));
					} else {
						orderCountView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(com.synera.cards.coral.R.menu.order_detail, menu);
		MenuItem item = menu.findItem(com.synera.cards.coral.R.id.action_add_order);
		View actionView = item.getActionView();
		boolean showShopBuy = false;
		// The cart item stays visible only when the card row has has_shop_buy equal to 1; no row
		// or any other value hides it.
		Cursor cursor = getContentResolver().query(CardProvider.cardsUri,
				new String[]{"has_shop_buy"},
				"card_id LIKE ?",
				new String[]{cardId}, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			showShopBuy = cursor.getInt(0) == 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		if (!showShopBuy) {
			menu.findItem(com.synera.cards.coral.R.id.action_add_order).setVisible(false);
		}
		// Looked up even when the item is hidden, so the count observer always has a view to write
		// to once the menu exists.
		orderCountView = actionView.findViewById(com.synera.cards.coral.R.id.txtCount);
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShopSearch.this, CheckoutActivity.class);
				startActivityForResult(intent, 3478);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		// Hides the keyboard and drops focus before the screen pauses, so the keyboard is not left
		// open over whatever comes next.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchView.clearFocus();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("card_arg", cardId);
		outState.putString("kerword_arg", keyword);
		outState.putString("catid_arg", catId);
		outState.putString("catname_arg", catName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Drops focus whenever the screen becomes visible again; the null check covers a call
		// before onCreate has found the view.
		if (searchView != null)
			searchView.clearFocus();
	}
}
