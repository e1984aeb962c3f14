/*
 * Runs as a foreground service. It requests GPS fixes every Prefs.intervalSec seconds, appends
 * each fix to the FixQueue and drains the queue to MarineApi in batches, reporting progress
 * through TrackerStatus. Any start intent other than the STOP action registers the listener
 * afresh, while STOP unregisters it and ends the service. Only one drain runs at a time. Fixes
 * leave the queue only after the server accepts their batch, so a failed batch is retried on the
 * next fix or start.
 */
package com.zenberel.tracker.loc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import com.zenberel.tracker.data.FixQueue
import com.zenberel.tracker.data.Prefs
import com.zenberel.tracker.net.ApiResult
import com.zenberel.tracker.net.Fix
import com.zenberel.tracker.net.MarineApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

/** Logs a GPS fix every [Prefs.intervalSec] seconds to the [FixQueue] and uploads it in batches. */
class LocationService : Service(), LocationListener {
    /**
     * The upload loop runs here, off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * True while a drain coroutine is running.
     */
    private val uploading = AtomicBoolean(false)
    /**
     * Lazy because a service's context can only be used after the system attaches it.
     */
    private val prefs by lazy { Prefs(this) }
    private val queue by lazy { FixQueue(filesDir) }
    private val locations by lazy { getSystemService(LocationManager::class.java) }

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Clears any earlier registration first, so neither STOP nor a repeated START leaves an
        // old listener behind.
        locations.removeUpdates(this)
        // A sticky restart delivers a null intent, which fails this test and so resumes tracking.
        if (intent?.action == "com.zenberel.tracker.loc.STOP") {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            TrackerStatus.setRunning(false)
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("tracking", "Tracking", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "tracking")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Tracking ${prefs.vesselName}")
            .build()) // of type location, from the manifest
        // A START while running registers again, so a new interval applies at once.
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, prefs.intervalSec * 1000L, 0f, this)
        TrackerStatus.setRunning(true)
        upload() // fixes left from before a restart
        return START_STICKY
    }

    override fun onLocationChanged(l: Location) {
        // m/s to knots: speed × 3600 / 1852, so 5 m/s gives about 9.72 kn.
        val sogKn = if (l.hasSpeed()) l.speed * 3600.0 / 1852 else null
        // The fix time becomes an ISO-8601 UTC string; speed and bearing stay null when the fix
        // has none.
        queue.enqueue(Fix(l.latitude, l.longitude, Instant.ofEpochMilli(l.time).toString(), sogKn, if (l.hasBearing()) l.bearing.toDouble() else null))
        // Reported after enqueueing, so the depth includes this fix.
        TrackerStatus.onFix(l.latitude, l.longitude, sogKn, queue.size())
        upload()
    }

    private fun upload() {
        // If a drain is already running it returns at once; that loop keeps peeking until the
        // queue is empty, so it picks up the new fix.
        if (!uploading.compareAndSet(false, true)) return
        scope.launch {
            var result: ApiResult<Unit>? = null
            while (true) {
                // peek does not remove anything; fixes are only dropped by ack after an Ok reply.
                val batch = queue.peek(FixQueue.BATCH)
                if (batch.isEmpty()) break
                // With no stored token, an empty string is sent.
                result = MarineApi.uploadFixes(prefs.deviceToken.orEmpty(), batch)
                // Any Err stops the loop and leaves this batch at the head of the queue.
                if (result !is ApiResult.Ok) break
                queue.ack(batch.size)
                TrackerStatus.onUpload(queue.size())
            }
            // Released before reporting, so a fix that follows the report tries again.
            uploading.set(false)
            // result stays null when the queue was already empty and is Ok after a full drain;
            // only an Err is reported.
            if (result is ApiResult.Err) TrackerStatus.onError(result.message, queue.size())
        }
    }
}
