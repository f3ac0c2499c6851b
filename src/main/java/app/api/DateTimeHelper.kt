/*
 * Converts epoch-millisecond instants into calendar fields, lists the days in a range that fall on
 * chosen weekdays, turns weekday codes into numbers, and formats time ranges. Every text or
 * numeric field comes from a new SimpleDateFormat made by createDateFormat, so names follow the
 * default locale and times follow the device's default zone. parseDays yields the Sunday-based 0–6
 * numbers that getDatesBetween compares with the weekday it computes from the instant, and each
 * matching day is then expanded by toDateFields. No state is kept between calls.
 */
package app.api

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

class DateTimeHelper {
/**
 * month, second and millisecond are plain constructor parameters, not properties, so they are
 * accepted but cannot be read back; the other values are exposed through getters or public vals.
 */
class DateFields(
private val year: Int,
private val monthName: String,
val monthAbbr: String,
month: Int,
private val dayName: String,
val dayAbbr: String,
private val dayOfMonth: Int,
val hour: Int,
val minute: Int,
second: Int,
millisecond: Int,
private val weekday: Int,
private val timeMillis: Long
) {
fun getYear() = year
fun getMonthName() = monthName
fun getDayName() = dayName
fun getDayOfMonth() = dayOfMonth
fun getDayOfWeek() = weekday
fun getMillis() = timeMillis
}

/**
 * Each numeric field is the formatter's text parsed with toInt, e.g. "MM" gives "03" and so 3. The
 * weekday is not taken from a formatter but computed arithmetically from the instant.
 */
fun toDateFields(unixMillis: Long) : DateFields
{
val millisecond = createDateFormat("S").format(Date(unixMillis)).toInt()
val second = createDateFormat("s").format(Date(unixMillis)).toInt()

val minute = createDateFormat("m").format(Date(unixMillis)).toInt()

val hour = createDateFormat("H").format(Date(unixMillis)).toInt()
val dayOfMonth = createDateFormat("d").format(Date(unixMillis)).toInt()
val dayName = createDateFormat("EEEE").format(Date(unixMillis))
val dayAbbr = createDateFormat("EEE").format(Date(unixMillis))
    val month = createDateFormat("MM").format(Date(unixMillis)).toInt()
val monthName = createDateFormat("MMMM").format(Date(unixMillis))
val monthAbbr = createDateFormat("MMM").format(Date(unixMillis))

    // Day 0 of the epoch was a Thursday (Sunday = 0)
    val weekday = ((unixMillis / (24 * 3_600 * 1_000) % 7 + 4) % 7).toInt()
    val year = createDateFormat("yyyy").format(Date(unixMillis)).toInt()
    
    return DateFields(
    year = year,
monthName = monthName,
monthAbbr = monthAbbr,
    month = month,
dayName = dayName,
dayAbbr = dayAbbr,
dayOfMonth = dayOfMonth,
hour = hour,
minute = minute,
second = second,
        millisecond = millisecond,

weekday = weekday,
    timeMillis = unixMillis
)
}

/**
 * msStart is first rounded down to a multiple of 86,400,000 ms. For example, msStart 90,000,000
 * starts at 86,400,000, which is day 1, so the weekday is (1 + 4) % 7 = 5, the code parseDays
 * gives for FRI.
 */
fun getDatesBetween(msStart: Long, msAfterEnd: Long, days: IntArray) : ArrayList<DateFields> {
val result = ArrayList<DateFields>()
var startMs = msStart - (msStart % (24 * 3_600 * 1_000))
// The end is exclusive, and an empty days gives an empty list.
while (startMs < msAfterEnd) {
        // Same formula as toDateFields: Sunday = 0, so day 0 gives 4.
        val weekday = ((startMs / (24 * 3_600 * 1_000) % 7 + 4) % 7).toInt()
// Membership is a linear search of days, so duplicate entries in days add no extra results.
if (weekday in days) {
result.add(toDateFields(startMs))
}
startMs += (24 * 3_600 * 1_000)
}
return result
}

/**
 * Matching is a case-sensitive substring test, and numbers come out in Sunday-to-Saturday order
 * whatever the input order, so "FRI,MON" gives [1, 5].
 */
fun parseDays(weekdays: String) : IntArray {
val result = ArrayList<Int>()
if (weekdays.contains("SUN")) {
result.add(0)
}
if (weekdays.contains("MON")) {
result.add(1)
}
if (weekdays.contains("TUE")) {
result.add(2)
}
if (weekdays.contains("WED")) {
result.add(3)
}
if (weekdays.contains("THU")) {
result.add(4)
}
if (weekdays.contains("FRI")) {
result.add(5)
}
if (weekdays.contains("SAT")) {
result.add(6)
}
return result.toIntArray()
}

/**
 * The zone is the device's default zone.
 */
fun createDateFormat(pattern: String) : SimpleDateFormat {
// A new formatter per call means no formatter instance is shared between callers.
val dt = SimpleDateFormat(pattern)
dt.timeZone = TimeZone.getDefault()
return dt
}

/**
 * "HH" counts hours 0–23, so midnight prints as 00. For example, 08:30 with 90 minutes gives
 * "08:30 - 10:00".
 */
fun formatTimeRange(start: Long, minutes: Int): String {
val from = createDateFormat("HH:mm").format(Date(start))
// The date is not printed, so a range past midnight wraps: 23:30 with 60 minutes gives "23:30 -
// 00:30".
val end = createDateFormat("HH:mm").format(Date(minutes * 60 * 1000 + start))
return "$from - $end"
}
}
