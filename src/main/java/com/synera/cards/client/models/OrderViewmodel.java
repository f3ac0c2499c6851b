/*
 * Drives a card's shop screen. init stores the application context and the card, builds the paged
 * product list and queues a fetch of search suggestions. setKeyword and setShopCategory rebuild
 * the list, while refresh invalidates it and rereads the cart. Every list built here reports its
 * fetches into one networkState, and the failures observer turns those into error values, so list,
 * category and cart failures all meet in getError. The suggestion fetch and all cart calls run one
 * at a time on a static single-thread executor and publish with postValue. init must run before
 * anything else, because buildList and api() use the context it stores.
 */
package com.synera.cards.client.models;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import app.api.SessionStore;
import app.api.Urls;
import app.task.OrdersTask;
import app.task.ShopCategoriesTask;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A card's shop as one paged product list (OrderFragment): the products matching a keyword and a
 * category ("-1": every category), the shop's categories, search suggestions, and the user's cart
 * count and total. A failed fetch goes to getError.
 */
public class OrderViewmodel extends ViewModel implements ShopCategoriesTask.ShopCategoriesListener {

    /**
     * Static, so every instance of this class queues onto the same single thread: suggestion
     * fetches and cart calls from all instances run strictly in the order they were submitted, one
     * at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Holds the application context set by init; it is null before init, so buildList and api()
     * cannot be used until then.
     */
    private Context context;
    private String cardId;
    private String cardName;
    /**
     * Empty means no keyword; buildList passes null instead of the empty string.
     */
    private String keyword = "";
    /**
     * "-1" means every category; buildList sends null in its place.
     */
    private String category = "-1";

    /**
     * Replaced by every buildList call, so anything holding an earlier getOrder result keeps
     * seeing the earlier search.
     */
    private LiveData<PagedList<Order>> order;
    /**
     * Shared by every list this instance builds: each data source posts its fetch states here, and
     * only the failures observer reads them.
     */
    private final MutableLiveData<NetworkState> networkState = new MutableLiveData<>();
    private final MutableLiveData<ResultResponse> error = new MutableLiveData<>();
    /**
     * Starts at 0 so observers never see null; changeCart overwrites it, and orderAllPrice, only
     * on a successful cart reply.
     */
    private final MutableLiveData<Integer> ordersNumber = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> orderAllPrice = new MutableLiveData<>(0);
    private final MutableLiveData<List<ShopCategory>> categories = new MutableLiveData<>();
    private final MutableLiveData<String[]> suggestData = new MutableLiveData<>();

    /**
     * Turns a FAILED state into an error value; LOADING and LOADED states, and null, are ignored.
     */
    private final Observer<NetworkState> failures = new Observer<NetworkState>() {
        @Override
        public void onChanged(NetworkState state) {
            if (state != null && state.status == Status.FAILED) {
                error.setValue(failure(state.msg));
            }
        }
    };

    public OrderViewmodel() {
        // observeForever has no lifecycle owner, so the observer stays attached until onCleared
        // removes it.
        networkState.observeForever(failures);
    }

    @Override
    protected void onCleared() {
        // Detaches the forever observer, so a source that still posts to networkState after
        // clearing no longer writes into error.
        networkState.removeObserver(failures);
    }

    /**
     * Maps a message to a code: exactly "No connection" gives CODE_NO_CONNECTION, and any other
     * message, null included, gives CODE_REFUSED; the message itself is kept unchanged.
     */
    private static ResultResponse failure(String msg) {
        // SessionStore answers "No connection" when no reply came.
        return new ResultResponse("No connection".equals(msg) ? OrderNGViewmodel.CODE_NO_CONNECTION
                : OrderNGViewmodel.CODE_REFUSED, msg);
    }

    /**
     * Builds a new SessionStore on every call, using the stored application context; calling it
     * before init passes a null context.
     */
    private SessionStore api() {
        return new SessionStore(context, Urls.CLIENT_JSON_URL);
    }

    /** Sets the card, builds its product list and fetches the words the search offers. */
    public void init(Context context, String cardId, String cardName) {
        // Only the application context is kept, so the view model does not hold an activity beyond
        // its life.
        this.context = context.getApplicationContext();
        this.cardId = cardId;
        this.cardName = cardName;
        // Builds the list on the calling thread before the suggestion fetch is queued.
        buildList();
        // The store and the card id are captured now, so a later init with another card does not
        // change the fetch already queued.
        final SessionStore api = api();
        final String card = cardId;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = api.getSearchSuggest(card);
                // A failed or empty reply is dropped silently: suggestData keeps its previous
                // value and nothing goes to error.
                if (response.status && response.data != null) {
                    @SuppressWarnings("unchecked")
                    List<String> words = (List<String>) response.data;
                    // Uses postValue because this runs on the executor thread; setValue would
                    // throw off the main thread.
                    suggestData.postValue(words.toArray(new String[0]));
                }
            }
        });
    }

    /**
     * Needs init to have set context, because the factory calls getApplicationContext on it.
     * Example: keyword "" and category "-1" give a factory with a null keyword and a null
     * category; keyword "tea" and category "3" pass both through.
     */
    private void buildList() {
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(ShopOrderDataSource.PAGE_SIZE)
                .setEnablePlaceholders(false)
                .build();
        // The factory gets networkState, so fetch failures of this list reach error through the
        // failures observer.
        order = new LivePagedListBuilder<>(new ShopOrderDataSource.Factory(context, cardId,
                keyword.isEmpty() ? null : keyword, "-1".equals(category) ? null : category, networkState), config).build();
    }

    /** The products of the current search. */
    public LiveData<PagedList<Order>> getOrder() {
        return order;
    }

    /** Searches the keyword; the owner's observers of the previous list are dropped. */
    public void setKeyword(LifecycleOwner owner, String keyword) {
        if (order != null) {
            // Only this owner's observers are removed from the old list; the caller must observe
            // getOrder again to see the new one.
            order.removeObservers(owner);
        }
        // Null becomes "" and surrounding spaces are trimmed, so "  tea " searches "tea" and "   "
        // searches with no keyword.
        this.keyword = keyword == null ? "" : keyword.trim();
        buildList();
    }

    /** Shows the category's products ("-1": every category); the owner's observers of the previous list are dropped. */
    public void setShopCategory(LifecycleOwner owner, String category) {
        if (order != null) {
            order.removeObservers(owner);
        }
        // Not null-checked: null behaves like "-1", because buildList passes null for either.
        this.category = category;
        buildList();
    }

    /** Fetches the current search again. */
    public void refresh() {
        // Does nothing to the list before its first PagedList arrives.
        if (order != null && order.getValue() != null) {
            // Invalidation makes the LivePagedListBuilder ask the factory for a new source, which
            // fetches again from page 0 with the same keyword and category.
            order.getValue().getDataSource().invalidate();
        }
        // The cart is reread even when the list was not invalidated.
        updateCart();
    }

    /** Fetches the shop's categories. */
    public void updateCategory() {
        // Before init there is no card, so nothing is fetched and no error is raised.
        if (cardId == null) {
            return;
        }
        // Runs on the shared thread pool, not the single executor, so it can overlap cart calls;
        // its result comes back through onShopFinished.
        new ShopCategoriesTask(context, this, cardId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
    }

    @Override
    public void onShopFinished(boolean success, String msg, List<ShopCategory> data) {
        // setValue here requires the callback to arrive on the main thread.
        if (success) {
            categories.setValue(data);
        } else {
            // A failure leaves the previous categories in place.
            error.setValue(failure(msg));
        }
    }

    public LiveData<List<ShopCategory>> getCategory() {
        return categories;
    }

    public LiveData<String[]> getSuggestData() {
        return suggestData;
    }

    /**
     * One backend call that answers with a Cart; changeCart runs it and publishes the result.
     */
    private interface CartCall {
        Response run(SessionStore api);
    }

    /**
     * Every cart operation goes through here, so a count and a total are published only from a
     * Cart reply.
     */
    private void changeCart(final CartCall call) {
        // Does nothing, without raising an error, before init.
        if (cardId == null) {
            return;
        }
        final SessionStore api = api();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = call.run(api);
                // A successful reply whose data is not a Cart is treated as a failure and reported
                // with its message.
                if (response.status && response.data instanceof Cart) {
                    Cart cart = (Cart) response.data;
                    // Counts pieces, not lines: items with numorder 2 and 3 give 5.
                    int count = 0;
                    if (cart.items != null) {
                        for (Order item : cart.items) {
                            count += item.numorder;
                        }
                    }
                    ordersNumber.postValue(count);
                    // Math.round rounds halves up, so a total of 149.5 shows as 150 and 149.4 as
                    // 149.
                    orderAllPrice.postValue(Math.round(cart.total));
                } else {
                    // On failure the previous count and total stay as they were.
                    error.postValue(failure(response.msg));
                }
            }
        });
    }

    /** Fetches the cart's count and total. */
    public void updateCart() {
        changeCart(new CartCall() {
            @Override
            public Response run(SessionStore api) {
                // Reads cardId when the executor runs the call, not when it was queued.
                return api.getCart(cardId);
            }
        });
    }

    /** Puts one piece of the product into the cart. */
    public void addOrder(final Order order) {
        // Each add queues behind earlier cart calls on the single thread, so the last reply
        // published reflects every add before it.
        changeCart(new CartCall() {
            @Override
            public Response run(SessionStore api) {
                // Always adds a quantity of 1; the whole cart comes back and is recounted.
                return api.addCartItem(cardId, order.credit_product_id, 1);
            }
        });
    }

    /** The order history put an order's products back into the cart: shows the cart as it is now. */
    public void updateCartStatus(CartUpdateResponse response) {
        // A null response counts as no error; the cart is reread either way.
        if (response != null && !response.status) {
            error.setValue(new ResultResponse(OrderNGViewmodel.CODE_REFUSED, response.msg));
        }
        updateCart();
    }

    /** The number of pieces in the cart (never null). */
    public LiveData<Integer> getOrdersNumber() {
        return ordersNumber;
    }

    /** The cart's total, rounded (never null). */
    public LiveData<Integer> getOrderAllPrice() {
        return orderAllPrice;
    }

    public LiveData<ResultResponse> getError() {
        return error;
    }

    public void resetError() {
        // Clearing the value stops LiveData from redelivering an error already shown to an
        // observer that attaches later; observers of getError must accept null.
        error.setValue(null);
    }

    /** Loads the shop's products and hands the listener the one to try on, with its position. */
    public void loadTry(Context context, String productId, OrdersTask.OrdersListener listener) {
        // Uses the given context rather than the stored one, but takes the stored cardId, which is
        // null before init.
        new OrdersTask(context, listener, cardId, productId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
    }

    public String getCardName() {
        return cardName;
    }
}
