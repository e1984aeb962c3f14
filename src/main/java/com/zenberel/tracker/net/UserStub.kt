/*
 * Serializable user name and email, each null when missing from decoded input.
 */
package com.zenberel.tracker.net

import kotlinx.serialization.Serializable

@Serializable
data class UserStub(
    val name: String? = null,
    val email: String? = null,
)
