/*
 * Serializable vessel record that requires id and deviceToken; the other fields take their
 * defaults when absent from input.
 */
package com.zenberel.tracker.net

import kotlinx.serialization.Serializable

@Serializable
data class Vessel(
    val id: String,
    val name: String = "Vessel",
    val deviceToken: String,
    val shareToken: String? = null,
    val lastPositionAt: String? = null,
)
