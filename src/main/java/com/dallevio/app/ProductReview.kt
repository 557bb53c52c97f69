/*
 * Holds one product review: id, author name, date text, content and a numeric rating.
 */
package com.dallevio.app

data class ProductReview(
    val id: Int,
    val authorName: String,
    val date: String,
    val content: String,
    val rating: Int
)
