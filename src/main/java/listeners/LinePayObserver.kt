/*
 * Routes each value to the activity by index: a String at index 0 starts the payment, and other
 * values there are ignored; at index 1 any value, null included, is cast to Bundle and handed on.
 */
package listeners

import android.os.Bundle
import androidx.lifecycle.Observer
import com.synera.cards.client.LinePayActivity

/**
 * Watches one of the LINE Pay streams of the view model for LinePayActivity: index 0 the payment
 * URL of the reserved payment, index 1 the result of its confirmation.
 */
class LinePayObserver<T>(private val activity: LinePayActivity, private val index: Int) : Observer<T> {
    override fun onChanged(value: T) {
        when (index) {
            0 -> if (value is String) activity.startPayment(value)
            1 -> LinePayActivity.onLinePayResult(activity, value as Bundle?)
        }
    }
}
