/*
 * Holds a task as plain data and adds a 64-bit FNV-1a content hash, rendered as hex.
 */
package ru.renrino.devicecalendar

/** Нативное представление задачи. */
data class DeviceTask(
    val uid: String,
    val title: String,
    val notes: String,
    val date: String, // YYYY-MM-DD
    val time: String?, // null — без времени
    val durationMinutes: Int,
    val done: Boolean,
    val alarm: Boolean,
) {
    /**
     * Контентный хеш задачи.
     */
    val contentHash: String
        get() {
            // The separator keeps adjacent fields from merging, and a null time hashes the same as
            // an empty one.
            val joined = listOf(
                title, notes, date, time ?: "", durationMinutes.toString(),
                if (done) "1" else "0", if (alarm) "1" else "0", "v1",
            ).joinToString("\u001F")
            val bytes = joined.toByteArray(Charsets.UTF_8)
            // FNV-1a 64 по UTF-8 байтам.
            var hash = 0xcbf29ce484222325UL.toLong()
            for (b in bytes) {
                // Masking with 0xFF stops negative bytes from sign-extending, so byte -1 becomes
                // 255.
                hash = hash xor (b.toLong() and 0xFF)
                hash *= 1099511628211L
            }
            return hash.toULong().toString(16)
        }
}
