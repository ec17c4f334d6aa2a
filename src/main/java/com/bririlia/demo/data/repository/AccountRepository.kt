/*
 * Turns the client's session sign-in and sign-out into AccountState results. signIn only touches
 * the session when it is an account session, maps known exceptions to states and lets cancellation
 * through; signOut returns the session end result unchanged.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.data.account.AccountProblem
import com.bririlia.demo.data.account.AccountSessionException
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.network.BririLiaApiClient
import com.bririlia.demo.data.network.SessionBootstrapException
import com.bririlia.demo.data.network.SessionEnd
import java.util.concurrent.CancellationException

/**
 * Orquesta el ciclo de vida de la sesión de cuenta del cliente y traduce sus
 * errores a [AccountState].
 */
class AccountRepository(private val client: BririLiaApiClient) {

    val isAccountProfile: Boolean
        get() = client.sessions.isAccountSession

    suspend fun signIn(): AccountState {
        // Non-account profiles never call the client.
        if (!isAccountProfile) return AccountState.Anonymous
        return try {
            client.sessions.signIn()
            // firstTime is true only when the status read after signIn equals "created".
            AccountState.SignedIn(firstTime = client.sessions.lastAccountStatus == "created")
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the coroutine does not become a Problem state.
            throw cancelled
        } catch (e: AccountSessionException) {
            when (e.problem) {
                AccountProblem.NOT_CONFIGURED -> AccountState.PendingConfiguration
                AccountProblem.SIGNED_OUT -> AccountState.SignedOut
                else -> AccountState.Problem(e.problem)
            }
        } catch (boot: SessionBootstrapException) {
            // Bootstrap failures always become UNAVAILABLE; offline is true only when
            // ApiError.from classifies the exception as Offline.
            AccountState.Problem(AccountProblem.UNAVAILABLE, offline = ApiError.from(boot) == ApiError.Offline)
        }
    }

    suspend fun signOut(): SessionEnd = client.sessions.end()
}
