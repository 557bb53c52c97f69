/*
 * Logs out on the server by posting an empty JSON body with the session token to the logout
 * endpoint, then clears the local session and returns to Home.
 */
package com.dallevio.app

import androidx.compose.runtime.MutableState

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.data.repository.AuthRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun logoutSession(
    apiClient: MyShopApiClient,
    currentSession: AuthSession,
    authRepository: AuthRepository,
    sessionState: MutableState<AuthSession?>,
    screenState: MutableState<Screen>
) {
    // A failed server-side logout is ignored; the local session is cleared regardless.
    runCatching { apiClient.post(currentSession.token, "/api/v1/auth/logout", JSONObject()) }
    // Session and screen state are changed on the main dispatcher. This step runs whatever
    // dispatcher the post ran on and whether or not the post failed.
    withContext(Dispatchers.Main) {
        clearSessionAndGoHome(
            authRepository = authRepository,
            sessionState = sessionState,
            screenState = screenState
        )
    }
}
