/*
 * Lists the saved suggestions for a card, or shows an empty state when there are none. In
 * onAttach, the host activity is taken as the ShopSuggestCallback. In onCreateView, that callback
 * supplies the card id for AppUtils.getSuggestions, and the result picks between the no-content
 * text and image or a vertical list. The same callback is handed to SuggestAdapter, so the list
 * items can reach the host too. So onCreateView needs the callback to be set first.
 */
package app.cards.screens

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.AppUtils
import app.cards.adapters.SuggestAdapter
import com.synera.cards.coral.R

class ShopSuggestFragment : BaseFragment() {

    lateinit var callback: ShopSuggestCallback

    lateinit var orderList: RecyclerView
    lateinit var emptyText: TextView
    lateinit var emptyImage: ImageView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            callback = context as ShopSuggestCallback
        } catch (e: ClassCastException) {
            // The host does not provide the callback; it is left unset.
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val root = inflater.inflate(R.layout.fragment_shop_suggest, container, false)


        emptyText = root.findViewById(R.id.nocontent_text)
        emptyImage = root.findViewById(R.id.nocontent_image)
        orderList = root.findViewById(R.id.order_list)


        val c = context
        // Suggestions are read once, each time the view is created; the list is not reloaded after
        // that.
        val suggestions = AppUtils.getSuggestions(c, callback.getCardId())
        if (suggestions.isEmpty()) {
            emptyText.visibility = View.VISIBLE
            emptyImage.visibility = View.VISIBLE
            orderList.visibility = View.GONE
        } else {
            emptyText.visibility = View.GONE
            emptyImage.visibility = View.GONE
            orderList.visibility = View.VISIBLE
            orderList.layoutManager = LinearLayoutManager(c)
            // Throws unless the fragment is attached; the adapter gets the callback so its items
            // can talk to the host.
            val adapter = SuggestAdapter(c!!, callback, suggestions)
            orderList.adapter = adapter
        }


        return root
    }
}
