package com.bririlia.demo.data.account

/**
 * Why a sign-in did not complete, in terms a user can act on. Each maps to one
 * Spanish sentence so the screen never has to know Firebase's error codes.
 */
enum class AuthFailure {
    NOT_CONFIGURED,
    METHOD_DISABLED,
    INVALID_EMAIL,
    INVALID_CREDENTIALS,
    EMAIL_IN_USE,
    WEAK_PASSWORD,
    USER_DISABLED,
    TOO_MANY_REQUESTS,
    /**
     * Reached from FirebaseNetworkException and from the ERROR_NETWORK_REQUEST_FAILED code alike.
     */
    NETWORK,

    /** User backed out of the Google picker. */
    CANCELLED,

    /** No Google account on the device to pick from. */
    NO_GOOGLE_ACCOUNT,

    /** Google sign-in could not be used on this device. */
    GOOGLE_UNAVAILABLE,

    /**
     * The account's e-mail address is not verified yet.
     */
    EMAIL_NOT_VERIFIED,

    /**
     * Fallback for any error authFailureOf does not recognize.
     */
    UNKNOWN,
}
