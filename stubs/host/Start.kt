/*
 * The host's part of the start (stubs/start, see README): launches the real MainActivity under
 * Robolectric and plays the Dart side and the system, one line of standard input at a time.
 */
package com.fenrinia.stubs

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Parcel
import com.fenrinia.fenrinia.MainActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** Sends a call to a channel of the activity's engine as Dart would; the reply comes as text. */
fun send(activity: FlutterActivity, channel: String, method: String, arguments: JSONObject?, reply: (String) -> Unit) {
    val handler = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers[channel] ?: return reply("notImplemented")
    handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
        // The result reaches the reply as Kotlin toString text, whereas Flutter encodes it with
        // the channel's message codec before Dart receives it.
        override fun success(result: Any?) = reply("success $result")
        // errorDetails is dropped here, while Flutter passes it to Dart together with the code and
        // message.
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply("error $errorCode $errorMessage")
        override fun notImplemented() = reply("notImplemented")
    })
}

/** JobScheduler's part: runs the job's service and hands it parameters. */
fun startJob(service: JobService) = service.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain()))

fun main(args: Array<String>) {
    System.setProperty("serve", args.getOrElse(0) { "target/apk" })
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val server = UpdateServer.start(File(System.getProperty("serve")))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ArchiveSignatures.installSignedLike(activity.packageManager, activity.packageName, "target/apk/client-1.1.apk")
        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("\u0000")
        }.apply { isDaemon = true }.start()
        val shown = HashSet<Any>()
        var pending = 0
        var dialog: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null
        var job: JobService? = null
        var endOfInput = 0L
        // After the input ends, replies still under way (but an open dialog's) and a running job get a minute.
        while (endOfInput == 0L || (pending > (if (dialog != null) 1 else 0) || job != null) &&
            System.currentTimeMillis() - endOfInput < 60_000) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim()
            try {
                when {
                    line == null || line.isEmpty() -> {}
                    line == "\u0000" -> endOfInput = System.currentTimeMillis()
                    line == "allow" || line == "deny" -> dialog?.let { d ->
                        dialog = null
                        if (line == "allow") shadowOf(activity.application).grantPermissions(*d.requestedPermissions)
                        val answer = if (line == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                        activity.onRequestPermissionsResult(d.requestCode, d.requestedPermissions, IntArray(d.requestedPermissions.size) { answer })
                    }
                    line == "allow-installs" -> shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                    line == "job" -> {
                        val info = activity.getSystemService(JobScheduler::class.java).getPendingJob(6016)!!
                        @Suppress("UNCHECKED_CAST")
                        job = Robolectric.buildService(Class.forName(info.service.className) as Class<JobService>).create().get()
                        startJob(job!!)
                    }
                    else -> {
                        val words = line.split(" ", limit = 3)
                        pending++
                        send(activity, words[0], words.getOrElse(1) { "" }, words.getOrNull(2)?.let(::JSONObject)) {
                            println(it)
                            pending--
                        }
                    }
                }
            } catch (e: Exception) {
                println("host-error $e")
            }
            shadowOf(Looper.getMainLooper()).idle()
            // What the system shows: started activities, posted notifications, permission dialogs.
            while (true) {
                val intent = shadowOf(activity).nextStartedActivity ?: break
                println("activity ${intent.action} ${intent.data} ${intent.type}")
            }
            shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.filter(shown::add).forEach {
                println("notification ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            shadowOf(activity).lastRequestedPermission?.takeIf(shown::add)?.let {
                dialog = it
                println("permission-request ${it.requestedPermissions.joinToString(" ")}")
            }
            job?.let {
                if (shadowOf(it).isJobFinished) {
                    println("job finished reschedule=${shadowOf(it).isRescheduleNeeded}")
                    job = null
                }
            }
        }
        server.stop(0)
    }
}
