/*
 * Lists a card's shop categories and opens a search screen for the one tapped. onAttach reads the
 * card id; onCreateView builds the view model, the adapter and the list and subscribes to the view
 * model's category LiveData. Each pull-to-refresh calls init again. Every delivered list goes
 * through showCategories, which switches between list and empty view and stops the refresh
 * spinner.
 */
package app.cards.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.cards.adapters.ShopCategoryAdapter
import com.synera.cards.client.models.ShopCategory
import com.synera.cards.client.models.ShopCategoryViewmodel
import com.synera.cards.client.newhome.ShopSearch
import com.synera.cards.coral.R

class ShopCategoryFragment   : BaseFragment() {
    private lateinit var list: RecyclerView
    /**
     * Set in onAttach and passed to every init call and to the search screen.
     */
    private lateinit var cardId: String
    private lateinit var shopAdapter: ShopCategoryAdapter
    private lateinit var viewModel: ShopCategoryViewmodel
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var emptyView: View


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_shop_search_result, container, false)
        // The shared search-result layout is reused; its empty view serves this screen, with the
        // no-content text switched to the no-category message.
        emptyView = rootView.findViewById(R.id.empty)
        (rootView.findViewById<View>(R.id.nocontent_text) as TextView).setText(R.string.no_category)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        swipeRefresh = rootView.findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.accent))
        // Pull-to-refresh reloads the categories for the same cardId.
        swipeRefresh.setOnRefreshListener { initViewModel() }
        // Scoped to this fragment, so the same view model comes back after a configuration change;
        // init still runs for each new view, reloading the categories.
        viewModel= ViewModelProvider(this).get(ShopCategoryViewmodel::class.java)
        viewModel.init(context, cardId)
        // A tapped category goes to openCategorySearch.
        shopAdapter = ShopCategoryAdapter(context) { category -> openCategorySearch(category)}
         // Tied to the view lifecycle, so the observer is dropped when the view is destroyed.
         // Values are delivered only once that lifecycle is started, after list is assigned below.
         viewModel.category.observe(viewLifecycleOwner, Observer { categories -> showCategories(categories) })
        list = rootView.findViewById<View>(R.id.list) as RecyclerView
        list.setLayoutManager(layoutManager)
        list.setAdapter(shopAdapter)
        val px = resources.displayMetrics.density
        // Converts 8dp to pixels; at a density of 2.0 the bottom spacing is 16px.
        list.addItemDecoration(BottomSpacingDecoration(((8 * px).toInt())))
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs before onCreateView, so cardId is set before the view model is first initialised.
        // Throws if the fragment has no arguments or ARG_CARDID is missing or not a String.
        cardId = requireArguments()["ARG_CARDID"] as String
    }

    // Reloads the categories for the current card (pull-to-refresh).
    fun initViewModel() {
        viewModel.init(context, cardId)
    }

    private fun openCategorySearch(category: ShopCategory) {
        val intent = Intent(context, ShopSearch::class.java)
        // The search screen receives the card id, the category name and the category id under
        // these extra keys.
        intent.putExtra("card_arg", cardId)
        intent.putExtra("catname_arg", category.name)
        intent.putExtra("catid_arg", category.id)
        startActivity(intent)
    }

    /**
     * A null or empty result shows the empty view instead of the list.
     */
    private fun showCategories(list: List<ShopCategory>?) {
        if (list == null || list.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            this.list.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            this.list.visibility = View.VISIBLE
            shopAdapter.setCategories(list)
        }
        // Ends the swipe spinner after any delivery, whether it is empty or not.
        if (swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = false
        }
    }
}
