package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes the card's opening hours from the slot list, then fills the booking form's days and times.
 */
internal class SlotLoadCallback(private val activity: BookingManagingActivity) : Callback<BookingSlotResponse> {
    override fun onResponse(call: Call<BookingSlotResponse>, response: Response<BookingSlotResponse>) {
        val body = response.body()
        activity.parseOpeningHours(body?.opening_hours ?: BookingSlotResponse.OpeningHours())
        activity.loadDateModels()
        activity.dialogLoading.hide()
    }

    override fun onFailure(call: Call<BookingSlotResponse>, t: Throwable) {
        Log.e("error", t.toString())
        activity.dialogLoading.hide()
    }
}
