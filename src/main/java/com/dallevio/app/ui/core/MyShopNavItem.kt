/*
 * Immutable navigation entry holding a key, a display label and a symbol.
 */
package com.dallevio.app.ui.core

data class MyShopNavItem(
    val key: String,
    val label: String,
    val symbol: String
)
