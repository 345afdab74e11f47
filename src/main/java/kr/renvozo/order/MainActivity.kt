/*
 * The app's start screen. It shows the shop's staff area in a WebView. Bell reports back through
 * tell and fresh, and a tapped order notification brings the screen to that order's address.
 */
package kr.renvozo.order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.net.URLEncoder

/**
 * The staff area.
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
