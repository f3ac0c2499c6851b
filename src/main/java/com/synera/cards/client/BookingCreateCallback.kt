/*
 * Handles the booking request's reply, and both outcomes first hide the loading dialog. A reply
 * with a body finishes the form with the server's code and message. A reply without one uses the
 * HTTP status and reason. Only a call that got no reply at all keeps the form open.
 */
package com.synera.cards.client

import android.util.Log
import android.widget.Button
import android.widget.Toast
import com.synera.cards.client.models.ResultResponse
import com.synera.cards.coral.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The server's answer to a new or changed appointment goes to the join status screen; when the
 * request fails, the form stays open and can be sent again.
 */
internal class BookingCreateCallback(private val activity: BookingManagingActivity) : Callback<ResultResponse> {
    override fun onResponse(call: Call<ResultResponse>, response: Response<ResultResponse>) {
        activity.dialogLoading.hide()
        val body = response.body()
        if (body != null) {
            // A null msg becomes an empty string, so finishWithMessage never receives null text
            // from a body.
            activity.finishWithMessage(body.code, body.msg ?: "")
        } else {
            // Example: an error status with no parsed body gives finishWithMessage with that
            // status code and its reason phrase.
            activity.finishWithMessage(response.code(), response.message())
        }
    }

    override fun onFailure(call: Call<ResultResponse>, t: Throwable) {
        Log.e("error", t.toString())
        activity.dialogLoading.hide()
        // The join button is re-enabled so the same form can be sent again.
        activity.findViewById<Button>(R.id.btDetailJoin).isEnabled = true
        Toast.makeText(activity, "Error booking appointment", Toast.LENGTH_SHORT).show()
    }
}
