package kr.renvozo.order

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import kr.renvozo.order.Host.app
import kr.renvozo.order.Host.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** One test a job, from the app's start, the host's part done as StartTest does it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private fun url(screen: MainActivity) = shadowOf(screen.web).lastLoadedUrl
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun staffAreaIsTheSavedSiteOrTheDefault() {
        assertEquals("https://shop.example/staff/", url(Host.start()))
        Site.prefs(app).edit().putString("site", "https://shop.test").commit()
        assertEquals("https://shop.test/staff/", url(Host.start()))
        val order = Intent(app, MainActivity::class.java).putExtra("code", "가 1")
        assertEquals("https://shop.test/staff/?code=%EA%B0%80+1",
            url(Robolectric.buildActivity(MainActivity::class.java, order).setup().get()))
    }

    @Test
    fun choosingTheSiteKeepsOnlyAnOrderServer() {
        val screen = Host.start()
        fun choose(text: String) {
            ShadowToast.reset()
            shadowOf(screen).clickMenuItem(0)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            until { toast() != null || Site.prefs(app).contains("site") }
        }
        choose("localhost")
        assertEquals("사이트 주소가 올바르지 않습니다", toast())
        choose("nowhere.test")
        assertEquals("주문 서버가 아닙니다", toast())
        assertNull(Site.prefs(app).getString("site", null))
        choose(" HTTPS://Shop.Test/staff/ ")
        assertEquals("https://shop.test", Site.prefs(app).getString("site", null))
        assertEquals("https://shop.test/staff/", url(screen))
    }

    @Test
    fun tidyTakesDomainsOnly() {
        assertEquals("https://shop.test", Site.tidy("shop.test"))
        assertEquals("https://a-1.shop.co.kr", Site.tidy(" http://A-1.Shop.co.kr/x?y "))
        for (bad in listOf("", "localhost", "shop.test:8443", "127.0.0.1", "shop.t", "shop.k2"))
            assertNull(bad, Site.tidy(bad))
    }
}
