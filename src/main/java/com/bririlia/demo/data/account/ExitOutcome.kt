/*
 * Pairs how a session ended with whether its account profile was left.
 */
package com.bririlia.demo.data.account

import com.bririlia.demo.data.network.SessionEnd

data class ExitOutcome(
    val sessionEnd: SessionEnd,
    val leftAccountProfile: Boolean,
)
