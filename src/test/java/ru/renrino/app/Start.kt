package ru.renrino.app

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: `mvn -q test -Dtest=Start -Dcalls=FILE` launches MainActivity on the device that
 * Robolectric stands in for and makes FILE's calls to the DeviceCalendar plugin as the page does,
 * printing for each the method and the object that window.Capacitor.fromNative receives.
 * FILE is {"grant": true|false, "calendars": [...], "events": [...], "calls": [{"method", "options"}]}.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val file = JSONObject(File(System.getProperty("calls")).readText())
        val host = Host(file)
        val calls = file.getJSONArray("calls")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            println("$method ${host.call(method, call.optJSONObject("options") ?: JSONObject())}")
        }
    }
}
