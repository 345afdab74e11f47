package kr.renvozo.order

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The host's part that Android would do: the launch. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
