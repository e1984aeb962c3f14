/*
 * Runs LocationService against a shadow LocationManager and a LocalServer after pairing with a
 * manual token. The service is built lazily from the intent that startTracking sent, so each test
 * can change settings before it starts. The tests cover interval changes and stop, fixes kept
 * queued until an upload succeeds, and the boot broadcast restarting tracking only when the device
 * is paired and tracking is on.
 */
package com.zenberel.tracker.loc

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import com.zenberel.tracker.LocalServer
import com.zenberel.tracker.TrackerViewModel
import com.zenberel.tracker.data.FixQueue
import com.zenberel.tracker.data.Prefs
import com.zenberel.tracker.net.Fix
import com.zenberel.tracker.waitFor
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    /**
     * The token "dev-otter" later appears as the Bearer value in uploads.
     */
    private val vm = TrackerViewModel(app).apply { setManualToken("dev-otter", null) }
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * A getter, so each read sees the latest status.
     */
    private val status get() = TrackerStatus.state.value

    /** Starts tracking as the screen does, and the service on the intent sent. */
    private val service by lazy {
        // Sends the START intent, then builds the service from it and delivers it once, as the
        // system would.
        vm.startTracking()
        Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Delivers whichever intent the view model sent most recently to the running service.
     */
    private fun sendNext() = service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    /**
     * single() also proves that a re-registration replaced the old request instead of adding one.
     */
    private fun intervalMs() = gps.getLocationRequests(GPS_PROVIDER).single().intervalMillis

    private fun fix(lat: Double) {
        looper.idleFor(Duration.ofMinutes(1)) // past the update interval
        gps.simulateLocation(Location(GPS_PROVIDER).apply {
            // Speed 5 m/s should be stored as about 9.72 kn, and bearing 90 as 90.0.
            latitude = lat; longitude = 10.0; time = 1_700_000_000_000; speed = 5f; bearing = 90f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        looper.idle()
    }

    @After fun stop() = server.stop()

    @Test fun startsInTheForegroundAtTheSetIntervalAndStops() {
        vm.setInterval(15)
        // The first use of service starts it here, after setInterval(15), so the first request is
        // 15000 ms.
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null && status.running)
        assertEquals(15_000L, intervalMs())
        vm.setInterval(60)
        // A new interval takes effect only when the next START reaches the service.
        sendNext()
        assertEquals(60_000L, intervalMs())
        vm.stopTracking()
        // stopTracking sends the STOP action, which must unregister GPS, stop the service and
        // clear running.
        sendNext()
        assertTrue(gps.getLocationRequests(GPS_PROVIDER).isEmpty() && shadowOf(service.get()).isStoppedBySelf && !status.running)
    }

    @Test fun fixesStayQueuedUntilAnUploadIsAccepted() {
        // The first upload is rejected, so the fix must stay queued with the error shown.
        server.reply = 401 to "Unknown device token"
        // Touching the lazy property starts the service.
        service
        fix(59.0)
        waitFor { status.lastError == "Unknown device token" }
        val queued = FixQueue(app.filesDir).peek(9).single()
        assertEquals(Fix(59.0, 10.0, "2023-11-14T22:13:20Z", status.lastSogKn, 90.0) to 1, queued to status.queueDepth)
        assertEquals(9.72, status.lastSogKn!!, 0.01)

        server.reply = 200 to "{}"
        // The second fix triggers a new drain, which uploads the queued first fix at the head of
        // the batch.
        fix(59.1)
        waitFor { status.queueDepth == 0 }
        assertTrue(server.received.last().startsWith("/api/fixes Bearer dev-otter [{\"lat\":59.0,\"lon\":10.0,\"ts\":\"2023-11-14T22:13:20Z\",\"sog\":9.7"))
        // A full drain empties the stored queue and clears the last error.
        assertEquals(0 to null, FixQueue(app.filesDir).size() to status.lastError)
    }

    @Test fun bootRestartsTrackingOnlyWhenPairedWithTrackingOn() {
        fun startedOn(action: String): String? {
            app.sendBroadcast(Intent(action))
            looper.idle()
            return shadowOf(app).nextStartedService?.action
        }
        // Paired but with tracking not enabled, boot starts nothing.
        assertNull(startedOn(Intent.ACTION_BOOT_COMPLETED))
        Prefs(app).trackingEnabled = true
        assertEquals("com.zenberel.tracker.loc.START", startedOn(Intent.ACTION_BOOT_COMPLETED))
        // Without a device token, boot again starts nothing even though tracking is on.
        Prefs(app).deviceToken = null
        assertNull(startedOn(Intent.ACTION_BOOT_COMPLETED))
    }
}
