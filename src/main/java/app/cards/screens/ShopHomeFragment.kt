/*
 * Shows a card's shop home with three order sections (hot, recommended and an all-orders grid),
 * each fed by a paged LiveData from ShopHomeViewmodel. newInstance stores the card id and name as
 * arguments, and onAttach reads them to build the view model. onCreateView inflates the views,
 * wires the refresh, scroll and click handlers, and ends with setupLists. setupLists attaches
 * layout managers, adapters and observers, and it needs the view model from onAttach. Each
 * observer hands its page to an adapter, stops the refresh spinner and hides empty sections.
 * Tapping an order either runs OrdersTask, whose result arrives in onOrdersLoaded, or opens the
 * order detail screen.
 */
package app.cards.screens

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.AppUtils
import app.cards.adapters.OrderListAdapter
import app.cards.listeners.OrderActionListener
import app.task.OrdersTask
import com.synera.cards.client.LongCameraLegacyActivity
import com.synera.cards.client.OrderDetailActivity
import com.synera.cards.client.models.Order
import com.synera.cards.client.models.ShopHomeViewmodel
import com.synera.cards.client.models.ShopHomeViewmodelFactory
import com.synera.cards.client.newhome.ShopList
import com.synera.cards.client.newhome.ShopSearch
import com.synera.cards.client.view.NestedGridLayoutManager
import com.synera.cards.client.view.SpacingItemDecoration
import com.synera.cards.coral.R

class ShopHomeFragment : BaseFragment(), OrdersTask.OrdersListener {

    companion object {
        /**
         * The "ARG_CARDID" and "ARG_CARDNAME" keys must match the reads in onAttach, whose `as
         * String` casts throw if an argument is missing.
         */
        @JvmStatic
        fun newInstance(cardName: String, cardId: String): ShopHomeFragment {
            val fragment = ShopHomeFragment()
            val args = Bundle()
            args.putString("ARG_CARDID", cardId)
            args.putString("ARG_CARDNAME", cardName)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var cardId: String
    private lateinit var viewModel: ShopHomeViewmodel
    private lateinit var hotAdapter: OrderListAdapter
    private lateinit var allAdapter: OrderListAdapter
    private lateinit var recommendAdapter: OrderListAdapter

    private lateinit var hotList: RecyclerView
    private lateinit var recommendList: RecyclerView
    private lateinit var allList: androidx.recyclerview.widget.RecyclerView
    private lateinit var hotMore: TextView
    private lateinit var recommendMore: TextView
    private lateinit var allMore: TextView
    private lateinit var hotLabel: TextView
    private lateinit var recommendLabel: TextView
    private var itemDecoration: SpacingItemDecoration? = null

    private lateinit var swipeRefresh: SwipeRefreshLayout

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The view model is only created when the host is a ShopList; otherwise viewModel stays
        // uninitialized, which is why reloadData checks isInitialized.
        if (context is ShopList) {
            this.cardId = requireArguments().get("ARG_CARDID") as String
            val cardName = requireArguments().get("ARG_CARDNAME") as String

            val factory = ShopHomeViewmodelFactory(cardName, cardId)
            viewModel =
                ViewModelProvider(this, factory).get(ShopHomeViewmodel::class.java)
            viewModel.init(context)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val root = inflater.inflate(R.layout.fragment_shop_home, container, false)

        // All three adapters send a tapped order to onOrderSelected; the hot adapter ignores
        // onAddOrder.
        hotAdapter = OrderListAdapter(context, object : OrderActionListener {
            override fun openOrderDetail(product: Order) {
                this@ShopHomeFragment.onOrderSelected(product)
            }

            override fun onAddOrder(product: Order) {
            }
        })
        allAdapter = OrderListAdapter(context, object : OrderActionListener {
            override fun openOrderDetail(product: Order) {
                this@ShopHomeFragment.onOrderSelected(product)
            }

            override fun onAddOrder(product: Order) {
                TODO("not implemented")
            }
        })
        // The all-orders adapter uses its own item layout because its items sit in a grid rather
        // than a horizontal row.
        allAdapter.setItemLayout(R.layout.item_orders_ng_width)
        recommendAdapter = OrderListAdapter(context, object : OrderActionListener {
            override fun openOrderDetail(product: Order) {
                this@ShopHomeFragment.onOrderSelected(product)
            }

            override fun onAddOrder(product: Order) {
                TODO("not implemented")
            }
        })

        hotList = root.findViewById(R.id.hot_list)
        recommendList = root.findViewById(R.id.recommended_list)
        allList = root.findViewById(R.id.all_list)
        hotMore = root.findViewById(R.id.hot_label_more)
        recommendMore = root.findViewById(R.id.recommended_label_more)
        allMore = root.findViewById(R.id.all_label_more)

        hotLabel = root.findViewById(R.id.hotlabel)
        recommendLabel = root.findViewById(R.id.recommendedlabel)
        val allLabel = root.findViewById<TextView>(R.id.alllabel)

        swipeRefresh = root.findViewById(R.id.swipe_container)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.accent))
        val swipeScroll = root.findViewById<NestedScrollView>(R.id.scroll)
        // Every scroll of the outer scroll view re-evaluates whether the inner grid may scroll by
        // itself.
        swipeScroll.setOnScrollChangeListener { view: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->

            updateNestedScrolling(view, scrollX, scrollY, oldScrollX, oldScrollY)

        }
        swipeRefresh.setOnRefreshListener { reloadData() }

        // Each "more" link opens ShopSearch for this card, with a different keyword extra per
        // section.
        hotMore.setOnClickListener { openHotSearch(it) }
        recommendMore.setOnClickListener { openRecommendSearch(it) }
        allMore.setOnClickListener { openAllSearch(it) }

        setupLists()

        return root
    }

    /**
     * Kept as a field and reused so that scroll events do not allocate a new Rect each time.
     */
    private val hitRect = Rect()

    // The grid scrolls on its own only while its "more" label is out of view.
    fun updateNestedScrolling(
        nestedScroll: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        nestedScroll.getHitRect(hitRect)
        // getLocalVisibleRect overwrites hitRect with the label's own visible area, so only its
        // result counts: it is true while any part of allMore is on screen, and that keeps the
        // grid's nested scrolling off.
        allList.isNestedScrollingEnabled = !allMore.getLocalVisibleRect(hitRect)
    }

    fun openAllSearch(v: View?) {
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg", cardId)
        intent.putExtra("kerword_arg", "#*")
        startActivity(intent)
    }

    fun openRecommendSearch(v: View?) {
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg", cardId)
        intent.putExtra("kerword_arg", "#recommended")
        startActivity(intent)
    }

    fun openHotSearch(v: View?) {
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg", cardId)
        intent.putExtra("kerword_arg", "#hot")
        startActivity(intent)
    }

    private fun setupLists() {
        // Throws unless the fragment is attached; it is reached from onCreateView and from
        // pull-to-refresh while the view exists.
        val c = context!!

        val hotLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        val metrics: DisplayMetrics = c.getResources().displayMetrics
        // One grid column per 124dp of screen width, after 8dp of padding.
        val allLayoutManager =
            NestedGridLayoutManager(context, ((metrics.widthPixels / metrics.density - 8) / 124).toInt())

        hotList.layoutManager = hotLayoutManager
        recommendList.layoutManager = layoutManager
        // The decoration is created once and reused with the same column count; on later calls
        // from reloadData it is removed first, so spacing is not added twice.
        if (itemDecoration == null)
            itemDecoration = SpacingItemDecoration(
                c,
                ((metrics.widthPixels / metrics.density - 8) / 124).toInt(),
                4,
                true
            )
        else allList.removeItemDecoration(itemDecoration!!)
        allList.layoutManager = allLayoutManager
        // The grid starts without nested scrolling; updateNestedScrolling switches it as the page
        // scrolls.
        allList.isNestedScrollingEnabled = false
        allList.addItemDecoration(itemDecoration!!)
        hotList.adapter = hotAdapter
        recommendList.adapter = recommendAdapter
        allList.adapter = allAdapter

        // The hot list is tied to the view's lifecycle, while the other two observers use the
        // fragment itself as owner.
        viewModel.orderHot.observe(viewLifecycleOwner, Observer<PagedList<Order>> { onHotOrdersChanged(it) })
        viewModel.orderRecommend.observe(
            this,
            Observer<PagedList<Order>> { onRecommendOrdersChanged(it) }
        )
        viewModel.orderAll.observe(this, Observer<PagedList<Order>> { onAllOrdersChanged(it) })
    }

    /**
     * Each new page of the grid replaces the adapter's list and ends any pull-to-refresh in
     * progress.
     */
    fun onAllOrdersChanged(value: PagedList<Order>) {
        // When fewer than 10 orders are loaded, the grid is set to full width and content height;
        // with 10 or more, its layout params are left as they are.
        if (value.size < 10) {
            val lp = allList.layoutParams
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            allList.layoutParams = lp
        }
        allAdapter.submitList(value)
        swipeRefresh.isRefreshing = false

        if (swipeRefresh.isRefreshing) swipeRefresh.setRefreshing(false)

    }


    fun onHotOrdersChanged(value: PagedList<Order>) {
        hotAdapter.submitList(value)
        if (swipeRefresh.isRefreshing) swipeRefresh.setRefreshing(false)
        // An empty page hides the list together with its label and "more" link, so no empty
        // heading is left on screen; any later non-empty page shows all three again.
        if (value.size <= 0) {
            hotList.visibility = View.GONE
            hotMore.visibility = View.GONE
            hotLabel.visibility = View.GONE
        } else {
            hotList.visibility = View.VISIBLE
            hotMore.visibility = View.VISIBLE
            hotLabel.visibility = View.VISIBLE
        }
    }

    fun onRecommendOrdersChanged(value: PagedList<Order>) {
        recommendAdapter.submitList(value)
        if (swipeRefresh.isRefreshing) swipeRefresh.setRefreshing(false)
        if (value.size <= 0) {
            recommendList.visibility = View.GONE
            recommendMore.visibility = View.GONE
            recommendLabel.visibility = View.GONE
        } else {
            recommendList.visibility = View.VISIBLE
            recommendMore.visibility = View.VISIBLE
            recommendLabel.visibility = View.VISIBLE
        }
    }

    /**
     * Re-initializes the view model with the current context and rebuilds the lists; the spinner
     * is cleared when the observers next receive data.
     */
    fun reloadData() {
        if (!this::viewModel.isInitialized) return
        context?.let { viewModel.init(it) }
        setupLists()
    }

    fun onOrderSelected(product: Order) {
        // An order with hasTry is first resolved by OrdersTask using this card and the order's
        // credit_product_id, and its result comes back through onOrdersLoaded because this
        // fragment is passed as the listener.
        if (product.hasTry) {
            val productId = product.credit_product_id
            OrdersTask(context, this, cardId, productId).execute(0)
        } else {
            // Other orders open the detail screen directly, with the Order passed as a
            // Serializable under "product" and a result expected for request code 3478.
            val intent = Intent(context, OrderDetailActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("product", product)
            intent.putExtras(bundle)
            startActivityForResult(intent, 3478)
        }
    }

    /**
     * A failed request shows its message. Otherwise selected and products are passed on as given,
     * even when null.
     */
    override fun onOrdersLoaded(
        success: Boolean,
        message: String?,
        selected: Order?,
        products: ArrayList<Order>?,
        position: Int,
    ) {
        if (!success) {
            AppUtils.showToast(context, message)
            return
        }
        // The camera screen receives the chosen order, the full list and the position, so it can
        // start at that item.
        val intent = Intent(context, LongCameraLegacyActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("product", selected)
        bundle.putSerializable("products", products)
        bundle.putInt("position", position)
        intent.putExtras(bundle)
        startActivity(intent)
    }
}
