/*
 * Signs the user out locally by clearing the repository's stored session first, then setting the
 * observed session to null and showing Home.
 */
package com.dallevio.app

import androidx.compose.runtime.MutableState

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.repository.AuthRepository

internal suspend fun clearSessionAndGoHome(
    authRepository: AuthRepository,
    sessionState: MutableState<AuthSession?>,
    screenState: MutableState<Screen>
) {
    authRepository.clearSession()
    sessionState.value = null
    screenState.value = Screen.Home
}
