package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class OpeningHourCallback(val activity: BookingAppointmentDetailActivity) : Callback<BookingSlotResponse> {
    override fun onResponse(call: Call<BookingSlotResponse>, response: Response<BookingSlotResponse>) {
        val body = response.body()
        // The slot data is handed to launchManagingScreen first, then the loading dialog is
        // hidden. A reply without slots (an error status, an expired session) opens nothing.
        if (body != null && !body.data.isNullOrEmpty()) BookingAppointmentDetailActivity.launchManagingScreen(activity, body)
        activity.dialogLoading.hide()
    }

    override fun onFailure(call: Call<BookingSlotResponse>, t: Throwable) {
        Log.e("error", "fun_ initOpeningHour$t")
        // The dialog is hidden on failure too, so the screen does not stay blocked.
        activity.dialogLoading.hide()
    }
}
