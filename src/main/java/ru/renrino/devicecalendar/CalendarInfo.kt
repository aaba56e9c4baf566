package ru.renrino.devicecalendar

/** Календарь устройства. */
data class CalendarInfo(
    val id: String,
    val name: String,
    val color: String?,
    val writable: Boolean,
    val planner: Boolean,
    val source: String?,
)
