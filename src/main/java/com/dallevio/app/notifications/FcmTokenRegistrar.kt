/*
 * Registers this device's FCM token with the backend, doing all work on the IO dispatcher. One
 * entry point reads the current token from Firebase and hands it to registerToken. The other takes
 * a known token directly. Errors from Firebase and from the request are caught and dropped.
 */
package com.dallevio.app.notifications

import android.content.Context
import android.os.Build
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FcmTokenRegistrar {

    suspend fun registerCurrentToken(
        context: Context,
        baseUrl: String,
        authToken: String
    ) {
        withContext(Dispatchers.IO) {
            // Tasks.await blocks this IO thread until Firebase answers; a failure becomes null,
            // then an empty string.
            val fcmToken = runCatching {
                Tasks.await(FirebaseMessaging.getInstance().token)
            }.getOrNull()?.trim().orEmpty()

            if (fcmToken.isBlank()) return@withContext
            registerToken(baseUrl, authToken, fcmToken)
        }
    }

    suspend fun registerToken(
        baseUrl: String,
        authToken: String,
        fcmToken: String
    ) {
        withContext(Dispatchers.IO) {
            // If any of the three values is blank, the function returns without sending a request.
            if (baseUrl.isBlank() || authToken.isBlank() || fcmToken.isBlank()) return@withContext

            // For example, manufacturer "Google" and model "Pixel 7" give "Google Pixel 7".
            val deviceName = runCatching {
                listOf(Build.MANUFACTURER, Build.MODEL)
                    .joinToString(" ")
                    .trim()
            }.getOrNull()

            // Any exception from the request is caught and discarded, so the function returns
            // normally either way.
            runCatching {
                MyShopApiClient(baseUrl).post(
                    token = authToken,
                    path = "/api/v1/fcm/device-token",
                    body = JSONObject()
                        .put("token", fcmToken)
                        .put("device_name", deviceName)
                )
            }
        }
    }
}
