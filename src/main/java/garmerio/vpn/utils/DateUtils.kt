/*
 * Produces local-time values from the current clock: a month-day string and the epoch milliseconds
 * of 20:00 today or tomorrow, in the default time zone.
 */
package garmerio.vpn.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtils {


    fun formatMonthDay(): String {
        val formatTime = System.currentTimeMillis()
        // MMdd zero-pads both parts, e.g. March 5 gives "0305".
        val sdf = SimpleDateFormat("MMdd")
        return sdf.format(formatTime)
    }

    fun getTodayDeadlineMillis(): Long {
        val calendar = Calendar.getInstance()
        // After 20:00 this time is already past.
        calendar.set(Calendar.HOUR_OF_DAY, 20)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    fun getTomorrowDeadlineMillis(): Long {
        val startDate = Date(System.currentTimeMillis())
        val cStart = Calendar.getInstance()
        cStart.time = startDate
        val cStartDay = cStart.get(Calendar.DAY_OF_MONTH)
        val calendar = Calendar.getInstance()
        // A lenient Calendar rolls day 32 of a 31-day month into the next month's 1st.
        calendar.set(Calendar.DAY_OF_MONTH, cStartDay + 1)
        calendar.set(Calendar.HOUR_OF_DAY, 20)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

}
