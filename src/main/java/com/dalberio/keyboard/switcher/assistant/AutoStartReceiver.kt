/*
 * Posts and removes one ongoing notification. Its tap and its two buttons each open BlankActivity
 * with a different ACTION value. The receiver shows it only when KEY_SHOW_NOTIFICATION allows.
 * showNotify and cancelNotify share one notification ID derived from CHANNEL, so a cancel removes
 * exactly the notification that was posted.
 */
package com.dalberio.keyboard.switcher.assistant

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

class AutoStartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Does nothing for a null context, or when getByKey returns false for
        // KEY_SHOW_NOTIFICATION.
        if (context != null && getByKey(context, KEY_SHOW_NOTIFICATION, true)) {
            showNotify(context)
        }
    }

    companion object {
        val CHANNEL = "0"

        fun showNotify(context: Context) {
            // From Android O on, a notification needs a registered channel. Registering the same
            // ID again on every call does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
            }

            // Request codes 0, 1 and 2 keep the three PendingIntents distinct. Intents that differ
            // only in extras would match, and FLAG_UPDATE_CURRENT would then overwrite the ACTION
            // extra of the earlier ones. NEW_TASK is needed because the activity may be started
            // from a non-activity context.
            val actionAuto = PendingIntent.getActivity(context, 0, Intent(context, BlankActivity::class.java)
                    .putExtra(BlankActivity.ACTION, 0).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT)
            val actionChange = PendingIntent.getActivity(context, 1, Intent(context, BlankActivity::class.java)
                    .putExtra(BlankActivity.ACTION, 1).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT)
            val actionEnable = PendingIntent.getActivity(context, 2, Intent(context, BlankActivity::class.java)
                    .putExtra(BlankActivity.ACTION, 2).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT)
            // Ongoing, so the user cannot swipe it away and only cancelNotify removes it. The tap
            // sends ACTION 0, the first button ACTION 1 and the second ACTION 2.
            val builder = NotificationCompat.Builder(context, CHANNEL)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notification_content))
                    .setContentIntent(actionAuto)
                    .setLargeIcon((ContextCompat.getDrawable(context, R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
                    .setSmallIcon(R.drawable.ic_tile)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true).setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .addAction(R.drawable.ic_tile, context.getString(R.string.change_keyboard), actionChange)
                    .addAction(R.drawable.ic_tile_auto_switch, context.getString(R.string.enable_keyboard), actionEnable)
            val notification = builder.build()
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The ID is CHANNEL.hashCode(), which is 48 for "0". Posting again with it replaces
            // the shown notification instead of adding one.
            notificationManager.notify(CHANNEL.hashCode(), notification)
        }

        fun cancelNotify(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(CHANNEL.hashCode())
        }
    }
}
