/*
 * A closed set of sign-in outcomes, so a when over AccountState can be exhaustive; only Problem
 * carries an offline flag, which defaults to false.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.data.account.AccountProblem

sealed interface AccountState {
    data object Anonymous : AccountState
    data class SignedIn(val firstTime: Boolean) : AccountState
    data object SignedOut : AccountState
    data object PendingConfiguration : AccountState
    data class Problem(val problem: AccountProblem, val offline: Boolean = false) : AccountState
}
