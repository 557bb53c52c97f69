/*
 * Builds a no-argument lambda that calls logout with the arguments given now. currentSession is
 * fixed when the lambda is built, so a new callback is needed once the session changes.
 */
package com.dallevio.app

import androidx.compose.runtime.MutableState

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.data.repository.AuthRepository

private fun logoutCallback(
    currentSession: AuthSession?,
    apiClient: MyShopApiClient,
    authRepository: AuthRepository,
    sessionState: MutableState<AuthSession?>,
    screenState: MutableState<Screen>
): () -> Unit = {
    logout(currentSession, apiClient, authRepository, sessionState, screenState)
}
