/*
 * Runs the tracker screen. Each button hands its input to TrackerViewModel. One coroutine combines
 * the view model's state with TrackerStatus.state and calls render again whenever either one
 * changes. Start first asks for any location or notification permission that is missing, and
 * tracking begins only once fine location is granted. TrackView draws the logged track as a line
 * scaled to fit the view. The coroutine scope lives from onCreate until onDestroy cancels it.
 */
package com.zenberel.tracker

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zenberel.tracker.loc.TrackerStatus
import com.zenberel.tracker.signin.GoogleSignIn
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

class MainActivity : Activity() {
    /**
     * Runs on the main thread, so render may touch views; it is cancelled in onDestroy.
     */
    private val scope = MainScope()
    /**
     * Set in onCreate before any click or collection can reach it; the tests read its state
     * directly.
     */
    lateinit var vm: TrackerViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        vm = TrackerViewModel(application)
        // The ID token is fetched synchronously for the server client id in resources, then passed
        // to the view model.
        click(R.id.sign_in) { vm.onGoogleIdToken(GoogleSignIn.idToken(getString(R.string.server_client_id))) }
        click(R.id.pair) { vm.setManualToken(text(R.id.token), text(R.id.vessel_name)) }
        // Non-numeric input such as "ten" makes toIntOrNull null and shows the error instead; "45"
        // calls setInterval(45).
        click(R.id.set_interval) { text(R.id.interval).toIntOrNull()?.let(vm::setInterval) ?: vm.showError("Interval must be a number of seconds") }
        click(R.id.start) {
            // takeIf yields null below API 33, and listOfNotNull drops it, so the notification
            // permission is only asked for where it exists.
            val missing = listOfNotNull(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 })
                .filter { checkSelfPermission(it) != PERMISSION_GRANTED }
            // Request code 1 is not checked when the result comes back.
            if (missing.isEmpty()) vm.startTracking() else requestPermissions(missing.toTypedArray(), 1)
        }
        click(R.id.stop) { vm.stopTracking() }
        click(R.id.sign_out) { vm.signOut() }
        click(R.id.error) { vm.clearError() }
        // render itself does the work and returns Unit, so collect has nothing left to do; both
        // StateFlows already hold values, so the first render happens at once.
        scope.launch { vm.state.combine(TrackerStatus.state, ::render).collect {} }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        // Only fine location is checked, so a denied notification or coarse permission does not
        // block tracking; if fine location is denied, nothing happens.
        if (checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) vm.startTracking()
    }

    override fun onDestroy() {
        // Stops the collection before the activity goes away, so render is not called on a
        // destroyed screen.
        scope.cancel()
        super.onDestroy()
    }

    private fun click(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }
    /**
     * Trimmed, so "  45 " still parses as a number.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()
    private fun show(id: Int, visible: Boolean) = findViewById<View>(id).setVisibility(if (visible) View.VISIBLE else View.GONE)
    /**
     * Null lines are dropped, so missing optional fields leave no blank or "null" line; if every
     * line is null, the text is empty.
     */
    private fun lines(id: Int, vararg lines: String?) = findViewById<TextView>(id).setText(lines.filterNotNull().joinToString("\n"))

    /**
     * Rebuilt in full on each emission from either flow.
     */
    private fun render(ui: TrackerViewModel.UiState, st: TrackerStatus.State) {
        show(R.id.busy, ui.busy)
        show(R.id.unpaired, !ui.paired)
        show(R.id.paired, ui.paired)
        show(R.id.error, ui.error != null)
        lines(R.id.error, ui.error)
        lines(R.id.vessel, ui.vesselName, ui.ownerName?.let { "Owner: $it" }, "Every ${ui.intervalSec} s")
        val choices = findViewById<LinearLayout>(R.id.choices)
        // Cleared first so that repeated renders do not pile up duplicate vessel buttons.
        choices.removeAllViews()
        for (v in ui.vesselChoices) choices.addView(Button(this).apply { text = v.name; setOnClickListener { vm.selectVessel(v) } })
        // A time of 0 means the event has not happened yet and shows a dash.
        val time = { ms: Long -> if (ms == 0L) "—" else DateFormat.getTimeInstance().format(Date(ms)) }
        // Coordinates get five decimals, so 59.5 becomes "59.50000"; optional lines such as SOG
        // and upload error disappear when their values are null.
        lines(R.id.status,
            if (st.running) "Tracking" else "Not tracking",
            "Last fix: ${time(st.lastFixAt)}" + (st.lastLat?.let { " at %.5f, %.5f".format(it, st.lastLon) } ?: ""),
            st.lastSogKn?.let { "SOG: %.1f kn".format(it) },
            "Queued: ${st.queueDepth}, last upload: ${time(st.lastUploadAt)}",
            st.lastError?.let { "Upload error: $it" })
        // Assigning a new list makes the view invalidate and redraw.
        findViewById<TrackView>(R.id.track).points = st.track
    }
}

class TrackView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var points: List<TrackerStatus.TrackPt> = emptyList()
        set(value) { field = value; invalidate() }
    private val paint = Paint().apply { color = Color.rgb(13, 71, 161); strokeWidth = 4f; style = Paint.Style.STROKE }

    override fun onDraw(canvas: Canvas) {
        // A line needs at least two points; with fewer, nothing is drawn.
        if (points.size < 2) return
        val lat0 = points.minOf { it.lat }
        val lon0 = points.minOf { it.lon }
        // One pixels-per-degree factor for both axes maps the larger of the lat and lon spans onto
        // the smaller view side less a 16 px margin; for example, a 316 px side and spans of 0.01
        // and 0.005 give 300 / 0.01 = 30000. The 1e-9 floor avoids dividing by zero when every
        // point is identical.
        val scale = (minOf(width, height) - 16) / maxOf(points.maxOf { it.lat } - lat0, points.maxOf { it.lon } - lon0, 1e-9)
        val path = Path()
        for (p in points) {
            val x = (8 + (p.lon - lon0) * scale).toFloat()
            // Screen y grows downward, so latitude is subtracted from the bottom edge, inset by 8
            // px, to keep north up.
            val y = (height - 8 - (p.lat - lat0) * scale).toFloat()
            // The first point starts the path and each later point extends it.
            if (path.isEmpty) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, paint)
    }
}
