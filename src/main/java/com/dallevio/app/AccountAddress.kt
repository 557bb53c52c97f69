/*
 * Holds one contact address: name, postal fields, phone and email, all stored as plain strings.
 */
package com.dallevio.app

data class AccountAddress(
    val firstName: String,
    val lastName: String,
    val address1: String,
    val address2: String,
    val city: String,
    val state: String,
    val postcode: String,
    val country: String,
    val phone: String,
    val email: String,
)
