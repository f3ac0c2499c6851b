/*
 * Shows one bookable slot and offers a join button that leads to BookingManagingActivity. onCreate
 * copies the slot, card, time and weekday extras into fields and fetches the slot from BookingApi,
 * and BookingDetailCallback receives the reply. bindSlot fills the image, name and description
 * from a loaded slot. onJoinClicked forwards the stored fields unchanged. Like the appointment
 * screen, this one registers a receiver on resume that finishes it on the close broadcast.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import api.BookingApi
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.coral.R
import app.api.AppUtils
import app.api.ImageLoadTask
import app.api.SessionStore
import app.api.Urls

class BookingDetailActivity : ToolAppActivity() {

    private var activityName: String = ""
    private var cardId: Int           = -1
    private var slotId: Int           = -1
    /**
     * The "-1" defaults are replaced in onCreate, and a missing extra leaves an empty string
     * instead.
     */
    private var startTime: String     = "-1"
    private var endTime: String       = "-1"
    private var duration: Int         = -1
    private var weekdays: String      = ""
    private var fullPathImage: String = ""

    private var closeReceiver: BroadcastReceiver? = null
    private lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_detail)
        mContext = this
        if (SessionStore.getToken(this) == null) {
            finish()
            return
        } else {
            activityName = intent.getStringExtra("ARG_ACTIVITY_NAME").orEmpty()
            // Missing int extras default to 0 here, unlike the -1 used by the appointment screen.
            cardId = intent.getIntExtra("ARG_CARD_ID", 0)
            slotId = intent.getIntExtra("ARG_SLOT_ID", 0)
            duration = intent.getIntExtra("ARG_DURATION", 0)
            startTime = intent.getStringExtra("ARG_START_TIME").orEmpty()
            endTime = intent.getStringExtra("ARG_END_TIME").orEmpty()
            fullPathImage = intent.getStringExtra("ARG_FULL_PATH_IMAGE").orEmpty()
            weekdays = intent.getStringExtra("ARG_ARRAY_INT_DAY").orEmpty()

            val api = AppUtils.getRetrofit().create(BookingApi::class.java)
            // The ids are sent as text. BookingDetailCallback is given this activity, and bindSlot
            // takes the slot it loads.
            api.fetchSlot(SessionStore.getToken(this), SessionStore.getUuid(this), cardId.toString(),  slotId.toString()).enqueue(BookingDetailCallback(this))

            var btJoin = findViewById<Button>(R.id.btDetailJoin)
            btJoin.setOnClickListener { v -> onJoinClicked(this, v) }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver)
            closeReceiver = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("close_booking_before_success")
        filter.addCategory(getString(R.string.account_authority))
        // This finishes the screen when BookingJoinStatusActivity broadcasts
        // "close_booking_before_success" after a 200 status.
        closeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }
        registerReceiver(closeReceiver, filter)
    }

    fun bindSlot(bookingSlotResponse: BookingSlotResponse.SlotOneResponse) {
        // The response's data must be non-null, or each !! here throws; the image path is appended
        // to the base URL.
        ImageLoadTask(findViewById<ImageView>(R.id.imgActivity)).execute(Urls.BASE_URL + bookingSlotResponse.data!!.image)
        findViewById<TextView>(R.id.tvSlotActivityName).setText(bookingSlotResponse.data!!.activity_name)
        findViewById<TextView>(R.id.tvSlotDetail).setText(bookingSlotResponse.data!!.description)
    }

    companion object {
        /**
         * The intent carries no appointment id and no ARG_STATUS_EDIT_APPOINTMENT flag, which
         * separates a new join from the edit launched by the appointment screen.
         */
        fun onJoinClicked(activity: BookingDetailActivity, v: View) {
            val intent = Intent(activity, BookingManagingActivity::class.java)
            intent.putExtra("ARG_ACTIVITY_NAME", activity.activityName)
            intent.putExtra("ARG_CARD_ID", activity.cardId)
            intent.putExtra("ARG_SLOT_ID", activity.slotId)
            intent.putExtra("ARG_START_TIME", activity.startTime)
            intent.putExtra("ARG_END_TIME", activity.endTime)
            intent.putExtra("ARG_DURATION", activity.duration)
            intent.putExtra("ARG_FULL_PATH_IMAGE", activity.fullPathImage)
            intent.putExtra("ARG_ARRAY_INT_DAY", activity.weekdays)
            activity.startActivity(intent)
        }
    }
}
