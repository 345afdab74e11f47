/*
 * Stand-in for the shop's order server: HTTPS on this machine's port 443 for shop.example and
 * shop.test (see hosts; its key is shop.p12), answering GET /health and POST /staff/api/push only.
 */
package kr.renvozo.order.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import javax.net.ssl.SSLContext
import org.json.JSONObject

object Shop {
    val subs = mutableListOf<JSONObject>()

    /** The VAPID public key for sj.bell: the uncompressed P-256 point that ends the encoded key, base64url. */
    val vapid: String = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1"))
        Base64.getUrlEncoder().withoutPadding().encodeToString(generateKeyPair().public.encoded.takeLast(65).toByteArray())
    }

    private val server by lazy {
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/") { answer(it) }
            start()
        }
    }

    fun start() { server }

    private fun answer(x: HttpExchange) {
        val path = x.requestMethod + " " + x.requestURI.path
        if (path == "GET /health") return send(x, 200, JSONObject().put("service", "sj-road-orders").toString())
        if (path != "POST /staff/api/push") return send(x, 404, "")
        val sub = runCatching { JSONObject(String(x.requestBody.readBytes())).getJSONObject("sub") }.getOrNull()
        val keys = sub?.optJSONObject("keys")
        if (x.requestHeaders.getFirst("Origin") != "https://" + x.requestHeaders.getFirst("Host").substringBefore(':') ||
            listOf(sub?.optString("endpoint"), keys?.optString("p256dh"), keys?.optString("auth")).any { it.isNullOrEmpty() })
            return send(x, 403, "")
        synchronized(subs) { subs.add(sub!!) }
        x.responseHeaders.add("Set-Cookie", "sid=${UUID.randomUUID()}; Path=/staff/; Secure; HttpOnly")
        send(x, 200, "{}")
    }

    private fun send(x: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }
}
