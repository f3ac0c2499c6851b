/*
 * Shows one booked appointment and lets the user edit or cancel it while it is still waiting.
 * onCreate reads the appointment, card, slot, time and contact values from the launching intent
 * into fields, then requests the appointment from BookingApi and hands the reply to
 * BookingAppointmentCallback. The companion functions take the activity as a parameter:
 * populateAppointment fills the views from a loaded appointment, and launchManagingScreen opens
 * BookingManagingActivity with the stored fields plus slot times joined from a
 * BookingSlotResponse. While the screen is resumed, a receiver finishes it when the close
 * broadcast arrives.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import api.BookingApi
import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.coral.R
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.api.AppUtils
import app.api.DateTimeHelper
import app.api.ImageLoadTask
import app.api.LoadingDialogHelper
import app.api.SessionStore
import app.api.Urls
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class BookingAppointmentDetailActivity : ToolAppActivity() {

    /**
     * Each field keeps its default (-1 or an empty string) until onCreate copies the matching
     * intent extra, and missing string extras become empty strings through orEmpty.
     */
    private var activityName: String   = ""
    private var cardId: Int            = -1
    private var slotId: Int            = -1
    private var startTime: Long        = -1
    private var endTime: Long          = -1
    private var duration: Int          = -1
    private var phone: String          = ""
    private var remark: String         = ""
    private var fullPathImage: String  = ""
    /**
     * The single-letter code "W" here, together with activeStatus "A", decides whether the edit
     * and remove menu is shown and whether its items act.
     */
    private var appointmentStatus: String = ""
    private var appointmentId: Int     = -1
    private var activeStatus: String   = ""

    private var closeReceiver: BroadcastReceiver? = null
    internal lateinit var mContext: Context
    internal lateinit var dialogLoading: LoadingDialogHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_appointment_detail)
        mContext = this

        // Without a stored token nothing is loaded, and the screen closes at once.
        if(SessionStore.getToken(this) != null) {
            dialogLoading = LoadingDialogHelper(mContext)

            appointmentId = intent.getIntExtra("ARG_APPOINTMENT_ID", -1)
            activityName = intent.getStringExtra("ARG_ACTIVITY_NAME").orEmpty()
            cardId = intent.getIntExtra("ARG_CARD_ID", -1)
            slotId = intent.getIntExtra("ARG_SLOT_ID", -1)
            duration = intent.getIntExtra("ARG_DURATION", -1)
            startTime = intent.getLongExtra("ARG_START_TIME", -1)
            endTime = intent.getLongExtra("ARG_END_TIME",  -1)
            fullPathImage = intent.getStringExtra("ARG_FULL_PATH_IMAGE").orEmpty()
            intent.getIntArrayExtra("ARG_ARRAY_INT_DAY")
            phone = intent.getStringExtra("ARG_PHONE").orEmpty()
            remark = intent.getStringExtra("ARG_REMARK").orEmpty()
            activeStatus = intent.getStringExtra("ARG_STATUS_ACTIVE").orEmpty()
            appointmentStatus = intent.getStringExtra("ARG_APPOINTMENT_STATUS").orEmpty()
            // The loading dialog is shown before the request starts, so it stays visible while the
            // call runs in the background.
            dialogLoading.show()
            val logging = HttpLoggingInterceptor()
            // Requests and replies (the token, the contact) are logged only in a debuggable build.
            logging.setLevel(if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(logging)

            val retrofit = Retrofit.Builder()
                    .baseUrl(Urls.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build()

            val api = retrofit.create(BookingApi::class.java)
            val token = SessionStore.getToken(this)
            val uuid = SessionStore.getUuid(this)
            // These locals shadow the fields and carry the ids as text for the request, so a
            // missing extra goes out as "-1".
            val cardId = cardId.toString()
            val appointmentId = appointmentId.toString()
            if (token == null) {
                AppUtils.clearSession()
                AppUtils.sendBroadcast(this, "com.synera.cards.client.LOGOUT")
                finish()
            }
            // enqueue runs the call off the main thread, and BookingAppointmentCallback handles
            // the reply with this activity.
            api.getAppointment(token, uuid, cardId, appointmentId).enqueue(BookingAppointmentCallback(this))

        } else {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The menu is inflated only for a waiting appointment ("W") whose active status is "A"; in
        // every other case only the home arrow appears.
        if (appointmentStatus == "W" && activeStatus == "A") {
            menuInflater.inflate(R.menu.booking_appointment_detail_menu, menu)
        }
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
        // Edit and remove are acted on only while the appointment is waiting, matching the
        // condition that inflates the menu.
        if (appointmentStatus == "W") {

            when(item.getItemId()) {
                R.id.bookingTab_bt_edit -> {
                    dialogLoading.show()
                    val api = AppUtils.getRetrofit().create(BookingApi::class.java)
                    // Edit first fetches the card's booking slots; OpeningHourCallback receives
                    // them, and the dialog shown just above covers the wait.
                    api.getBookingSlots(SessionStore.getToken(this), SessionStore.getUuid(this), this.cardId.toString(), "", "0").enqueue(OpeningHourCallback(this))
                }
                R.id.bookingTab_bt_remove -> {
                    dialogLoading.show()
                    val api = AppUtils.getRetrofit().create(BookingApi::class.java)
                    api.removeAppointment(SessionStore.getToken(this), SessionStore.getUuid(this), this.cardId.toString(), this.appointmentId.toString()).enqueue(RemoveAppointmentCallback(this))
                }
            }

        }
        // The home arrow closes the screen whether or not the appointment is waiting.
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
        // A new receiver is built on each resume and finishes this screen when
        // "close_booking_before_success" arrives under the app's authority category, the action
        // BookingJoinStatusActivity broadcasts after a 200 status.
        closeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }
        registerReceiver(closeReceiver, filter)
    }

    companion object {

        fun populateAppointment(activity: BookingAppointmentDetailActivity, data: BookingAppointmentResponse.DataModel) {
            // The server's one-letter status picks the label and icon, for example "A" gives
            // "Approved" with the green check; any other code gives empty text and icon id -1.
            val (status, iconId) = when(data.status) {
                "W" -> "Wait" to R.drawable.ic_info_circle_orange
                "C" -> "Cancel" to R.drawable.ic_minus_circle_gray
                "A" -> "Approved" to R.drawable.ic_correct_circle_green
                "R" -> "Reject" to R.drawable.ic_minus_circle_red
                else -> "" to -1
            }
            ImageLoadTask(activity.findViewById<ImageView>(R.id.imgActivity)).execute(Urls.BASE_URL + data.image)
            activity.findViewById<TextView>(R.id.tvActivityName).setText(data.activity_name)
            activity.findViewById<TextView>(R.id.tvStatus).setText(status)
            activity.findViewById<ImageView>(R.id.imgvStatus).setImageResource(iconId)
            // start_time arrives in seconds and Date needs milliseconds, so a value of 1000
            // becomes 1,000,000.
            val milliSeconds = data.start_time * 1000L
            val dayFormatter = SimpleDateFormat("EEE d MMM yyyy")
            // The day is the one in the device's zone.
            dayFormatter.timeZone = TimeZone.getDefault()
            val date = Date(milliSeconds)
            val timeStr = dayFormatter.format(date)
            activity.findViewById<TextView>(R.id.tvDate).setText(timeStr)
            // The range uses the duration taken from the intent, not a value from the response.
            activity.findViewById<TextView>(R.id.tvTime).setText(DateTimeHelper().formatTimeRange(data.start_time * 1000L, activity.duration))
            activity.findViewById<TextView>(R.id.tvPhone).setText(data.contact)
            activity.findViewById<EditText>(R.id.etRemark).setText(data.remark)
            activity.findViewById<EditText>(R.id.etRemark).setEnabled(false)
        }

        fun launchManagingScreen(activity: BookingAppointmentDetailActivity, response: BookingSlotResponse) {

            val intent = Intent(activity, BookingManagingActivity::class.java)
            intent.putExtra("ARG_APPOINTMENT_ID", activity.appointmentId)
            intent.putExtra("ARG_ACTIVITY_NAME", activity.activityName)
            intent.putExtra("ARG_CARD_ID", activity.cardId)
            intent.putExtra("ARG_SLOT_ID", activity.slotId)
            intent.putExtra("ARG_APPOINTMENT_START_TIME", activity.startTime)
            intent.putExtra("ARG_APPOINTMENT_END_TIME", activity.endTime)
            intent.putExtra("ARG_DURATION", activity.duration)
            intent.putExtra("ARG_FULL_PATH_IMAGE", activity.fullPathImage)
            intent.putExtra("ARG_STATUS_EDIT_APPOINTMENT", true)
            intent.putExtra("ARG_PHONE", activity.phone)
            intent.putExtra("ARG_REMARK", activity.remark)
            // The first slot's times and weekdays are always taken, whatever its activity name, so
            // the response must hold at least one slot.
            var startTimes = response.data!![0].start_time
            var endTimes = response.data!![0].end_time
            var day = response.data!![0].weekdays

            // Join the times and weekdays of every slot belonging to the same activity
            for (i in 1 until response.data!!.size) {
                // From the second slot on, only slots whose activity_name equals this screen's
                // name are appended. For example, first-slot starts "09:00" plus a matching slot
                // at "14:00" give "09:00,14:00", and the weekdays of the two are joined with "::".
                if (activity.activityName == response.data!![i].activity_name) {
                    startTimes += "," + response.data!![i].start_time
                    endTimes += "," + response.data!![i].end_time
                    day += "::" + response.data!![i].weekdays
                }

            }
            // Under these keys the joined slot times are sent as strings, while the appointment's
            // own times travel separately under the ARG_APPOINTMENT_ keys.
            intent.putExtra("ARG_START_TIME", startTimes)
            intent.putExtra("ARG_END_TIME", endTimes)
            intent.putExtra("ARG_ARRAY_INT_DAY", day)
            activity.startActivity(intent)
        }
    }
}
