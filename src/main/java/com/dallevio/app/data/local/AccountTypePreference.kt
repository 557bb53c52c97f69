/*
 * Persists the last login mode as a plain preference and accepts only "customer" or "business".
 * load falls back to "customer" when nothing is stored or when the stored text is anything else.
 */
package com.dallevio.app.data.local

import android.content.Context

/** Stores the last login mode even after the authentication session is cleared. */
object AccountTypePreference {
    private const val PREFERENCES_NAME = "myshop_preferences"
    private const val KEY_ACCOUNT_TYPE = "last_account_type"

    fun load(context: Context): String {
        val saved = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ACCOUNT_TYPE, "customer")

        // A stored value outside the two accepted ones, such as "admin", reads as customer.
        return saved?.takeIf { it == "customer" || it == "business" } ?: "customer"
    }

    fun save(context: Context, accountType: String) {
        // Unknown types are dropped silently, so the previously stored mode stays.
        if (accountType != "customer" && accountType != "business") return

        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACCOUNT_TYPE, accountType)
            .apply()
    }
}
