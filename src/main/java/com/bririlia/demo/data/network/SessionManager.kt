package com.bririlia.demo.data.network

import com.bririlia.demo.BuildConfig
import com.bririlia.demo.data.account.AccountBinding
import com.bririlia.demo.data.account.AccountIdentityProvider
import com.bririlia.demo.data.account.AccountProblem
import com.bririlia.demo.data.account.AccountSessionException
import com.bririlia.demo.data.account.IdentityResult
import com.bririlia.demo.data.account.ProfileScope
import com.bririlia.demo.data.local.preferences.AppPreferencesDataStore
import com.bririlia.demo.data.network.dto.BootstrapRequestDto
import com.bririlia.demo.data.network.dto.BootstrapResponseDto
import com.bririlia.demo.data.network.dto.ErrorEnvelopeDto
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Keeps one bearer token for the app's lifetime. A valid token is reused across launches and
 * concurrent callers queue behind one bootstrap request.
 *
 * A session can be declared scoped to the signed-in account via [AccountBinding]. It then
 * never bootstraps anonymously: every bootstrap exchanges an identity-provider ID token,
 * after verifying the current user is still the one the binding was captured for.
 */
class SessionManager(
    private val preferences: AppPreferencesDataStore,
    private val bootstrapApi: () -> BririLiaApi,
    private val clock: () -> Long = System::currentTimeMillis,
    private val account: AccountBinding? = null,
) {
    /**
     * Token paired with its absolute expiry in epoch milliseconds; null until loaded or after
     * invalidation.
     */
    @Volatile private var cached: Pair<String, Long>? = null
    private val mutex = Mutex()

    /** The account the current/last session resolved to ("created"/"existing"), when known. */
    @Volatile var lastAccountStatus: String? = null
        private set

    /** Whether this session was declared account-scoped (and therefore must not anonymize). */
    val isAccountSession: Boolean get() = account != null

    suspend fun token(forceRefresh: Boolean = false): String {
        return obtain(forceRefresh = forceRefresh, explicitSignIn = false)
    }

    /** Restores an account-scoped session after a sign-out, then returns a usable token. */
    suspend fun signIn(): String {
        return obtain(forceRefresh = true, explicitSignIn = true)
    }

    /**
     * Concurrent callers wait here; later callers find the token the first one cached and skip the
     * bootstrap.
     */
    private suspend fun obtain(forceRefresh: Boolean, explicitSignIn: Boolean): String = mutex.withLock {
        val binding = account
        if (binding != null) {
            // The sign-out flag blocks token() but not signIn(), and it is cleared only after a
            // successful bootstrap, so a failed signIn() leaves the session signed out.
            if (!explicitSignIn && preferences.isAccountSignedOut()) {
                throw AccountSessionException(AccountProblem.SIGNED_OUT)
            }
            // Ownership is checked before the cache lookup, so a cached token is never returned
            // after the signed-in user changes.
            verifyOwner(binding)
        }
        val now = clock()
        val current = cached ?: preferences.session()
        // The token is reused only while more than REFRESH_MARGIN_MS remains: with expiry 100_000
        // and now 40_000, 100_000 - 60_000 = 40_000 is not greater than 40_000, so it bootstraps.
        if (!forceRefresh && current != null && current.second - REFRESH_MARGIN_MS > now) {
            cached = current
            return@withLock current.first
        }
        val bootstrap = if (binding == null) bootstrapAnonymous() else bootstrapAccount(binding.provider, forceRefresh)
        // A missing or malformed expiresAt becomes null rather than failing the bootstrap.
        val serverExpiry = runCatching { Instant.parse(bootstrap.expiresAt).toEpochMilli() }.getOrNull()
        val expiresAt = if (binding != null) {
            // An account session must come back account-bound, with an absolute expiry
            // strictly in the future; there is no fallback to the relative `expires_in`.
            val status = bootstrap.account?.status
            if (bootstrap.token.isBlank() || status !in ACCOUNT_STATUSES ||
                serverExpiry == null || serverExpiry <= now
            ) {
                throw AccountSessionException(AccountProblem.BAD_RESPONSE)
            }
            serverExpiry
        } else {
            // Without a parseable absolute expiry, expiresIn is read as seconds: 3600 gives now +
            // 3_600_000 ms.
            serverExpiry ?: (now + bootstrap.expiresIn * 1_000L)
        }
        preferences.saveSession(bootstrap.token, expiresAt)
        cached = bootstrap.token to expiresAt
        lastAccountStatus = bootstrap.account?.status
        if (binding != null && explicitSignIn) {
            preferences.setAccountSignedOut(false)
        }
        bootstrap.token
    }

    private suspend fun verifyOwner(binding: AccountBinding) {
        val id = binding.provider.currentUserId()
        if (!id.isNullOrBlank()) {
            if (ProfileScope.forAccount(id).key != binding.ownerKey) {
                throw AccountSessionException(AccountProblem.WRONG_ACCOUNT)
            }
            return
        }
        // Without a current user the owner cannot be verified; report why.
        val fallback = binding.provider.idToken(false)
        throw AccountSessionException(
            when (fallback) {
                IdentityResult.NotConfigured -> AccountProblem.NOT_CONFIGURED
                IdentityResult.SignedOut -> AccountProblem.SIGNED_OUT
                else -> AccountProblem.PROVIDER_FAILED
            },
        )
    }

    private suspend fun bootstrapAnonymous(): BootstrapResponseDto =
        try {
            bootstrapApi().bootstrap(
                BootstrapRequestDto(
                    installationId = preferences.installationId(),
                    appVersion = BuildConfig.VERSION_NAME,
                ),
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            throw SessionBootstrapException(exception)
        }

    private suspend fun bootstrapAccount(
        provider: AccountIdentityProvider,
        refreshIdToken: Boolean,
    ): BootstrapResponseDto {
        // The first attempt refreshes the ID token only if the caller forced a refresh; the second
        // always refreshes it.
        repeat(2) { refreshAttempt ->
            val token = when (val identity = provider.idToken(forceRefresh = refreshIdToken || refreshAttempt > 0)) {
                is IdentityResult.Token -> identity.idToken
                IdentityResult.NotConfigured -> throw AccountSessionException(AccountProblem.NOT_CONFIGURED)
                IdentityResult.SignedOut -> throw AccountSessionException(AccountProblem.SIGNED_OUT)
                is IdentityResult.Failed -> throw AccountSessionException(AccountProblem.PROVIDER_FAILED)
            }
            try {
                return bootstrapApi().bootstrap(
                    BootstrapRequestDto(
                        installationId = preferences.installationId(),
                        appVersion = BuildConfig.VERSION_NAME,
                        idToken = token,
                    ),
                )
            } catch (exception: HttpException) {
                when (serverErrorCode(exception)) {
                    // An expired ID token gets one retry with a forced refresh.
                    "ACCOUNT_TOKEN_EXPIRED" -> if (refreshAttempt == 0) return@repeat
                        else throw AccountSessionException(AccountProblem.TOKEN_EXPIRED, exception)
                    "ACCOUNT_TOKEN_INVALID" -> throw AccountSessionException(AccountProblem.TOKEN_REJECTED, exception)
                    "ACCOUNTS_UNAVAILABLE" -> throw AccountSessionException(AccountProblem.UNAVAILABLE, exception)
                    "ACCOUNT_EMAIL_UNVERIFIED" -> throw AccountSessionException(AccountProblem.EMAIL_UNVERIFIED, exception)
                    else -> throw SessionBootstrapException(exception)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                throw SessionBootstrapException(exception)
            }
        }
        // Every attempt returns or throws before here, so this line only gives the function a
        // result.
        throw AccountSessionException(AccountProblem.TOKEN_EXPIRED)
    }

    private fun serverErrorCode(exception: HttpException): String? {
        // An unreadable or non-JSON error body yields null, which falls through to
        // SessionBootstrapException.
        val body = runCatching { exception.response()?.errorBody()?.string() }.getOrNull()
            ?: return null
        return runCatching {
            errorJson.decodeFromString<ErrorEnvelopeDto>(body).error.code
        }.getOrNull()
    }

    /**
     * The account sign-out flag is left unchanged here, unlike end().
     */
    suspend fun invalidate() = mutex.withLock {
        cached = null
        preferences.clearSession()
    }

    /**
     * Best-effort server-side revocation. The local session is cleared first; the result tells
     * whether the server confirmed the revocation, could not confirm it, or there was no token.
     */
    suspend fun end(): SessionEnd = mutex.withLock {
        val current = cached ?: preferences.session()
        cached = null
        lastAccountStatus = null
        // Local state is cleared before the network call, so a failed or cancelled revocation
        // still leaves the app without a session.
        preferences.clearSession()
        // Record the account sign-out before the best-effort request.
        if (account != null) {
            // The flag is set before the request, so token() refuses to bootstrap even if
            // revocation fails.
            preferences.setAccountSignedOut(true)
        }
        if (current == null) return@withLock SessionEnd.NOTHING_TO_END
        try {
            bootstrapApi().endSession("Bearer ${current.first}")
            SessionEnd.REVOKED
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            SessionEnd.NOT_CONFIRMED
        }
    }

    private companion object {
        // Refresh this long before the stored expiry.
        const val REFRESH_MARGIN_MS = 60_000L
        val ACCOUNT_STATUSES = setOf("created", "existing")
        /**
         * Extra fields in the error envelope are ignored so they cannot break code extraction.
         */
        val errorJson = Json { ignoreUnknownKeys = true }
    }
}
