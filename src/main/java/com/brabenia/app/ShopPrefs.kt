/*
 * Keeps the shop's registration profile, login flag, language and shop ID in the private
 * "shop_prefs" SharedPreferences file. Missing keys read as an empty string, except the language,
 * which reads as "hi". saveRegistration writes the whole profile and marks the user logged in.
 * setShopId pins an ID so later registrations keep it, and logoutShop wipes the profile, drops
 * that pin, resets the ShopConfig sync state and clears the local ledger.
 */
package com.brabenia.app

import android.content.Context
import com.brabenia.app.net.ShopConfig
import java.util.UUID

object ShopPrefs {
    /**
     * Every method opens the file by this name. The keys inside it are string literals repeated in
     * each method, so a renamed key must be changed in every reader and writer and in logoutShop.
     */
    private const val PREF = "shop_prefs"

    fun getUsername(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("user_name", "") ?: ""
    }

    fun getShopName(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("shop_name", "") ?: ""
    }

    fun getShopMobile(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("shop_mobile", "") ?: ""
    }

    fun getShopPhoto(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("shop_photo", "") ?: ""
    }

    fun getEmail(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("shop_email", "") ?: ""
    }

    fun getAddress(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("shop_address", "") ?: ""
    }

    fun getPassword(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("shop_pass", "") ?: ""
    }

    fun setEmail(ctx: Context, v: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("shop_email", v).apply()
    }

    fun setAddress(ctx: Context, v: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("shop_address", v).apply()
    }

    fun getLanguage(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("app_lang", "hi") ?: "hi"
    }

    fun isLoggedIn(ctx: Context): Boolean {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("is_logged_in", false)
    }

    fun getShopId(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("shop_id", "") ?: ""
    }

    fun saveRegistration(
        ctx: Context,
        username: String,
        mobile: String,
        shopName: String,
        lang: String,
        photoPath: String,
        email: String = "",
        address: String = "",
        password: String = ""
    ) {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The stored ID is reused only when setShopId has locked it and it is not blank. Otherwise
        // each call makes a fresh random UUID. For example, after setShopId("s1") the ID stays
        // "s1", but after logoutShop unlocks and removes it, the next registration gets a new
        // UUID.
        val locked = prefs.getBoolean("shop_id_locked", false)
        val existingId = prefs.getString("shop_id", "") ?: ""
        val id = if (locked && existingId.isNotBlank()) existingId else UUID.randomUUID().toString()

        // All fields go through one editor and one apply(), so they are committed together.
        // Optional arguments left out overwrite any earlier email, address and password with empty
        // strings instead of keeping them.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("shop_id", id)
            .putString("user_name", username)
            .putString("shop_mobile", mobile)
            .putString("shop_name", shopName)
            .putString("app_lang", lang)
            .putString("shop_photo", photoPath)
            .putString("shop_email", email)
            .putString("shop_address", address)
            .putString("shop_pass", password)
            .putBoolean("is_logged_in", true)
            .apply()
    }

    fun setShopId(ctx: Context, shopId: String) {
        // A blank ID is ignored, so it can neither overwrite a stored ID nor set the lock.
        if (shopId.isBlank()) return
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("shop_id", shopId)
            .putBoolean("shop_id_locked", true)
            .apply()
    }

    fun setLoginStatus(ctx: Context, status: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("is_logged_in", status).apply()
    }

    fun setLanguage(ctx: Context, lang: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("app_lang", lang).apply()
    }

    /**
     * Logout = shop data, ID, token aur local ledger sab clear.
     */
    fun logoutShop(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", false)
            .putBoolean("shop_id_locked", false)
            .remove("shop_id")
            .remove("user_name")
            .remove("shop_mobile")
            .remove("shop_name")
            .remove("shop_photo")
            .remove("shop_email")
            .remove("shop_address")
            .remove("shop_pass")
            .apply()
        // These steps run after the prefs edit is applied, and any exception from them is caught
        // and dropped. The profile therefore stays cleared even if the token, pull time or ledger
        // reset fails partway.
        try {
            ShopConfig.setToken(ctx, "")
            ShopConfig.setLastPullMs(ctx, 0L)
            KhataDatabase(ctx).clearLocalLedger()
        } catch (_: Exception) {}
    }
}
