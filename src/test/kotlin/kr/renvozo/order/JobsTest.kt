package kr.renvozo.order

import android.content.Intent
import kr.renvozo.order.Host.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job, from the app's start, the host's part done as StartTest does it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private fun url(screen: MainActivity) = shadowOf(screen.web).lastLoadedUrl

    @Test
    fun staffAreaIsTheSavedSiteOrTheDefault() {
        assertEquals("https://shop.example/staff/", url(Host.start()))
        Site.prefs(app).edit().putString("site", "https://shop.test").commit()
        assertEquals("https://shop.test/staff/", url(Host.start()))
        val order = Intent(app, MainActivity::class.java).putExtra("code", "가 1")
        assertEquals("https://shop.test/staff/?code=%EA%B0%80+1",
            url(Robolectric.buildActivity(MainActivity::class.java, order).setup().get()))
    }
}
