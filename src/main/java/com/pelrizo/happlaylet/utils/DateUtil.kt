package com.pelrizo.happlaylet.utils

import java.util.Calendar

object DateUtil {
    /**
     * Whether [millis] falls on today's date in the device's time zone.
     */
    fun isToday(millis: Long): Boolean {
        val day = Calendar.getInstance().apply { timeInMillis = millis }
        val today = Calendar.getInstance()
        // Both year and day-of-year must match, since the same day number in another year is a
        // different date.
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    }
}
