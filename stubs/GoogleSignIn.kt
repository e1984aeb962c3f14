// Stand-in for Google sign-in (which needs Play services and a Google account): an unsigned JWT
// `header.payload.` for the account in the system property `google.account`.
package com.zenberel.tracker.signin

import java.util.Base64

object GoogleSignIn {
    fun idToken(serverClientId: String): String {
        val email = System.getProperty("google.account", "skipper@example.com")
        val exp = System.currentTimeMillis() / 1000 + 3600
        return listOf("""{"alg":"none"}""", """{"email":"$email","aud":"$serverClientId","exp":$exp}""", "")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
    }
}
