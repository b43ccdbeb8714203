/*
 * Posts a high-priority message notification that opens SplashActivity when tapped.
 * showLocalNotification builds the notification through getChatNotification and posts it under the
 * caller's id, which replaces any notification already shown under that id. getChatNotification
 * first registers the channel on Android O and later. Any exception along the way is only printed.
 */
package com.fenlara.app.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.fenlara.app.R
import com.fenlara.app.activities.SplashActivity

class NotificationUtils {
    companion object {
        fun showLocalNotification(
            context: Context,
            notificationId: Int,
            title: String,
            message: String
        ) {
            // Failures while building or posting are caught and printed, so callers get no error
            // signal.
            try {
                val notificationManager = NotificationManagerCompat.from(
                    context
                )
                notificationManager.notify(
                    notificationId,
                    getChatNotification(context, title, message)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * This method creates android default notification.
         */
        private fun getChatNotification(
            context: Context,
            title: String,
            message: String
        ): Notification {
            val icon = BitmapFactory.decodeResource(
                context.resources,
                R.mipmap.ic_launcher_round
            )
            val intent = Intent(
                context,
                SplashActivity::class.java
            )
            // NEW_TASK allows the launch from a non-activity context, and CLEAR_TOP removes
            // activities above an existing SplashActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Every notification uses request code 1 and the same target, so they all share one
            // PendingIntent.
            val pendingIntent = PendingIntent.getActivity(context, 1, intent, 0)
            // Below Android O the channel method returns null, and toString turns it into the text
            // "null". NotificationCompat ignores that id there, because channels start with O.
            val channelId = createChatNotificationChannel(context).toString()
            val mBuilder = NotificationCompat.Builder(
                context,
                channelId
            )
            // Priority, defaults and sound set here matter only below Android O. From O on, the
            // channel's importance and vibration settings decide.
            mBuilder.setContentTitle(title)
                .setContentText(message)
                .setTicker(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.applogoicon)
                .setLargeIcon(icon)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            mBuilder.setSound(null)
            val notification = mBuilder.build()
            // AUTO_CANCEL repeats setAutoCancel(true). With ONLY_ALERT_ONCE, posting again under
            // the same id updates the notification without alerting a second time.
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE
            return notification
        }

        /**
         * get chat room channel
         *
         * @param context
         * @return channelId
         */
        private fun createChatNotificationChannel(context: Context): String? {
            // Create channel to show notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = context.getString(R.string.default_notification_channel_id)
                val channelName: CharSequence =
                    context.getString(R.string.default_notification_channel_name)
                val notificationManager = (context.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager)
                val notificationChannel = NotificationChannel(
                    channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH
                )
                notificationChannel.description = "Messaging Notification"
                notificationChannel.enableVibration(false)
                notificationChannel.setShowBadge(true)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Creating a channel that already exists keeps its importance and vibration. Edits
                // to these settings therefore reach only channels not yet created.
                notificationManager.createNotificationChannel(notificationChannel)
                return channelId
            }
            // Returned below Android O, where channels do not exist.
            return null
        }
    }
}
