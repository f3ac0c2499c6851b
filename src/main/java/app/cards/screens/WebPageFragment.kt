/*
 * Shows the web page named by the "ARG_URL" argument in a WebView, with a progress bar over it.
 * onCreateView inflates the layout, configures the WebView and starts the load. It then attaches a
 * chrome client that feeds load progress to the bar, and a view client that shows the bar when a
 * page starts and hides it when the page finishes. On a load error, the view client swaps in a
 * bundled error page and shows a network message. reload() does nothing until onCreateView has
 * stored the WebView.
 */
package app.cards.screens

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.api.AppUtils
import com.synera.cards.coral.R

class WebPageFragment : BaseFragment() {

    companion object {
        const val DEFAULT_FLAG = 0
    }

    private var webView: WebView? = null
    lateinit var mUrl: String

    fun reload() {
        webView?.reload()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_web, container, false)
        val progressWebView = rootView.findViewById<ProgressBar>(R.id.ProgressBarWeb)!!
        webView = rootView.findViewById(R.id.webview)
        // A missing argument bundle or a missing key yields an empty string, which is still passed
        // to loadUrl.
        mUrl = arguments?.getString("ARG_URL", "") ?: ""
        webView?.let {
            val settings = it.settings
            // Remote debugging of web contents is turned on only when the app is built as
            // debuggable.
            if (0 != (it.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            settings.javaScriptEnabled = true
            settings.setAppCacheEnabled(false)
            it.loadUrl(mUrl)
            it.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    progressWebView.progress = newProgress
                    super.onProgressChanged(view, newProgress)
                }
            }
            it.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    progressWebView.visibility = View.GONE
                    super.onPageFinished(view, url)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    progressWebView.visibility = View.VISIBLE
                    super.onPageStarted(view, url, favicon)
                }

                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    // getString and the message need the fragment to be attached to an activity,
                    // so the error handling is skipped otherwise.
                    if (activity != null && isAdded) {
                        view?.stopLoading()
                        view?.loadUrl("file:///android_asset/error.html")
                        AppUtils.showMessage(getString(R.string.MSG_NETWORK_ERROR), activity)
                    }
                }
            }
        }
        return rootView
    }
}
