/*
 * Holds the sync server base URL, the token and the time of the last pull in milliseconds, in the
 * private "saas_prefs" file. Reads fall back to the built-in default URL, an empty token and 0.
 * ShopPrefs.logoutShop resets the token to empty and the pull time to 0.
 */
package com.brabenia.app.net

import android.content.Context

/** Server URL + token yahin store (saas_prefs). */
object ShopConfig {
    private const val PREF = "saas_prefs"
    private const val DEFAULT = "https://sync.example/api"

    fun baseUrl(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString("base_url", DEFAULT) ?: DEFAULT

    fun setBaseUrl(ctx: Context, url: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("base_url", url).apply()
    }

    fun token(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("token", "") ?: ""

    fun setToken(ctx: Context, token: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("token", token).apply()
    }

    fun lastPullMs(ctx: Context): Long =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("last_pull_ms", 0L)

    fun setLastPullMs(ctx: Context, ms: Long) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong("last_pull_ms", ms).apply()
    }
}
