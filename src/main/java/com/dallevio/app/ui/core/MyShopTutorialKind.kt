/*
 * Names the two tutorial kinds, BUSINESS and CUSTOMER, as enum constants.
 */
package com.dallevio.app.ui.core

enum class MyShopTutorialKind {
    BUSINESS, CUSTOMER
}
