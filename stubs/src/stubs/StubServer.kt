/*
 * The stub server: a small working stand-in for the vendor's servers (shared/GUIDE.md, "The stub server").
 * It serves the files of a content folder (settings.json, the config file, data files, theme, images) at the
 * paths the SDK requests and records every POST it gets (events, evaluated conditions, task completion, logs).
 * A POST is answered with the content file named after the last path segment (evaluatedConditions.json,
 * UserCompletedTasksByIdsAndGoalsIds.json, ...) or, when the folder holds none, with an empty 200.
 *
 * The SDK names fixed https hosts (the us01 settings host, the player, conditions and log hosts). They reach
 * the stub as the JVM's https proxy (https.proxyHost/https.proxyPort): the stub answers CONNECT and serves
 * TLS with a certificate it makes for those names; trust() writes a trust store holding it and points
 * javax.net.ssl.trustStore at it. Every https host is served from the same content folder.
 */
package stubs

import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList

/** One request the stub got: method, host, path with query, body text. */
data class Received(val method: String, val host: String, val path: String, val body: String) {
    override fun toString() = "$method https://$host$path" + if (body.isEmpty()) "" else " $body"
}

class StubServer(
    private val content: File,
    val hosts: List<String> = listOf(
        "cdn-us01.cloud-cdn.example", "papi-us01.cloud.sdkvendor.example",
        "player-us01.partner-cloud.example", "ec.logs.example"
    )
) {
    /** Every request, in order of arrival (GETs and POSTs). */
    val requests = CopyOnWriteArrayList<Received>()

    private val certificate = HeldCertificate.Builder()
        .commonName(hosts.first())
        .apply { hosts.forEach { addSubjectAlternativeName(it) } }
        .build()
    private val server = MockWebServer()

    val port: Int get() = server.port

    fun start(): StubServer {
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        server.useHttps(tls.sslSocketFactory(), tunnelProxy = true)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
            // the next connection starts with CONNECT, which ends by turning the socket into TLS
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Routes this JVM's https traffic through the stub and trusts its certificate (call before any TLS use). */
    fun install(storeFile: File): StubServer {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("stub", certificate.certificate)
        storeFile.outputStream().use { store.store(it, "stubstub".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", storeFile.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "stubstub")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", port.toString())
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val method = request.method ?: "GET"
        if (method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        val path = request.path ?: "/"
        val host = request.getHeader("Host") ?: request.requestUrl?.host ?: ""
        requests += Received(method, host.substringBefore(':'), path, request.body.readUtf8())
        val file = find(path.substringBefore('?'), method)
            ?: return if (method == "POST") MockResponse() else MockResponse().setResponseCode(404)
        return MockResponse()
            .setHeader("Content-Type", contentType(file.name))
            .setBody(Buffer().write(file.readBytes()))
    }

    /** GET: the file at the path, else the file named like its last segment; POST: <last segment>.json. */
    private fun find(path: String, method: String): File? {
        val name = path.substringAfterLast('/')
        val candidates = if (method == "POST") listOf("$name.json") else listOf(path.trimStart('/'), name)
        return candidates.filter { it.isNotEmpty() && !it.contains("..") }
            .map { File(content, it) }.firstOrNull { it.isFile }
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "json" -> "application/json"
        "css" -> "text/css"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "svg" -> "image/svg+xml"
        else -> "application/octet-stream"
    }
}
