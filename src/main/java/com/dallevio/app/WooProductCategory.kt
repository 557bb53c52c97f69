/*
 * Pairs a category id with its name for a product's categories list.
 */
package com.dallevio.app

data class WooProductCategory(
    val id: Int,
    val name: String
)
