/*
 * Holds the Bangla-or-not language choice both in memory and in the shared preferences file. The
 * field starts true, so it reflects saved data only after load has run. save updates memory first
 * and then persists asynchronously.
 */
package com.dallevio.app.data.local

import android.content.Context

object LanguagePreference {
    private const val PREFERENCES_NAME = "myshop_preferences"
    private const val KEY_LANGUAGE_BANGLA = "language_bangla"
    private const val KEY_LANGUAGE_BANGLA_DEFAULT_MIGRATION_V1 =
        "language_bangla_default_migration_v1"

    @Volatile
    var isBangla = true
        private set

    /**
     * Bangla is the default. Until the migration flag is set, the stored value is
     * forced to Bangla once; after that the saved choice is respected.
     */
    fun load(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Both keys go in one edit, so the reset to Bangla and the flag are committed together. A
        // previously saved false therefore becomes true on the first load only.
        if (!preferences.getBoolean(KEY_LANGUAGE_BANGLA_DEFAULT_MIGRATION_V1, false)) {
            preferences.edit()
                .putBoolean(KEY_LANGUAGE_BANGLA, true)
                .putBoolean(KEY_LANGUAGE_BANGLA_DEFAULT_MIGRATION_V1, true)
                .apply()
            isBangla = true
            return true
        }

        // If the key is missing, the value read falls back to Bangla.
        isBangla = preferences.getBoolean(KEY_LANGUAGE_BANGLA, true)
        return isBangla
    }

    fun save(context: Context, bangla: Boolean) {
        isBangla = bangla
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LANGUAGE_BANGLA, bangla)
            .apply()
    }
}
