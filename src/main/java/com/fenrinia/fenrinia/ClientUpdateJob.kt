/*
 * Runs the periodic update check on its own thread and posts a notification when a newer build is
 * offered.
 */
package com.fenrinia.fenrinia

import android.app.job.JobParameters
import android.app.job.JobService

class ClientUpdateJob : JobService() {
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        Thread {
            val failed = try {
                ClientUpdates.check(this, false)?.let { if (!stopped) ClientUpdates.notify(this, it) }
                false
            } catch (_: Exception) {
                true
            }
            // A thrown check counts as failure and asks for a reschedule; after onStopJob nothing
            // is reported.
            if (!stopped) jobFinished(params, failed)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        return true
    }
}
