package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse
import network.ApiCall
import network.Callback
import network.Response2

internal class BookingDetailCallback(private val activity: BookingDetailActivity) : Callback<BookingSlotResponse.SlotOneResponse> {
    override fun onResponse(call: ApiCall<BookingSlotResponse.SlotOneResponse>, response: Response2<BookingSlotResponse.SlotOneResponse>) {
        // Throws if the response has no body. Failures below are only logged, and the screen keeps
        // its current state.
        val body = response.body()!!
        activity.bindSlot(body)
    }

    override fun onFailure(call: ApiCall<BookingSlotResponse.SlotOneResponse>, t: Throwable) {
        Log.e("error", t.toString())
    }
}
