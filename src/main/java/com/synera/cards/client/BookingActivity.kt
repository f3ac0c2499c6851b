/*
 * Shows a card's booking appointments in a list, fetched from a booking API for the card id that
 * arrives in the launching intent. onCreate reads the extras and finishes at once when no card id
 * came. Otherwise it wires the tab listener and the add button and starts the first fetch. Each
 * fetch shows a loading dialog and enqueues an asynchronous call; a reply with data rebuilds the
 * RecyclerView through showAppointments. The companion's setTabType stores the tab that onResume
 * and onBackPressed reload.
 */
package com.synera.cards.client

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.AppUtils
import app.api.LoadingDialogHelper
import app.api.SessionStore
import api.BookingApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.cards.adapters.AppointmentAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.coral.R

class BookingActivity : ToolAppActivity() {
    private var cardId: String = ""
    private var customName: String = ""
    /**
     * Defaults to "A", the same tab that the first load in onCreate requests, so a resume before
     * any tab change reloads that tab.
     */
    private var tabType: String = "A"
    /**
     * Assigned only in the branch that has a card id; calling loadAppointments before that
     * assignment would throw for an uninitialized lateinit property.
     */
    private lateinit var dialogLoading: LoadingDialogHelper
    private lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking)
        //set Title custom
        cardId = intent.getStringExtra("card_id") ?: ""
        customName = intent.getStringExtra("custom_name") ?: ""
        // An empty custom name falls back to the string resource title.
        if (customName.isEmpty()) {
            supportActionBar!!.title = getString(R.string.tab_booking)
        } else {
            supportActionBar!!.title = customName
        }
        mContext = this@BookingActivity
        if (cardId.isEmpty()) {
            finish()
        } else {
            dialogLoading = LoadingDialogHelper(mContext)
            findViewById<TabLayout>(R.id.bookingTab).addOnTabSelectedListener(
                BookingTabListener(this)
            )
            findViewById<FloatingActionButton>(R.id.btAddActivity).setOnClickListener { view ->
                openBookingSlot(this, view)
            }
            // First load uses an empty start date and tab "A"; onResume then runs after onCreate
            // and sends a second request for the same tab.
            loadAppointments("", "A")
        }
    }

    /**
     * The dialog is shown before the request and both callbacks hide it, so every show is paired
     * with a hide whatever the outcome.
     */
    private fun loadAppointments(startDate: String, tab: String) {
        dialogLoading.show()
        val route = AppUtils.getRetrofit().create(BookingApi::class.java)
        val call = route.getAppointments(
            SessionStore.getToken(this),
            SessionStore.getUuid(this),
            cardId,
            startDate,
            tab,
            "0"
        )
        call.enqueue(object : Callback<BookingAppointmentResponse?> {
            override fun onResponse(call: Call<BookingAppointmentResponse?>, response: Response<BookingAppointmentResponse?>) {
                val model = response.body()
                if (model?.data != null) showAppointments(this@BookingActivity, model, tab)
                // The dialog is hidden only after the rows are bound. On failure, or a reply
                // without data (an error status, an expired session), the current list stays as
                // it was.
                dialogLoading.hide()
            }

            override fun onFailure(call: Call<BookingAppointmentResponse?>, t: Throwable) {
                // The failure is only logged; the user sees no message and the list keeps its
                // earlier rows.
                Log.e("error", t.toString())
                dialogLoading.hide()
            }
        })
    }

    override fun onBackPressed() {
        loadAppointments("", tabType)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Finishes on the up arrow but still lets the superclass handle the item.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Refetches the stored tab, so returning from BookingSlotActivity shows a fresh list.
        loadAppointments("", tabType)
    }

    companion object {
        fun openBookingSlot(activity: BookingActivity, view: View) {
            val intent = Intent(activity, BookingSlotActivity::class.java)
            intent.putExtra("ARG_CARD_ID", activity.cardId)
            activity.startActivity(intent)
        }

        /**
         * Companion members can reach the activity's private members, which lets outside code such
         * as the tab listener trigger loads and change tabType.
         */
        fun reloadAppointments(activity: BookingActivity, startDate: String, tab: String) {
            activity.loadAppointments(startDate, tab)
        }

        fun setTabType(activity: BookingActivity, tabType: String) {
            activity.tabType = tabType
        }

        /**
         * Rebuilds both the layout manager and the adapter on every call instead of updating the
         * existing adapter.
         */
        fun showAppointments(
            activity: BookingActivity,
            model: BookingAppointmentResponse,
            tab: String
        ) {
            val rcView = activity.findViewById<RecyclerView>(R.id.rv_appointment)
            rcView.layoutManager = LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
            )
            val list = ArrayList<AppointmentAdapter.AppointmentItem>()
            // With 3 items the warning is hidden and 3 rows are bound; with 0 the warning shows
            // and an empty adapter clears the old rows.
            if (model.data!!.size > 0) {
                activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.GONE
                for (item in model.data!!) {
                    // Each row carries the card id and the tab it was loaded for.
                    list.add(AppointmentAdapter.AppointmentItem(activity, item, activity.cardId, tab))
                }
            } else {
                activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.VISIBLE
            }
            rcView.adapter = AppointmentAdapter(list)
        }
    }
}
