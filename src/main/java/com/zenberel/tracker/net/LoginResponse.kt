package com.zenberel.tracker.net

import kotlinx.serialization.Serializable

/** Login response: the user's vessels and the user stub. */
@Serializable
data class LoginResponse(
    val vessels: List<Vessel> = emptyList(),
    val user: UserStub? = null,
)
