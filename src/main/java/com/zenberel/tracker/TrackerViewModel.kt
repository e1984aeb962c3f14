/*
 * Holds the tracker screen's state as a flow that is rebuilt from persisted Prefs after each
 * action, plus transient busy, error and vessel-choice fields. Sign-in goes through
 * MarineApi.login and either pairs a vessel, offers a list to pick from, or reports an error.
 * Tracking start and stop persist a flag and send intents to LocationService. The persisted
 * settings stay the source of truth, and the state only mirrors them.
 */
package com.zenberel.tracker

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenberel.tracker.data.Prefs
import com.zenberel.tracker.loc.LocationService
import com.zenberel.tracker.net.ApiResult
import com.zenberel.tracker.net.MarineApi
import com.zenberel.tracker.net.Vessel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TrackerViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val paired: Boolean = false,
        val vesselName: String? = null,
        val ownerName: String? = null,
        val intervalSec: Int = Prefs.DEFAULT_INTERVAL_SEC,
        val tracking: Boolean = false,
        val busy: Boolean = false,
        val error: String? = null,
        /** non-empty → multiple vessels to choose from */
        val vesselChoices: List<Vessel> = emptyList(),
    )

    private val prefs = Prefs(app)
    /**
     * snapshot() reads prefs, so prefs must be declared above this line to be initialized first.
     */
    private val _state = MutableStateFlow(snapshot())
    val state: StateFlow<UiState> = _state

    private fun snapshot(busy: Boolean = false, error: String? = null, vesselChoices: List<Vessel> = emptyList()) = UiState(
        paired = prefs.isPaired,
        vesselName = prefs.vesselName,
        ownerName = prefs.ownerName,
        intervalSec = prefs.intervalSec,
        tracking = prefs.trackingEnabled,
        busy = busy,
        error = error,
        vesselChoices = vesselChoices,
    )

    /**
     * Every call replaces the whole state, so any transient field not passed is reset; for
     * example, refresh() after pairing clears busy, any error and the choice list.
     */
    private fun refresh(busy: Boolean = false, error: String? = null, vesselChoices: List<Vessel> = emptyList()) {
        _state.value = snapshot(busy, error, vesselChoices)
    }

    /** Called with the Google ID token from the sign-in in the UI layer. */
    fun onGoogleIdToken(idToken: String) {
        refresh(busy = true)
        viewModelScope.launch {
            when (val r = MarineApi.login(idToken)) {
                is ApiResult.Ok -> {
                    // Falls back to the email when the user has no name, and stores null when
                    // there is no user.
                    prefs.ownerName = r.data.user?.let { it.name ?: it.email }
                    val vessels = r.data.vessels
                    // Zero vessels gives an error, exactly one is paired at once, and two or more
                    // are shown as choices and stay unpaired until selectVessel is called.
                    when {
                        vessels.isEmpty() -> refresh(error = "No vessels on this account. Register one at fleetportal.example first.")
                        vessels.size == 1 -> { pair(vessels.first()); refresh() }
                        else -> refresh(vesselChoices = vessels)
                    }
                }
                is ApiResult.Err -> refresh(error = loginError(r))
            }
        }
    }

    fun selectVessel(vessel: Vessel) { pair(vessel); refresh() }

    /** Fallback — paste a device token directly (no account login needed). */
    fun setManualToken(token: String, vesselName: String?) {
        val t = token.trim()
        if (t.isEmpty()) { refresh(error = "Enter a device token"); return }
        // A null or blank name becomes "My vessel", and no vessel id is stored for a manual token.
        prefs.pair(t, null, vesselName?.ifBlank { null } ?: "My vessel")
        refresh()
    }

    private fun pair(v: Vessel) = prefs.pair(v.deviceToken, v.id, v.name)

    fun setInterval(sec: Int) {
        prefs.intervalSec = sec
        // Apply live by restarting the foreground service.
        if (prefs.trackingEnabled) startService()
        refresh()
    }

    fun startTracking() {
        // Without a pairing the service is never started and the tracking flag stays unchanged.
        if (!prefs.isPaired) { refresh(error = "Pair a vessel first"); return }
        prefs.trackingEnabled = true
        startService()
        refresh()
    }

    fun stopTracking() {
        prefs.trackingEnabled = false
        sendAction("com.zenberel.tracker.loc.STOP")
        refresh()
    }

    fun signOut() {
        // Stops the service, then clears the pairing and the owner name.
        sendAction("com.zenberel.tracker.loc.STOP")
        prefs.unpair()
        prefs.ownerName = null
        refresh()
    }

    fun clearError() {
        // Unlike refresh, copying keeps busy and vesselChoices as they are.
        _state.update { it.copy(error = null) }
    }

    /** Surface a validation message from the UI (e.g. empty manual token) without an API call. */
    fun showError(message: String) {
        _state.update { it.copy(busy = false, error = message) }
    }

    private fun startService() {
        sendAction("com.zenberel.tracker.loc.START")
    }

    private fun sendAction(action: String) {
        val ctx = getApplication<Application>()
        val i = Intent(ctx, LocationService::class.java).setAction(action)
        try {
            // Only START uses the foreground variant; any exception is swallowed, so the prefs
            // flag and the refreshed state still show the requested mode.
            if (action == "com.zenberel.tracker.loc.START") ctx.startForegroundService(i) else ctx.startService(i)
        } catch (_: Throwable) { /* a refused service start is ignored */ }
    }

    /**
     * Code 0 is treated as no network, 401 and 403 as a rejected sign-in, and any other code shows
     * the server's message.
     */
    private fun loginError(e: ApiResult.Err): String = when (e.code) {
        0 -> "Network error — check your connection."
        401, 403 -> "Sign-in rejected by the server. Check the OAuth client ID / allowed audiences."
        else -> e.message
    }
}
