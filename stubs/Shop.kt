/*
 * Stand-in for the shop's order server, which can't be had here. It serves HTTPS on port 443 of
 * this machine for shop.example and shop.test (stubs/hosts points both names here, the certificate
 * in stubs/shop.p12 names both) and answers only what the app calls: GET /health. The start
 * example and the tests run it in their own JVM through Shop.start.
 */
package kr.renvozo.order.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object Shop {
    private val server by lazy {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { answer(it) }
            start()
        }
    }

    fun start() { server }

    private fun answer(x: HttpExchange) {
        if (x.requestMethod == "GET" && x.requestURI.path == "/health")
            send(x, 200, JSONObject().put("service", "sj-road-orders").toString())
        else send(x, 404, "not found")
    }

    private fun send(x: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }
}
