/*
 * Holds a store category with its id, name and image URL, as ProductCache stores it.
 */
package com.dallevio.app

data class WooCategory(
    val id: Int,
    val name: String,
    val imageUrl: String
)
