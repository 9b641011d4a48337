/*
 * Stores five on/off switches for voice alerts in the private "voice_settings" SharedPreferences
 * file. Every getter defaults to true, so all alerts are on until saveSettings runs. saveSettings
 * writes all five flags at once, so callers must pass every current value, not only the one that
 * changed.
 */
package com.brabenia.app

import android.content.Context

object VoiceSettings {
    private const val PREF = "voice_settings"

    fun isCustomerBalAlertEnabled(ctx: Context): Boolean {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("bal_alert", true)
    }

    fun isColorGuidanceEnabled(ctx: Context): Boolean {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("color_guide", true)
    }

    fun isTxSuccessEnabled(ctx: Context): Boolean {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("tx_success", true)
    }

    fun isBatteryAlertEnabled(ctx: Context): Boolean {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("bat_alert", true)
    }

    fun isBtAlertEnabled(ctx: Context): Boolean {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("bt_alert", true)
    }

    fun saveSettings(
        ctx: Context,
        bal: Boolean,
        color: Boolean,
        tx: Boolean,
        bat: Boolean,
        bt: Boolean
    ) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // getters called right after this see the new flags.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean("bal_alert", bal)
            .putBoolean("color_guide", color)
            .putBoolean("tx_success", tx)
            .putBoolean("bat_alert", bat)
            .putBoolean("bt_alert", bt)
            .apply()
    }
}
