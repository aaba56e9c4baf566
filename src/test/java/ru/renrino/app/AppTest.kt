/*
 * Drives MainActivity through Host as the page would and checks its start-up state and the calls
 * about permissions: requestAccess under an allowed prompt, a denied prompt and permissions
 * already held, then openSettings and a data call made without access. Each test builds its own
 * Host, so each launches a fresh activity.
 */
package ru.renrino.app

import android.Manifest
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Reads data.calendar from the requestAccess answer; a Host built without a grant key answers
     * any prompt with deny.
     */
    private fun access(host: Host) = host.call("requestAccess").getJSONObject("data").getString("calendar")

    @Test
    fun startShowsPlannerBackgroundAndLoadsPlugin() {
        val host = Host()
        // The hex literal is a Long, so toInt() wraps it to the signed Int that backgroundColor
        // reports.
        assertEquals(0xff0f172a.toInt(), shadowOf(host.webView).backgroundColor)
        assertNotNull(host.activity.bridge.getPlugin("DeviceCalendar"))
    }

    @Test
    fun requestAccessAllowed() {
        assertEquals("granted", access(Host(JSONObject().put("grant", true))))
    }

    @Test
    fun requestAccessDenied() {
        assertEquals("denied", access(Host(JSONObject().put("grant", false))))
    }

    @Test
    fun requestAccessAlreadyGrantedAsksNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val host = Host()
        assertEquals("granted", access(host))
        // Null means no permission request ever reached the activity.
        assertNull(shadowOf(host.activity).lastRequestedPermission)
    }

    @Test
    fun openSettingsShowsAppDetails() {
        val host = Host()
        assertEquals(true, host.call("openSettings").getBoolean("success"))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:ru.renrino.app"), intent.data)
    }

    @Test
    fun dataCallWithoutAccessIsRejected() {
        // No permissions are granted here, so the call comes back with success false and error
        // code no_access.
        val answer = Host().call("listCalendars")
        assertEquals(false, answer.getBoolean("success"))
        assertEquals("no_access", answer.getJSONObject("error").getString("code"))
    }
}
