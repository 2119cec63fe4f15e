/*
 * Formats timestamps as Italian-locale strings: a capitalised long date, a 24-hour time, and day
 * labels reading Oggi or Ieri for today and yesterday.
 */
package app.fuel.ui.theme

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Formattazione date italiana. */
object FuelDate {
    private val locale = Locale.ITALY

    fun longToday(millis: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("EEEE d MMMM", locale).format(Date(millis))
            .capitalizedFirst()

    fun time(millis: Long): String = SimpleDateFormat("HH:mm", locale).format(Date(millis))

    /**
     * Both instants are cut to local midnight with one shared Calendar, so any two times within a
     * day compare equal.
     */
    fun relativeDayLabel(dayStartMillis: Long): String {
        val cal = Calendar.getInstance()
        val today = startOfDay(cal, System.currentTimeMillis())
        val day = startOfDay(cal, dayStartMillis)
        return when {
            day == today -> "Oggi"
            else -> {
                // If the day plus one lands on today's midnight, the day is yesterday;
                // Calendar.add rolls over month and year ends.
                cal.timeInMillis = day
                cal.add(Calendar.DAY_OF_YEAR, 1)
                if (cal.timeInMillis == today) "Ieri"
                else SimpleDateFormat("EEEE d MMM", locale).format(Date(dayStartMillis))
                    .capitalizedFirst()
            }
        }
    }

    private fun startOfDay(cal: Calendar, millis: Long): Long {
        cal.timeInMillis = millis
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Only the first character is uppercased, since Italian weekday names come out lowercase.
     */
    private fun String.capitalizedFirst(): String =
        if (isEmpty()) this else substring(0, 1).uppercase(locale) + substring(1)
}
