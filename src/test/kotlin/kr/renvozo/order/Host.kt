package kr.renvozo.order

import android.os.Looper
import kr.renvozo.order.stubs.Shop
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part that Android would do: the shop stand-in and the launch. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    fun start(): MainActivity {
        Shop.start()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main thread's work until done holds, for work that other threads hand back. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(20)
        }
    }
}
