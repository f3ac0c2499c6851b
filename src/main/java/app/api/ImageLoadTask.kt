/*
 * Downloads a bitmap from the first URL argument off the main thread, then sets it on the given
 * ImageView.
 */
package app.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import android.widget.ImageView
import java.net.URL

class ImageLoadTask(private val imageView: ImageView): AsyncTask<String, Void, Bitmap?>() {
override fun doInBackground( vararg params: String): Bitmap? {
    val url = params[0]
    try {
    return BitmapFactory.decodeStream(URL(url).openStream())
    } catch (e: Exception) {
        Log.e("Error", e.message ?: "")
        e.printStackTrace()
        return null
    }
}

override fun onPostExecute(result: Bitmap?) {
// A failed download leaves result null, which clears the view's image.
imageView.setImageBitmap(result)
}
}
