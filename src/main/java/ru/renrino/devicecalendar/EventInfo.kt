/*
 * Immutable event record whose dates and times stay strings; times and location may be null.
 */
package ru.renrino.devicecalendar

data class EventInfo(
    val uid: String,
    val calendarId: String,
    val title: String,
    val startDate: String,
    val startTime: String?,
    val endDate: String,
    val endTime: String?,
    val allDay: Boolean,
    val location: String?,
)
