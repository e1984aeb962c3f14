/*
 * Serializable record of coordinates and a timestamp string, plus three optional measurements.
 */
package com.zenberel.tracker.net

import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so JSON without them still decodes.
 */
@Serializable
data class Fix(
    val lat: Double,
    val lon: Double,
    val ts: String,
    val sog: Double? = null,
    val cog: Double? = null,
    val heading: Double? = null,
)
