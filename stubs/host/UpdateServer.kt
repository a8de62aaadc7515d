/*
 * Replacement for the update server, which can't be had: HTTPS for updates.example (certificate
 * in stubs/updates.p12) on 127.0.0.1:443, serving the files of one folder under /apk/, read at
 * each request: 200 for a whole file, 206 for a "Range: bytes=N-" request, 404 for a missing one.
 */
package com.fenrinia.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UpdateServer {
    fun start(dir: File): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/updates.p12").inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers, null, null)
        }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/apk/") { x ->
            val f = File(dir, x.requestURI.path.removePrefix("/apk/"))
            if (!f.isFile) {
                x.sendResponseHeaders(404, -1)
            } else {
                val from = x.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                val all = f.readBytes()
                if (from > 0) x.responseHeaders.add("Content-Range", "bytes $from-${all.size - 1}/${all.size}")
                x.sendResponseHeaders(if (from > 0) 206 else 200, (all.size - from).toLong())
                x.responseBody.write(all, from, all.size - from)
            }
            x.close()
        }
        server.start()
        return server
    }
}
