/*
 * Catalog screen state; every field has a default, so AppState() is empty, not loading, and
 * error-free.
 */
package com.dallevio.app

data class AppState(
    val products: List<WooProduct> = emptyList(),
    val categories: List<WooCategory> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
