package com.bririlia.demo.data.account

/** Why a signed-in account could not be turned into a backend session. */
enum class AccountProblem {
    /** No Firebase config. */
    NOT_CONFIGURED,

    /** Configured, but nobody is signed in. */
    SIGNED_OUT,

    /** Signed in, but refreshing the ID token failed. */
    TOKEN_EXPIRED,

    /** The backend refused the held token. Unlike [TOKEN_EXPIRED], only
     *  signing in again can recover this. */
    TOKEN_REJECTED,

    /** The backend is unreachable or we are offline. */
    UNAVAILABLE,

    /** The identity provider itself failed. */
    PROVIDER_FAILED,

    /**
     * The account has not verified its e-mail address.
     */
    EMAIL_UNVERIFIED,

    /**
     * The session belongs to a different account than expected.
     */
    WRONG_ACCOUNT,

    /** A session response that could not be decoded. */
    BAD_RESPONSE,
}
