/*
 * Keeps the logged-in session across restarts. saveToken encrypts the access token with a KeyStore
 * AES key, and saveMetadata writes the user fields as plain text into the same dedicated
 * preferences file. readSession rebuilds an AuthSession only when the token decrypts and user id,
 * mobile and account type are all present; otherwise it returns null. The key is created on first
 * use and reused under a fixed alias, and clear empties the file but keeps the key.
 */
package com.dallevio.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.AuthUser
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores the authenticated session using Android KeyStore-backed AES/GCM encryption.
 * Regular preferences keep non-secret metadata while the bearer token remains encrypted at rest.
 */
class SecureSessionStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * load(null) initialises the AndroidKeyStore provider, which takes no file or password.
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * Token and metadata are written by separate calls, so readSession returns null until both
     * have been saved.
     */
    fun saveToken(token: String) {
        preferences.edit().putString(KEY_TOKEN, encrypt(token)).apply()
    }

    fun saveMetadata(
        userId: String,
        mobile: String,
        accountType: String,
        name: String?,
        tokenType: String,
        profileSetupRequired: Boolean,
        shopSetupRequired: Boolean = false,
    ) {
        preferences.edit()
            .putString(KEY_USER_ID, userId)
            .putString(KEY_MOBILE, mobile)
            .putString(KEY_ACCOUNT_TYPE, accountType)
            .putString(KEY_NAME, name)
            .putString(KEY_TOKEN_TYPE, tokenType)
            .putBoolean(KEY_PROFILE_SETUP_REQUIRED, profileSetupRequired)
            .putBoolean(KEY_SHOP_SETUP_REQUIRED, shopSetupRequired)
            .apply()
    }

    /**
     * Returns null when no token is stored or when decryption fails, for example because the
     * stored text is malformed.
     */
    fun readToken(): String? = preferences.getString(KEY_TOKEN, null)?.let(::decrypt)

    fun readSession(): AuthSession? {
        val token = readToken() ?: return null
        val userId = preferences.getString(KEY_USER_ID, null) ?: return null
        val mobile = preferences.getString(KEY_MOBILE, null) ?: return null
        val accountType = preferences.getString(KEY_ACCOUNT_TYPE, null) ?: return null
        // Falls back to Bearer when no token type is stored; the elvis only satisfies getString's
        // nullable return type.
        val tokenType = preferences.getString(KEY_TOKEN_TYPE, DEFAULT_TOKEN_TYPE) ?: DEFAULT_TOKEN_TYPE
        // Name is optional; saving a null name removes the key, so this read returns null.
        val name = preferences.getString(KEY_NAME, null)
        // Missing flags read as false, so a session saved without them counts as fully set up.
        val profileSetupRequired = preferences.getBoolean(KEY_PROFILE_SETUP_REQUIRED, false)
        val shopSetupRequired = preferences.getBoolean(KEY_SHOP_SETUP_REQUIRED, false)

        return AuthSession(
            token = token,
            tokenType = tokenType,
            profileSetupRequired = profileSetupRequired,
            user = AuthUser(
                userId = userId,
                mobile = mobile,
                accountType = accountType,
                name = name,
            ),
            shopSetupRequired = shopSetupRequired,
        )
    }

    /**
     * Only the preferences are emptied; the KeyStore key stays and is reused by the next
     * saveToken.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    private fun getOrCreateKey(): SecretKey {
        // Reusing the key under the fixed alias keeps previously stored ciphertext decryptable.
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) return existingKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // Randomized encryption is required, so the cipher picks its own IV on every encrypt and
        // the caller never supplies one.
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGenerator.init(parameterSpec)
        return keyGenerator.generateKey()
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encryptedBytes = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        // The IV is stored beside the ciphertext because decrypt needs it. The stored form is
        // base64(iv) + "." + base64(ciphertext plus GCM tag).
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val payload = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        // Standard Base64 output never contains ".", so splitting a well-formed value yields
        // exactly two parts.
        return "$iv$SEPARATOR$payload"
    }

    private fun decrypt(value: String): String? {
        // Any failure, such as bad Base64 or a payload failing the GCM tag check, becomes null
        // instead of an exception.
        return runCatching {
            val parts = value.split(SEPARATOR)
            // This return exits decrypt directly with null and skips getOrNull.
            if (parts.size != 2) return null

            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val payload = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length must match the 128 bits GCM appended during encrypt, or doFinal
            // rejects the payload.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
            String(cipher.doFinal(payload), StandardCharsets.UTF_8)
        }.getOrNull()
    }

    private companion object {
        /**
         * This is a different file from myshop_preferences, so clear() leaves the language and
         * account type choices intact.
         */
        const val PREFERENCES_NAME = "myshop_secure_session"
        const val KEY_ALIAS = "myshop_auth_token_key"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
        const val KEY_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_MOBILE = "mobile"
        const val KEY_ACCOUNT_TYPE = "account_type"
        const val KEY_NAME = "name"
        const val KEY_TOKEN_TYPE = "token_type"
        const val KEY_PROFILE_SETUP_REQUIRED = "profile_setup_required"
        const val KEY_SHOP_SETUP_REQUIRED = "shop_setup_required"
        const val DEFAULT_TOKEN_TYPE = "Bearer"
        const val SEPARATOR = "."
    }
}
