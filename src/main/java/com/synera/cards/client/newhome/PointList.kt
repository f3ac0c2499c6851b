/*
 * Reads this card's menu configuration from the card content provider, picks the entry whose icon
 * is "point", and shows a web page for its uri, a point-history list, or both, depending on
 * whether a QR extra was passed. Every fragment is added under the tag "mytags". findTabFragment
 * resolves tab lookups by casting the fragment found under that tag, so refreshPointTab and the
 * broadcast handler act on whichever fragment is present. onResume registers a receiver for point
 * and logout broadcasts, and onDestroy releases it. createProgress shows a spinner that
 * dismisProgress closes after reloading the web page.
 */
package com.synera.cards.client.newhome

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.api.AppUtils
import app.cards.adapters.CardTabPagerAdapter
import app.cards.screens.PointHistoryFragment
import app.cards.screens.WebPageFragment
import com.facebook.appevents.AppEventsLogger
import com.synera.cards.client.CardHomeActivity
import com.synera.cards.client.WelcomeActivity
import com.synera.cards.client.providers.CardProvider
import com.synera.cards.coral.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class PointList : CardHomeActivity() {
    /**
     * Kept so that each onResume can unregister the previous receiver and onDestroy can release
     * the last one.
     */
    var receiver: BroadcastReceiver? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Set only when initContent creates a web page fragment; dismisProgress reloads it.
     */
    private var pointFragment: WebPageFragment? = null
    protected override fun initContent() {
        Log.d("mymy", "cardhomenew")
        // If a fragment already exists under "mytags", the whole build below is skipped, so
        // fragments are not added a second time.
        val historyFragment = supportFragmentManager.findFragmentByTag("mytags")
        var hiddenTrans: FragmentTransaction? = null
        var mainTrans: FragmentTransaction? = null
        var url: String? = null
        // Only the menu_config column is read, for rows whose card_id matches cardId through LIKE;
        // the sort-order argument also carries the limit of one row.
        val cursor = contentResolver.query(
            CardProvider.cardsUri,
            arrayOf("menu_config"),
            "card_id LIKE ?",
            arrayOf<String>(cardId),
            "card_id asc limit 1"
        )
        if (cursor != null) {
            if (cursor.moveToNext()) {
                val data = cursor.getString(0)
                // A null or empty configuration leaves url null, which later selects the history
                // fragment.
                if (data != null && !data.isEmpty()) {
                    try {
                        val stores = JSONArray(data)
                        // url takes each entry's uri but keeps it only when the icon is "point";
                        // otherwise it is reset to null. For example, [{icon "stamp", uri "a"},
                        // {icon "point", uri "b"}] ends with url "b". If no entry matches, url is
                        // null.
                        for (i in 0 until stores.length()) {
                            val store = stores.getJSONObject(i)
                            // A missing name, icon or uri key throws JSONException, which ends the
                            // loop; url is still null at that point, because every earlier entry
                            // reset it.
                            store.getString("name")
                            val icon = store.getString("icon")
                            url = store.getString("uri")
                            // Exact, case-sensitive match.
                            if (icon.contentEquals("point")) break
                            url = null
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            cursor.close()
        }
        // Built even when url is null; only the web page fragments below receive it.
        val argsPoint = Bundle().apply { putString("ARG_URL", url) }
        if (historyFragment == null) {
            val useQr = intent.getStringExtra("arg_use_qr")
            // The action bar title is replaced only when the custom_name extra is present and not
            // empty.
            if (intent.getStringExtra("custom_name") != null && intent.getStringExtra("custom_name") != "") supportActionBar!!.title =
                intent.getStringExtra("custom_name")
            // With useQr and a point url, the history fragment goes into the hidden container and
            // the web page into the main one. Both carry the "mytags" tag.
            if (!useQr.isNullOrEmpty()) {
                if (!url.isNullOrEmpty()) {
                    hiddenTrans = supportFragmentManager.beginTransaction()
                        .add(
                            R.id.container_hide,
                            PointHistoryFragment.newInstance(
                                cardId,
                                useQr
                            ), "mytags"

                        )
                    val webFragment = WebPageFragment()
                    webFragment.arguments = argsPoint
                    pointFragment = webFragment
                    mainTrans = supportFragmentManager.beginTransaction()
                        .add(R.id.container, webFragment, "mytags")
                } else {
                    // QR extra but no point url: the history fragment alone goes in the main
                    // container.
                    mainTrans = supportFragmentManager.beginTransaction()
                        .add(
                            R.id.container,
                            PointHistoryFragment.newInstance(
                                cardId,
                                useQr
                            ), "mytags"
                        )
                }
            } else if (!url.isNullOrEmpty()) {
                // No QR extra but a point url: only the web page is shown.
                val webFragment = WebPageFragment()
                webFragment.arguments = argsPoint
                pointFragment = webFragment
                mainTrans = supportFragmentManager.beginTransaction()
                    .add(R.id.container, webFragment, "mytags")
            } else {
                // Neither extra nor url: history is shown with a null useQr.
                mainTrans = supportFragmentManager.beginTransaction()
                    .add(
                        R.id.container,
                        PointHistoryFragment.newInstance(
                            cardId,
                            useQr
                        ), "mytags"
                    )
            }
            // Commits are skipped once the fragment manager is destroyed, because committing then
            // throws. The hidden transaction is committed before the main one.
            if (!supportFragmentManager.isDestroyed) {
                if (hiddenTrans != null) hiddenTrans.commit()
                if (mainTrans != null) mainTrans.commit()
            }
            // The pager adapter is created only on this first build.
            pagerAdapter = CardTabPagerAdapter(supportFragmentManager)
        }
    }

    /**
     * Every position reports tab type 0.
     */
    override fun getTabType(position: Int): Int {
        return 0
    }

    /**
     * The id is ignored. No fragment under the tag, or one of another type, yields null.
     */
    protected override fun <T : Fragment> findTabFragment(id: Int, clazz: Class<T>): T? {
        try {
            return clazz.cast(supportFragmentManager.findFragmentByTag("mytags"))
        } catch (e: ClassCastException) {
            return null
        }
    }

    /**
     * Each call creates a new spinner that cannot be cancelled. Any exception while building or
     * showing it is ignored, and the field may then hold a dialog that never appeared.
     */
    override fun createProgress() {
        try {
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage(getString(R.string.MSG_WAITING))
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        } catch (ex: Exception) {
        }
    }

    override fun dismisProgress() {
        // The web page is reloaded before the spinner closes. Errors from dismiss are swallowed,
        // and only IllegalArgumentException is printed.
        if (pointFragment != null) pointFragment!!.reload()
        if (progressDialog != null) {
            try {
                progressDialog!!.dismiss()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (ex: Exception) {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the value is in place while the base class creates the
        // screen.
        enableExtras = false
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onDestroy() {
        CardHomeActivity.clearCardId(null)
        val receiver = this.receiver
        if (receiver != null) {
            // Clearing the field keeps a later call from unregistering the same receiver twice.
            unregisterReceiver(receiver)
            this.receiver = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reports app activation to the Facebook SDK on every resume.
        AppEventsLogger.activateApp(application)

        supportInvalidateOptionsMenu()
        val localIntentFilter = IntentFilter()
        localIntentFilter.addAction("updatepoint")
        localIntentFilter.addAction("dismiss_point")
        localIntentFilter.addAction("confirm_point")
        localIntentFilter.addAction(logoutAction)
        // An intent's categories must all appear in the filter, so broadcasts carrying this
        // category still match.
        localIntentFilter.addCategory(getString(R.string.account_authority))
        // Captured so the anonymous receiver can start and finish this activity.
        val thisActivity = this
        // The receiver of the previous resume is released before a new one is registered.
        receiver?.let { unregisterReceiver(it) }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action!!
                // Logout opens the welcome screen, clears the session and closes this screen.
                if (action.contentEquals(logoutAction)) {
                    thisActivity.startActivity(Intent(thisActivity, WelcomeActivity::class.java))
                    AppUtils.clearSession()
                    thisActivity.finish()
                } else {
                    if (action.contentEquals("updatepoint")) {
                        refreshPointTab()
                    } else if (action.contentEquals("confirm_point")) {
                        // Closes the screen with the slide animation pair.
                        finish()
                        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right)
                    } else if (action.contentEquals("dismiss_point")) {
                        // Passes the broadcast's msg extra to the history fragment; nothing
                        // happens when the tagged fragment is not a history fragment.
                        findTabFragment(0, PointHistoryFragment::class.java)?.dismissUsePointDialog(intent.getStringExtra("msg"))
                    }
                }
            }
        }
        // Not exported, so broadcasts from other apps are not delivered to this receiver.
        registerReceiver(receiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * The requested layout is ignored; this screen always uses activity_ccouponlist.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activity_ccouponlist)
    }

    /**
     * Both lookups read the same tag, so at most one of the two casts succeeds and only that
     * fragment reloads.
     */
    protected override fun refreshPointTab() {
        val historyFragment = findTabFragment(
            0,
            PointHistoryFragment::class.java
        )
        if (historyFragment != null) historyFragment.reloadHistory()
        val pointFragment = findTabFragment(
            0,
            WebPageFragment::class.java
        )
        if (pointFragment != null) pointFragment.reload()
    }
}
