/*
 * Runs the update client against a local HTTPS server that serves a temporary copy of target/apk
 * and drives it through the client_updates channel as the Dart side would. The installed app is
 * recorded as signed like client-1.1.apk. Each test rewrites the served client-update.json through
 * publish, then compares the text replies and the files left in the cache's updates folder. After
 * each test the server is stopped and the copy is removed.
 */
package com.fenrinia.fenrinia

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.Signature
import com.fenrinia.stubs.ArchiveSignatures
import com.fenrinia.stubs.UpdateServer
import com.fenrinia.stubs.startJob
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ClientUpdatesTest : AppTest() {
    /**
     * The copy lets publish rewrite client-update.json without touching the build output in
     * target/apk.
     */
    private val served = Files.createTempDirectory("apk").toFile().also { File("target/apk").copyRecursively(it, true) }
    private val server = UpdateServer.start(served)
    /**
     * This is read once, before any publish, so it always holds the manifest as built.
     */
    private val release = JSONObject(File(served, "client-update.json").readText())
    /**
     * The tests expect client.apk, client.part and client.sha256 in this folder.
     */
    private val updates = File(activity.cacheDir, "updates")

    init {
        // This runs after the property initializers above, so the served client-1.1.apk passes the
        // signature check until a test replaces the recorded signatures.
        ArchiveSignatures.installSignedLike(activity.packageManager, activity.packageName, "target/apk/client-1.1.apk")
    }

    @After
    fun stop() {
        server.stop(0)
        served.deleteRecursively()
    }

    /**
     * The round trip through toString leaves release itself unchanged. Each call writes the
     * original plus only the given changes, so publish() with no pairs restores the manifest as
     * built.
     */
    private fun publish(vararg changes: Pair<String, Any>) =
        File(served, "client-update.json").writeText(JSONObject(release.toString()).apply { changes.forEach { put(it.first, it.second) } }.toString())

    /**
     * Both a server that is down and a rejected manifest are expected to give this same reply.
     */
    private val failedCheck = "error update_check Не удалось проверить обновления. Проверьте интернет и попробуйте ещё раз."

    @Test
    fun checkOffersTheNewerBuildAtMostHourly() {
        // The forced check is expected to answer with the manifest exactly as served.
        assertEquals("success $release", call("client_updates", "check", """{"force":true}"""))
        // Within the hour an unforced check makes no request; a forced one does.
        server.stop(0)
        // The server is already stopped, so this answer shows that the unforced check made no
        // request.
        assertEquals("success null", call("client_updates", "check"))
        assertEquals(failedCheck, call("client_updates", "check", """{"force":true}"""))
    }

    @Test
    fun checkRejectsBadManifestsAndIgnoresOlderBuilds() {
        publish("sha256" to "ABC")
        assertEquals(failedCheck, call("client_updates", "check"))
        // A download URL on a host other than the update server's is rejected like a malformed
        // hash.
        publish("url" to "https://other.example/apk/client-1.1.apk")
        assertEquals(failedCheck, call("client_updates", "check"))
        // Failed checks leave the throttle alone, so the next unforced check asks again.
        publish("versionCode" to 1)
        // Build 1 is the installed one (see the version reply in MainActivityTest), so there is
        // nothing newer to offer.
        assertEquals("success null", call("client_updates", "check"))
    }

    @Test
    fun downloadVerifiesAndPublishesTheApk() {
        assertEquals("success true", call("client_updates", "download"))
        val apk = File(updates, "client.apk")
        assertEquals(File(served, "client-1.1.apk").readBytes().toList(), apk.readBytes().toList())
        val bytes = release.getLong("bytes")
        assertEquals("success {received=$bytes, total=$bytes, phase=done, active=false}", call("client_updates", "downloadStatus"))
    }

    @Test
    fun downloadRejectsWhatDoesNotMatch() {
        // The served APK cannot match this hash, so UpdateTransfer deletes the part file and
        // throws.
        publish("sha256" to "0".repeat(64))
        assertEquals("error update_download Файл обновления повреждён", call("client_updates", "download"))
        // A versionCode that differs from the downloaded APK's own is refused after the hash
        // passes.
        publish("versionCode" to 3)
        assertEquals("error update_download Неверная версия APK", call("client_updates", "download"))
        publish("versionCode" to 1)
        // An equal build is an error from download, whereas check answers null for it.
        assertEquals("error update_download Уже установлена последняя версия", call("client_updates", "download"))
        publish()
        // After restoring the manifest, the installed app gets an unrelated signature, so only the
        // signature check can fail.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(Signature("0102"))
        assertEquals("error update_download Подпись APK не совпадает", call("client_updates", "download"))
        assertFalse(File(updates, "client.apk").exists())
    }

    @Test
    fun partFilesResumeOnlyForTheSameRelease() {
        // A part file whose start differs from the release shows whether it was resumed or discarded.
        val part = File(updates.apply { mkdirs() }, "client.part")
        // client.sha256 holds the release hash that the part file was fetched for. Here it
        // matches, so the zero bytes are resumed with a Range request and the finished file fails
        // the hash check.
        File(updates, "client.sha256").writeText(release.getString("sha256"))
        part.writeBytes(ByteArray(100))
        assertEquals("error update_download Файл обновления повреждён", call("client_updates", "download"))
        assertFalse(part.exists())
        // With a different recorded hash, the same part file is discarded and a full download
        // succeeds.
        File(updates, "client.sha256").writeText("0".repeat(64))
        part.writeBytes(ByteArray(100))
        assertEquals("success true", call("client_updates", "download"))
    }

    @Test
    fun cancelEndsTheDownloadAndASecondOneIsRefused() {
        // This marks a download as active without starting a transfer.
        val state = ClientUpdates.beginDownload()
        assertEquals("error update_download Загрузка уже выполняется", call("client_updates", "download"))
        assertEquals("success true", call("client_updates", "cancelDownload"))
        assertTrue(runCatching { ClientUpdates.download(activity, state) }.exceptionOrNull() is UpdateTransfer.Cancelled)
        // Both counters stay at zero and the phase reads cancelled.
        assertEquals("success {received=0, total=0, phase=cancelled, active=false}", call("client_updates", "downloadStatus"))
        // The transfer itself stops once cancelled, keeping what arrived for a later resume.
        val part = File(updates.apply { mkdirs() }, "client.part").apply { writeBytes(ByteArray(100)) }
        assertTrue(runCatching {
            // The 100-byte part is shorter than the release, so a Range request gets a 206 reply.
            // The loop's first cancel check then throws before any read, and the file is appended
            // to with nothing.
            UpdateTransfer.download(URL(release.getString("url")), part, release.getLong("bytes"), release.getString("sha256"),
                UpdateTransfer.State().apply { cancel() }, 15000, 480_000L)
        }.exceptionOrNull() is UpdateTransfer.Cancelled)
        assertEquals(100, part.length())
    }

    @Test
    fun installNeedsTheApkAndTheUsersPermission() {
        assertEquals("error update_install Сначала загрузите обновление", call("client_updates", "install"))
        call("client_updates", "download")
        assertEquals("success false", call("client_updates", "installIfAllowed"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Without the install permission, install answers false but opens the screen where the
        // user can allow it; installIfAllowed starts nothing.
        assertEquals("success false", call("client_updates", "install"))
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("success true", call("client_updates", "installIfAllowed"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK goes out as a content URI with a read grant, so the installer reads it through
        // the app's provider.
        assertEquals("content://com.fenrinia.app.updates/updates/client.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * The test polls because the job may finish on another thread. It waits at most 20 s and then
     * returns the reschedule flag as it stands.
     */
    private fun runJob(): Boolean {
        val job = Robolectric.setupService(ClientUpdateJob::class.java)
        startJob(job)
        val end = System.currentTimeMillis() + 20_000
        while (!shadowOf(job).isJobFinished && System.currentTimeMillis() < end) Thread.sleep(5)
        return shadowOf(job).isRescheduleNeeded
    }

    @Test
    fun jobNotifiesOfTheNewerBuild() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A successful check needs no reschedule and posts exactly one notification, whose tap
        // starts ACTION_MAIN.
        assertFalse(runJob())
        val n = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Доступна ChinaGo 1.1", n.extras.getString("android.title"))
        assertEquals(Intent.ACTION_MAIN, shadowOf(n.contentIntent).savedIntent.action)
    }

    @Test
    fun jobAsksForRescheduleWhenTheCheckFails() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the server gone the check fails, so the job asks to be rescheduled and posts
        // nothing.
        server.stop(0)
        assertTrue(runJob())
        assertTrue(shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
