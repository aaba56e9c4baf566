/*
 * Exposes the device calendar to JavaScript through Capacitor. Each plugin method reads and checks
 * its arguments on the calling thread, rejecting bad input with "bad_request". It then passes a
 * closure to inBackground, which checks permission, runs the closure against CalendarRepository on
 * one shared worker thread, and turns the result or exception into resolve or reject. The
 * repository is created in load, so every method relies on load having run first.
 */
package ru.renrino.devicecalendar

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Capacitor-плагин синхронизации с системным календарём устройства.
 */
@CapacitorPlugin(
    name = "DeviceCalendar",
    permissions = [
        Permission(
            alias = DeviceCalendarPlugin.CALENDAR,
            strings = [
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
            ],
        ),
    ],
)
class DeviceCalendarPlugin : Plugin() {

    private lateinit var repo: CalendarRepository
    /**
     * A single worker thread runs repository calls one at a time, in the order they were
     * submitted. It is shut down when the plugin is destroyed.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun load() {
        repo = CalendarRepository(context)
    }

    override fun handleOnDestroy() {
        executor.shutdown()
    }

    // --- Разрешения ---------------------------------------------------------

    @PluginMethod
    fun requestAccess(call: PluginCall) {
        // If access is already granted, the call is answered at once without showing the system
        // dialog.
        if (getPermissionState(CALENDAR) == PermissionState.GRANTED) {
            resolveState(call)
            return
        }
        // This string must match the name of the @PermissionCallback method below. Capacitor calls
        // that method with the same call once the user answers.
        requestPermissionForAlias(CALENDAR, call, "onCalendarPermission")
    }

    @PermissionCallback
    private fun onCalendarPermission(call: PluginCall) {
        resolveState(call)
    }

    private fun resolveState(call: PluginCall) {
        // The state read here is the one after the dialog, and it may still be a denial. The call
        // resolves with that state instead of rejecting.
        val state = getPermissionState(CALENDAR).toString()
        call.resolve(JSObject().put("calendar", state))
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            // Any failure to open the settings screen is reported as unavailable.
            call.unavailable("Настройки недоступны")
        }
    }

    // --- Календари ----------------------------------------------------------

    @PluginMethod
    fun listCalendars(call: PluginCall) {
        inBackground(call) {
            val arr = JSArray()
            // A null color or source is written as JSONObject.NULL because putting null into
            // org.json drops the key, and the caller should still see the key.
            for (cal in repo.listCalendars()) {
                arr.put(
                    JSObject()
                        .put("id", cal.id)
                        .put("name", cal.name)
                        .put("color", cal.color ?: JSONObject.NULL)
                        .put("writable", cal.writable)
                        .put("planner", cal.planner)
                        .put("source", cal.source ?: JSONObject.NULL),
                )
            }
            JSObject().put("calendars", arr)
        }
    }

    // --- События ------------------------------------------------------------

    @PluginMethod
    fun fetchEvents(call: PluginCall) {
        val from = call.getString("from")
        val to = call.getString("to")
        // Only presence is checked here; the strings go to the repository as given.
        if (from == null || to == null) {
            call.reject("Нужны from и to (YYYY-MM-DD)", "bad_request")
            return
        }
        // calendarIds опционален: массив строк.
        val calendarIds = call.getArray("calendarIds", null)
            ?.let { jsArr -> (0 until jsArr.length()).mapNotNull { jsArr.opt(it)?.toString() } }
        // A missing limit defaults to 5000 and is clamped to 1..20000, so 0 becomes 1 and 50000
        // becomes 20000.
        val limit = (call.getInt("limit") ?: 5000).coerceIn(1, 20000)
        inBackground(call) {
            // The repository returns the events together with a truncated flag, which is passed
            // back unchanged.
            val (events, truncated) = repo.fetchEvents(from, to, calendarIds, limit)
            val arr = JSArray()
            for (ev in events) {
                arr.put(
                    JSObject()
                        .put("uid", ev.uid)
                        .put("calendar_id", ev.calendarId)
                        .put("title", ev.title)
                        .put("start_date", ev.startDate)
                        .put("start_time", ev.startTime ?: JSONObject.NULL)
                        .put("end_date", ev.endDate)
                        .put("end_time", ev.endTime ?: JSONObject.NULL)
                        .put("all_day", ev.allDay)
                        .put("location", ev.location ?: JSONObject.NULL),
                )
            }
            JSObject().put("events", arr).put("truncated", truncated)
        }
    }

    @PluginMethod
    fun upsertEvents(call: PluginCall) {
        val tasksArr = call.getArray("tasks", null)
        if (tasksArr == null) {
            call.reject("Нужен массив tasks", "bad_request")
            return
        }
        val tasks = ArrayList<DeviceTask>()
        for (i in 0 until tasksArr.length()) {
            // Entries that are not objects, or that lack uid or date, are dropped silently, so
            // they appear in neither the counts nor failed.
            val o = tasksArr.optJSONObject(i) ?: continue
            val uid = o.optString("uid", "")
            val date = o.optString("date", "")
            if (uid.isEmpty() || date.isEmpty()) continue
            // A JSON null or empty time becomes null, which marks a task without a time. A null
            // notes value becomes an empty string, and a missing duration defaults to 30 minutes.
            tasks.add(
                DeviceTask(
                    uid = uid,
                    title = o.optString("title", ""),
                    notes = if (o.isNull("notes")) "" else o.optString("notes", ""),
                    date = date,
                    time = if (o.isNull("time")) null else o.optString("time", "").ifEmpty { null },
                    durationMinutes = o.optInt("duration_minutes", 30),
                    done = o.optBoolean("done", false),
                    alarm = o.optBoolean("alarm", false),
                ),
            )
        }
        inBackground(call) {
            val result = repo.upsert(tasks)
            val failed = JSArray()
            // Each failed entry pairs a uid with its error message.
            for ((uid, error) in result.failed) {
                failed.put(JSObject().put("uid", uid).put("error", error))
            }
            JSObject()
                .put("created", result.created)
                .put("updated", result.updated)
                .put("unchanged", result.unchanged)
                .put("failed", failed)
                .put("calendarId", result.calendarId)
        }
    }

    @PluginMethod
    fun removeEvents(call: PluginCall) {
        // The ids argument is optional; without it, an empty list goes to the repository.
        val idsArr = call.getArray("ids") ?: JSArray()
        val ids = (0 until idsArr.length()).mapNotNull { idsArr.opt(it)?.toString() }
        inBackground(call) {
            JSObject().put("removed", repo.remove(ids))
        }
    }

    @PluginMethod
    fun listTaskEvents(call: PluginCall) {
        // from/to опциональны.
        val from = call.getString("from")
        val to = call.getString("to")
        // from and to may be null here and are passed on as null.
        inBackground(call) {
            JSObject().put("uids", JSArray(repo.listTaskUids(from, to)))
        }
    }

    // --- Внутреннее ---------------------------------------------------------

    /**
     * Проверяет доступ к календарю и выполняет работу на фоновом потоке;
     * ошибки переводятся в reject с кодом.
     */
    private fun inBackground(call: PluginCall, work: () -> JSObject) {
        // The permission check runs on the calling thread, so a missing grant rejects at once and
        // no work is queued.
        if (getPermissionState(CALENDAR) != PermissionState.GRANTED) {
            call.reject("Нет доступа к календарю", "no_access")
            return
        }
        executor.execute {
            try {
                call.resolve(work())
            } catch (e: DeviceCalendarException) {
                call.reject(e.message, e.code)
            } catch (e: SecurityException) {
                call.reject("Нет доступа к календарю", "no_access", e)
            } catch (e: Exception) {
                call.reject(e.message ?: "Ошибка календаря", "internal", e)
            }
        }
    }

    companion object {
        const val CALENDAR = "calendar"
    }
}
