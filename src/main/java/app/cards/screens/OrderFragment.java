/*
 * Shows a card's shop products as a paged list backed by OrderViewmodel, with keyword search, a
 * category filter popup, a cart badge and a circular success overlay when an item is added. Once
 * the view exists, the fragment observes the view model: order pages fill the adapter and toggle
 * the empty message, the order count drives the badge, categories rebuild the filter popup and
 * suggestions feed the search box's drop-down. The search bar and the add, history and filter
 * items are made visible when the card's has_shop_buy value in the card content provider is 1.
 * Checkout, product detail and order history are started for results that either refresh and close
 * the host or reopen checkout.
 */
package app.cards.screens;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.LongCameraLegacyActivity;
import com.synera.cards.client.OrderDetailActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderViewmodel;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import app.api.AppUtils;
import app.cards.adapters.FeedCursorAdapter;
import app.cards.adapters.OrderAdapter;
import app.task.OrdersTask;
import app.cards.listeners.OrderActionListener;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends TaskFragment implements FeedCursorAdapter.CardListCallbacks, View.OnClickListener, OrderActionListener, SwipeRefreshLayout.OnRefreshListener, OrdersTask.OrdersListener {

    private RecyclerView orderList;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager layoutManager;
    private OrderActionListener orderListener;
    OrderViewmodel viewModel;
    private OrderAdapter adapter;
    private View rootView;
    TextView cartCountView;
    LifecycleOwner lifecycleOwner;
    private TextView emptyView;
    MenuItem addOrderItem;
    MenuItem historyItem;
    MenuItem filterItem;
    private View successView;
    private View blackView;
    /**
     * Read from the "arg_cardid" argument in onCreateView; while it is null, updateMenuVisibility
     * treats the shop as not buyable.
     */
    private String cardId = null;
    /**
     * Makes onActivityCreated request categories and cart only once per fragment instance, even if
     * the view is recreated.
     */
    private boolean needsLoad = true;
    /**
     * Last count given to setCartCount, kept so the badge can be filled once the menu's count view
     * exists.
     */
    int cartCount = 0;
    /**
     * Filter popup, replaced on each non-null category list that arrives while the filter item
     * exists; the filter click handlers read it at click time.
     */
    private PopupMenu categoryMenu = null;
    AppCompatAutoCompleteTextView searchInput;
    private ImageButton searchButton;
    /**
     * True while the search box holds text; the search button then clears the box instead of
     * searching with its text.
     */
    private boolean searchActive = false;

    // The fragment as the category popup's listener sees it
    static class CategoryMenuHolder {
        final OrderFragment fragment;

        CategoryMenuHolder(OrderFragment fragment) {
            this.fragment = fragment;
        }
    }

    // Shows a retry message whenever the view model reports an error
    static public class ErrorObserver implements Observer {
        OrderFragment fragment;

        public ErrorObserver(OrderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChanged(@Nullable Object o) {
            ResultResponse response = (ResultResponse) o;
            if (response != null) {
                // A response with code -2 shows nothing; any other code shows the retry bar and
                // then calls resetError on the view model.
                if (response.code != -2) {
                    View contentLayout = fragment.getActivity().findViewById(android.R.id.content);
                    AppUtils.showActionMessage(
                            contentLayout,
                            "No connection", "RETRY", new OrderRetryClickListener(this)
                    );
                    fragment.viewModel.resetError();
                }
            }
        }
    }

    /**
     * Looks up the card's name in the card content provider with a LIKE match on card_id and takes
     * the first row if several match; a null or empty cursor leaves the empty string.
     */
    private String getCardName() {
        String name = "";

        Cursor cursor = getContext().getContentResolver().query(CardProvider.cardsUri, new String[]{"name"},
                "card_id like ?",
                new String[]{cardId},
                null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            name = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    /**
     * Registers an observer, tied to the view lifecycle, on the list getOrder returns at call
     * time; each emission stops the refresh spinner, shows "no products" for a null or empty list,
     * hands the list to the adapter and rechecks menu visibility.
     */
    void observeOrders() {
        viewModel.getOrder().observe(lifecycleOwner, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                PagedList<Order> orders = (PagedList<Order>) o;
                OrderFragment.this.setRefreshing(false);
                if (orders != null && orders.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.no_products);
                }
                adapter.submitList(orders);

                updateMenuVisibility();
            }
        });

    }

    /**
     * Hides the keyboard, then takes the keyword from searchInput rather than from the passed view
     * and re-observes orders; returns true only when the view model exists, which the editor
     * listener passes back as handled.
     */
    boolean submitSearch(TextView textView) {
        boolean result = false;
        InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        if (viewModel != null) {
            viewModel.setKeyword(lifecycleOwner, searchInput.getText().toString());
            observeOrders();
            result = true;
        }
        return result;
    }

    /**
     * Shrinks the success overlay with a circular reveal from its half-diagonal down to zero and
     * hides it when the animation ends. Example: a 200x100 view gives centre (100, 50) and a start
     * radius of about 111.8.
     */
    public void revealHideSuccess() {
        // previously visible view
        final View myView = successView;

        // get the center for the clipping circle
        int cx = myView.getWidth() / 2;
        int cy = myView.getHeight() / 2;

        // get the start radius for the clipping circle
        float startRadius = (float) Math.hypot(cx, cy);

        // create the animator for this view (the end radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, startRadius, 0);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                successView.setVisibility(View.INVISIBLE);
            }
        });

        // start the animation and hide the overlay
        anim.start();
        // The backdrop goes at once, not at animation end, so it disappears while the overlay is
        // still shrinking.
        blackView.setVisibility(View.INVISIBLE);
    }

    /**
     * No-op until onCreateView has found the swipe container, which it only does when a card id
     * argument is present.
     */
    public void setRefreshing(boolean refreshing) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(refreshing);
        }
    }

    /**
     * Returns null; this fragment builds no rows through the cursor-adapter callback.
     */
    @Override
    public View bindView(int pos, final String type, View view) {
        return null;
    }

    /**
     * Passes the card id and its looked-up name; request code 3478 brings the result back to
     * onActivityResult, where RESULT_OK refreshes and closes the host.
     */
    public void openCheckout() {
        Intent intent = new Intent(getContext(), CheckoutActivity.class);
        intent.putExtra("cardid", cardId);
        intent.putExtra("cardname", getCardName());
        startActivityForResult(intent, 3478);
    }

    /**
     * Only a has_shop_buy value of exactly 1 counts as visible. The menu items can still be null
     * before onCreateOptionsMenu runs, hence the checks, and the method is called again once they
     * exist.
     */
    public void updateMenuVisibility() {
        boolean visible = false;
        if (cardId != null) {
            Cursor cursor = getContext().getContentResolver().query(CardProvider.cardsUri,
                    new String[]{"has_shop_buy"},
                    "card_id like ?",
                    new String[]{cardId},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                visible = cursor.getInt(0) == 1;
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        if (visible) {
            rootView.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
            if (addOrderItem != null) {
                addOrderItem.setVisible(true);
            }

            if (historyItem != null) {
                historyItem.setVisible(true);
            }

            if (filterItem != null) {
                filterItem.setVisible(true);
            }


        } else {
            if (addOrderItem != null) {
                addOrderItem.setVisible(false);
            }
            if (historyItem != null) {
                historyItem.setVisible(false);
            }
        }
    }

    /**
     * The count is stored even when the badge view is missing so it can be applied later, while
     * negative counts leave the badge untouched. The posted runnable reads the field when it runs,
     * so the latest stored count wins: 0 hides the badge, 3 shows "3".
     */
    public void setCartCount(int count) {
        cartCount = count;
        if (cartCountView == null) {
            return;
        }
        if (count < 0) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cartCount == 0) {
                    cartCountView.setVisibility(View.GONE);
                } else {
                    cartCountView.setVisibility(View.VISIBLE);
                    cartCountView.setText(Integer.toString(cartCount));
                }

            }
        });
    }

    /**
     * By this point onViewCreated has already replaced viewModel with the fragment-scoped
     * instance, so these one-time requests go to that instance.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        orderListener = this;
        if (needsLoad) {
            viewModel.updateCategory();
            viewModel.updateCart();
            needsLoad = false;
        }
    }

    /**
     * Request 3478 comes from both checkout and product detail; on RESULT_OK the host is
     * refreshed, the view model re-initialised and the host finished. Any exception in those steps
     * is caught and ignored.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == 3478) {
            if (result == Activity.RESULT_OK) {
                try {
                    CardHomeActivity activity = (CardHomeActivity) getActivity();
                    activity.refreshCard();
                    activity.refreshShop();
                    viewModel.init(getContext(), cardId, getCardName());
                    viewModel.updateCategory();
                    activity.finish();
                } catch (Exception e) {
                    // the host may not be a CardHomeActivity
                }
            }

        } else if (request == 102) {
            // Order history returns the custom result code 2 to ask for checkout; a cart update it
            // sends is applied to the view model before checkout opens.
            if (result == 2) {
                if (data != null) {
                    CartUpdateResponse response = (CartUpdateResponse) data.getSerializableExtra("data");
                    viewModel.updateCartStatus(response);
                }
                openCheckout();
            }
        }
        // Reached for every request code, after the handling above.
        super.onActivityResult(request, result, data);
    }

    /**
     * Does nothing; clicks are handled by the listeners set on individual views in
     * onCreateOptionsMenu and onCreateView.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the badge, filter and history items exist.
        setHasOptionsMenu(true);
        orderListener = this;
        // Activity-scoped instance; onViewCreated replaces it with one scoped to this fragment,
        // which the observers and later calls use.
        viewModel = ViewModelProviders.of(getActivity()).get(OrderViewmodel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu, including any added by the host, before this
        // fragment's menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.order, menu);
        View view = menu.findItem(R.id.action_add_order).getActionView();
        cartCountView = view.findViewById(R.id.txtCount);
        // The post-increment has no lasting effect: with cartCount 2, the argument is 2, the field
        // briefly becomes 3, then setCartCount stores 2 again.
        setCartCount(cartCount++);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderFragment.this.openCheckout();
            }
        });
        if (viewModel != null) {
            // When the view model already holds an order count, that count replaces the stored
            // one.
            setCartCount(viewModel.getOrdersNumber().getValue());
        }
        filterItem = menu.findItem(R.id.action_filter);
        addOrderItem = menu.findItem(R.id.action_add_order);
        historyItem = menu.findItem(R.id.action_history_order);
        // Categories that came before the menu existed are handed to their observer again, now
        // that the filter item is there to build the popup from them.
        if (categoryMenu == null && viewModel.getCategory().getValue() != null) {
            viewModel.onShopFinished(true, null, viewModel.getCategory().getValue());
        }
        // Tapping the filter's action view opens whatever category popup exists at click time,
        // anchored to that view.
        View filterView = filterItem.getActionView();
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuPopupHelper menuPopupHelper = new MenuPopupHelper(getContext(),
                        (MenuBuilder) categoryMenu.getMenu(), v);
                menuPopupHelper.show();
            }
        });
        // Now that the three items exist, the has_shop_buy check can set their visibility.
        updateMenuVisibility();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        // On first creation cardId is still null here, so this call cannot show the search bar;
        // later calls do.
        updateMenuVisibility();
        // Observers added in observeOrders use the view's lifecycle, so they stop when the view is
        // destroyed rather than the fragment.
        lifecycleOwner = getViewLifecycleOwner();
        orderList = rootView.findViewById(R.id.order_list);
        emptyView = rootView.findViewById(R.id.empty);
        successView = rootView.findViewById(R.id.success_view);
        blackView = rootView.findViewById(R.id.black);

        searchInput = rootView.findViewById(R.id.search);
        rootView.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With text present the button acts as a clear button: it empties the box and then
                // searches with an empty keyword.
                if (searchActive) {
                    searchInput.setText("");
                }
                OrderFragment.this.submitSearch(searchInput);
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs only on later text changes, after searchButton has been assigned below; it
                // also sets the button's role for its next click.
                if (charSequence.length() > 0) {
                    searchActive = true;
                    setButtonIcon(searchButton, R.drawable.ic_clear_search);
                } else {
                    searchActive = false;
                    setButtonIcon(searchButton, R.drawable.ic_shop_search);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        searchButton = rootView.findViewById(R.id.search_button);
        setButtonIcon(searchButton, R.drawable.ic_shop_search);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action is consumed; any other action returns false so
                // default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchInput != null) {
                        searchInput.dismissDropDown();
                    }
                    return submitSearch(textView);
                }
                return false;

            }
        });

        // LayoutManager
        layoutManager = new LinearLayoutManager(getContext());

        if (getArguments() != null) {
            cardId = getArguments().getString("arg_cardid");
            if (cardId != null) {
                // On first creation swipeRefresh is still null, so this only acts on an instance
                // kept from an earlier view.
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }
                // Pull-to-refresh is wired only when a card id was passed; without one,
                // setRefreshing stays a no-op.
                swipeRefresh = rootView.findViewById(R.id.swipe_container);
                swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));
                swipeRefresh.setOnRefreshListener(this);
            }
        }
        orderList.setLayoutManager(layoutManager);
        orderList.setNestedScrollingEnabled(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_order) {
            openCheckout();
        } else if (item.getItemId() == R.id.action_history_order) {

            // History gets the card id under the same argument key this fragment reads, and
            // request code 102 lets its result reopen checkout.
            Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
            Bundle b = new Bundle();
            b.putString("arg_cardid", cardId);
            intent.putExtras(b);
            startActivityForResult(intent, 102);
        } else if (item.getItemId() == R.id.action_filter) {

            // Unlike a tap on the filter's action view, this path forces item icons to show.
            MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(),
                    (MenuBuilder) categoryMenu.getMenu(), item.getActionView());
// Set Force show icons will force to show the icon of menu Items.
            menuHelper.setForceShowIcon(true);
            menuHelper.show();

        }
        // Returns the superclass result even after an item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called by pull-to-refresh; the spinner stops when the order observer receives the refreshed
     * list.
     */
    @Override
    public void onRefresh() {
        if (viewModel != null) {
            viewModel.refresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = ViewModelProviders.of(OrderFragment.this).get(OrderViewmodel.class);
        // The loading text stays until the first order list reaches the observer.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.loading);
        // orderListener, set to this fragment in onCreate, is the listener handed to the adapter.
        adapter = new OrderAdapter(getContext(), orderListener);
        // Initialised with the card id read in onCreateView and the name looked up for it.
        viewModel.init(getContext(), cardId, getCardName());
        orderList.setAdapter(adapter);
        viewModel.getOrderAllPrice().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                Integer value = (Integer) o;
            }
        });
        viewModel.getError().observe(getViewLifecycleOwner(), new ErrorObserver(this));
        viewModel.getOrdersNumber().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                Integer value = (Integer) o;
                setCartCount(value);
            }
        });

        // Each non-null list replaces the popup: "ALL" gets item id 0 and each category gets its
        // id plus one, ordered after ALL. Example: ids 4 and 9 become items 5 and 10 at orders 1
        // and 2. Lists that arrive while filterItem is null are dropped, and onCreateOptionsMenu
        // hands them to this observer again.
        viewModel.getCategory().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                List<ShopCategory> categories = (List<ShopCategory>) o;
                if (filterItem != null) {
                    if (categories != null) {
                        filterItem.setVisible(true);
                        categoryMenu = new PopupMenu(getContext(), filterItem.getActionView());
                        Menu menu = categoryMenu.getMenu();
                        menu.add(0, 0, 0, "ALL");
                        for (int i = 0; i < categories.size(); i++) {
                            int id = Integer.valueOf(categories.get(i).id) + 1;
                            menu.add(0, id, i + 1, categories.get(i).name);
                        }
                        categoryMenu.setOnMenuItemClickListener(new ShopCategoryMenuListener(new CategoryMenuHolder(OrderFragment.this)));
                    } else {
                        filterItem.setVisible(false);
                    }
                }
            }
        });
        // Each new suggestion array replaces the drop-down's adapter, and suggestions appear after
        // one typed character.
        viewModel.getSuggestData().observe(getViewLifecycleOwner(), new Observer<String[]>() {
            @Override
            public void onChanged(String[] items) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                        R.layout.item_search_suggest, R.id.suggest_item, items);
                searchInput.setAdapter(adapter);
                searchInput.setThreshold(1);
            }
        });

        // Registered last, after the adapter is attached, because the observer submits lists to
        // that adapter.
        observeOrders();
    }

    /**
     * Uses the same request code 3478 as checkout, so RESULT_OK from the detail screen also
     * refreshes and finishes the host.
     */
    @Override
    public void openOrderDetail(Order o) {
        Intent intent = new Intent(getContext(), OrderDetailActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("product", o);
        intent.putExtras(b);
        startActivityForResult(intent, 3478);
    }

    /**
     * A product with a trial is loaded through the view model, which gets this fragment as
     * listener for onOrdersLoaded. Otherwise a buyable product is added, and the overlay grows
     * from zero to its half-diagonal over the shown backdrop. A product with neither flag does
     * nothing.
     */
    @Override
    public void onAddOrder(Order order) {
        if (order.hasTry) {
            if (viewModel != null) {
                viewModel.loadTry(getContext(), order.credit_product_id, this);
            }
        } else if (order.canbuy) {
            if (viewModel != null) {
                viewModel.addOrder(order);

                blackView.setVisibility(View.VISIBLE);
                // get the center for the clipping circle
                int cx = successView.getWidth() / 2;
                int cy = successView.getHeight() / 2;

                // get the final radius for the clipping circle
                float finalRadius = (float) Math.hypot(cx, cy);

                // show
                Animator anim = ViewAnimationUtils.createCircularReveal(successView, cx, cy, 0, finalRadius);

                // Made visible just before the reveal starts so the clip animates a shown view.
                successView.setVisibility(View.VISIBLE);
                anim.addListener(
                        new RevealAnimatorListener(this));
                anim.start();

            }
        }
    }

    @Override
    public void onOrdersLoaded(boolean success, String msg, Order order, ArrayList<Order> orders, int position) {
        // A failed request shows its message. Otherwise the product, full list and position go to
        // LongCameraLegacyActivity, which is not started for a result.
        if (!success) {
            AppUtils.showToast(getContext(), msg);
            return;
        }
        Intent intent = new Intent(getContext(), LongCameraLegacyActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("product", order);
        b.putSerializable("products", orders);
        b.putInt("position", position);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Tints the drawable with the accent colour before setting it; used for both the search icon
     * and the clear icon.
     */
    private void setButtonIcon(ImageButton button, @DrawableRes int resId) {
        Drawable drawable = ResourcesCompat.getDrawable(button.getResources(), resId, null);
        DrawableCompat.setTint(drawable, button.getResources().getColor(R.color.accent));
        button.setImageDrawable(drawable);
    }

    @Override
    public void onListChanged() {

    }
}
