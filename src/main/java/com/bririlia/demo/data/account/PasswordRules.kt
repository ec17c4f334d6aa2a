package com.bririlia.demo.data.account

/**
 * Pure validation for the user's password. No Android, no Firebase: plain rules, and the one
 * place these limits live.
 *
 * These are local plausibility rules only. They catch the everyday mistakes — too short,
 * letters-only — before a round trip.
 */
object PasswordRules {

    /**
     * Both limits are inclusive: 8 and 128 characters pass the length checks.
     */
    const val MIN_LENGTH = 8
    const val MAX_LENGTH = 128

    /**
     * A human sentence describing why [password] is not acceptable, or null when it is. Returned in
     * Spanish because it is shown to the user verbatim.
     */
    fun problem(password: String): String? = when {
        // Rules run in order and only the first failure is reported, so "abc" reports length, not
        // missing digits.
        password.length < MIN_LENGTH -> "Usa al menos $MIN_LENGTH caracteres."
        password.length > MAX_LENGTH -> "Usa como máximo $MAX_LENGTH caracteres."
        // "abcdefgh" has eight letters but no digit, so it fails here.
        password.none { it.isLetter() } || password.none { it.isDigit() } ->
            "Combina letras y números."
        password.isBlank() -> "La contraseña no puede estar vacía."
        else -> null
    }

    /**
     * True when [value] is at least shaped like an email. This only avoids the obvious typo before
     * a network call.
     */
    fun looksLikeEmail(value: String): Boolean =
        value.trim().matches(EMAIL)

    private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")
}
