package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingAppointmentResponse
import network.ApiCall
import network.Callback
import network.Response2

internal class BookingAppointmentCallback(private val activity: BookingAppointmentDetailActivity) : Callback<BookingAppointmentResponse.ResponseOne> {
    override fun onResponse(call: ApiCall<BookingAppointmentResponse.ResponseOne>, response: Response2<BookingAppointmentResponse.ResponseOne>) {
        // Both the body and its data must be non-null. Either one missing throws before the dialog
        // is hidden.
        val body = response.body()!!
        val book = body.getData()
        BookingAppointmentDetailActivity.populateAppointment(activity,book!!)
        activity.dialogLoading.hide2()
    }

    override fun onFailure(call: ApiCall<BookingAppointmentResponse.ResponseOne>, t: Throwable) {
        Log.e("error", t.toString())
        activity.dialogLoading.hide2()
    }
}
