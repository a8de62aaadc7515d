/*
 * Fetches a release APK into its part file and verifies it. An existing part file is resumed with
 * a Range request (a 200 reply starts it over), one longer than the release is discarded, and a
 * complete one is only verified. State carries the progress that downloadStatus reports and the
 * cancel flag that cancelDownload sets from another thread.
 */
package com.fenrinia.fenrinia

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object UpdateTransfer {
    class Cancelled : Exception("Загрузка отменена")

    class State {
        @Volatile var received = 0L
        @Volatile var total = 0L
        @Volatile var phase = "idle"
        @Volatile var cancelled = false
            private set

        fun cancel() {
            cancelled = true
        }
    }

    fun download(url: URL, part: File, bytes: Long, sha256: String, state: State, timeout: Int, deadline: Long) {
        val end = System.currentTimeMillis() + deadline
        state.total = bytes
        if (part.length() > bytes) part.delete()
        state.received = part.length()
        if (state.received < bytes) {
            state.phase = "downloading"
            val h = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = timeout
                readTimeout = timeout
                instanceFollowRedirects = false
                useCaches = false
                if (state.received > 0) setRequestProperty("Range", "bytes=${state.received}-")
            }
            try {
                // 206 continues the part file; 200 sends the whole file, so it starts over.
                val resume = when (h.responseCode) {
                    HttpURLConnection.HTTP_PARTIAL -> true
                    HttpURLConnection.HTTP_OK -> false
                    else -> throw IllegalArgumentException("Сервер обновлений недоступен")
                }
                if (!resume) state.received = 0
                FileOutputStream(part, resume).use { out ->
                    h.inputStream.use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (state.cancelled) throw Cancelled()
                            if (System.currentTimeMillis() > end) throw IllegalStateException("Загрузка заняла слишком много времени")
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            state.received += n
                        }
                    }
                }
            } finally {
                h.disconnect()
            }
        }
        state.phase = "verifying"
        val digest = MessageDigest.getInstance("SHA-256")
        part.forEachBlock(64 * 1024) { buffer, n -> digest.update(buffer, 0, n) }
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        // A wrong size or hash leaves nothing to resume from: the part file is deleted.
        if (part.length() != bytes || hash != sha256) {
            part.delete()
            throw IllegalArgumentException("Файл обновления повреждён")
        }
    }
}
