package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingAppointmentResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class BookingAppointmentCallback(private val activity: BookingAppointmentDetailActivity) : Callback<BookingAppointmentResponse.ResponseOne> {
    override fun onResponse(call: Call<BookingAppointmentResponse.ResponseOne>, response: Response<BookingAppointmentResponse.ResponseOne>) {
        // Both the body and its data must be non-null. Either one missing throws before the dialog
        // is hidden.
        val body = response.body()!!
        val book = body.getData()
        BookingAppointmentDetailActivity.populateAppointment(activity,book!!)
        activity.dialogLoading.hide2()
    }

    override fun onFailure(call: Call<BookingAppointmentResponse.ResponseOne>, t: Throwable) {
        Log.e("error", t.toString())
        activity.dialogLoading.hide2()
    }
}
