package com.synera.cards.client

import android.util.Log
import android.widget.Toast
import com.synera.cards.client.models.ResultResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RemoveAppointmentCallback(private val activity: BookingAppointmentDetailActivity) : Callback<ResultResponse> {
    override fun onResponse(call: Call<ResultResponse>, response: Response<ResultResponse>) {
        // A response without a body (an error status) counts as a failure.
        val body = response.body()
        // Success is decided by the code field in the body, not by the HTTP status. Only 200
        // closes the detail screen.
        if (body?.code == 200) {
            Toast.makeText(activity.mContext, "Remove appointment success", Toast.LENGTH_SHORT).show()
            activity.dialogLoading.hide()
            activity.finish()
        } else {
            Toast.makeText(activity.mContext, "Remove appointment fail", Toast.LENGTH_SHORT).show()
            activity.dialogLoading.hide()
        }
    }

    override fun onFailure(call: Call<ResultResponse>, t: Throwable) {
        // Reports, logs and hides the loading dialog; the screen is left as it is.
        Toast.makeText(activity.mContext, "Error remove appointment", Toast.LENGTH_SHORT).show()
        Log.e("error", t.toString())
        activity.dialogLoading.hide()
    }
}
