package com.bririlia.demo.data.network

/** Outcome of ending the server session. */
enum class SessionEnd {
    /** There was no server-side session to end. */
    NOTHING_TO_END,
    /** The server acknowledged the revocation. */
    REVOKED,
    /** The server didn't confirm the revocation. */
    NOT_CONFIRMED,
}
