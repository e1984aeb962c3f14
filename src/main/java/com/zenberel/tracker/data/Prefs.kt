/*
 * Keeps the device token, paired vessel, owner name and tracking settings in one private
 * SharedPreferences file, with every write committed through apply(). Pairing state is the token
 * alone: isPaired is true only for a non-empty token. pair() writes through the property setters,
 * and unpair() clears the pairing keys in one edit.
 */
package com.zenberel.tracker.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Plain SharedPreferences wrapper holding the device token, the paired vessel,
 * and tracking settings.
 */
class Prefs(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("bw_tracker", Context.MODE_PRIVATE)

    /**
     * A null value removes the key rather than storing null, so a later get returns the null
     * default.
     */
    var deviceToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) = prefs.edit().apply { if (v == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, v) }.apply()

    val isPaired: Boolean get() = !deviceToken.isNullOrEmpty()

    var vesselId: String?
        get() = prefs.getString(KEY_VESSEL_ID, null)
        set(v) = prefs.edit().putString(KEY_VESSEL_ID, v).apply()

    var vesselName: String?
        get() = prefs.getString(KEY_VESSEL_NAME, null)
        set(v) = prefs.edit().putString(KEY_VESSEL_NAME, v).apply()

    /** Stored owner name of the vessel. */
    var ownerName: String?
        get() = prefs.getString(KEY_OWNER, null)
        set(v) = prefs.edit().putString(KEY_OWNER, v).apply()

    var trackingEnabled: Boolean
        get() = prefs.getBoolean(KEY_TRACKING, false)
        set(v) = prefs.edit().putBoolean(KEY_TRACKING, v).apply()

    /** Fix-logging interval in seconds. Defaults to 30 s; stored values are clamped to 5..600. */
    var intervalSec: Int
        get() = prefs.getInt(KEY_INTERVAL, DEFAULT_INTERVAL_SEC)
        set(v) = prefs.edit().putInt(KEY_INTERVAL, v.coerceIn(MIN_INTERVAL_SEC, MAX_INTERVAL_SEC)).apply()

    /** After a successful pairing. */
    fun pair(token: String, vesselId: String?, vesselName: String?) {
        // Each assignment runs its own setter and edit; a null vesselId or vesselName removes that
        // key, since putString with null acts as remove.
        deviceToken = token
        this.vesselId = vesselId
        this.vesselName = vesselName
    }

    /** Clear pairing and turn tracking off. */
    fun unpair() {
        // All removals and the tracking flag go into one edit; owner name and interval are left as
        // they are.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_VESSEL_ID)
            .remove(KEY_VESSEL_NAME)
            .putBoolean(KEY_TRACKING, false)
            .apply()
    }

    companion object {
        private const val KEY_TOKEN = "device_token"
        private const val KEY_VESSEL_ID = "vessel_id"
        private const val KEY_VESSEL_NAME = "vessel_name"
        private const val KEY_OWNER = "owner_name"
        private const val KEY_INTERVAL = "interval_sec"
        private const val KEY_TRACKING = "tracking_enabled"
        /**
         * Used when no interval is stored; the setter clamps with coerceIn, so 2 is saved as 5 and
         * 900 as 600.
         */
        const val DEFAULT_INTERVAL_SEC = 30
        const val MIN_INTERVAL_SEC = 5
        const val MAX_INTERVAL_SEC = 600
    }
}
