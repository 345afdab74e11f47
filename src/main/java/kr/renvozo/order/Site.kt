/*
 * Holds the app's shared preferences, builds the shop addresses from the saved site and makes the
 * HTTP calls to that shop. root and staff derive every address from the "site" preference, while
 * tidy and real check a candidate site. open prepares a connection that reuses the WebView's
 * cookie jar. subscribe posts the push subscription through open and copies any returned cookies
 * back into that jar for the staff area.
 */
package kr.renvozo.order

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Saved site settings and requests to the shop's server.
 */
object Site {
    fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("sj", Context.MODE_PRIVATE)

    /** The saved site, or the built-in default. */
    fun root(c: Context): String =
        prefs(c).getString("site", null) ?: "https://shop.example"

    /** The staff area of the site. */
    fun staff(c: Context): String = root(c) + "/staff/"

    /**
     * Turns typed or pasted input into an https root URL: scheme and path are
     * dropped, and the rest must look like a domain name. Returns null otherwise.
     */
    fun tidy(text: String): String? {
        val u = text.trim().lowercase()
            .replace(Regex("^https?://"), "")
            .replace(Regex("/.*$"), "")
        // At least one dotted label and a letters-only ending of two or more characters are
        // required, so "localhost" or anything carrying a port or query is rejected.
        if (!u.matches(Regex("([a-z0-9-]+\\.)+[a-z]{2,}"))) return null
        return "https://$u"
    }

    /** True if the given root answers /health as this order service. */
    fun real(root: String): Boolean = try {
        val conn = URL(root + "/health").openConnection() as HttpURLConnection
        conn.connectTimeout = 10000; conn.readTimeout = 10000
        // Any failure ends in false, whether there is no connection, an error status makes the
        // stream throw, or the body is not JSON.
        conn.inputStream.use {
            JSONObject(InputStreamReader(it, Charsets.UTF_8).readText()).optString("service") == "sj-road-orders"
        }
    } catch (e: Exception) { false }

    /**
     * A connection carrying the WebView's cookies for the URL.
     */
    @Throws(IOException::class)
    fun open(c: Context, url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        // Redirects are not followed, so they show up as a non-200 response.
        conn.instanceFollowRedirects = false
        CookieManager.getInstance().getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
        return conn
    }

    /** Posts the push subscription to the shop and stores any cookies it sets
     *  for the staff area. True on HTTP 200. */
    fun subscribe(c: Context, sub: JSONObject): Boolean = try {
        val conn = open(c, staff(c) + "api/push")
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Origin", root(c))
        conn.outputStream.use {
            it.write(JSONObject().put("sub", sub).toString().toByteArray())
        }
        // Only exactly 200 counts, and because redirects are not followed, a redirect also gives
        // false.
        val ok = conn.responseCode == HttpURLConnection.HTTP_OK
        // Cookies are copied even when the status is not 200, each stored against the staff URL so
        // later open calls for that area send them.
        conn.headerFields.entries
            .filter { it.key.equals("Set-Cookie", true) }
            .flatMap { it.value }
            .forEach { CookieManager.getInstance().setCookie(staff(c), it) }
        ok
    } catch (e: Exception) { false }
}
