/*
 * Lets a signed-in user choose a day and a time slot for an activity, then creates a new
 * appointment or updates an existing one through BookingApi. onCreate reads the intent extras,
 * fills arrIntDay and starts a slot request. loadDateModels then builds dateModels from the start
 * and end ranges and fills the form for the new-booking or edit case. The date and time pickers
 * rewrite the shared selectedDayMillis, selectedWeekday, selectedDayIndex and selectedTimeSeconds
 * fields, and the join button turns them into Unix seconds for the request. openingHours must
 * already hold seven entries from parseOpeningHours before loadDateModels or either picker runs,
 * because all of them index it by weekday.
 */
package com.synera.cards.client

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.api.AppUtils
import app.api.DateTimeHelper
import app.api.ImageLoadTask
import app.api.LoadingDialogHelper
import app.api.SessionStore
import com.facebook.appevents.AppEventsLogger
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.coral.R
import com.google.i18n.phonenumbers.PhoneNumberUtil
import api.BookingApi
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class BookingManagingActivity : ToolAppActivity() {
    /**
     * Bookable days gathered from every range in loadDateModels; the picker rows, dateIndex,
     * selectedDayIndex and pickedDayIndex all index into it.
     */
    private lateinit var dateModels : ArrayList<DateTimeHelper.DateFields>
    private lateinit var mContext : Context
    internal lateinit var dialogLoading: LoadingDialogHelper
    private var openHour =0;
    private var openMinute = 0
    /**
     * Set in onResume and cleared in onDestroy, so at most one receiver is registered.
     */
    private var statusReceiver: BroadcastReceiver? = null
    /**
     * Chooses between the edit form with updateAppointment and the new-booking form with
     * createAppointment.
     */
    private var isEdit = false
    private var activityName = ""
    private var appointmentId = -1
    private var cardId = -1
    private var slotId = -1
    /**
     * Comma-separated Unix seconds, one per range, paired by position with endTimeList and
     * arrIntDay.
     */
    private var startTimeList = "-1"
    private var endTimeList = "-1"
    /**
     * Slot length in minutes; it is the step size in every slot loop and the length added to the
     * start sent to the server.
     */
    private var durationMinutes = -1
    private var dateIndex = 0
    /**
     * The picker's pending row, written on every scroll and copied into the selected fields only
     * when OK is tapped.
     */
    private var pickedDayIndex = 0
    private var pickedTimeIndex = 0
    private var phone: String = ""
    private var remark: String = ""
    private var imageUrl: String = ""
    /**
     * The appointment's start in Unix seconds; every use multiplies by 1000.
     */
    private var startTimeSeconds = -1L
    /**
     * One parsed entry per "::"-separated piece of the day extra, passed to getDatesBetween
     * together with its range.
     */
    private var arrIntDay: ArrayList<IntArray> = ArrayList()
    private var selectedWeekday = 0
    /**
     * Start of the booked slot in Unix seconds, computed only when the join button is tapped.
     */
    private var selectedUnixSec = -1L
    /**
     * The chosen day's getMillis value; the slot offset and, in the slot loops, the 7-hour shift
     * are added to it.
     */
    private var selectedDayMillis = -1L
    /**
     * Offset of the slot start from the day's start in seconds, e.g. 09:30 gives 9*3600 + 30*60 =
     * 34,200.
     */
    private var selectedTimeSeconds = -1L
    /**
     * Row of dateModels shown as the current day; it seeds the date picker and picks the day in
     * showTimePicker.
     */
    private var selectedDayIndex = -1
    /**
     * Seven entries from Sunday (index 0) to Saturday (index 6), each holding [openHour,
     * openMinute] and [closeHour, closeMinute].
     */
    private var openingHours:ArrayList<ArrayList<Array<Int>>> = ArrayList()
private fun onDateFieldClick(view: View) = showDatePicker()
    /**
     * Parses the start of the chosen "HH:mm - HH:mm" label back into seconds from the day's start,
     * shows the label and closes the dialog; the day itself stays unchanged.
     */
    private fun onTimeConfirm(arrDateSetPicker: Array<String>, pickerDateUnixMillisec: LongArray, mAlertDialog: AlertDialog, view: View) {
        findViewById<TextView>(R.id.tvTime).text = arrDateSetPicker[pickedTimeIndex]
        val arrTime = arrDateSetPicker[pickedTimeIndex].split(" - ")
        val startHour = arrTime[0].split(":")[0].toLong()
        val startMinute = arrTime[0].split(":")[1].toLong()
        // "09:30 - 10:00" gives 9*3600 + 30*60 = 34,200.
        selectedTimeSeconds = (startHour * 60 * 60) + (startMinute * 60)
        Log.d("TimeSelect", ((pickerDateUnixMillisec[0] / 1000) + selectedTimeSeconds).toString())
        mAlertDialog.dismiss()
    }

    /**
     * Validates the phone, converts the selected day and time into Unix seconds and sends a create
     * or update request whose outcome goes to BookingCreateCallback.
     */
    private fun onJoinClick(view: View) {
        val phoneUtil = PhoneNumberUtil.getInstance()
        val isPhoneValid = try {
            // The number is parsed with "TH" as its default region; a parse error lands in the
            // catch and counts as invalid.
            findViewById<EditText>(R.id.etPhone).text.isNotEmpty() && phoneUtil.isValidNumber(phoneUtil.parse(findViewById<EditText>(R.id.etPhone).text.toString(), "TH"))
        } catch (e: Exception) {
            false
        }
        if (!isPhoneValid) {
            findViewById<EditText>(R.id.etPhone).setHintTextColor(Color.RED)
            Toast.makeText(mContext, "Invalid phone number", Toast.LENGTH_SHORT).show()
        } else {
            // Disabled before the request, so another tap cannot send a second request while this
            // one is pending.
            findViewById<Button>(R.id.btDetailJoin).isEnabled = false
            // The device's UTC offset in milliseconds; UTC+07:00 gives 7*3,600,000 = 25,200,000.
            val zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()
            // The day millis plus selectedTimeSeconds in milliseconds go through DateTimeHelper's
            // toDateFields and getMillis; the device offset is then subtracted and the result
            // truncated to whole seconds.
            selectedUnixSec = (DateTimeHelper().toDateFields((selectedDayMillis + (selectedTimeSeconds * 1000))).getMillis() - zoneOffset ) / 1000
            dialogLoading.show()
            // Inside run the receiver is the BookingApi service; both branches send the same
            // fields, and the end is start + durationMinutes*60, e.g. a 30-minute slot adds 1,800
            // seconds.
            AppUtils.getRetrofit().create(BookingApi::class.java).run {
                if (!isEdit) {
                    createAppointment(
                        SessionStore.getToken(this@BookingManagingActivity),
                        SessionStore.getUuid(this@BookingManagingActivity),
                        cardId.toString(),
                        slotId.toString(),
                        findViewById<EditText>(R.id.etPhone).text.toString(),
                        findViewById<EditText>(R.id.etRemark).text.toString(),
                        selectedUnixSec.toString(),
                        (selectedUnixSec + (durationMinutes * 60)).toString(),
                        "1")
                } else {
                    // Same as createAppointment but carrying appointmentId, so the existing
                    // booking is changed instead of a new one being added.
                    updateAppointment(
                        SessionStore.getToken(this@BookingManagingActivity),
                        SessionStore.getUuid(this@BookingManagingActivity),
                        cardId.toString(),
                        slotId.toString(),
                        findViewById<EditText>(R.id.etPhone).text.toString(),
                        findViewById<EditText>(R.id.etRemark).text.toString(),
                        selectedUnixSec.toString(),
                        (selectedUnixSec + (durationMinutes * 60)).toString(),
                        "1",
                        appointmentId.toString())
                }
            }.enqueue(BookingCreateCallback(this))
        }
    }

    private fun onTimePicked(picker: NumberPicker, oldVal: Int, newVal: Int) { pickedTimeIndex = picker.value }

    /**
     * Rebuilds dateModels from scratch and fills the form for the current mode; an
     * IndexOutOfBoundsException, such as indexing an empty dateModels, shows the no-day alert, and
     * any other failure, such as a number that won't parse, shows the generic one.
     */
    @SuppressLint("SetTextI18n")
    internal fun loadDateModels() {
        try {
            dateModels = ArrayList()
            if(!isEdit) {
                showNewBookingState()
            } else showEditState()
        } catch (e: IndexOutOfBoundsException){
            AppUtils.showAlert("Not have day available", mContext, NoDayAvailableHandler(this))
        } catch (e: Exception){
            AppUtils.showAlert("Not available!!", mContext, BookingErrorHandler(this))
        }

    }
    /**
     * Fills the form for an existing appointment: it collects the bookable days, selects the one
     * holding the appointment and prefills time, phone and remark from the extras.
     */
    @SuppressLint("SimpleDateFormat")
    private fun showEditState() {
        var rangeIndex = 0
        // startTimeArr and arrIntDay are indexed with rangeIndex up to endTimeArr.size, so all three
        // need the same number of entries.
        val startTimeArr = startTimeList.split(",")
        val endTimeArr = endTimeList.split(",")
        // split always yields at least one piece, so the do-while below runs at least once.
        val indexLen = endTimeArr.size
        if(indexLen>0) {
            do {
                // Uses the later of the range start and now, so days already past drop out of the
                // range.
                var start = if (startTimeArr[rangeIndex].toLong() * 1000 > Date().time) startTimeArr[rangeIndex].toLong() * 1000 else Date().time
                val dayArr = Calendar.getInstance()
                val dayToday = dayArr.get(Calendar.DAY_OF_WEEK)

                // A range that ends before now contributes no days.
                if(start < (endTimeArr[rangeIndex].toLong()*1000)) {
                    val openHour = openingHours[dayToday - 1][0][0]
                    val openMinute = openingHours[dayToday - 1][0][1]
                    dateModels.addAll(
                        DateTimeHelper().getDatesBetween(
                            start, (endTimeArr[rangeIndex].toLong() * 1000), arrIntDay[rangeIndex]
                        )
                    )
                }
                rangeIndex++
            }while (rangeIndex < indexLen)
        }
        // Counts up to the first day whose millis equal the appointment's day; with no match it
        // stops at dateModels.size.
        dateIndex = 0
        for (item in dateModels) {
            // startTimeSeconds times 1000, less the remainder of 86,400,000, gives
            // the UTC midnight of the appointment day, e.g. 90,000,000 ms becomes 86,400,000.
            if (item.getMillis() == ((startTimeSeconds * 1000 ) - ((startTimeSeconds * 1000 )%86400000)) ) break
            dateIndex++
        }
        // If the appointment day is not among the bookable days, the first one is selected
        // instead.
        dateIndex = if(dateIndex == dateModels.size) 0 else dateIndex
        selectedDayIndex = dateIndex
        selectedDayMillis = dateModels[dateIndex].getMillis()
        selectedWeekday = dateModels[dateIndex].getDayOfWeek()
        val startTimeSelected = DateTimeHelper().toDateFields(startTimeSeconds * 1000)
        // Slot offset from the appointment start's hour and minute, e.g. 14:15 gives 14*3600 +
        // 15*60 = 51,300.
        selectedTimeSeconds = (startTimeSelected.minute.toLong() * 60) + (startTimeSelected.hour.toLong() * 60 * 60)
        openHour = openingHours[selectedWeekday][0][0]
        openMinute = openingHours[selectedWeekday][0][1]
        openHour = startTimeSelected.hour
        openMinute = startTimeSelected.minute
        ImageLoadTask(findViewById(R.id.imgActivity)).execute(imageUrl)
        findViewById<TextView>(R.id.tvActivityName).text = activityName
        // Shown in the device time zone as short day name, day of month, short month name and
        // four-digit year.
        findViewById<TextView>(R.id.tvDate).text = SimpleDateFormat("EEE d MMM yyyy").apply {
            timeZone = TimeZone.getDefault()
        }.format(Date(dateModels[dateIndex].getMillis()))
        // The time label comes from the stored start rather than from a slot loop, so a start that
        // is already past is still shown.
        findViewById<TextView>(R.id.tvTime).text = DateTimeHelper().formatTimeRange((startTimeSeconds * 1000), durationMinutes)
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<EditText>(R.id.etRemark).setText(remark)
        findViewById<EditText>(R.id.etPhone).hint = "Please input phone number"
        findViewById<Button>(R.id.btDetailJoin).text = "UPDATE"
    }

    /**
     * Fills the form for a new booking: it collects the bookable days, selects the first one and
     * proposes its first slot that has not yet started.
     */
    @SuppressLint("SimpleDateFormat")
    private fun showNewBookingState() {
        dialogLoading.show()
        var rangeIndex = 0
        val startTimeArr = startTimeList.split(",")
        val endTimeArr = endTimeList.split(",")
        val indexLen = endTimeArr.size
        if(indexLen>0) {
            do {
                // Same range collection as showEditState: each range is clamped to now and skipped
                // when it has already ended.
                var start = if (startTimeArr[rangeIndex].toLong() * 1000 > Date().time) startTimeArr[rangeIndex].toLong() * 1000 else Date().time
                val dayArr = Calendar.getInstance()
                val dayToday = dayArr.get(Calendar.DAY_OF_WEEK)
                if(start < (endTimeArr[rangeIndex].toLong()*1000))
                    dateModels.addAll(
                        DateTimeHelper().getDatesBetween(
                            start, (endTimeArr[rangeIndex].toLong() * 1000), arrIntDay[rangeIndex]
                        )
                    )
                rangeIndex++
            }while (rangeIndex < indexLen)
        }
        // dateIndex is still 0 here, so the first bookable day is chosen; an empty list throws
        // into loadDateModels' no-day alert.
        selectedDayMillis = dateModels[dateIndex].getMillis()
        selectedWeekday = dateModels[dateIndex].getDayOfWeek()
        selectedTimeSeconds = (openingHours[selectedWeekday][0][1].toLong() * 60) + (openingHours[selectedWeekday][0][0].toLong() * 60 * 60)
        openHour = openingHours[selectedWeekday][0][0]
        openMinute = openingHours[selectedWeekday][0][1]
        val openHourEnd = openingHours[selectedWeekday][1][0]
        val openMinuteEnd = openingHours[selectedWeekday][1][1]
        val time = System.currentTimeMillis()
        // Opening hours are in UTC+7; step through slots until the first one not in the past
        var date = selectedDayMillis + (openHour - 7)*60*60*1000 + (openMinute * 60 * 1000)
        // Closing time on the same 7-hour-shifted scale as date.
        val endDate = (selectedDayMillis + (openHourEnd - 7) * 60 * 60 * 1000) + (openMinuteEnd * 60 * 1000)
        selectedTimeSeconds = (openHour * 60 * 60) + (openMinute * 60).toLong()
        // With opening at 9:00, 30-minute slots and the current time at 9:40 on the chosen day,
        // the loop steps 9:00 to 9:30 to 10:00 and stops, leaving selectedTimeSeconds at 36,000.
        while (true) {
            if (date > endDate) {
                // -1 means every slot up to closing time has begun.
                date = -1
                break
            } else if (date >= time) {
                break
            } else {
                date += (durationMinutes * 60 * 1000)
                selectedTimeSeconds += (durationMinutes * 60).toLong()
            }
        }
        ImageLoadTask(findViewById(R.id.imgActivity)).execute(imageUrl)
        findViewById<TextView>(R.id.tvActivityName).text = activityName
        findViewById<TextView>(R.id.tvDate).text = SimpleDateFormat("EEE d MMM yyyy").apply {
            timeZone = TimeZone.getDefault()
        }.format(Date(dateModels[dateIndex].getMillis()))
        findViewById<TextView>(R.id.tvTime).text = DateTimeHelper().formatTimeRange(date, durationMinutes)
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<EditText>(R.id.etPhone).hint = "Please enter phone number"
        // Paired with the show() at the top of this method.
        dialogLoading.dismiss()
    }

    /**
     * Shows a dialog with one wheel row per entry of dateModels; nothing changes until OK, which
     * hands the row to onDateConfirm.
     */
    private fun showDatePicker() {
        val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_booking_date_picker, null)
        val builder = AlertDialog.Builder(this).setView(mDialogView)
        // run's receiver is the inflated dialog view, so the unqualified findViewById calls find
        // the dialog's widgets, not the activity's.
        mDialogView.run {
            setBackgroundColor(Color.TRANSPARENT)
            builder.setCancelable(false)
            findViewById<TextView>(R.id.mHeaderDayNo).text = "Day"
            findViewById<NumberPicker>(R.id.pickerDay).wrapSelectorWheel = false
            findViewById<NumberPicker>(R.id.pickerDay).minValue = 0
            // The rows run from 0 to dateModels.size - 1, matching the indices used by
            // onDateConfirm.
            findViewById<NumberPicker>(R.id.pickerDay).maxValue = dateModels.size -1
            findViewById<NumberPicker>(R.id.pickerDay).displayedValues = Array(dateModels.size) { i -> "${dateModels[i].getDayName()} ${dateModels[i].getDayOfMonth()} ${dateModels[i].getMonthName()} ${dateModels[i].getYear()}" }
            findViewById<NumberPicker>(R.id.pickerDay).value = selectedDayIndex
            // Resets the pending row, so tapping OK without scrolling keeps the current day.
            pickedDayIndex = selectedDayIndex
            val mAlertDialog = builder.create().also {
                it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.show()
                // The buttons are looked up after show(), which builds the dialog's content;
                // looked up earlier they could be missing, and the !! would throw.
                it.findViewById<Button>(R.id.btCancel)!!.setOnClickListener { _ -> it.dismiss() }
                it.findViewById<Button>(R.id.btOK)!!.setOnClickListener { view -> onDateConfirm(it, view) }
                findViewById<NumberPicker>(R.id.pickerDay).setOnValueChangedListener { picker, oldVal, newVal ->
                    onDatePicked(picker, oldVal, newVal)
                }
            }
        }
    }



    /**
     * Lists every slot of the selected day that fits before closing time and has not started, and
     * shows them on the same dialog layout; OK hands the chosen row to onTimeConfirm.
     */
    private fun showTimePicker() {
        val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_booking_date_picker, null)
        mDialogView.run {
            findViewById<TextView>(R.id.mHeaderDayNo).text = "Time"
            val arrDateSetPicker: ArrayList<String> = ArrayList(dateModels.size)
            // Opening and closing times in minutes since midnight, e.g. 09:00 is 540.
            var openTime = openingHours[selectedWeekday][0][0]*60 + openingHours[selectedWeekday][0][1]
            val closeTime = openingHours[selectedWeekday][1][0]*60 + openingHours[selectedWeekday][1][1]
            // Minutes elapsed in the picked day, shifted to UTC+7
            val nowTime = 420 + (System.currentTimeMillis() - dateModels[selectedDayIndex].getMillis()) / 60000
            // A one-element array holding the day's millis, passed to onTimeConfirm for its log
            // line.
            val pickerDateUnixMillisec = longArrayOf(dateModels[selectedDayIndex].getMillis())
            var index = 0
            // With opening at 540, closing at 630, 30-minute slots and nowTime 560: 540 is
            // skipped, 570 becomes row 0 "09:30 - 10:00", 600 becomes row 1, and 630 + 30 > 630
            // stops the loop.
            while (true) {
                if (openTime + durationMinutes <= closeTime) {
                    if (openTime < nowTime) {
                        openTime += durationMinutes
                        // continue skips index++, so index counts only the added labels and
                        // matches their positions in arrDateSetPicker.
                        continue
                    }
                    val slotLabel = "${"%02d".format(openTime / 60)}:${"%02d".format(openTime % 60)} - ${"%02d".format((openTime + durationMinutes) / 60)}:${"%02d".format((openTime + durationMinutes) % 60)}"
                    // Preselects the row whose label equals the time already shown in the
                    // activity's tvTime.
                    if(this@BookingManagingActivity.findViewById<TextView>(R.id.tvTime).text == slotLabel) pickedTimeIndex = index
                    arrDateSetPicker.add(slotLabel)
                    openTime += durationMinutes
                } else break
                index++
            }
            // A day whose last slot has begun lists none: there is no time to pick.
            if (arrDateSetPicker.isEmpty()) return@run
            val builder = AlertDialog.Builder(this@BookingManagingActivity).setView(mDialogView)
            mDialogView.setBackgroundColor(Color.TRANSPARENT)
            builder.setCancelable(false)
            findViewById<NumberPicker>(R.id.pickerDay).wrapSelectorWheel = false
            findViewById<NumberPicker>(R.id.pickerDay).minValue = 0
            findViewById<NumberPicker>(R.id.pickerDay).maxValue = arrDateSetPicker.size - 1
            findViewById<NumberPicker>(R.id.pickerDay).displayedValues = arrDateSetPicker.toTypedArray()
            // Set after min and max, so the value lands within the new range.
            findViewById<NumberPicker>(R.id.pickerDay).value = pickedTimeIndex
            val mAlertDialog = builder.create().also {
                it.window?.setBackgroundDrawable(
                    ColorDrawable(
                        Color.TRANSPARENT
                    )
                )
                it.show()
                it.findViewById<Button>(R.id.btCancel)!!.setOnClickListener { _ -> it.dismiss() }
                // The list is copied to an array when OK is tapped, once it is complete.
                it.findViewById<Button>(R.id.btOK)!!.setOnClickListener { view -> onTimeConfirm(arrDateSetPicker.toTypedArray(), pickerDateUnixMillisec, it, view) }
                findViewById<NumberPicker>(R.id.pickerDay).setOnValueChangedListener { picker, oldVal, newVal ->
                    onTimePicked(picker, oldVal, newVal)
                }
            }
        }
    }

    private fun onTimeFieldClick(view: View) = showTimePicker()

    /**
     * Commits the pending day row into the selected fields, shows the new date and resets the time
     * to the day's first slot that has not started, using the same loop as showNewBookingState.
     */
    private fun onDateConfirm(mAlertDialog: AlertDialog, view: View) {
        selectedDayMillis = dateModels[pickedDayIndex].getMillis()
        selectedWeekday = dateModels[pickedDayIndex].getDayOfWeek()
        selectedDayIndex = pickedDayIndex
        findViewById<TextView>(R.id.tvDate).text = SimpleDateFormat("EEE d MMM yyyy").apply {
            timeZone = TimeZone.getDefault()
        }.format(Date(selectedDayMillis))
        //Set default time after select date
        openHour = openingHours[selectedWeekday][0][0]
        openMinute = openingHours[selectedWeekday][0][1]
        val openHourEnd = openingHours[selectedWeekday][1][0]
        val openMinuteEnd = openingHours[selectedWeekday][1][1]
        val time = System.currentTimeMillis()
        var date = selectedDayMillis + (openHour - 7)*60*60*1000 + (openMinute * 60 * 1000)
        val endDate = (selectedDayMillis + (openHourEnd - 7)*60*60*1000) + (openMinuteEnd * 60 * 1000)
        selectedTimeSeconds = (openHour * 60 * 60) + (openMinute * 60).toLong()
        while (true) {
            if (date > endDate) {
                date = -1
                break
            } else if (date >= time) {
                break
            } else {
                date += (durationMinutes * 60 * 1000)
                selectedTimeSeconds += (durationMinutes * 60).toLong()
            }
        }
        // date is -1 when no slot on this day is left; that value is still passed to
        // formatTimeRange.
        findViewById<TextView>(R.id.tvTime).text = DateTimeHelper().formatTimeRange(date, durationMinutes)
        Log.d("TimeSelect", ((selectedDayMillis / 1000) + selectedTimeSeconds).toString())
        mAlertDialog.dismiss()
    }

    /**
     * Only records the pending row; the selected fields change in onDateConfirm.
     */
    private fun onDatePicked(picker: NumberPicker, oldVal: Int, newVal: Int) {
        pickedDayIndex = picker.value
    }

    private fun onDateArrowClick(view: View) {showDatePicker()}

    private fun onTimeArrowClick(view: View) {showTimePicker()}

    /**
     * Shows the text, opens BookingJoinStatusActivity with the status under the "status" extra and
     * closes this screen.
     */
    fun finishWithMessage(status: Int, toastText: String){
        Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show()
        startActivity(Intent(this, BookingJoinStatusActivity::class.java).apply { putExtra("status", status) })
        finish()
    }

    /**
     * Turns each day's pair of "HH:mm" strings into [[hour, minute], [hour, minute]] in
     * Sunday-to-Saturday order, e.g. "09:30" becomes [9, 30].
     */
    fun parseOpeningHours(open: BookingSlotResponse.OpeningHours) {
        val dayHours = arrayOfNulls<Array<String>>(7)
        dayHours[0] = open.getSUN()
        dayHours[1] = open.getMON()
        dayHours[2] = open.getTUE()
        dayHours[3] = open.getWED()
        dayHours[4] = open.getTHU()
        dayHours[5] = open.getFRI()
        dayHours[6] = open.getSAT()
        for (item in dayHours) {
            // item[0] is the opening time and item[1] the closing time; a string without a colon
            // or with a non-number throws.
            if (item != null) {
                val openTimeArr = item[0].split(":")
                val closeTimeArr = item[1].split(":")
                val time = arrayListOf(arrayOf(openTimeArr[0].toInt(), openTimeArr[1].toInt()))
                time.add(arrayOf(closeTimeArr[0].toInt(), closeTimeArr[1].toInt()))
                openingHours.add(time)
            } else {
                // A day without hours gets 08:00 to 18:00, so every weekday still has an entry.
                val time = arrayListOf(arrayOf(8, 0))
                time.add(arrayOf(18, 0))
                openingHours.add(time)
            }
        }
    }

    /**
     * Without a session token the screen closes at once; otherwise it reads the booking extras,
     * requests the booking slots and wires the date, time and join controls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_managing)
        mContext = this
        if (SessionStore.getToken(this) != null) {
            dialogLoading = LoadingDialogHelper(mContext)
            isEdit = intent.getBooleanExtra("ARG_STATUS_EDIT_APPOINTMENT", false)
            if (isEdit) {
                // In edit mode the stored start, phone and remark prefill the form later in
                // showEditState.
                startTimeSeconds = intent.getLongExtra("ARG_APPOINTMENT_START_TIME", -1L)
                intent.getLongExtra("ARG_APPOINTMENT_END_TIME", -1L)
                phone = intent.getStringExtra("ARG_PHONE") ?: ""
                remark = intent.getStringExtra("ARG_REMARK") ?: ""
            } else {
                // A new booking prefills the phone number from the "CustomerInformation"
                // preferences and starts on the first day.
                phone = getSharedPreferences("CustomerInformation", Context.MODE_PRIVATE).getString("tel", "")!!
                selectedDayIndex = 0
            }
            appointmentId = intent.getIntExtra("ARG_APPOINTMENT_ID", -1)
            activityName = intent.getStringExtra("ARG_ACTIVITY_NAME") ?: ""
            cardId = intent.getIntExtra("ARG_CARD_ID", -1)
            slotId = intent.getIntExtra("ARG_SLOT_ID", -1)
            durationMinutes = intent.getIntExtra("ARG_DURATION", -1)
            startTimeList = intent.getStringExtra("ARG_START_TIME") ?: ""
            endTimeList = intent.getStringExtra("ARG_END_TIME") ?: ""
            imageUrl =intent.getStringExtra("ARG_FULL_PATH_IMAGE") ?: ""
            // Split on "::", giving one entry for each range in the start and end lists.
            val arrDayRanges = (intent.getStringExtra("ARG_ARRAY_INT_DAY") ?: "").split("::")
            for (i in 0..(arrDayRanges.size-1)) {
                arrIntDay.add(DateTimeHelper().parseDays(arrDayRanges[i]))
            }
            dialogLoading.show()
            AppUtils.getRetrofit().create(BookingApi::class.java).run {
                // The slot response is handled by SlotLoadCallback; the empty string and "0" are
                // sent as given.
                getBookingSlots(SessionStore.getToken(this@BookingManagingActivity),
                    SessionStore.getUuid(this@BookingManagingActivity),
                    cardId.toString(), (""), "0",
                ).enqueue(SlotLoadCallback(this@BookingManagingActivity))
            }
            // The arrow icons open the same pickers as tapping the date and time fields.
            findViewById<TextView>(R.id.tvDate).setOnClickListener { onDateFieldClick(it) }
            findViewById<ImageView>(R.id.imgArrowDate).setOnClickListener { onDateArrowClick(it) }
            findViewById<TextView>(R.id.tvTime).setOnClickListener { onTimeFieldClick(it) }
            findViewById<ImageView>(R.id.imgArrowTime).setOnClickListener { onTimeArrowClick(it) }
            findViewById<Button>(R.id.btDetailJoin).setOnClickListener { onJoinClick(it)}
        } else {
            finish()
        }
    }

    /**
     * Shows the home button as an up arrow; onOptionsItemSelected handles its tap.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Unregisters the receiver left from the last onResume, so it is not leaked past this
     * activity.
     */
    override fun onDestroy() {
        val receiver = statusReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            statusReceiver = null
        }

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up closes this screen; the event is still passed on to super.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * On every resume, replaces the broadcast receiver that closes this screen.
     */
    override fun onResume() {
        super.onResume()
        AppEventsLogger.activateApp(this.application)
        // Matches the "close_booking_before_success" action; an intent must list no categories
        // other than this one to match.
        val filter = IntentFilter().apply {
            addAction("close_booking_before_success")
            addCategory(getString(R.string.account_authority))
        }

        // Drop the receiver from an earlier resume so only one stays registered
        statusReceiver?.let { unregisterReceiver(it) }
        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }

        registerReceiver(statusReceiver, filter)
    }
}
