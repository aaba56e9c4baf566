package ru.renrino.app

import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import com.getcapacitor.MessageHandler
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import ru.renrino.stubs.CalendarProviderStub
import ru.renrino.stubs.DeviceWebView

/**
 * The host's part: a device as Robolectric gives it (with the stand-ins from stubs/), the
 * device's own calendars and events from [data], MainActivity launched on it, and the page's
 * calls to the DeviceCalendar plugin through Capacitor's androidBridge. A prompt for calendar
 * access is answered with allow when data's "grant" is true, deny otherwise.
 */
class Host(data: JSONObject = JSONObject()) {
    private val grant = data.optBoolean("grant")
    private var answered: PermissionsRequest? = null
    private var callbackId = 0

    init {
        DeviceWebView.install()
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        fill(CalendarContract.Calendars.CONTENT_URI, data.optJSONArray("calendars"))
        fill(CalendarContract.Events.CONTENT_URI, data.optJSONArray("events"))
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView get() = activity.bridge.webView!!
    private val androidBridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler

    /** Rows as another calendar app on the device would have left them, keyed by column name. */
    private fun fill(uri: Uri, rows: JSONArray?) {
        if (rows == null) return
        val syncAdapter = uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val values = ContentValues()
            for (key in row.keys()) {
                when (val value = row.get(key)) {
                    JSONObject.NULL -> values.putNull(key)
                    is Number -> values.put(key, value.toLong())
                    else -> values.put(key, value.toString())
                }
            }
            RuntimeEnvironment.getApplication().contentResolver.insert(syncAdapter, values)
        }
    }

    /** Posts a call as the page does and returns the object that window.Capacitor.fromNative receives. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = (++callbackId).toString()
        androidBridge.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", "DeviceCalendar")
                .put("methodName", method).put("options", options).toString(),
        )
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            answerPrompt()
            val js = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            if (js.contains("\"callbackId\":\"$id\"")) {
                return JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            }
            Thread.sleep(2)
        }
        throw AssertionError("No answer to $method")
    }

    private fun answerPrompt() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        val permissions = request.requestedPermissions
        val app = shadowOf(activity.application)
        if (grant) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }
}
