/*
 * Copies path into the given state only if orderWebFamily is true.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

private fun persistOrderPath(orderWebFamily: Boolean, path: String, persist: MutableState<String>) {
    if (orderWebFamily) persist.value = path
}
