/*
 * Mutable upsert tally: counters start at zero, and failures collect as string pairs.
 */
package ru.renrino.devicecalendar

data class UpsertResult(
    var created: Int = 0,
    var updated: Int = 0,
    var unchanged: Int = 0,
    val failed: MutableList<Pair<String, String>> = mutableListOf(),
    var calendarId: String = "",
)
