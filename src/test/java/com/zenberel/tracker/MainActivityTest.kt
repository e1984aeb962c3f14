/*
 * Drives MainActivity through its real buttons against a LocalServer, running the main looper
 * after each click. Where the view model works on Dispatchers.IO, it polls until that work is
 * done. The tests cover Google sign-in (rejection, one vessel, a choice among several, and the
 * server down), manual token pairing with interval validation, and permission-gated start, stop
 * and sign-out with TrackerStatus output on screen.
 */
package com.zenberel.tracker

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zenberel.tracker.loc.TrackerStatus
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Its constructor points the marine.api property at itself, so every MarineApi call in the
     * test reaches it.
     */
    private val server = LocalServer()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After fun stop() = server.stop()

    /**
     * Idling runs the work posted to the main looper before the next assertion.
     */
    private fun click(view: View) = view.performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    private fun click(id: Int) = click(activity.findViewById<View>(id))
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id).isShown

    private fun enter(id: Int, text: String, button: Int) {
        activity.findViewById<EditText>(id).setText(text)
        click(button)
    }

    private fun signIn(code: Int, body: String) {
        server.reply = code to body
        click(R.id.sign_in)
        // Sign-in finishes off the main thread, so the test polls until busy clears.
        waitFor { !activity.vm.state.value.busy }
    }

    @Test fun signInPairsOneVesselAtOncePicksFromSeveralAndSaysWhyItFailed() {
        signIn(401, "bad audience")
        assertTrue(text(R.id.error).startsWith("Sign-in rejected"))
        signIn(200, """{"user":{"email":"sam@example.com"},"vessels":[{"id":"a","name":"Otter","deviceToken":"t1","extra":1}]}""")
        // A single vessel pairs at once; the owner line uses the email when the user has no name,
        // and the interval defaults to 30 s.
        assertEquals("Otter\nOwner: sam@example.com\nEvery 30 s" to true, text(R.id.vessel) to shown(R.id.paired))
        activity.vm.signOut()
        signIn(200, """{"user":{"name":"Fran"},"vessels":[{"id":"a","deviceToken":"t1"},{"id":"b","name":"Kestrel","deviceToken":"t2"}]}""")
        // LocalServer logs "path auth body", so "null" shows that login sent no Authorization
        // header.
        assertTrue(server.received.last().startsWith("/api/auth/google null {\"idToken\":\"ey"))
        val choices = activity.findViewById<LinearLayout>(R.id.choices)
        assertEquals(2, choices.childCount)
        // The second button is Kestrel; the owner line now comes from the user's name.
        click(choices.getChildAt(1))
        assertEquals("Kestrel\nOwner: Fran\nEvery 30 s", text(R.id.vessel))
        // With the server stopped the connection fails, which shows as a network error.
        server.stop()
        activity.vm.signOut()
        signIn(200, "{}")
        assertTrue(text(R.id.error).startsWith("Network error"))
    }

    @Test fun tokenPairingAndIntervalWithItsError() {
        enter(R.id.token, "dev-otter", R.id.pair)
        enter(R.id.interval, "ten", R.id.set_interval)
        assertEquals("Interval must be a number of seconds", text(R.id.error))
        click(R.id.error)
        enter(R.id.interval, "45", R.id.set_interval)
        // A manual token with no name pairs as "My vessel" with no owner line; clicking the error
        // earlier hid it.
        assertEquals(Triple("My vessel\nEvery 45 s", false, true), Triple(text(R.id.vessel), shown(R.id.error), shown(R.id.paired)))
    }

    @Test fun startAsksForLocationThenTracksAndShowsStatusUntilStoppedOrSignedOut() {
        enter(R.id.token, "dev-otter", R.id.pair)
        click(R.id.start)
        // The first click only requests permissions, so tracking must still be off.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertFalse(activity.vm.state.value.tracking)
        shadowOf(activity.application).grantPermissions(*asked)
        // Grants what was asked, then reports the result as the system would; the activity checks
        // only fine location.
        activity.onRequestPermissionsResult(1, asked, IntArray(asked.size))
        assertTrue(ACCESS_FINE_LOCATION in asked && activity.vm.state.value.tracking)

        // Status is fed directly to TrackerStatus, and 59.5 must render as "59.50000".
        TrackerStatus.onFix(59.5, 10.25, 4.0, 3)
        TrackerStatus.onError("Unknown device token", 3)
        shadowOf(Looper.getMainLooper()).idle()
        for (part in listOf("59.50000, 10.25000", "SOG: 4.0 kn", "Queued: 3,", "Upload error: Unknown device token")) {
            assertTrue(text(R.id.status), part in text(R.id.status))
        }
        // The TrackView must hold the same track list that TrackerStatus holds.
        assertEquals(TrackerStatus.state.value.track, activity.findViewById<TrackView>(R.id.track).points)

        click(R.id.stop)
        assertFalse(activity.vm.state.value.tracking)
        click(R.id.sign_out)
        assertTrue(shown(R.id.unpaired) && !shown(R.id.paired))
    }
}
