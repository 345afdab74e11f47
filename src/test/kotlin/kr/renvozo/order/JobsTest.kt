/*
 * Exercises each job of the app through a screen launched by Host.start, which first starts the
 * Shop stub, installs the key store stub and binds the Bell service. Steps go through Robolectric
 * shadows (menu clicks, dialog buttons, the "sj" object) and Host.until then idles the main looper
 * until a toast, saved preference, broadcast or notification shows the outcome. Toasts are reset
 * before each step so the wait sees only that step's answer.
 */
package kr.renvozo.order

import android.app.AlertDialog
import android.widget.EditText
import kr.renvozo.order.Host.app
import kr.renvozo.order.Host.until
import kr.renvozo.order.stubs.Shop
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** One test a job, each from the app's start as Host does it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private fun url(screen: MainActivity) = shadowOf(screen.web).lastLoadedUrl
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** Turns the bell on as the staff page does and waits for the shop's answer. */
    private fun bellOn(page: MainActivity.Page) {
        // Without this, until would return at once on an older toast instead of waiting for the
        // one MainActivity.tell shows.
        ShadowToast.reset()
        page.bell(Shop.vapid)
        until { toast() }
    }

    @Test
    fun staffAreaIsTheSavedSiteOrTheDefault() {
        // With no saved "site", the staff area is the default shop.example root plus "/staff/".
        assertEquals("https://shop.example/staff/", url(Host.start()))
        // commit, not apply, so the value is written before the next screen reads it.
        Site.prefs(app).edit().putString("site", "https://shop.test").commit()
        assertEquals("https://shop.test/staff/", url(Host.start()))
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
            // The success path shows no toast, so the wait also ends once "site" is saved.
            until { toast() != null || Site.prefs(app).contains("site") }
        }
        // Site.tidy rejects this text, so the toast comes without any server call.
        choose("localhost")
        assertEquals("사이트 주소가 올바르지 않습니다", toast())
        // This passes tidy, but Site.real fails because the Shop stub answers only for
        // shop.example and shop.test, so nothing is saved.
        choose("nowhere.test")
        assertEquals("주문 서버가 아닙니다", toast())
        assertNull(Site.prefs(app).getString("site", null))
        choose(" HTTPS://Shop.Test/staff/ ")
        assertEquals("https://shop.test", Site.prefs(app).getString("site", null))
        assertEquals("https://shop.test/staff/", url(screen))
    }

    @Test
    fun tidyTakesDomainsOnly() {
        assertEquals("https://a-1.shop.co.kr", Site.tidy(" http://A-1.Shop.co.kr/x?y "))
        // The input is the failure message, so a failing case names itself.
        for (bad in listOf("", "shop.test:8443", "127.0.0.1", "shop.t", "shop.k2")) assertNull(bad, Site.tidy(bad))
    }

    @Test
    fun bellSwitchesOnAndOff() {
        val page = Host.page(Host.start())
        bellOn(page)
        assertEquals("주문 알림이 켜졌습니다", toast())
        assertTrue(page.on())
        // The Shop keeps the endpoint the Distributor stub built from the registration token.
        assertEquals("https://push.test/up/${Host.token()}", Shop.subs.last().getString("endpoint"))
        page.quiet()
        // Bell.stop unregisters; the Distributor stub answers with this broadcast.
        until { shadowOf(app).broadcastIntents.any { it.action == "org.unifiedpush.android.connector.UNREGISTERED" } }
        assertFalse(page.on())
        assertNull(Site.prefs(app).getString("vapid", null))
        // A shop that can't be reached leaves the bell off.
        Site.prefs(app).edit().putString("site", "https://nowhere.test").commit()
        bellOn(page)
        assertEquals("주문 알림을 켜지 못했습니다", toast())
        // The default true makes a missing "bell" key fail this check.
        assertFalse(Site.prefs(app).getBoolean("bell", true))
    }

    @Test
    fun pushedOrderRingsAndItsTapOpensIt() {
        val screen = Host.start()
        bellOn(Host.page(screen))
        Host.push("""{"title":"새 발주","body":"김밥 2","code":"가 1"}""")
        val order = until { shadowOf(Bell.manager(app)).getNotification("가 1", 1) }
        // The notification is tagged with the order's code, with id 1.
        assertEquals("orders-dingdong 새 발주 김밥 2", order.channelId + " " + order.extras.getString("android.title") + " " + order.extras.getString("android.text"))
        // Each push reloads the live screen's page once through MainActivity.fresh.
        assertEquals(1, shadowOf(screen.web).reloadInvocations)
        // Its tap opens the order, started anew or on the open screen.
        val tap = shadowOf(order.contentIntent).savedIntent
        // Both routes reach show: onCreate for a new screen, onNewIntent for an open one.
        for (opened in listOf(Robolectric.buildActivity(MainActivity::class.java, tap).setup(),
                              Robolectric.buildActivity(MainActivity::class.java).setup().newIntent(tap)))
            // URLEncoder turns "가" into its UTF-8 bytes and the space into "+".
            assertEquals("https://shop.example/staff/?code=%EA%B0%80+1", url(opened.get()))
        // A payload that is not JSON still rings, tagged "sj" with a fixed title.
        Host.push("not json")
        assertEquals("새 접수가 있습니다", until { shadowOf(Bell.manager(app)).getNotification("sj", 1) }.extras.getString("android.title"))
    }
}
