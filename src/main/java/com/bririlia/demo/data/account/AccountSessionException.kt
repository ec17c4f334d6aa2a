package com.bririlia.demo.data.account

import java.io.IOException

/**
 * The request could not be tied to a usable account session.
 */
class AccountSessionException(
    val problem: AccountProblem,
    cause: Throwable? = null,
) : IOException("Account session unavailable: $problem", cause)
