package com.dallevio.app.ui.web

/**
 * Tracks which session key the hosted web view is authenticated for, which key owns its
 * cookies, and the locale last synced for each key.
 */
internal object MyShopWebSessionReuse {

    private var authenticatedKey: String? = null
    private var cookieOwnerKey: String? = null

    fun isAuthenticated(key: String): Boolean = synchronized(this) {
        authenticatedKey == key
    }

    /**
     * Authenticating also claims the cookies, so needsCookieReset returns false for this key
     * afterwards.
     */
    fun markAuthenticated(key: String) = synchronized(this) {
        authenticatedKey = key
        cookieOwnerKey = key
    }

    /** True when the cookies currently belong to a different key. */
    fun needsCookieReset(key: String): Boolean = synchronized(this) {
        cookieOwnerKey != key
    }

    fun markCookieOwner(key: String) = synchronized(this) {
        cookieOwnerKey = key
    }

    /**
     * A key with no recorded locale yields false.
     */
    fun isLocaleSynced(key: String, languageBangla: Boolean): Boolean = synchronized(this) {
        localeByAuthenticatedKey[key] == languageBangla
    }

    fun markLocaleSynced(key: String, languageBangla: Boolean) = synchronized(this) {
        localeByAuthenticatedKey[key] = languageBangla
    }

    fun syncedLocale(key: String): Boolean? = synchronized(this) {
        localeByAuthenticatedKey[key]
    }

    fun clearLocaleSynced(key: String) {
        synchronized(this) {
            localeByAuthenticatedKey.remove(key)
        }
    }

    /**
     * Only resets the auth and cookie owner when they still hold this key, so clearing an older
     * key leaves a newer session's state intact.
     */
    fun clear(key: String) = synchronized(this) {
        localeByAuthenticatedKey.remove(key)
        if (authenticatedKey == key) authenticatedKey = null
        if (cookieOwnerKey == key) cookieOwnerKey = null
    }

    private val localeByAuthenticatedKey = mutableMapOf<String, Boolean>()
}
