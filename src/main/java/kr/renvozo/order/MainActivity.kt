/*
 * The app's start screen. It shows the shop's staff area in a WebView and lets staff choose the
 * shop's site from the options menu. Bell reports back through
 * tell and fresh, and a tapped order notification brings the screen to that order's address.
 */
package kr.renvozo.order

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * The staff area and the site choice.
 */
class MainActivity : Activity() {
    lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = WebViewClient()
        setContentView(web)
        live = this
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    override fun onDestroy() {
        if (live === this) live = null
        super.onDestroy()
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
        val root = Site.tidy(text)
        if (root == null) {
            Toast.makeText(this, "사이트 주소가 올바르지 않습니다", Toast.LENGTH_SHORT).show()
            return
        }
        // Site.real makes a network call, which may not run on the main thread.
        thread {
            val ok = Site.real(root)
            runOnUiThread {
                if (ok) {
                    Site.prefs(this).edit().putString("site", root).apply()
                    web.loadUrl(Site.staff(this))
                } else {
                    Toast.makeText(this, "주문 서버가 아닙니다", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        private var live: MainActivity? = null

        /** Tells the live screen whether the bell could be turned on. */
        fun tell(ok: Boolean) {
            val a = live ?: return
            a.runOnUiThread {
                Toast.makeText(a, if (ok) "주문 알림이 켜졌습니다" else "주문 알림을 켜지 못했습니다",
                    Toast.LENGTH_SHORT).show()
            }
        }

        /** Reloads the live screen's page. */
        fun fresh() {
            val a = live ?: return
            a.runOnUiThread { a.web.reload() }
        }
    }
}
