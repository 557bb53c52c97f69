/*
 * Signals that an offline transaction failed an entitlement check; carries user-facing text.
 */
package com.dallevio.app.data.offline

class OfflineTransactionEntitlementException(message: String) : IllegalStateException(message)
