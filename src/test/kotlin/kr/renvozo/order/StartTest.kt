package kr.renvozo.order

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start under Robolectric: launches MainActivity and shows what the screen holds. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun start() {
        val screen = Host.start()
        println("staff area: " + shadowOf(screen.web).lastLoadedUrl)
    }
}
