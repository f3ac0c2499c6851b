package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class BookingDetailCallback(private val activity: BookingDetailActivity) : Callback<BookingSlotResponse.SlotOneResponse> {
    override fun onResponse(call: Call<BookingSlotResponse.SlotOneResponse>, response: Response<BookingSlotResponse.SlotOneResponse>) {
        // A response without a body or slot (an error status, an expired session) binds nothing.
        // Failures below are only logged, and the screen keeps its current state.
        val body = response.body()
        if (body?.data != null) activity.bindSlot(body)
    }

    override fun onFailure(call: Call<BookingSlotResponse.SlotOneResponse>, t: Throwable) {
        Log.e("error", t.toString())
    }
}
