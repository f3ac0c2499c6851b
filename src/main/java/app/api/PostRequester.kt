/*
 * Sends one blocking POST with OkHttp and reports the outcome in a Bundle under "status",
 * "success" and "data". Each call builds a fresh client with 15-minute timeouts and full body
 * logging, and call.execute() holds the calling thread until a response arrives or a timeout fails
 * it.
 */
package app.api

import android.os.Bundle
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

open class PostRequester {
open fun postData(postUrl: String, jsonPayload: RequestBody): Bundle {
Log.d("mymy url", postUrl)
            var output = ""

val request: Request = Request.Builder().url(postUrl).method("POST", jsonPayload).build()

val logging = HttpLoggingInterceptor()
logging.level = HttpLoggingInterceptor.Level.BODY

val builder = OkHttpClient.Builder()
builder.connectTimeout(15, TimeUnit.MINUTES)
builder.writeTimeout(15, TimeUnit.MINUTES)
builder.readTimeout(15, TimeUnit.MINUTES)

builder.interceptors().add(logging)

val call = builder.build().newCall(request)

val result = Bundle()

try {
val response: okhttp3.Response = call.execute()
// "status" is set only when a response arrives; after a caught exception the Bundle has neither
// "status" nor "success".
result.putInt("status", response.code())
if (response.isSuccessful()) {
    // "data" carries the body text on success, the HTTP reason phrase on failure, and the
    // exception message when an exception is caught.
    output = response.body()!!.string()
    Log.d("mymy post rawdata", output)
    result.putString("data", output)
    result.putBoolean("success", true)
} else {
    result.putBoolean("success", false)
    result.putString("data", response.message())
}
} catch (e: IllegalStateException) {
e.printStackTrace()
result.putString("data", e.localizedMessage)
} catch (e: IOException) {
e.printStackTrace()
result.putString("data", e.localizedMessage)
}
        return result
}
}
