/*
 * Groups the returned slots by activity_name into SlotItems, in the order each name first appears,
 * and shows them in a vertical list. An empty list or a missing body shows the warning text
 * instead. A failed call is only logged, leaving the screen as it was.
 */
package com.synera.cards.client

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cards.adapters.BookingSlotAdapter
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.coral.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the bookable activities of the card: the slots of one activity name form one row, whose
 * periods and weekdays are joined for the detail screen.
 */
internal class BookingSlotCallback(private val activity: BookingSlotActivity) : Callback<BookingSlotResponse> {
    override fun onResponse(call: Call<BookingSlotResponse>, response: Response<BookingSlotResponse>) {
        // A null body or null data is treated as no slots, which leads to the warning below.
        val slots = response.body()?.data ?: emptyList()
        // The ARG_CARD_ID extra must be present and numeric: a missing one throws at !!, and a
        // non-numeric one throws in toInt.
        val cardId = activity.intent.getStringExtra("ARG_CARD_ID")!!.toInt()
        val items = ArrayList<BookingSlotAdapter.SlotItem>()
        for (slot in slots) {
            // Each slot is a linear search: the first slot of a name creates its item, later ones
            // are added to it. Example: slots Yoga, Swim, Yoga give two rows, with Yoga holding
            // two slots.
            val item = items.firstOrNull { it.activityName == slot.activity_name }
            if (item == null) {
                items.add(BookingSlotAdapter.SlotItem(activity, cardId, slot))
            } else {
                item.add(slot)
            }
        }
        val rcView = activity.findViewById<RecyclerView>(R.id.rv_slot)
        rcView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rcView.adapter = BookingSlotAdapter(items)
        // The warning shows only when no row was built.
        activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onFailure(call: Call<BookingSlotResponse>, t: Throwable) {
        Log.e("error", t.toString())
    }
}
