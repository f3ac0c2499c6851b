/*
 * Any button of the failure dialog dismisses it and then finishes the payment activity; which
 * button was pressed is ignored.
 */
package listeners

import android.content.DialogInterface
import com.synera.cards.client.LinePayActivity

/** The payment was not made: closes the LINE Pay screen. */
class LinePayFailDialogListener(private val activity: LinePayActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        activity.finish()
    }
}
