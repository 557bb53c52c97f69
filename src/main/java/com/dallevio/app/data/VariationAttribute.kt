/*
 * Pairs an attribute name with one option value for a variation.
 */
package com.dallevio.app.data

data class VariationAttribute(
    val name: String,
    val option: String
)
