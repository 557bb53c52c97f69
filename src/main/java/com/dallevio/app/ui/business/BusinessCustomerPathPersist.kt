/*
 * Copies path into the given state only when customerWebFamily is true.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

private fun persistCustomerPath(customerWebFamily: Boolean, path: String, persist: MutableState<String>) {
    if (customerWebFamily) persist.value = path
}
