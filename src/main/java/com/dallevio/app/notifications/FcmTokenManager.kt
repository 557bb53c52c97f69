/*
 * Fetches the current Firebase Cloud Messaging token and posts it as JSON to the backend's
 * save-fcm-token endpoint. The call returns at once, and the work runs in two stages. First,
 * Firebase's completion listener receives the token. Then a new thread does the blocking HTTP
 * POST. Nothing is returned or stored, so the caller never learns whether the sync succeeded.
 */
package com.dallevio.app.notifications

import com.google.firebase.messaging.FirebaseMessaging
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object FcmTokenManager {

    fun syncTokenWithBackend(
        baseUrl: String = "http://127.0.0.1:8000",
        authToken: String? = null
    ) {
        // A failed task or a null result ends here silently, so no request is made.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                val freshToken = task.result
                // The blocking network call runs on its own thread because Firebase listeners run
                // on the main thread by default, where Android forbids network I/O.
                thread {
                    try {
                        val endpoint = "$baseUrl/api/save-fcm-token"
                        val connection = URL(endpoint).openConnection() as HttpURLConnection

                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("Accept", "application/json")
                        // With a null or empty token the request goes out with no Authorization
                        // header.
                        if (!authToken.isNullOrEmpty()) {
                            connection.setRequestProperty("Authorization", "Bearer $authToken")
                        }
                        connection.doOutput = true

                        // Build the JSON request body
                        val jsonInputString = "{\"token\": \"$freshToken\"}"

                        // The writer is closed before the response code is read, so the whole body
                        // has been sent first.
                        val os = OutputStreamWriter(connection.outputStream)
                        os.write(jsonInputString)
                        os.flush()
                        os.close()

                        // Evaluate backend web API response
                        val responseCode = connection.responseCode
                        // Only 2xx statuses are logged; any other code is ignored and not retried.
                        if (responseCode in 200..299) {
                            println("FCM Token successfully synced to Laravel!")
                        }
                    } catch (e: Exception) {
                        // Any network or I/O error is printed and swallowed.
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
