/*
 * Pairs an attribute name with the option chosen for one variation.
 */
package com.dallevio.app

data class WooVariationAttribute(
    val name: String,
    val option: String
)
