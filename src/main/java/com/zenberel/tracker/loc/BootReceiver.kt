package com.zenberel.tracker.loc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zenberel.tracker.data.Prefs

/**
 * Restarts the [LocationService] after a device reboot, but only if the vessel
 * was paired and tracking was on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = Prefs(context)
        if (!prefs.isPaired || !prefs.trackingEnabled) return
        val start = Intent(context, LocationService::class.java).setAction("com.zenberel.tracker.loc.START")
        // The platform may refuse a foreground start. Failures are swallowed so the receiver never
        // crashes at boot.
        runCatching { context.startForegroundService(start) }
    }
}
