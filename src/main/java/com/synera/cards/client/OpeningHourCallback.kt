package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse
import network.ApiCall
import network.Callback
import network.Response2

internal class OpeningHourCallback(val activity: BookingAppointmentDetailActivity) : Callback<BookingSlotResponse> {
    override fun onResponse(call: ApiCall<BookingSlotResponse>, response: Response2<BookingSlotResponse>) {
        val body = response.body()!!
        // The slot data is handed to launchManagingScreen first, then the loading dialog is
        // hidden.
        BookingAppointmentDetailActivity.launchManagingScreen(activity, body)
        activity.dialogLoading.hide2()
    }

    override fun onFailure(call: ApiCall<BookingSlotResponse>, t: Throwable) {
        Log.e("error", "fun_ initOpeningHour$t")
        // The dialog is hidden on failure too, so the screen does not stay blocked.
        activity.dialogLoading.hide2()
    }
}
