package com.bririlia.demo.data.account

import com.bririlia.demo.data.repository.AccountState

/**
 * Everything the account flow needs from local account/profile storage.
 *
 * [open] reports which outcome happened for the given uid. [confirm]
 * confirms the account for the given uid.
 */
interface AccountProfiles {
    fun open(uid: String): OpenResult
    /**
     * Unlike open, this suspends and yields the AccountState after confirmation.
     */
    suspend fun confirm(uid: String): AccountState
}
