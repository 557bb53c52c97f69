/*
 * Returns a lambda that passes each chosen Bangla flag to updateLanguage, along with the captured
 * context and language state.
 */
package com.dallevio.app

import android.content.Context

import androidx.compose.runtime.MutableState

private fun updateLanguageCallback(
    appContext: Context,
    languageBanglaState: MutableState<Boolean>
): (Boolean) -> Unit = { isBangla -> updateLanguage(appContext, languageBanglaState, isBangla) }
