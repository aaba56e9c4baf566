/*
 * Keeps planner tasks as events in one local calendar on the device and reads the user's other
 * calendars through the Android CalendarContract provider. plannerCalendarId finds or creates that
 * calendar, and upsert, remove and listTaskUids then work only inside it. Events are matched to
 * tasks by the task uid stored in _SYNC_ID, and SYNC_DATA1 holds a content hash that shows whether
 * an event has changed. fetchEvents reads instances from the other calendars and leaves out
 * anything this class wrote. Days are passed around as yyyy-MM-dd strings, with all-day events in
 * UTC and timed events in the device's default zone.
 */
package ru.renrino.devicecalendar

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CalendarRepository(private val context: Context) {
    /**
     * The getter reads context.contentResolver again on every access instead of caching it.
     */
    private val resolver: ContentResolver get() = context.contentResolver

    /**
     * Sync-adapter URIs allow creating calendars and writing sync columns such as _SYNC_ID and
     * SYNC_DATA1 for the planner's local account.
     */
    private fun asSyncAdapter(uri: Uri): Uri =
        uri.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()

    /**
     * Returns every calendar the provider exposes, ordered by id. A calendar counts as writable
     * when its access level is at least contributor.
     */
    fun listCalendars(): List<CalendarInfo> {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.NAME
        )
        val result = mutableListOf<CalendarInfo>()
        resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, "${CalendarContract.Calendars._ID} ASC")?.use { cursor ->
            while (cursor.moveToNext()) {
                // Either the exact account, type and name triple or only the display title marks
                // the planner calendar. A user calendar with the same title therefore also counts
                // and is excluded from fetchEvents.
                val isPlanner = (
                    cursor.getString(5) == CalendarContract.ACCOUNT_TYPE_LOCAL &&
                        cursor.getString(4) == ACCOUNT_NAME &&
                        cursor.getString(6) == CALENDAR_NAME
                    ) || cursor.getString(1) == CALENDAR_TITLE
                // The color drops its alpha byte, so COLOR (0xff6366f1) masked with 0xffffff is
                // formatted as "#6366f1".
                result += CalendarInfo(
                    cursor.getLong(0).toString(),
                    cursor.getString(1).orEmpty(),
                    if (cursor.isNull(2)) null else "#%06x".format(Locale.ROOT, cursor.getInt(2) and 0xffffff),
                    cursor.getInt(3) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                    isPlanner,
                    cursor.getString(4)
                )
            }
        }
        return result
    }

    /**
     * Returns the id of the first matching calendar. When none exists, it returns null if create
     * is false; otherwise it inserts the calendar and throws DeviceCalendarException if the
     * provider returns no URI.
     */
    fun plannerCalendarId(create: Boolean): Long? {
        val selection = "${CalendarContract.Calendars.ACCOUNT_TYPE}=? AND ${CalendarContract.Calendars.ACCOUNT_NAME}=? AND ${CalendarContract.Calendars.NAME}=?"
        val selectionArgs = arrayOf(CalendarContract.ACCOUNT_TYPE_LOCAL, ACCOUNT_NAME, CALENDAR_NAME)
        resolver.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID), selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
        }
        if (!create) return null
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, CALENDAR_NAME)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_TITLE)
            put(CalendarContract.Calendars.CALENDAR_COLOR, COLOR)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
            // setAlarm inserts METHOD_ALERT, so it must stay in this list.
            put(CalendarContract.Calendars.ALLOWED_REMINDERS, "${CalendarContract.Reminders.METHOD_DEFAULT},${CalendarContract.Reminders.METHOD_ALERT}")
        }
        return resolver.insert(asSyncAdapter(CalendarContract.Calendars.CONTENT_URI), values)?.let { ContentUris.parseId(it) }
            ?: throw DeviceCalendarException("calendar_create", "Не удалось создать календарь «$CALENDAR_TITLE»")
    }

    /**
     * Both days are inclusive. It throws on a malformed day and returns the matching events plus a
     * flag that is true when more than limit events matched. With limit 0, any match gives an
     * empty list and true.
     */
    fun fetchEvents(from: String, to: String, calendarIds: List<String>?, limit: Int): Pair<List<EventInfo>, Boolean> {
        val fromMs = parseDay(from) ?: throw DeviceCalendarException("bad_request", "Неверная дата: $from")
        val toMs = parseDay(to) ?: throw DeviceCalendarException("bad_request", "Неверная дата: $to")
        // A reversed range yields an empty result instead of an error.
        if (toMs < fromMs) return Pair(emptyList(), false)
        // Query a wider window so that events across time zone boundaries are not lost; results are filtered by day below.
        val range = CalendarContract.Instances.CONTENT_URI.buildUpon().apply {
            ContentUris.appendId(this, fromMs - DAY_MS)
            ContentUris.appendId(this, toMs + 2 * DAY_MS)
        }.build()
        val selection = StringBuilder("(${CalendarContract.Instances.STATUS} IS NULL OR ${CalendarContract.Instances.STATUS}!=${CalendarContract.Events.STATUS_CANCELED})")
        // These ids come from the provider's numeric _ID, so joining them into the SQL text keeps
        // the clause well formed.
        val planner = listCalendars().filter { it.planner }.mapNotNull { it.id.toLongOrNull() }
        if (planner.isNotEmpty()) selection.append(" AND ${CalendarContract.Instances.CALENDAR_ID} NOT IN (${planner.joinToString(",")})")
        if (calendarIds != null) {
            val ids = calendarIds.mapNotNull { it.toLongOrNull() }
            // A non-null list with no numeric ids returns nothing. Only null means all calendars.
            if (ids.isEmpty()) return Pair(emptyList(), false)
            selection.append(" AND ${CalendarContract.Instances.CALENDAR_ID} IN (${ids.joinToString(",")})")
        }
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
            CalendarContract.Instances.TITLE, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.CUSTOM_APP_URI
        )
        val events = mutableListOf<EventInfo>()
        var truncated = false
        resolver.query(range, projection, selection.toString(), null, "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
            while (cursor.moveToNext()) {
                // Instances carrying the planner URI prefix were written by upsert and are skipped
                // even when they sit outside the planner calendar.
                if (cursor.getString(7)?.startsWith(URL_PREFIX) == true) continue
                val event = eventInfo(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3).orEmpty(), cursor.getInt(4) == 1, cursor.getString(5), cursor.getLong(6))
                // yyyy-MM-dd strings sort the same as the days they name, so this keeps every
                // event that overlaps the requested days and drops the extra ones from the widened
                // window.
                if (event.endDate < from || event.startDate > to) continue
                // Reading stops at the first match past the limit, so truncated means at least one
                // more event existed.
                if (events.size < limit) events += event else {
                    truncated = true
                    break
                }
            }
        }
        return Pair(events, truncated)
    }

    /**
     * The id joins the event id with the instance start, which keeps repeated instances of one
     * event distinct. finish is never earlier than begin. Title and location are cut to 500
     * characters, and a blank location becomes null.
     */
    private fun eventInfo(eventId: Long, begin: Long, end: Long, title: String, allDay: Boolean, location: String?, calendarId: Long): EventInfo {
        val finish = maxOf(begin, end)
        val id = "$eventId@$begin"
        val place = location?.takeIf { it.isNotBlank() }?.take(500)
        return if (allDay) {
            val start = formatUtcDay(begin)
            // The all-day end is exclusive. An event from midnight UTC of day D to midnight of D+1
            // gives finish - 1 inside D, so it starts and ends on D.
            val ends = if (finish > begin) formatUtcDay(finish - 1) else start
            EventInfo(id, calendarId.toString(), title.take(500), start, null, maxOf(start, ends), null, true, place)
        } else {
            val start = formatDay(begin)
            val startTime = formatClock(begin)
            var endDate = formatDay(finish)
            var endTime = formatClock(finish)
            // An event ending exactly at midnight is shown as ending at 24:00 of the previous day.
            if (endDate > start && endTime == "00:00") {
                // Stepping back one millisecond moves the date to the day the event actually ends.
                endDate = formatDay(finish - 1)
                endTime = "24:00"
            }
            EventInfo(id, calendarId.toString(), title.take(500), start, startTime, endDate, endTime, false, place)
        }
    }

    /**
     * Creates the planner calendar if needed and loads the existing events once. For each task, a
     * bad date is recorded as failed, a matching hash counts as unchanged, and otherwise the event
     * is updated or inserted. Any exception is recorded against that task's uid and the loop
     * continues with the next task.
     */
    fun upsert(tasks: List<DeviceTask>): UpsertResult {
        val calendarId = plannerCalendarId(true)!!
        val result = UpsertResult(calendarId = calendarId.toString())
        val existing = existingByUid(calendarId)
        val defaultTimeZone = TimeZone.getDefault().id
        tasks.forEach { task ->
            val dates = times(task)
            if (dates == null) {
                result.failed += task.uid to "неверная дата или время"
                return@forEach
            }
            val hash = task.contentHash
            val event = existing[task.uid]
            if (event != null && event.hash == hash) {
                result.unchanged += 1
                return@forEach
            }
            val (start, end, allDay) = dates
            // Reminders are set only for timed tasks that are not done.
            val alarm = task.alarm && !task.done && !allDay
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, if (task.done) "✓ ${task.title}" else task.title)
                put(CalendarContract.Events.DESCRIPTION, if (task.notes.isEmpty()) "Создано в Планировщике" else "${task.notes}\n\nСоздано в Планировщике")
                put(CalendarContract.Events.DTSTART, start)
                put(CalendarContract.Events.DTEND, end)
                put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
                // All-day events use UTC because times() computes their bounds as UTC midnights.
                put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else defaultTimeZone)
                put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
                put(CalendarContract.Events.HAS_ALARM, if (alarm) 1 else 0)
                // existingByUid reads these two columns back to match tasks and skip unchanged
                // ones.
                put(CalendarContract.Events._SYNC_ID, task.uid)
                put(CalendarContract.Events.SYNC_DATA1, hash)
                put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.packageName)
                // fetchEvents uses this prefix to hide these events from calendar reads.
                put(CalendarContract.Events.CUSTOM_APP_URI, URL_PREFIX + Uri.encode(task.uid))
            }
            try {
                val eventId = if (event != null) {
                    resolver.update(asSyncAdapter(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id)), values, null, null)
                    result.updated += 1
                    event.id
                } else {
                    val uri = resolver.insert(asSyncAdapter(CalendarContract.Events.CONTENT_URI), values) ?: throw DeviceCalendarException("internal", "Календарь не принял событие")
                    val newId = ContentUris.parseId(uri)
                    result.created += 1
                    newId
                }
                // Reminders are rewritten after every insert or update, so a cleared alarm also
                // removes an old reminder.
                setAlarm(eventId, alarm)
            } catch (error: Exception) {
                result.failed += task.uid to (error.message ?: error.javaClass.simpleName)
            }
        }
        return result
    }

    /**
     * Deletes all reminders of the event, then adds a single alert at zero minutes, which fires at
     * the event start, when alarm is true.
     */
    private fun setAlarm(eventId: Long, alarm: Boolean) {
        resolver.delete(asSyncAdapter(CalendarContract.Reminders.CONTENT_URI), "${CalendarContract.Reminders.EVENT_ID}=?", arrayOf(eventId.toString()))
        if (!alarm) return
        resolver.insert(asSyncAdapter(CalendarContract.Reminders.CONTENT_URI), ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventId)
            put(CalendarContract.Reminders.MINUTES, 0)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        })
    }

    /**
     * Maps each _SYNC_ID to its row id and stored hash and ignores rows flagged DELETED. If two
     * rows share a uid, the later row read wins.
     */
    private fun existingByUid(calId: Long): Map<String, Existing> {
        val result = HashMap<String, Existing>()
        resolver.query(
            asSyncAdapter(CalendarContract.Events.CONTENT_URI),
            arrayOf(CalendarContract.Events._ID, CalendarContract.Events._SYNC_ID, CalendarContract.Events.SYNC_DATA1),
            "${CalendarContract.Events.CALENDAR_ID}=? AND ${CalendarContract.Events.DELETED}=0 AND ${CalendarContract.Events._SYNC_ID} IS NOT NULL",
            arrayOf(calId.toString()),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) result[cursor.getString(1)] = Existing(cursor.getLong(0), cursor.getString(2))
        }
        return result
    }

    /**
     * Returns the number of rows the provider reports deleted, or 0 when the planner calendar does
     * not exist. uids are deduplicated and bound in batches of CHUNK, so 450 uids run as 200, 200
     * and 50.
     */
    fun remove(uids: List<String>): Int {
        val calId = plannerCalendarId(false) ?: return 0
        var removed = 0
        uids.distinct().chunked(CHUNK).forEach { batch ->
            val marks = batch.joinToString(",") { "?" }
            removed += resolver.delete(asSyncAdapter(CalendarContract.Events.CONTENT_URI), "${CalendarContract.Events.CALENDAR_ID}=? AND ${CalendarContract.Events._SYNC_ID} IN ($marks)", arrayOf(calId.toString()) + batch)
        }
        return removed
    }

    /**
     * Each event's day uses the same zone rule as eventInfo. Null bounds are open, both bounds are
     * inclusive, and the result is sorted.
     */
    fun listTaskUids(from: String?, to: String?): List<String> {
        val calId = plannerCalendarId(false) ?: return emptyList()
        val uids = mutableListOf<String>()
        resolver.query(
            asSyncAdapter(CalendarContract.Events.CONTENT_URI),
            arrayOf(CalendarContract.Events._SYNC_ID, CalendarContract.Events.DTSTART, CalendarContract.Events.ALL_DAY),
            "${CalendarContract.Events.CALENDAR_ID}=? AND ${CalendarContract.Events.DELETED}=0 AND ${CalendarContract.Events._SYNC_ID} IS NOT NULL",
            arrayOf(calId.toString()),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val day = if (cursor.getInt(2) == 1) formatUtcDay(cursor.getLong(1)) else formatDay(cursor.getLong(1))
                if ((from == null || day >= from) && (to == null || day <= to)) uids += cursor.getString(0)
            }
        }
        return uids.sorted()
    }

    /**
     * Returns start ms, end ms and the all-day flag, or null for malformed input. A missing or
     * blank time means an all-day event lasting exactly DAY_MS from UTC midnight.
     */
    private fun times(task: DeviceTask): Triple<Long, Long, Boolean>? {
        val parts = task.date.split("-").mapNotNull { it.toIntOrNull() }
        // The length check rejects dates written without zero padding, even though they split into
        // three numbers.
        if (parts.size != 3 || task.date.length != 10) return null
        val year = parts[0]
        val month = parts[1]
        val day = parts[2]
        val clock = task.time?.takeIf { it.isNotBlank() }
        if (clock == null) {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.clear()
            calendar.isLenient = false
            calendar.set(year, month - 1, day, 0, 0, 0)
            // With leniency off, reading timeInMillis throws for an impossible day such as day 31
            // of a 30-day month, and runCatching turns that into null.
            val start = runCatching { calendar.timeInMillis }.getOrNull() ?: return null
            return Triple(start, start + DAY_MS, true)
        }
        val clockParts = clock.split(":").mapNotNull { it.toIntOrNull() }
        // Only hours and minutes are used, so "9:30:15" is accepted and the seconds are ignored.
        if (clockParts.size < 2 || clockParts[0] !in 0..23 || clockParts[1] !in 0..59) return null
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.isLenient = false
        calendar.set(year, month - 1, day, clockParts[0], clockParts[1], 0)
        val start = runCatching { calendar.timeInMillis }.getOrNull() ?: return null
        // Durations are clamped to 1 through 1440 minutes, so 0 becomes one minute and 90 becomes
        // 5,400,000 ms.
        val duration = task.durationMinutes.coerceIn(1, 1440)
        return Triple(start, start + duration * 60_000L, false)
    }

    /**
     * Returns midnight of the day in the default zone, or null when the text is not exactly 10
     * characters or is not a real date.
     */
    private fun parseDay(text: String): Long? {
        if (text.length != 10) return null
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false; timeZone = TimeZone.getDefault() }.parse(text)?.time
        }.getOrNull()
    }

    /**
     * A new formatter is built on every call, because SimpleDateFormat keeps mutable state.
     */
    private fun format(pattern: String, ms: Long, zone: TimeZone = TimeZone.getDefault()): String =
        SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = zone }.format(Date(ms))

    private fun formatDay(ms: Long): String = format("yyyy-MM-dd", ms)
    private fun formatClock(ms: Long): String = format("HH:mm", ms)
    private fun formatUtcDay(ms: Long): String = format("yyyy-MM-dd", ms, TimeZone.getTimeZone("UTC"))

    /**
     * hash is nullable because SYNC_DATA1 may be empty on a row.
     */
    private data class Existing(val id: Long, val hash: String?)

    companion object {
        const val CALENDAR_NAME = "ru.renrino.tasks"
        const val CALENDAR_TITLE = "Планировщик"
        const val ACCOUNT_NAME = "Планировщик"
        // upsert uses this prefix to mark events, and fetchEvents uses it to skip them.
        const val URL_PREFIX = "planner://task/"
        // Stored as a signed ARGB int, which is what CALENDAR_COLOR holds.
        private val COLOR = 0xff6366f1.toInt()
        private const val DAY_MS = 24L * 60L * 60L * 1000L
        // The maximum number of uids bound in one IN clause.
        private const val CHUNK = 200
    }
}
