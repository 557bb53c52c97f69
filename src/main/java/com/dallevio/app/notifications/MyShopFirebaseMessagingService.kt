/*
 * Receives Firebase Cloud Messaging messages and shows them as notifications that open
 * MainActivity, with every data entry passed along as an extra. Two message types are checked
 * against the session read from SecureSessionStore first: support_message (when its resource type
 * is support_conversation) and official_notice. A message that fails its check is dropped.
 * onNewToken sends a refreshed token to the backend in the background, but only when an auth token
 * is stored.
 */
package com.dallevio.app.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dallevio.app.MainActivity
import com.dallevio.app.myShopBaseUrl
import com.dallevio.app.data.local.SecureSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MyShopFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Runs token registrations off the callback thread. The SupervisorJob keeps one failed launch
     * from cancelling the scope's other launches.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val type = message.data["type"]
        // Used only for the trace log. A support_message type, which the check below handles, is
        // logged as other_or_missing.
        val typeLabel =
            when (type) {
                "official_notice" -> "official_notice"
                "support_conversation" -> "support_conversation"
                else -> "other_or_missing"
            }
        Log.i(
            "MyShopFCMTrace",
            "callback_entered type=$typeLabel hasData=${message.data.isNotEmpty()} hasNotificationPayload=${message.notification != null} dataKeys=${message.data.keys.sorted().joinToString(",")}",
        )
        // The nullable equals returns false when type is missing, so such messages skip both
        // checks. A support_message whose resource_type is not support_conversation is shown
        // without any identity check.
        if (type.equals("support_message", ignoreCase = true)) {
            val resourceType = message.data["resource_type"]
            if (resourceType.equals("support_conversation", ignoreCase = true)) {
                val recipientUserId = message.data["recipient_user_id"]?.trim().orEmpty()
                val accountType = message.data["account_type"]?.trim().orEmpty()
                
                val sessionStore = SecureSessionStore(applicationContext)
                val session = sessionStore.readSession()
                val sessionUserId = session?.user?.userId?.trim().orEmpty()
                val sessionAccountType = session?.user?.accountType?.trim().orEmpty()
                
                // Recipient IDs must match exactly after trimming, while account types are
                // compared ignoring case. So recipient " 42 " with account "Customer" passes for
                // session user "42" with account "customer". With no stored session, both session
                // fields are blank and the message is dropped.
                if (recipientUserId.isBlank() || sessionUserId.isBlank() ||
                    recipientUserId != sessionUserId || accountType.isBlank() ||
                    !accountType.equals(sessionAccountType, ignoreCase = true)
                ) {
                    // Missing or mismatched user identity fields, block display
                    return
                }
            }
        }

        if (type.equals("official_notice", ignoreCase = true)) {
            val recipientUserId = message.data["recipient_user_id"]?.trim().orEmpty()
            val accountType = message.data["account_type"]?.trim().orEmpty()
            val resourceType = message.data["resource_type"]?.trim().orEmpty()

            val sessionStore = SecureSessionStore(applicationContext)
            val session = sessionStore.readSession()
            val sessionUserId = session?.user?.userId?.trim().orEmpty()
            val sessionAccountType = session?.user?.accountType?.trim().orEmpty()

            // Unlike type, resource_type must be exactly the lowercase official_notice, so
            // "Official_Notice" is dropped.
            if (resourceType != "official_notice" ||
                recipientUserId.isBlank() ||
                sessionUserId.isBlank() ||
                recipientUserId != sessionUserId ||
                accountType.isBlank() ||
                !accountType.equals(sessionAccountType, ignoreCase = true)
            ) {
                Log.w(
                    "MyShopFCMTrace",
                    "official_notice_guard_drop resourceTypeOk=${resourceType == "official_notice"} recipientPresent=${recipientUserId.isNotBlank()} sessionUserPresent=${sessionUserId.isNotBlank()} recipientMatchesSession=${recipientUserId == sessionUserId} expectedAccountPresent=${accountType.isNotBlank()} accountMatches=${accountType.equals(sessionAccountType, ignoreCase = true)}",
                )
                return
            }
            Log.i("MyShopFCMTrace", "official_notice_guard_pass")
        }

        // Runs before building so the channel exists on Android 8.0 and later.
        MyShopNotificationChannels.ensure(this)
        // Prefers the notification payload, then the data payload. A blank value falls through to
        // the next source.
        val title =
            message.notification?.title?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: message.data["title"]?.trim()
                    ?.takeIf { it.isNotBlank() }
                ?: "MyShop"
        val body =
            message.notification?.body?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: message.data["message"]?.trim()
                    ?.takeIf { it.isNotBlank() }
                ?: message.data["body"]?.trim()
                    ?.takeIf { it.isNotBlank() }
                ?: "You have a new notification."

        val launchIntent =
            Intent(this, MainActivity::class.java).apply {
                // If MainActivity is already at the top of its task, these flags deliver the
                // intent to that instance instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                message.data.forEach { (key, value) ->
                    putExtra(key, value)
                }
            }
        // Also used as the notification ID. Messages with the same order_id therefore replace each
        // other's notification, and FLAG_UPDATE_CURRENT refreshes the extras of the existing
        // PendingIntent. The last fallback truncates milliseconds to Int.
        val requestCode =
            message.data["order_id"]?.hashCode()
                ?: message.messageId?.hashCode()
                ?: System.currentTimeMillis().toInt()

        val pendingIntent =
            PendingIntent.getActivity(
                this,
                requestCode,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        val notification =
            NotificationCompat.Builder(this, MyShopNotificationChannels.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

        val manager = getSystemService(NotificationManager::class.java)
        if (manager == null) {
            Log.e("MyShopFCMTrace", "notification_manager_unavailable")
            return
        }
        Log.i("MyShopFCMTrace", "notification_post_attempt channel=${MyShopNotificationChannels.CHANNEL_ID}")
        manager.notify(requestCode, notification)
        Log.i("MyShopFCMTrace", "notification_posted")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val fcmToken = token.trim()
        // Without a stored auth token, the new FCM token is not sent from here.
        if (fcmToken.isBlank()) return

        val authToken = SecureSessionStore(applicationContext).readToken().orEmpty().trim()
        if (authToken.isBlank()) return

        // Read on the callback thread. Only registerToken runs in serviceScope.
        val baseUrl = myShopBaseUrl()
        serviceScope.launch {
            FcmTokenRegistrar.registerToken(baseUrl, authToken, fcmToken)
        }
    }
}
