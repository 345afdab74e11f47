/*
 * Stand-in for the UnifiedPush distributor: answers REGISTER with NEW_ENDPOINT, UNREGISTER with UNREGISTERED.
 */
package kr.renvozo.order.stubs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class Distributor : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val token = i.getStringExtra("token") ?: return
        // Answers at once with a made-up push.test endpoint; a real distributor gets one from its
        // push server and may fail.
        val answer = when (i.action) {
            "org.unifiedpush.android.distributor.REGISTER" ->
                Intent("org.unifiedpush.android.connector.NEW_ENDPOINT").putExtra("endpoint", "https://push.test/up/$token")
            "org.unifiedpush.android.distributor.UNREGISTER" -> Intent("org.unifiedpush.android.connector.UNREGISTERED")
            else -> return
        }
        c.sendBroadcast(answer.setPackage(i.getStringExtra("application")).putExtra("token", token))
    }
}
