/*
 * Posts and cancels two reminder notifications, a daily check-in prompt and a low-traffic warning,
 * and skips both for premium users. Both reminders go through showNotification. It creates the
 * channel on Android O and later, builds a tap intent that opens MainActivity with a boolean extra
 * saying whether this was the check-in reminder, and posts under a fixed id. Because the ids 10000
 * and 10001 are fixed, a new reminder replaces an earlier one of the same kind, and
 * cancelNotifications clears both by those ids.
 */
package garmerio.vpn.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import garmerio.vpn.ad.AdManager2
import net.marsvpn.vpn.R
import garmerio.vpn.firebase.FirebaseConfig

object NotificationHelper {

    /**
     * Intent extra key set on every tap intent; it can be read from outside but is written only
     * here.
     */
    var dailyCheckinAction = "daily_checkin_action"
        private set

    private var dailyCheckinChannelId = "channel_daily_checkin"

    private var lowTrafficChannelId = "low_traffic_remind_channel"

    /**
     * Re-creating an existing channel id keeps the importance it was first given, so calling this
     * before each post only refreshes the name.
     */
    private fun createNotificationChannel(context: Context, channelId: String, channelName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    fun showNotification(context: Context, notificationId: Int, channelId: String, channelName: String, title: String, messageBody: String,
                         dailyCheckin: Boolean) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, channelId, channelName)
        }

        val intent = Intent()
        // The target is named by a string, so renaming the activity class breaks the tap without a
        // compile error.
        intent.setClassName(context, "garmerio.vpn.activity.MainActivity")
        // NEW_TASK is needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only the check-in reminder's tap opens the free-traffic page.
        intent.putExtra(dailyCheckinAction, dailyCheckin)
        // The notification id as request code gives each notification a PendingIntent of its own.
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_garmerio_activie)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = NotificationManagerCompat.from(context)
        // A notification whose id is already showing is replaced rather than stacked.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    fun notifyDailyCheckin(context: Context) {
        // The !! throws if the ad manager instance is null.
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }
        val title: String = context.resources.getString(R.string.remind_daily_checkin_notification)
        // The base amount is scaled by 1024 before formatting, so 100 becomes 102400, and the
        // formatted text fills the subtitle's placeholder.
        val traffic = SystemInfo.formatSize(FirebaseConfig.instance.baseCheckinTraffic() * 1024)
        val content: String = context.resources.getString(R.string.remind_daily_checkin_subtitle, traffic)
        showNotification(context, 10000, dailyCheckinChannelId, "Remind Checkin", title, content, true)
    }

    fun notifyLowTraffic(context: Context) {
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }
        val title: String = context.resources.getString(R.string.remind_low_traffic_notification)
        val content: String = context.resources.getString(R.string.remind_low_traffic_subtitle)
        showNotification(context, 10001, lowTrafficChannelId, "Remind Low Traffic", title, content, false)
    }

    /**
     * Uses the fixed ids from the two notify methods, so a new reminder kind needs its id added
     * here.
     */
    fun cancelNotifications(context: Context) {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(10000)
        notificationManager.cancel(10001)
    }
}
