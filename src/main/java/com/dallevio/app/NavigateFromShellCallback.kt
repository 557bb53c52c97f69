/*
 * Binds accountType and screenState into a one-argument lambda that passes each navigation target
 * to navigateFromShell.
 */
package com.dallevio.app

import androidx.compose.runtime.MutableState

private fun navigateFromShellCallback(
    accountType: String?,
    screenState: MutableState<Screen>
): (String) -> Unit = { target -> navigateFromShell(accountType, screenState, target) }
