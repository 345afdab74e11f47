package kr.renvozo.order

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import kr.renvozo.order.stubs.AndroidKeyStore
import kr.renvozo.order.stubs.Shop
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.PushService

/** The app's start: launches MainActivity, turns the bell on and pushes an order. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun start() {
        val screen = Host.start()
        println("staff area: " + shadowOf(screen.web).lastLoadedUrl)
        Host.page(screen).bell(Shop.vapid)
        println("bell on: " + Host.until { Bell.on(screen) })
        Host.push("""{"title":"새 발주","body":"김밥 2","code":"가 1"}""")
        val order = Host.until { Bell.manager(screen).activeNotifications.firstOrNull() }!!
        println("order: " + order.notification.extras.getString("android.title") + ", tag " + order.tag)
    }
}

/** The host's part that Android would do: the shop, the keystore, the service binding, the launch. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    fun start(): MainActivity {
        Shop.start()
        AndroidKeyStore.install()
        // A new app process has no binding to the Bell of an earlier test.
        Class.forName("org.unifiedpush.android.connector.internal.InternalPushServiceConnection").getDeclaredField("connected")
            .apply { isAccessible = true }.set(null, false)
        val bell = Robolectric.buildService(Bell::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, Bell::class.java), bell.onBind(Intent(PushService.ACTION_PUSH_EVENT)))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main thread's work until get gives neither null nor false, ten seconds at most. */
    fun <T> until(get: () -> T): T {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val got = get()
            if ((got != null && got != false) || System.currentTimeMillis() > end) return got
            Thread.sleep(20)
        }
    }

    /** The push network's part: a message to the token that the distributor was given. */
    fun push(payload: String) = app.sendBroadcast(Intent("org.unifiedpush.android.connector.MESSAGE").setPackage(app.packageName)
        .putExtra("token", token()).putExtra("bytesMessage", payload.toByteArray()).putExtra("id", "1"))

    fun token() = shadowOf(app).broadcastIntents.last { it.action == "org.unifiedpush.android.distributor.REGISTER" }.getStringExtra("token")

    /** The staff page's "sj" interface. */
    fun page(screen: MainActivity) = shadowOf(screen.web).getJavascriptInterface("sj") as MainActivity.Page
}
