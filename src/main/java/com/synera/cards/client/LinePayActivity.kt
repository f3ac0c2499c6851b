/*
 * Runs a LINE Pay payment for one order. onCreate reads the order id and observes two LiveData
 * values of OrderNGViewmodel, then places the order. startPayment checks the installed LINE app's
 * version and either opens the payment URI or offers an install dialog. openUri launches with one
 * request code, so onActivityResult sees both the sandbox and external results. onLinePayResult
 * reads a result bundle and either opens the order history or shows an error dialog, then resets
 * the authorization.
 */
package com.synera.cards.client

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import app.api.AppUtils
import com.synera.cards.client.models.OrderNGViewmodel
import com.synera.cards.coral.R
import listeners.LinePayObserver
import listeners.LinePayFailDialogListener
import listeners.LinePayResultDialogListener

class LinePayActivity : BaseAppActivity() {

    private var orderId = ""
    /**
     * The view model comes from OrderNGViewmodel.instance rather than being created per activity.
     */
    private var viewModel = OrderNGViewmodel.instance
    /**
     * Compared against the installed versionCode. For example, 229 leads to the install dialog,
     * while 230 or higher opens the payment URL.
     */
    private val minLineVersion = 230
    /**
     * Both launches in openUri use this code, and onActivityResult only handles results that carry
     * it.
     */
    private val requestCode = 3123

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The progress overlay is hidden for every result, including other request codes.
        findViewById<ConstraintLayout>(R.id.progress).visibility = View.GONE
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful result without a "url" extra does nothing further and shows no
                // dialog.
                data?.getStringExtra("url")?.let {
                    Log.d("mymy url:", it)
                    viewModel.checkLinePayResult(this, it)
                }
            } else {
                // Any result other than RESULT_OK, including the user backing out, shows the
                // failure dialog.
                val listener = LinePayFailDialogListener(activity = this)
                AppUtils.showMessageDialog("not success", this, listener)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_pay)
        // A missing extra gives an empty order id, which is still passed to placeOrderLine.
        orderId = intent.getStringExtra("ARG_ORDERID") ?: ""
        // Both observers are registered before the order is placed, with this activity as
        // lifecycle owner. The two differ only in their second argument.
        viewModel.getLineResponse().observe(this, LinePayObserver(this, 0))
        viewModel.getResultAuthorize().observe(this, LinePayObserver(this, 1))
        viewModel.placeOrderLine(this, viewModel.getAddress(), orderId)
    }

    fun showInstallDialog() {
        // Because the dialog is not cancelable, only its two buttons close it.
        AlertDialog.Builder(this).setTitle("LINE Pay").setMessage(getString(R.string.linepay_confirm))
            .setCancelable(false).setPositiveButton(
                getString(R.string.linepay_install), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // A market URI does not start with "http", so openUri opens it with
                        // ACTION_VIEW and its result comes back through onActivityResult.
                        openUri("market://details?id=jp.naver.line.android")
                    }

                }).setNegativeButton(getString(R.string.linepay_cancel), CancelDialogListener()).show()
    }

    fun openUri(uriString: String) {
        // The prefix check also matches "https", so every web URL goes to the sandbox screen under
        // the key "extra.url".
        if (uriString.startsWith("http")) {
            val intent = Intent(this, com.synera.cards.client.LineSandboxActivity::class.java)
            intent.putExtra("extra.url", uriString)
            startActivityForResult(intent, requestCode)
        } else {
            val uri = Uri.parse(uriString)
            val lineIntent = Intent(Intent.ACTION_VIEW, uri)
            startActivityForResult(lineIntent, requestCode, null)

        }
    }

    fun startPayment(paymentUrl: String){

        try {
            // getPackageInfo throws NameNotFoundException when LINE is not installed, and the
            // catch below treats that the same as an old version.
            val pinfo = packageManager.getPackageInfo("jp.naver.line.android", 0)
            if (minLineVersion <= pinfo.versionCode) {
                openUri(paymentUrl)
            } else { // Line is too old
                showInstallDialog()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            showInstallDialog()
        }
    }

    fun openOrderHistory(orderid: String) {

        val historyIntent = Intent(this, com.synera.cards.client.OrderHistoryActivity::class.java)
        val bundle = Bundle()
        // The card id, order id and dialog flag travel to OrderHistoryActivity in one bundle. The
        // cart is updated before that screen starts.
        bundle.putString("arg_cardid", viewModel.getCardID())
        bundle.putString("arg_orderid", orderid)
        bundle.putBoolean("arg_showdialog", true)
        viewModel.updateCart()
        historyIntent.putExtras(bundle)
        startActivity(historyIntent)
        // RESULT_OK is set before finishing, so the caller of this screen sees success.
        setResult(Activity.RESULT_OK)
        finish()

    }

    companion object {
        const val defaultCode = 0x00
        /**
         * A null bundle does nothing, not even the reset. A missing "status" reads as false and
         * takes the error branch.
         */
        fun onLinePayResult(activity: LinePayActivity, bundle: Bundle?) {
            bundle?.also {
                val url = it.getString("url")
                val status = it.getBoolean("status")
                val lpUrl = Uri.parse(url)
                val orderID = lpUrl.getQueryParameter("order_id")
                if (status) {
                    // On success without an order_id query parameter, nothing is opened, but the
                    // authorization is still reset below.
                    orderID?.let { string ->
                        activity.openOrderHistory(string)
                    }
                } else {
                    // The order id may be null here when the URL carried none.
                    val listener = LinePayResultDialogListener(orderID = orderID, activity = activity)
                    AppUtils.showMessageDialog(activity.getString(R.string.msg_payment_error), activity, listener)
                }
                // The authorization is reset after either branch.
                activity.viewModel.resetAuthorize()
            }
        }
    }

    /**
     * Only dismisses the dialog, with no further action on cancel.
     */
    class CancelDialogListener internal constructor() : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

    }
}
