/*
 * Any button dismisses the dialog; with an order id the activity opens that order's history entry,
 * and with a null id it just finishes. The pressed button is not read.
 */
package listeners

import android.content.DialogInterface
import com.synera.cards.client.LinePayActivity

/** The payment of an order failed: shows that order in the order history, or closes the screen. */
class LinePayResultDialogListener(private val orderID: String?, private val activity: LinePayActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        if (orderID != null) {
            activity.openOrderHistory(orderID)
        } else {
            activity.finish()
        }
    }
}
