/*
 * Turns UnifiedPush events into order notifications and keeps the saved "bell" flag in step with
 * push registration. start saves the VAPID key and registers. The push library then calls
 * onNewEndpoint, which posts the subscription through Site.subscribe and records whether that
 * worked. stop and onUnregistered clear the flag. onMessage parses each payload, rings through
 * ring on a high-importance channel and asks MainActivity to refresh. The flag and key live in
 * Site.prefs, and on reads the flag back.
 */
package kr.renvozo.order

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import kotlin.concurrent.thread
import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.UnifiedPush
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * Receives UnifiedPush events and rings the order bell.
 */
class Bell : PushService() {

    /** A new push endpoint: register it with the shop on a background thread
     *  and report the result to the screen. */
    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        val keys = endpoint.pubKeySet
        if (keys == null) {
            // Without the endpoint's keys the server cannot encrypt pushes to it.
            MainActivity.tell(false)
            return
        }
        // Builds the Web Push subscription shape of endpoint URL plus keys.p256dh and keys.auth;
        // Site.subscribe wraps it once more under "sub".
        val sub = JSONObject()
            .put("endpoint", endpoint.url)
            .put("keys", JSONObject()
                .put("p256dh", keys.pubKey)
                .put("auth", keys.auth))

        val ctx = applicationContext
        // Network calls may not run on the main thread, so the post runs on a new thread; the
        // saved flag is set to the result, so a failed post leaves the bell marked off.
        thread {
            val ok = Site.subscribe(ctx, sub)
            Site.prefs(ctx).edit().putBoolean("bell", ok).apply()
            MainActivity.tell(ok)
        }
    }

    override fun onMessage(message: PushMessage, instance: String) {
        // Unparsable content falls back to an empty object, so the default title is used and body
        // and code become empty strings; an empty code later tags the notification as "sj".
        val data = try { JSONObject(String(message.content, Charsets.UTF_8)) }
                   catch (e: Exception) { JSONObject() }
        val title = data.optString("title").ifEmpty { "새 접수가 있습니다" }
        ring(this, title, data.optString("body"), data.optString("code"))
        MainActivity.fresh()
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        MainActivity.tell(false)
    }

    override fun onUnregistered(instance: String) {
        Site.prefs(this).edit().putBoolean("bell", false).apply()
    }

    companion object {
        private const val CHANNEL = "orders-dingdong"

        fun manager(c: Context): NotificationManager =
            c.getSystemService(NotificationManager::class.java)

        /**
         * Creates the order channel with the ding sound and a short vibration.
         */
        fun channel(c: Context) {
            val ding = Uri.parse("android.resource://${c.packageName}/raw/dingdong")
            val ch = NotificationChannel(CHANNEL, "새 발주 (딩동)",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "새 발주, 견적 요청, 문의가 들어오면 울립니다"
                setSound(ding, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                enableVibration(true)
                // Off and on durations in milliseconds: start at once, buzz 120, pause 80, buzz
                // 240.
                vibrationPattern = longArrayOf(0, 120, 80, 240)
            }
            manager(c).createNotificationChannel(ch)   // an existing channel keeps the user's settings
        }

        /** Wanted, and not struck off in system settings. */
        fun on(c: Context) =
            Site.prefs(c).getBoolean("bell", false) && allowed(c)

        /**
         * A channel that does not exist yet yields null, and null differs from IMPORTANCE_NONE, so
         * before channel has run this is true whenever the app's notifications are enabled.
         */
        fun allowed(c: Context) = manager(c).areNotificationsEnabled() &&
            manager(c).getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE

        /**
         * Saves the VAPID key, selects this app as distributor and registers for push.
         */
        fun start(c: Context, vapid: String) {
            Site.prefs(c).edit().putString("vapid", vapid).apply()
            // The app's own package is chosen as distributor, and the instance is always
            // "default", the same one stop unregisters.
            UnifiedPush.saveDistributor(c, c.packageName)
            UnifiedPush.register(c, "default", null, vapid)
        }

        fun stop(c: Context) {
            // If no VAPID key is saved, nothing was started, so unregistering is skipped.
            if (Site.prefs(c).getString("vapid", null) == null) return
            Site.prefs(c).edit().remove("vapid").putBoolean("bell", false).apply()
            UnifiedPush.unregister(c, "default")
        }

        /** Ring once on the order channel; tapping opens the order. */
        fun ring(c: Context, title: String, body: String, code: String) {
            // Creating the channel on every ring makes sure it exists before notify posts to it.
            channel(c)
            val tap = PendingIntent.getActivity(c, 0,
                Intent(c, MainActivity::class.java)
                    .putExtra("code", code)
                    .setAction("order:$code")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.badge)
                .setColor(c.getColor(R.color.ink))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build()
            // Tagged by order code, so a repeat for the same order replaces its notification.
            manager(c).notify(code.ifEmpty { "sj" }, 1, n)
        }
    }
}
