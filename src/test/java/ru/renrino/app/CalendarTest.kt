/*
 * Runs the plugin's calendar calls against a fixed set of device calendars and events and checks
 * the answers: listing calendars, fetching events by day range, calendar and limit, and writing,
 * listing and removing planner task events. Permissions are granted and the default zone is fixed
 * before each Host is built. Writes are checked both in the plugin's counts and, through stored,
 * in the rows the content resolver returns.
 */
package ru.renrino.app

import android.Manifest
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone

/** The calendar jobs through MainActivity and the bridge, on the device's data in the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private lateinit var host: Host

    @Before
    fun device() {
        // Asia/Yekaterinburg is UTC+5, so timed events built by at and all-day ones built by utc
        // sit five hours apart on the same date.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        host = Host(JSONObject("""{
          "calendars": [
            {"_id": 1, "account_name": "me@example.org", "account_type": "com.google", "calendar_displayName": "Личный", "calendar_color": ${0xff336699.toInt()}, "calendar_access_level": 700},
            {"_id": 2, "account_name": "Праздники", "account_type": "com.google", "calendar_displayName": "Праздники", "calendar_access_level": 200},
            {"_id": 3, "account_name": "Планировщик", "account_type": "LOCAL", "name": "ru.renrino.tasks", "calendar_displayName": "Планировщик", "calendar_access_level": 700}
          ],
          "events": [
            {"calendar_id": 1, "title": "Врач", "dtstart": ${at("2026-03-10T10:00")}, "dtend": ${at("2026-03-10T11:00")}, "eventLocation": "Поликлиника"},
            {"calendar_id": 2, "title": "Праздник", "allDay": 1, "dtstart": ${utc("2026-03-10")}, "dtend": ${utc("2026-03-11")}},
            {"calendar_id": 1, "title": "Ночь", "dtstart": ${at("2026-03-10T22:00")}, "dtend": ${at("2026-03-11T00:00")}},
            {"calendar_id": 1, "title": "Потом", "dtstart": ${at("2026-03-12T10:00")}, "dtend": ${at("2026-03-12T11:00")}},
            {"calendar_id": 3, "title": "Задача", "dtstart": ${at("2026-03-10T12:00")}, "dtend": ${at("2026-03-10T13:00")}},
            {"calendar_id": 1, "title": "Чужая задача", "customAppUri": "planner://task/x", "dtstart": ${at("2026-03-10T12:00")}, "dtend": ${at("2026-03-10T13:00")}}
          ]}"""))
    }

    private fun at(local: String) = LocalDateTime.parse(local).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * All-day rows here start at UTC midnight of their day, not local midnight.
     */
    private fun utc(day: String) = LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    private fun data(method: String, options: String = "{}") = host.call(method, JSONObject(options)).getJSONObject("data")
    private fun error(method: String, options: String) = host.call(method, JSONObject(options)).getJSONObject("error").getString("code")
    private fun titles(options: String) = data("fetchEvents", options).getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") } }
    private fun upsert(vararg tasks: String) = data("upsertEvents", """{"tasks": [${tasks.joinToString(",")}]}""")
    private fun uids(options: String = "{}") = data("listTaskEvents", options).getJSONArray("uids").toString()

    /** The task's event as the device keeps it, with its reminder and how many it has. */
    private fun stored(uid: String): JSONObject {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val event = JSONObject()
        // The task's uid is looked up in _sync_id, and the row must exist for the reads below to
        // work.
        val id = resolver.query(Events.CONTENT_URI, arrayOf(Events._ID, Events.TITLE, Events.HAS_ALARM), "${Events._SYNC_ID}=?", arrayOf(uid), null)!!.use {
            it.moveToFirst()
            event.put("title", it.getString(1)).put("hasAlarm", it.getInt(2))
            it.getLong(0)
        }
        resolver.query(Reminders.CONTENT_URI, arrayOf(Reminders.MINUTES, Reminders.METHOD), "${Reminders.EVENT_ID}=?", arrayOf(id.toString()), null)!!.use {
            // minutes and method appear only when a reminder row exists, while reminders always
            // holds the row count.
            if (it.moveToFirst()) event.put("minutes", it.getInt(0)).put("method", it.getInt(1))
            return event.put("reminders", it.count)
        }
    }

    @Test
    fun listCalendars() {
        // Ids are strings. The colour 0xff336699 comes back as #336699 without its alpha byte, and
        // is null when the row has none. writable follows the access level (700 true, 200 false),
        // planner is true only for calendar 3, and source is the account name.
        assertEquals(
            JSONArray("""[
              {"id": "1", "name": "Личный", "color": "#336699", "writable": true, "planner": false, "source": "me@example.org"},
              {"id": "2", "name": "Праздники", "color": null, "writable": false, "planner": false, "source": "Праздники"},
              {"id": "3", "name": "Планировщик", "color": null, "writable": true, "planner": true, "source": "Планировщик"}
            ]""").toString(),
            data("listCalendars").getJSONArray("calendars").toString(),
        )
    }

    @Test
    fun fetchEventsLeavesOutPlannerAndOtherDays() {
        // All-day events come first, then timed ones by start. Ночь ends at 00:00 on 11 March yet
        // is absent from the second range, so an end at midnight does not reach into the next day.
        assertEquals(listOf("Праздник", "Врач", "Ночь"), titles("""{"from": "2026-03-10", "to": "2026-03-10"}"""))
        assertEquals(listOf("Потом"), titles("""{"from": "2026-03-11", "to": "2026-03-12"}"""))
    }

    @Test
    fun fetchEventsNarrowsByCalendarAndLimit() {
        assertEquals(listOf("Праздник"), titles("""{"from": "2026-03-10", "to": "2026-03-12", "calendarIds": ["2"]}"""))
        // An unknown calendar id narrows the result to nothing instead of failing.
        assertEquals(listOf<String>(), titles("""{"from": "2026-03-10", "to": "2026-03-12", "calendarIds": ["x"]}"""))
        // Four events fall in this range, so a limit of 2 cuts the list and sets truncated.
        val cut = data("fetchEvents", """{"from": "2026-03-10", "to": "2026-03-12", "limit": 2}""")
        assertEquals(2, cut.getJSONArray("events").length())
        assertEquals(true, cut.getBoolean("truncated"))
    }

    @Test
    fun fetchEventsDays() {
        // The expected uid joins 2 and the event's start millis with @. Here 2 is both the event's
        // row id and its calendar id, so this case does not settle which one is used.
        val events = data("fetchEvents", """{"from": "2026-03-10", "to": "2026-03-10"}""").getJSONArray("events")
        // An all-day event's end is exclusive; a timed one ending at midnight ends at 24:00 the day before.
        assertEquals(
            """{"uid":"2@${utc("2026-03-10")}","calendar_id":"2","title":"Праздник","start_date":"2026-03-10","start_time":null,"end_date":"2026-03-10","end_time":null,"all_day":true,"location":null}""",
            events.getJSONObject(0).toString(),
        )
        assertEquals("Поликлиника", events.getJSONObject(1).getString("location"))
        assertEquals("10:00 11:00", events.getJSONObject(1).let { "${it.getString("start_time")} ${it.getString("end_time")}" })
        assertEquals("2026-03-10 24:00", events.getJSONObject(2).let { "${it.getString("end_date")} ${it.getString("end_time")}" })
    }

    @Test
    fun fetchEventsNeedsDays() {
        assertEquals("bad_request", error("fetchEvents", """{"from": "2026-03-10"}"""))
        // A month without its leading zero is rejected, so dates must be in full yyyy-MM-dd form.
        assertEquals("bad_request", error("fetchEvents", """{"from": "2026-3-10", "to": "2026-03-10"}"""))
    }

    @Test
    fun upsertEventsCreatesThenUpdates() {
        // Both tasks go to the existing planner calendar 3, and a task with only a date is
        // accepted.
        val created = upsert("""{"uid": "a", "title": "Хлеб", "date": "2026-03-10", "time": "09:00"}""", """{"uid": "b", "title": "Бег", "date": "2026-03-11"}""")
        assertEquals("""{"created":2,"updated":0,"unchanged":0,"failed":[],"calendarId":"3"}""", created.toString())
        // Resending a as it was counts as unchanged and b's new title counts as an update. 30
        // February and 25:00 each fail under their own uid without stopping the others.
        assertEquals("""{"created":0,"updated":1,"unchanged":1,"failed":[{"uid":"c","error":"неверная дата или время"},{"uid":"d","error":"неверная дата или время"}],"calendarId":"3"}""",
            upsert("""{"uid": "a", "title": "Хлеб", "date": "2026-03-10", "time": "09:00"}""", """{"uid": "b", "title": "Бег!", "date": "2026-03-11"}""",
                """{"uid": "c", "date": "2026-02-30"}""", """{"uid": "d", "date": "2026-03-10", "time": "25:00"}""").toString())
        assertEquals("Бег!", stored("b").getString("title"))
    }

    @Test
    fun plannerCalendarIsCreatedOnFirstUpsertOnly() {
        // A Host with no device data has no planner calendar. removeEvents and listTaskEvents do
        // not make one; the first upsert does, as row 1.
        host = Host()
        assertEquals(0, data("removeEvents", """{"ids": ["a"]}""").getInt("removed"))
        assertEquals("[]", uids())
        assertEquals(0, data("listCalendars").getJSONArray("calendars").length())
        assertEquals("1", upsert("""{"uid": "a", "date": "2026-03-10"}""").getString("calendarId"))
        assertEquals(true, data("listCalendars").getJSONArray("calendars").getJSONObject(0).getBoolean("planner"))
    }

    @Test
    fun upsertEventsReminders() {
        upsert("""{"uid": "done", "title": "Хлеб", "date": "2026-03-10", "time": "09:00", "done": true, "alarm": true}""",
            """{"uid": "alarm", "title": "Врач", "date": "2026-03-10", "time": "09:00", "alarm": true}""")
        // A done task's title gets a check-mark prefix and no reminder, even though alarm is true.
        assertEquals("""{"title":"✓ Хлеб","hasAlarm":0,"reminders":0}""", stored("done").toString())
        // An alarm task gets one reminder at 0 minutes with method 1, the value of
        // Reminders.METHOD_ALERT.
        assertEquals("""{"title":"Врач","hasAlarm":1,"minutes":0,"method":1,"reminders":1}""", stored("alarm").toString())
    }

    @Test
    fun removeAndListTaskEvents() {
        upsert("""{"uid": "a", "date": "2026-03-10"}""", """{"uid": "b", "date": "2026-03-11", "time": "23:30"}""", """{"uid": "c", "date": "2026-03-12"}""")
        // b starts at 23:30 on 11 March. from and to are both inclusive, and either one alone
        // leaves the other side open.
        assertEquals("""["b","c"]""", uids("""{"from": "2026-03-11"}"""))
        assertEquals("""["a","b"]""", uids("""{"to": "2026-03-11"}"""))
        // Only uids with a stored event count, so the unknown zzz adds nothing to removed.
        assertEquals(2, data("removeEvents", """{"ids": ["a", "c", "zzz"]}""").getInt("removed"))
        assertEquals("""["b"]""", uids())
    }
}
