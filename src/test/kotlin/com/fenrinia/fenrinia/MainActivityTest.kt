/*
 * Provides a base that starts MainActivity through its whole Robolectric lifecycle and sends it
 * channel calls as the Dart side would, collecting each text reply. The tests cover the scheduled
 * update job, the version text, the background-location status, the notification permission
 * request and the settings intent.
 */
package com.fenrinia.fenrinia

import android.Manifest
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.fenrinia.stubs.send
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity as the host starts it, with the Dart side's calls and their replies. */
abstract class AppTest {
    /**
     * setup runs the activity through create, start and resume, so the channels are registered
     * before any call.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Every reply lands here in arrival order, including those that come after call has returned.
     */
    val replies = mutableListOf<String>()

    /** The call's reply, waiting for worker threads up to [wait] ms; null while none came. */
    fun call(channel: String, method: String, arguments: String? = null, wait: Long = 20_000): String? {
        // Only replies added after this count can answer this call.
        val before = replies.size
        send(activity, "chinago/$channel", method, arguments?.let(::JSONObject)) { replies += it }
        val end = System.currentTimeMillis() + wait
        while (true) {
            // Idling the main looper runs posted tasks so their replies can arrive. With wait = 0
            // it idles once and returns null if nothing came.
            shadowOf(Looper.getMainLooper()).idle()
            if (replies.size > before || System.currentTimeMillis() >= end) return replies.getOrNull(before)
            Thread.sleep(5)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun startSchedulesTheHourlyJobAndAnswersBothChannels() {
        // 6016 is the job id that Start.kt looks up as well.
        val job = activity.getSystemService(JobScheduler::class.java).getPendingJob(6016)!!
        assertEquals(ClientUpdates.PERIOD, job.intervalMillis)
        assertTrue(job.isPersisted)
        assertEquals(ClientUpdateJob::class.java.name, job.service.className)
        // Unknown methods on either channel are expected to answer notImplemented.
        assertEquals("notImplemented", call("client_updates", "unknown"))
        assertEquals("notImplemented", call("background_navigation", "unknown"))
    }

    @Test
    fun versionJoinsNameAndBuild() {
        assertEquals("success 1.0 · сборка 1", call("client_updates", "version"))
    }

    @Test
    fun statusFollowsGrants() {
        assertEquals("success {backgroundGranted=false, notificationsGranted=false, backgroundOptionLabel=}",
            call("background_navigation", "status"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals("success {backgroundGranted=true, notificationsGranted=false, backgroundOptionLabel=}",
            call("background_navigation", "status"))
    }

    @Test
    fun notificationRequestAnswersWithTheDialogAndRejectsASecondOne() {
        // The dialog is open, so no reply has come yet.
        assertNull(call("background_navigation", "requestNotifications", wait = 0))
        val dialog = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), dialog.requestedPermissions.toList())
        // A second request while the dialog is open is answered at once with permission_busy.
        call("background_navigation", "requestNotifications")
        // Only the answer under the request's own code is the reply.
        activity.onRequestPermissionsResult(dialog.requestCode + 1, dialog.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The busy error came first and the denial second; the result under the wrong request code
        // added nothing.
        assertEquals(listOf("error permission_busy Дождитесь ответа на запрос разрешения", "success false"), replies)
        // Once granted, the request answers at once without a dialog.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("success true", call("background_navigation", "requestNotifications"))
        // The same request object is still the last one asked for, so no new dialog was shown.
        assertEquals(dialog, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun backgroundSettingsOpenTheAppDetails() {
        assertEquals("success true", call("background_navigation", "openBackgroundSettings"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The details screen opens for the app's own package.
        assertEquals("package:com.fenrinia.app", intent.dataString)
    }
}
