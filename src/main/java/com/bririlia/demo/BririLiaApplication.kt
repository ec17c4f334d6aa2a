package com.bririlia.demo

import android.app.Application
import android.content.Context
import com.bririlia.demo.data.account.AccountIdentityProvider
import com.bririlia.demo.data.account.AccountProblem
import com.bririlia.demo.data.account.AccountProfiles
import com.bririlia.demo.data.account.ActiveProfileStore
import com.bririlia.demo.data.account.FirebaseAccountAuth
import com.bririlia.demo.data.account.FirebaseIdentityProvider
import com.bririlia.demo.data.account.OpenResult
import com.bririlia.demo.data.account.ProfileExit
import com.bririlia.demo.data.account.ProfileScope
import com.bririlia.demo.data.repository.AccountState
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Composition root: the app closet.
 *
 * Holds the application-scoped account identity and the CURRENT profile's
 * container, and swaps the latter, closing the old one, when the active
 * profile changes. The swap itself never signs out; only leaving the
 * signed-in Profile runs the farewell (network + sign-out) first, through the
 * [ProfileExit] built over the container's own session registry.
 */
class BririLiaApplication : Application(), AccountProfiles {

    lateinit var container: AppContainer
        private set

    /**
     * The identity, application-scoped so one session survives a profile
     * swap (only the namespace changes).
     */
    private val identityProvider: AccountIdentityProvider by lazy { FirebaseIdentityProvider(this) }

    /** The Firebase account auth flow. */
    val accountAuth: FirebaseAccountAuth by lazy { FirebaseAccountAuth(this) }

    /** What profile the app closet filed last session. */
    private val activeProfile: ActiveProfileStore by lazy {
        ActiveProfileStore(
            getSharedPreferences("bririlia_profile", Context.MODE_PRIVATE)
        )
    }

    /** A container whose account sign-in succeeded, awaiting [open]. */
    private var confirmed: AppContainer? = null

    /**
     * Reopens the profile filed last session; a filed signed-in profile is
     * first resolved against the current identity.
     */
    override fun onCreate() {
        super.onCreate()
        val filed = activeProfile.load()
        // An anonymous profile needs no identity, so the blocking read is skipped.
        val profile = if (filed.isAnonymous) {
            filed
        } else {
            ProfileScope.resolveAtStart(filed, currentUserIdBounded())
        }
        container = AppContainer(this, profile, identityProvider)
    }

    /**
     * The current account's UID, or null when the identity read does not
     * answer within [IDENTITY_TIMEOUT_MS].
     */
    private fun currentUserIdBounded(): String? = runBlocking {
        // Blocks the calling thread for at most 750 ms, including during onCreate.
        withTimeoutOrNull(IDENTITY_TIMEOUT_MS) { identityProvider.currentUserId() }
    }

    /**
     * The farewell, wired over the CURRENT container's session registry,
     * followed by the identity sign-out and the switch back to the anonymous
     * profile. Rebuilt per call so it always names the live container.
     */
    fun profileExit(): ProfileExit = ProfileExit(
        sessions = container.apiClient.sessions,
        forgetAccount = { identityProvider.signOut() },
        switchToAnonymous = { switchProfile(ProfileScope.Anonymous) }
    )

    /**
     * Checks that the current identity is [uid], then signs in that
     * account's container and holds it as confirmed until [open]. A
     * completed onboarding in the current container carries over to a newly
     * built one.
     */
    override suspend fun confirm(uid: String): AccountState {
        val wanted = ProfileScope.forAccount(uid)
        // Re-read the identity at the decision point: only the CURRENT
        // confirmed session may open its own namespace — a Firebase swap
        // mid-flight refuses here, before any container is built.
        if (!ProfileScope.isAuthorized(wanted, identityProvider.currentUserId())) {
            return AccountState.Problem(AccountProblem.WRONG_ACCOUNT)
        }
        val current = container
        // Drops a confirmation left by an earlier call, closing it unless it is the live
        // container, so at most one confirmed container is ever held.
        confirmed?.takeIf { it !== current }?.close()
        confirmed = null
        val candidate = if (current.profile == wanted) current else AppContainer(
            application = this,
            profile = wanted,
            identity = identityProvider
        )
        // The API address is this device's setting: the account's new container talks to the same server.
        if (candidate !== current) candidate.settings.setApiBaseUrlOverride(current.settings.preferences.first().apiBaseUrlOverride)
        val signedIn = candidate.account.signIn()
        if (signedIn !is AccountState.SignedIn) {
            // Only a freshly built candidate is closed on failure; the live container is never
            // closed here.
            if (candidate !== current) candidate.close()
            return signedIn
        }
        confirmed = candidate
        if (candidate !== current) carryOnboarding(current, candidate)
        return signedIn
    }

    /**
     * Copies a completed onboarding from [from] to [to] unless [to] already
     * has one; failures are ignored.
     */
    private suspend fun carryOnboarding(from: AppContainer, to: AppContainer) {
        runCatching {
            // This return leaves carryOnboarding itself, so an onboarding already in the target is
            // never overwritten.
            if (to.settings.preferences.first().hasCompletedOnboarding) return
            val preferences = from.settings.preferences.first()
            val termsAcceptedAt = preferences.termsAcceptedAt
            // Onboarding is carried only with its terms timestamp; a completed flag without one is
            // not copied.
            if (preferences.hasCompletedOnboarding && termsAcceptedAt != null) {
                to.settings.adoptOnboarding(termsAcceptedAt)
            }
        }
    }

    /**
     * Points the app at the account the user chose.
     * Refuses — and returns [OpenResult.REFUSED] untouched — when there is
     * no proven container for that account. Replacing an already-entered
     * closet closes the old one.
     */
    override fun open(uid: String): OpenResult {
        // Confirmation is single-use: open succeeds only after a successful confirm, and clears it
        // once accepted.
        val prepared = confirmed ?: return OpenResult.REFUSED
        val target = ProfileScope.forAccount(uid)
        // The identity is checked again at open, since it may have changed after confirm; a read
        // that times out yields null.
        return if (prepared.profile != target ||
            !ProfileScope.isAuthorized(target, currentUserIdBounded())
        ) {
            OpenResult.REFUSED
        } else {
            confirmed = null
            // The confirmed container is already live, so nothing is saved, swapped or closed.
            if (prepared === container) OpenResult.ALREADY_OPEN
            else {
                activate(prepared)
                OpenResult.SWITCHED
            }
        }
    }

    /** The session's account label; null while the anonymous profile is active. */
    suspend fun accountLabel(): String? {
        if (container.profile.isAnonymous) return null
        return identityProvider.accountLabel()
    }

    /**
     * The explicit, guarded path that CHANGES the profile an already-entered
     * closet belongs to (leaving Profile → anonymous). It refuses — returning
     * false, changing nothing and editing no preference — when the target
     * namespace requires a CONFIRMED identity this session does not hold; the
     * anonymous destination is always permitted.
     */
    fun switchProfile(scope: ProfileScope): Boolean {
        val current = container
        // Asking for the active profile succeeds without rebuilding the container.
        if (scope == current.profile) return true
        if (!scope.isAnonymous && !ProfileScope.isAuthorized(
                scope,
                currentUserIdBounded()
            )
        ) {
            return false
        }
        // Switching profiles never signs out the identity.
        activate(
            AppContainer(
                application = this,
                profile = scope,
                identity = identityProvider
            )
        )
        return true
    }

    private fun activate(next: AppContainer) {
        // The profile is saved before the swap and a failed save is ignored, so the switch still
        // happens; the next launch then reopens whatever was filed before.
        runCatching { activeProfile.save(next.profile) }
        val previous = container
        container = next
        // Any pending confirmation belongs to the old state and must not be opened after a swap.
        confirmed = null
        // The old container is closed only after the new one is live; a failing close does not
        // undo the swap.
        runCatching { previous.close() }
    }

    private companion object {
        /** Bound on the identity read; a timeout counts as no confirmed account. */
        const val IDENTITY_TIMEOUT_MS = 750L
    }
}
