/*
 * Keeps the tracker's latest status in one StateFlow that observers collect. Every mutator goes
 * through update, so concurrent callers do not overwrite each other's fields. Fixes extend a
 * bounded track, uploads clear the error, and callers supply queue depth with each event.
 */
package com.zenberel.tracker.loc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory status holder. Survives activity recreation, cleared on process death.
 */
object TrackerStatus {

    data class TrackPt(val lat: Double, val lon: Double)

    data class State(
        val running: Boolean = false,
        val lastFixAt: Long = 0L,
        val lastUploadAt: Long = 0L,
        val lastLat: Double? = null,
        val lastLon: Double? = null,
        val lastSogKn: Double? = null,
        val queueDepth: Int = 0,
        val lastError: String? = null,
        val track: List<TrackPt> = emptyList(),
    )

    /**
     * Cap on stored track points; older points are dropped first.
     */
    private const val MAX_TRACK = 1000

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    fun setRunning(running: Boolean) = _state.update { it.copy(running = running) }

    fun onFix(lat: Double, lon: Double, sogKn: Double?, queueDepth: Int) {
        // update may rerun this lambda under contention, so it only builds a new State.
        _state.update {
            // With 1000 points stored, adding one gives 1001, and subList keeps the newest 1000.
            val newTrack = (it.track + TrackPt(lat, lon)).let { t ->
                if (t.size > MAX_TRACK) t.subList(t.size - MAX_TRACK, t.size) else t
            }
            it.copy(
                lastFixAt = System.currentTimeMillis(),
                lastLat = lat,
                lastLon = lon,
                lastSogKn = sogKn,
                queueDepth = queueDepth,
                track = newTrack,
            )
        }
    }

    /**
     * A successful upload clears any earlier error.
     */
    fun onUpload(queueDepth: Int) =
        _state.update { it.copy(lastUploadAt = System.currentTimeMillis(), queueDepth = queueDepth, lastError = null) }

    fun onError(message: String, queueDepth: Int) =
        _state.update { it.copy(lastError = message, queueDepth = queueDepth) }
}
