/*
 * Creates the app's single high-importance channel, with vibration, lights and the default
 * notification sound. Before Android 8.0 there are no channels, so ensure returns at once. The
 * message service calls ensure before each post and builds notifications with CHANNEL_ID.
 */
package com.dallevio.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

object MyShopNotificationChannels {
    const val CHANNEL_ID = "myshop_notifications"

    fun ensure(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "MyShop Notifications",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "MyShop account notifications"
                enableVibration(true)
                enableLights(true)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build(),
                )
            }
        // Recreating an existing channel keeps any importance or sound settings the user has
        // changed.
        manager?.createNotificationChannel(channel)
    }
}
