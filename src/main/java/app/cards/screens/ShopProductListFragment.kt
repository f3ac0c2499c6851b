/*
 * Shows paged product search results for one card and lets the user try on, add or open a product.
 * onAttach builds a ShopSearchResultViewmodel from the card arguments and schedules a delayed
 * loading check. onCreateView binds the list, swipe and empty-state views and registers
 * ShopProductListObserver instances on the view model's order and networkState LiveData. The
 * public methods onOrdersSubmitted, onRefreshedOrders and onNetworkStateChanged take pages and
 * network states, submit pages to the OrderAdapter and choose one of four empty-state styles.
 * loadOrders stores new search terms and asks the view model to search again, and recreation
 * repeats the last search.
 */
package app.cards.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.AppUtils
import app.cards.adapters.OrderAdapter
import app.cards.listeners.OrderActionListener
import app.debug.SearchRetryListener
import app.task.OrdersTask
import com.synera.cards.client.LongCameraLegacyActivity
import com.synera.cards.client.OrderDetailActivity
import com.synera.cards.client.models.NetworkState
import com.synera.cards.client.models.Order
import com.synera.cards.client.models.OrderNGViewmodel
import com.synera.cards.client.models.ShopSearchResultViewmodel
import com.synera.cards.client.models.ShopSearchResultViewmodelFactory
import com.synera.cards.client.models.Status
import com.synera.cards.coral.R

/**
 * Search results for one card. The view model is created in onAttach, and the list and empty-state
 * views in onCreateView. Paged results then switch the empty view between its styles.
 */
class ShopProductListFragment : BaseFragment(), OrdersTask.OrdersListener {

    /**
     * The last search terms, kept so that refresh, retry and a state restore repeat the same
     * search.
     */
    private var keyword: String? = null
    private var category: String? = null
    /**
     * Set from the arguments in onAttach, and after recreation from the saved state in
     * onCreateView.
     */
    private lateinit var mCardName: String
    private lateinit var mCardId: String

    private lateinit var mList: RecyclerView
    private lateinit var mOrderAdapter: OrderAdapter
    /**
     * True until the first onOrdersSubmitted call; it gates both the delayed loading style and the
     * "no products" style for an empty first page.
     */
    private var firstLoad = true
    private lateinit var mViewModel: ShopSearchResultViewmodel
    private lateinit var parentView: View

    private lateinit var emptyView: View
    private lateinit var emptyText: TextView
    private lateinit var emptyImage: ImageView
    private lateinit var emptyProgress: ProgressBar
    private lateinit var swipe: SwipeRefreshLayout

    companion object Factory {
        const val INITIAL_STATE = 0

        @JvmStatic
        fun newInstance(cardName: String, cardId: String): ShopProductListFragment {
            val fragment = ShopProductListFragment().apply {
                arguments = Bundle().apply {
                    putString("ARG_CARDID", cardId)
                    putString("ARG_CARDNAME", cardName)
                }
            }
            return fragment
        }
    }

    /**
     * The terms are stored even when the rest is skipped, so a call made before attach is still
     * used by onAttach's update.
     */
    fun loadOrders(keyword: String?, category: String?) {
        this.keyword = keyword
        this.category = category
        // Does nothing until onAttach or a state restore has set the card fields.
        if (::mCardName.isInitialized) {
            // The view model from onAttach is reused; one is built here only if none exists yet.
            if (!::mViewModel.isInitialized) {
                val factory = ShopSearchResultViewmodelFactory(
                    mCardName,
                    mCardId,
                    requireContext()
                )
                mViewModel =
                    ViewModelProvider(this, factory)[ShopSearchResultViewmodel::class.java]
            }
            // notifyDataSetChanged redraws the items the adapter already holds.
            mViewModel.update(this, requireContext(), this.keyword, this.category)
            mOrderAdapter.notifyDataSetChanged()
            // Observers are tied to the view lifecycle, so this must run after onCreateView has
            // produced a view.
            mViewModel.order.observe(
                viewLifecycleOwner,
                ShopProductListObserver(
                    this,
                    INITIAL_STATE
                )
            )
            mViewModel.networkState.observe(viewLifecycleOwner, NetworkStateLogger.INSTANCE)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // After 2000 ms the loading style is shown, but only if no non-empty page has arrived by
        // then.
        Handler().postDelayed({ showLoadingIfNothingArrived() }, 2000)
        // The casts throw if the fragment was not made through newInstance.
        mCardId = requireArguments()["ARG_CARDID"] as String
        mCardName = requireArguments()["ARG_CARDNAME"] as String
        // The view model is made here, before any view exists, so onCreateView and loadOrders find
        // it ready; update gets whatever terms loadOrders stored earlier, or null if it was never
        // called.
        val factory = ShopSearchResultViewmodelFactory(mCardName, mCardId, context)
        mViewModel = ViewModelProvider(this, factory)[ShopSearchResultViewmodel::class.java]
        mViewModel.update(this, context, keyword, category)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_shop_search_result, container, false)
        parentView = rootView

        // Saved values replace those read from arguments. Missing card fields become empty
        // strings.
        savedInstanceState?.let {
            // A key saved with a null value also comes back as an empty string.
            mCardId = it.getString("cardid", "")
            mCardName = it.getString("cardname", "")
            keyword = it.getString("keyword")
            category = it.getString("category")
        }

        val mLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter must exist before the restore call below, since loadOrders notifies it.
        mOrderAdapter = OrderAdapter(context, object : OrderActionListener {

            override fun onAddOrder(order: Order) {
                // The keyword is recorded before either action: the try-on of a product that has
                // one, else the product into the search screen's cart.
                saveSearchKeyword()
                if (order.hasTry) {
                    startCreditRequest(order.credit_product_id)
                } else if (order.canbuy) {
                    // Scoped to the host activity, so the added order is visible to every fragment
                    // there; with neither hasTry nor canbuy, the tap only saves the keyword.
                    ViewModelProvider(requireActivity())[OrderNGViewmodel::class.java].addOrder(order)
                }
            }

            override fun openOrderDetail(order: Order) {
                saveSearchKeyword()
                val intent = Intent(context, OrderDetailActivity::class.java)
                val args = Bundle()
                args.putSerializable("product", order)
                intent.putExtras(args)
                // The product goes to the detail screen as a Serializable under "product", with
                // request code 3478 marking its result.
                startActivityForResult(intent, 3478)
            }
        })

        // After recreation the last keyword and category are searched again.
        if (savedInstanceState != null) {
            loadOrders(keyword, category)
        }

        // The int passed to ShopProductListObserver separates these registrations from the one in
        // loadOrders, which passes INITIAL_STATE.
        mViewModel.order.observe(
            viewLifecycleOwner,
            ShopProductListObserver(
                this,
                1
            )
        )
        mViewModel.networkState.observe(viewLifecycleOwner, ShopProductListObserver(this, 2))

        mList = rootView.findViewById(R.id.list)
        mList.layoutManager = mLayoutManager
        mList.adapter = mOrderAdapter

        swipe = rootView.findViewById(R.id.swipe_container)
        swipe.setColorSchemeColors(resources.getColor(R.color.accent))
        // Swipes are handed to RefreshListener together with this fragment.
        swipe.setOnRefreshListener(RefreshListener(this))

        emptyView = rootView.findViewById(R.id.empty)
        emptyText = rootView.findViewById(R.id.nocontent_text)
        emptyImage = rootView.findViewById(R.id.nocontent_image)
        emptyProgress = rootView.findViewById(R.id.nocontent_progress)

        return rootView
    }

    /**
     * Keys must match those read back in onCreateView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("keyword", keyword)
        outState.putString("category", category)
        outState.putString("cardid", mCardId)
        outState.putString("cardname", mCardName)
        super.onSaveInstanceState(outState)
    }

    /**
     * Callback from the OrdersTask started in startCreditRequest. curpage is passed on as
     * "position"; a failed request shows its message instead.
     */
    override fun onOrdersLoaded(
        success: Boolean,
        msg: String?,
        product: Order?,
        products: ArrayList<Order>?,
        curpage: Int
    ) {
        if (!success) {
            AppUtils.showToast(context, msg)
            return
        }
        // The camera screen receives the tapped product, the full product list and the page
        // number.
        val intent = Intent(context, LongCameraLegacyActivity::class.java)
        val args = Bundle()
        args.putSerializable("product", product)
        args.putSerializable("products", products)
        args.putInt("position", curpage)
        intent.putExtras(args)
        startActivity(intent)
    }

    private fun startCreditRequest(product: String) {
        // Runs on AsyncTask's default serial executor with the single argument 0; the product id
        // is the order's credit_product_id.
        OrdersTask(context, this, mCardId, product).execute(0)
    }

    fun saveSearchKeyword() {
        // Nothing is saved before onAttach has set the card id, or while no keyword has been
        // searched.
        if (::mCardId.isInitialized) {
            if (keyword != null) {
                // Keywords for which this check against "#" holds are left out of the search
                // history.
                if (!keyword!!.startsWith("#")) {
                    AppUtils.addSearchHistory(context, mCardId, keyword)
                }
            }
        }
    }

    /**
     * Only FAILED is handled; other statuses leave the screen unchanged.
     */
    fun onNetworkStateChanged(state: NetworkState) {
        // Example: a FAILED state shows the network-error style and a snackbar with the state's
        // message, whose RETRY action goes to SearchRetryListener.
        if (state.status == Status.FAILED) {
            showEmptyState(3)
            AppUtils.showSnackbar(
                parentView,
                state.msg, "RETRY",
                SearchRetryListener(this)
            )
        }
    }

    /**
     * Example: an empty first page clears firstLoad and leaves the empty view alone; a later empty
     * page shows style 2; a 5-item page is submitted and hides the empty view.
     */
    fun onOrdersSubmitted(orders: PagedList<Order>) {
        // Empty lists are not submitted, so the adapter keeps its previous items. The first empty
        // delivery leaves the empty view untouched; later ones show "no products".
        if (orders.size > 0) {
            mOrderAdapter.submitList(orders)
            showEmptyState(0)

        } else if (!firstLoad) {
            showEmptyState(2)
        }
        firstLoad = false
    }

    /**
     * A refresh always submits, even when empty. The swipe check covers calls made before the view
     * exists.
     */
    fun onRefreshedOrders(orders: PagedList<Order>) {
        if (::swipe.isInitialized) {
            swipe.isRefreshing = false
        }
        // An empty refresh replaces the old results with nothing.
        mOrderAdapter.submitList(orders)
        if (orders.size > 0) {
            showEmptyState(0)
        } else {
            showEmptyState(2)
        }
    }

    // 0: hidden, 1: loading, 2: no products, 3: network error
    private fun showEmptyState(style: Int) {
        // This is a no-op until onCreateView has bound the empty-state views.
        if (::emptyView.isInitialized) {
            // Styles 2 and 3 set their image before showing it, and style 1 swaps the image for a
            // spinner; any other value changes nothing.
            when (style) {
                0 -> {
                    emptyView.visibility = View.GONE
                }
                1 -> {
                    emptyView.visibility = View.VISIBLE
                    emptyText.visibility = View.VISIBLE
                    emptyText.setText(R.string.loading)
                    emptyImage.visibility = View.GONE
                    emptyProgress.visibility = View.VISIBLE
                }
                2 -> {
                    emptyView.visibility = View.VISIBLE
                    emptyText.visibility = View.VISIBLE
                    emptyText.setText(R.string.no_products)
                    emptyImage.setImageResource(R.drawable.reward_empty)
                    emptyImage.visibility = View.VISIBLE
                    emptyProgress.visibility = View.GONE
                }
                3 -> {
                    emptyView.visibility = View.VISIBLE
                    emptyText.visibility = View.VISIBLE
                    emptyText.setText(R.string.MSG_NETWORK_ERROR)
                    emptyImage.setImageResource(R.drawable.reward_network_error)
                    emptyImage.visibility = View.VISIBLE
                    emptyProgress.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Runs on the looper of the thread that posted it in onAttach; if the view is not yet bound,
     * showEmptyState drops the call.
     */
    fun showLoadingIfNothingArrived() {
        // firstLoad is cleared by the first onOrdersSubmitted call, so loading shows only while
        // nothing has arrived.
        if (firstLoad) {
            showEmptyState(1)
        }
    }

    fun onRetryClick(view: View) {
        // Retry repeats the stored search, so it does nothing before the card fields are set.
        loadOrders(keyword, category)
    }

    fun refreshOrders() {
        // Same path as onRetryClick, for callers without a view.
        loadOrders(keyword, category)
    }
}
