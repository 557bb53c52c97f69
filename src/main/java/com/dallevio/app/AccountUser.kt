/*
 * Groups an account's identity fields with separate billing and shipping addresses, each an
 * AccountAddress.
 */
package com.dallevio.app

data class AccountUser(
    val id: Int,
    val username: String,
    val email: String,
    val name: String,
    val firstName: String,
    val lastName: String,
    val billing: AccountAddress,
    val shipping: AccountAddress,
)
