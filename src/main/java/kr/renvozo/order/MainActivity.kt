/*
 * The start screen: the shop's staff area in a WebView, the site choice in the options menu and the
 * staff page's "sj" interface to the bell. A tapped order notification brings it to that order.
 */
package kr.renvozo.order

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import java.net.URLEncoder
import kotlin.concurrent.thread

class MainActivity : Activity() {
    lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(Page(), "sj")
        setContentView(web)
        live = this
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    /** Loads the order named by the "code" extra, or the staff area without one. */
    private fun show(i: Intent?) {
        val code = i?.getStringExtra("code")
        web.loadUrl(if (code.isNullOrEmpty()) Site.staff(this)
                    else Site.staff(this) + "?code=" + URLEncoder.encode(code, "UTF-8"))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add("사이트 선택")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val field = EditText(this).apply { hint = "shop.example" }
        AlertDialog.Builder(this)
            .setTitle("주문 사이트 주소")
            .setView(field)
            .setPositiveButton("확인") { _, _ -> choose(field.text.toString()) }
            .setNegativeButton("취소", null)
            .show()
        return true
    }

    /** Saves and loads the site only if it answers as the order server. */
    private fun choose(text: String) {
        val root = Site.tidy(text) ?: return say("사이트 주소가 올바르지 않습니다")
        thread {
            val ok = Site.real(root)
            runOnUiThread {
                if (!ok) return@runOnUiThread say("주문 서버가 아닙니다")
                Site.prefs(this).edit().putString("site", root).apply()
                web.loadUrl(Site.staff(this))
            }
        }
    }

    private fun say(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** What the staff page calls as "sj". */
    inner class Page {
        @JavascriptInterface
        fun bell(vapid: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            Bell.start(this@MainActivity, vapid)
        }

        @JavascriptInterface
        fun quiet() = Bell.stop(this@MainActivity)

        @JavascriptInterface
        fun on() = Bell.on(this@MainActivity)
    }

    companion object {
        private var live: MainActivity? = null

        /** Tells the live screen whether the bell could be turned on. */
        fun tell(ok: Boolean) {
            val a = live ?: return
            a.runOnUiThread { a.say(if (ok) "주문 알림이 켜졌습니다" else "주문 알림을 켜지 못했습니다") }
        }

        /** Reloads the live screen's page. */
        fun fresh() {
            val a = live ?: return
            a.runOnUiThread { a.web.reload() }
        }
    }
}
