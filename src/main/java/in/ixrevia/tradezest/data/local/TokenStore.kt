/*
 * Keeps the login session. The bearer token and username go in plain private preferences, and the
 * password goes in encrypted preferences when they open, with plain preferences as the fallback.
 * On construction it copies a token left in the encrypted store into plain preferences when none
 * is found, and moves a plain password into the encrypted store. A token saved without persisting
 * stays in memory only: it shadows the stored token in getToken and blocks savePassword until
 * persistCurrentToken writes it out or clear drops it.
 */
package `in`.ixrevia.tradezest.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Null when the encrypted store cannot be opened, so each use of it has to allow for null.
     */
    private val secure: SharedPreferences? = openSecurePrefs()
    /** The token of a session that is not kept, held by this instance only. */
    private var sessionToken: String? = null

    /**
     * Runs after the property initializers above, so secure is already set when both migrations
     * read it.
     */
    init {
        migrateLegacyToken()
        migratePlainPassword()
    }

    /**
     * The in-memory token wins over the stored one, and a blank result counts as no token.
     */
    fun getToken(): String? = (sessionToken ?: prefs.getString(KEY_TOKEN, null))?.takeIf { it.isNotBlank() }

    fun savedUsername(): String = prefs.getString(KEY_USERNAME, "").orEmpty()

    /**
     * The encrypted copy is read first. storePassword removes whichever copy it does not write, so
     * only one copy is current.
     */
    fun savedPassword(): String =
        secure?.getString(KEY_PASSWORD, null) ?: prefs.getString(KEY_PASSWORD, "").orEmpty()

    fun saveToken(token: String, persist: Boolean = true) {
        // A kept token clears the in-memory one. An unkept token leaves any older stored token in
        // place, but getToken no longer returns it.
        sessionToken = token.takeUnless { persist }
        if (persist) {
            prefs.edit().putString(KEY_TOKEN, token).commit()
        }
    }

    fun saveLogin(username: String, password: String, token: String) {
        // Cleared so that the token committed below is the one getToken returns.
        sessionToken = null
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, username.trim())
            .commit()
        storePassword(password)
    }

    fun saveUsername(username: String) {
        val u = username.trim()
        if (u.isBlank()) return
        prefs.edit().putString(KEY_USERNAME, u).commit()
    }

    /** A session that is not kept keeps no password either. */
    fun savePassword(password: String) {
        if (password.isBlank() || sessionToken != null) return
        storePassword(password)
    }

    private fun storePassword(password: String) {
        val s = secure
        // A plain copy is removed only once the encrypted write has committed.
        if (s != null && s.edit().putString(KEY_PASSWORD, password).commit()) {
            prefs.edit().remove(KEY_PASSWORD).commit()
        } else {
            // Any older encrypted copy is dropped first, because savedPassword prefers it and
            // would otherwise return the stale password.
            s?.edit()?.remove(KEY_PASSWORD)?.commit()
            prefs.edit().putString(KEY_PASSWORD, password).commit()
        }
    }

    private fun migratePlainPassword() {
        val s = secure ?: return
        val plain = prefs.getString(KEY_PASSWORD, null) ?: return
        // The plain password is removed only after the encrypted write succeeds; if the write
        // fails, it stays in plain preferences.
        if (s.edit().putString(KEY_PASSWORD, plain).commit()) {
            prefs.edit().remove(KEY_PASSWORD).commit()
        }
    }

    fun persistCurrentToken() {
        // Writes whichever token getToken returns, then clears the in-memory one. Without a token,
        // nothing changes.
        val token = getToken() ?: return
        sessionToken = null
        prefs.edit().putString(KEY_TOKEN, token).commit()
    }

    fun clear() {
        sessionToken = null
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .commit()
        // The token too, or migrateLegacyToken would bring an older session back on the next start.
        secure?.edit()?.remove(KEY_PASSWORD)?.remove(KEY_TOKEN)?.commit()
    }

    @Suppress("DEPRECATION")
    private fun openSecurePrefs(): SharedPreferences? = runCatching {
        val key = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            app,
            "tradezest_secure",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull()

    private fun migrateLegacyToken() {
        // Runs only when no token is held, so it never replaces the current session.
        if (!getToken().isNullOrBlank()) return
        val legacy = runCatching {
            secure?.getString(KEY_TOKEN, null)
        }.getOrNull()
        if (!legacy.isNullOrBlank()) {
            prefs.edit().putString(KEY_TOKEN, legacy).commit()
        }
    }

    companion object {
        private const val PREFS = "tradezest_session"
        private const val KEY_TOKEN = "bearer_token"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
    }
}
