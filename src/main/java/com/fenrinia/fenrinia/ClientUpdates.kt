/*
 * Checks a remote JSON manifest for a newer build, notifies the user, downloads and verifies the
 * APK, and hands it to the system installer. check makes at most one request per PERIOD unless
 * forced, and returns the manifest only when its versionCode beats the installed one.
 * beginDownload must come before download: it claims the single download slot and creates the
 * transfer state that downloadStatus and cancelDownload read. download forces a fresh check,
 * reuses files tied to the same hash, and verifies package, signatures and version before
 * publishing client.apk.
 */
package com.fenrinia.fenrinia

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

object ClientUpdates {
    private const val JOB = 6016
    private const val CHANNEL = "chinago_updates"
    /**
     * One hour in milliseconds, used both as the job period and as the check throttle window.
     */
    const val PERIOD = 60L * 60L * 1000L
    private val downloading = AtomicBoolean(false)
    /**
     * Replaced by beginDownload and read by status and cancel calls from other threads, hence
     * volatile.
     */
    @Volatile private var transfer = UpdateTransfer.State()

    fun downloadStatus(): Map<String, Any> = mapOf(
        "received" to transfer.received,
        "total" to transfer.total,
        "phase" to transfer.phase,
        "active" to downloading.get(),
    )

    fun cancelDownload() = transfer.cancel()

    fun code(c: Context): Long {
        val p = c.packageManager.getPackageInfo(c.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else p.versionCode.toLong()
    }

    fun schedule(c: Context) {
        // Builds with any other package name never schedule the job.
        if (c.packageName != "com.fenrinia.app") return
        val s = c.getSystemService(JobScheduler::class.java)
        if (s.getPendingJob(JOB) != null) return
        s.schedule(
            JobInfo.Builder(JOB, ComponentName(c, ClientUpdateJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(PERIOD).setPersisted(true).build(),
        )
    }

    // Only HTTPS requests to the update host under /apk/ are allowed, without redirects.
    private fun connection(url: String): HttpURLConnection {
        val u = URL(url)
        require(u.protocol == "https" && u.host == "updates.example" && u.path.startsWith("/apk/"))
        return (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = false
            useCaches = false
            // Reading responseCode sends the request, so any non-200 reply, a redirect included,
            // closes the connection and fails here.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                disconnect()
                throw IllegalArgumentException("Сервер обновлений недоступен")
            }
        }
    }

    /**
     * Synchronized so the background job and the forced check inside download never run at once.
     */
    @Synchronized
    fun check(c: Context, force: Boolean): JSONObject? {
        if (c.packageName != "com.fenrinia.app") return null
        val prefs = c.getSharedPreferences("client_updates", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Skips when the last successful check is under an hour old, e.g. 30 minutes ago gives
        // 1,800,000, inside the range; a negative gap from a clock set back falls outside and
        // checks again.
        if (!force && now - prefs.getLong("lastCheck", 0) in 0 until PERIOD) return null
        val h = connection("https://updates.example/apk/client-update.json?t=$now")
        val j = try { JSONObject(h.inputStream.bufferedReader().use { it.readText() }) } finally { h.disconnect() }
        // The manifest is rejected unless it has a positive versionCode, a 64-char lowercase hex
        // sha256 and an APK URL under the same host and path rules.
        require(j.getLong("versionCode") > 0)
        val sha = j.getString("sha256")
        require(sha.matches(Regex("[0-9a-f]{64}")))
        val a = URL(j.getString("url"))
        require(a.protocol == "https" && a.host == "updates.example" && a.path.startsWith("/apk/") && a.path.endsWith(".apk"))
        // The timestamp is saved only after validation, so a failed or malformed check is retried
        // on the next run.
        prefs.edit().putLong("lastCheck", now).apply()
        return if (j.getLong("versionCode") > code(c)) j else null
    }

    fun notify(c: Context, j: JSONObject) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        val m = c.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) m.createNotificationChannel(
            NotificationChannel(CHANNEL, "Обновления ChinaGo", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val open = c.packageManager.getLaunchIntentForPackage(c.packageName)
        val p = PendingIntent.getActivity(c, JOB, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(c, CHANNEL)
            else Notification.Builder(c)
        b.setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Доступна ChinaGo ${j.getString("versionName")}")
            .setContentText("Нажмите, чтобы установить обновление")
            .setContentIntent(p).setAutoCancel(true).setOnlyAlertOnce(true)
        // Posting with the same id replaces an earlier update notification, and setOnlyAlertOnce
        // keeps the replacement silent.
        m.notify(JOB, b.build())
    }

    fun beginDownload(): UpdateTransfer.State {
        // Only one download may run, and download releases the flag in its finally block, so every
        // successful beginDownload must be followed by download.
        if (!downloading.compareAndSet(false, true))
            throw IllegalStateException("Загрузка уже выполняется")
        transfer = UpdateTransfer.State()
        return transfer
    }

    fun download(c: Context, state: UpdateTransfer.State): File = try {
        if (state.cancelled) throw UpdateTransfer.Cancelled()
        // Forced, so the hourly throttle never blocks a requested download; a null result means
        // nothing newer is offered.
        val j = check(c, true) ?: throw IllegalStateException("Уже установлена последняя версия")
        val dir = File(c.cacheDir, "updates").apply { mkdirs() }
        val temp = File(dir, "client.part")
        val target = File(dir, "client.apk")
        val hashFile = File(dir, "client.sha256")
        val expectedHash = j.getString("sha256")
        // Earlier files are reused only when they belong to the same expected hash.
        if (hashFile.isFile && hashFile.readText() == expectedHash) {
            // With a matching hash and only a finished client.apk left, it is moved back to
            // client.part so the transfer and the checks below always work on the part file.
            if (!temp.exists() && target.exists() && !target.renameTo(temp))
                throw IllegalArgumentException("Не удалось подготовить файл")
        } else {
            temp.delete()
            target.delete()
            // Recording the hash before transferring lets a later run recognize partial files from
            // the same release.
            hashFile.writeText(expectedHash)
        }
        if (state.cancelled) throw UpdateTransfer.Cancelled()
        UpdateTransfer.download(URL(j.getString("url")), temp, j.getLong("bytes"), expectedHash, state,
            15000, 480_000L)
        val archive = c.packageManager.getPackageArchiveInfo(temp.path, PackageManager.GET_SIGNATURES)
            ?: throw IllegalStateException("Неверный APK")
        val installed = c.packageManager.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES)
        // The downloaded APK must be the same package, signed with the same certificates.
        if (archive.packageName != c.packageName || archive.signatures?.toSet() != installed.signatures?.toSet())
            throw IllegalArgumentException("Подпись APK не совпадает")
        val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else archive.versionCode.toLong()
        // The APK must match the manifest's versionCode exactly and still be newer than the
        // installed build.
        if (archiveCode != j.getLong("versionCode") || archiveCode <= code(c))
            throw IllegalArgumentException("Неверная версия APK")
        if (state.cancelled) throw UpdateTransfer.Cancelled()
        target.delete()
        require(temp.renameTo(target))
        state.phase = "done"
        target
    } catch (e: Exception) {
        // The phase tells cancellation apart from failure for downloadStatus; the exception still
        // reaches the caller.
        state.phase = if (state.cancelled) "cancelled" else "error"
        throw e
    } finally {
        downloading.set(false)
    }

    fun install(a: Activity): Boolean {
        val f = File(a.cacheDir, "updates/client.apk")
        if (!f.isFile) throw IllegalArgumentException("Сначала загрузите обновление")
        // Without install permission the user is sent to the per-app settings screen and false is
        // returned with no install started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.packageManager.canRequestPackageInstalls()) {
            a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
            return false
        }
        // The authority is the package name plus .updates, so a FileProvider must be configured
        // under that name for client.apk's path.
        val u = FileProvider.getUriForFile(a, "${a.packageName}.updates", f)
        a.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }
}
