package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingAppointmentResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class BookingAppointmentCallback(private val activity: BookingAppointmentDetailActivity) : Callback<BookingAppointmentResponse.ResponseOne> {
    override fun onResponse(call: Call<BookingAppointmentResponse.ResponseOne>, response: Response<BookingAppointmentResponse.ResponseOne>) {
        // Without a body (an error status) or its data (an expired session, an appointment gone)
        // nothing is filled in; the dialog is hidden either way.
        val body = response.body()
        val book = body?.getData()
        if (book != null) BookingAppointmentDetailActivity.populateAppointment(activity,book)
        activity.dialogLoading.hide()
    }

    override fun onFailure(call: Call<BookingAppointmentResponse.ResponseOne>, t: Throwable) {
        Log.e("error", t.toString())
        activity.dialogLoading.hide()
    }
}
