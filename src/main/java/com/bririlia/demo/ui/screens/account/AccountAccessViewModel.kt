package com.bririlia.demo.ui.screens.account

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bririlia.demo.data.account.AccountProblem
import com.bririlia.demo.data.account.AccountProfiles
import com.bririlia.demo.data.account.AccountSignIn
import com.bririlia.demo.data.account.AuthFailure
import com.bririlia.demo.data.account.AuthOutcome
import com.bririlia.demo.data.account.OpenResult
import com.bririlia.demo.data.account.PasswordRules
import com.bririlia.demo.data.account.message
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.repository.AccountState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Drives the email/password account flow.
 *
 * The credential steps and the server confirmation are kept apart: a failure to CONFIRM the
 * sign-in says nothing about whether the password was right, so it offers a retry instead of
 * blaming the user. And the only thing that ends in "done" is the server's own account, never the
 * Firebase session on its own.
 */
class AccountAccessViewModel(
    private val auth: AccountSignIn,
    private val profiles: AccountProfiles,
    /** How long to wait on the server before giving up on the confirmation. */
    private val confirmTimeoutMs: Long = CONFIRM_TIMEOUT_MS,
) : ViewModel() {

    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<AccountUiState> = _state.asStateFlow()

    /**
     * A buffered channel holds one-shot navigation events until the screen collects them. Through
     * receiveAsFlow each event reaches a single collector and is not replayed.
     */
    private val _events = Channel<AccountEvent>(Channel.BUFFERED)
    internal val events: Flow<AccountEvent> = _events.receiveAsFlow()

    // ---- Entry points called by the UI ------------------------------------------------

    fun setCreating(creating: Boolean) {
        // Switching between sign-in and create clears any message left by the other mode.
        _state.value = _state.value.copy(creating = creating, error = null, info = null)
    }

    /** Validates the obvious things locally — the backend is still the real authority, but there
     *  is no point spending a round trip to learn a typo'd email is malformed. */
    fun submit(email: String, password: String, confirmation: String) {
        val creating = _state.value.creating
        // The email is checked first, so a malformed email is reported even when the password is
        // also wrong. Strength rules and the confirmation match apply only when creating. Signing
        // in only rejects an empty password.
        val problem = when {
            !PasswordRules.looksLikeEmail(email) -> AuthFailure.INVALID_EMAIL.message()
            creating -> PasswordRules.problem(password)
                ?: if (password != confirmation) "Las contraseñas no coinciden." else null
            password.isEmpty() -> "Escribe tu contraseña."
            else -> null
        }
        if (problem != null) {
            _state.value = _state.value.copy(error = problem, info = null)
            return
        }
        // `run` here resolves to the private member below, not the standard-library scope
        // function, so the busy guard and outcome handling apply.
        run { if (creating) auth.createWithEmail(email, password) else auth.signInWithEmail(email, password) }
    }

    /**
     * @param activityContext the hosting Activity's context (not the application context).
     */
    fun google(activityContext: Context) = run { auth.signInWithGoogle(activityContext) }

    fun confirmVerified() = run { auth.confirmVerified() }

    fun resendVerification() = run { auth.resendVerification() }

    fun resetPassword(email: String) {
        if (!PasswordRules.looksLikeEmail(email)) {
            _state.value = _state.value.copy(
                error = "Escribe arriba el correo de tu cuenta y vuelve a tocar «¿Olvidaste tu contraseña?».",
                info = null,
            )
            return
        }
        run { auth.sendPasswordReset(email) }
    }

    /** Launch-time path: the user is already signed in with Firebase, so skip the form and just
     *  ask the server to confirm that account. */
    fun resume() {
        val current = _state.value
        if (current.step == AccountStep.RESUME && current.uid != null && !current.busy) {
            confirmOnServer(current.uid)
        }
    }

    /** The retry on the confirmation-failed card: ask the server again. Does NOT ask Firebase for
     *  another token. */
    fun retryConfirmation() {
        val current = _state.value
        if (current.step == AccountStep.CONFIRM_FAILED && current.uid != null && !current.busy) {
            confirmOnServer(current.uid)
        }
    }

    /** "Usar otra cuenta": forget the pending session and return to a clean form. */
    fun useAnotherAccount() {
        auth.abandon()
        // A blank form rather than initialState(), so the abandoned session is not offered again.
        _state.value = AccountUiState()
    }

    /**
     * The user is signed in AND the server confirmed it: now it is safe to open the account's own
     * storage. Tells the screen to close so the app restarts against the new profile
     * ([AccountEvent.Restart]) — unless this account is the one already open, in which case
     * there is nothing to restart into and it just leaves.
     */
    fun continueToApp() {
        val current = _state.value
        val uid = current.uid
        if (current.step != AccountStep.DONE || uid == null || current.busy) return
        // busy is never cleared on SWITCHED or ALREADY_OPEN, so repeat taps are ignored while the
        // screen closes.
        _state.value = current.copy(busy = true)
        // REFUSED means the sign-in changed, so the form starts over instead of opening a profile.
        when (profiles.open(uid)) {
            OpenResult.SWITCHED -> _events.trySend(AccountEvent.Restart)
            OpenResult.ALREADY_OPEN -> _events.trySend(AccountEvent.Back)
            // initialState() rather than an empty form, so a pending verification or a stored
            // session is offered again if one still exists.
            OpenResult.REFUSED -> _state.value = initialState().copy(
                error = "No pudimos abrir tu cuenta porque el inicio de sesión cambió. Inténtalo de nuevo.",
            )
        }
    }

    // ---- Internals --------------------------------------------------------------------

    private fun run(block: suspend () -> AuthOutcome) {
        // Taps arriving while a request is in flight are dropped. Outcomes that replace the whole
        // state (verification, confirmation) clear busy through the new state's defaults.
        if (_state.value.busy) return
        _state.value = _state.value.copy(busy = true, error = null, info = null)
        viewModelScope.launch {
            when (val outcome = block()) {
                is AuthOutcome.SignedIn -> confirmOnServer(outcome.uid)
                is AuthOutcome.NeedsVerification -> _state.value = AccountUiState(
                    step = AccountStep.VERIFY,
                    verificationEmail = outcome.email,
                    info = if (outcome.linkSent) "Te enviamos un enlace a ${outcome.email}." else null,
                )
                is AuthOutcome.PasswordResetSent -> _state.value = _state.value.copy(
                    busy = false,
                    info = "Si existe una cuenta con ese correo, te enviamos un enlace para crear una contraseña nueva.",
                )
                is AuthOutcome.Failure -> _state.value = _state.value.copy(
                    busy = false, error = outcome.reason.message(),
                )
            }
        }
    }

    /**
     * Turns a freshly-authenticated Firebase session into a server-confirmed account. Runs behind a
     * time-out: without it, a backend that stopped answering would leave the spinner spinning
     * forever with nothing for the user to press. A time-out is reported as a failure that can be
     * retried, because nothing about it implicates the user's credentials.
     */
    private fun confirmOnServer(uid: String) {
        // A fresh state rather than a copy, so errors and notices from the form are cleared.
        // Setting busy makes resume() and retryConfirmation() refuse a second overlapping call.
        _state.value = AccountUiState(step = AccountStep.REGISTERING, busy = true, uid = uid)
        viewModelScope.launch {
            val state = try {
                withTimeoutOrNull(confirmTimeoutMs) { profiles.confirm(uid) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                AccountState.Problem(AccountProblem.UNAVAILABLE)
            }
            when (state) {
                null -> _state.value = failed(
                    uid,
                    "El servidor de Psico Care tardó demasiado en responder. Revisa tu conexión e inténtalo de nuevo.",
                )
                is AccountState.SignedIn -> _state.value = AccountUiState(
                    step = AccountStep.DONE,
                    uid = uid,
                    doneTitle = if (state.firstTime) "Tu cuenta quedó registrada" else "Sesión iniciada",
                    doneBody = if (state.firstTime) {
                        "Tu cuenta de Psico Care quedó registrada en el servidor. Podrás volver a entrar desde cualquier teléfono con ella."
                    } else {
                        "Entraste a tu cuenta de Psico Care. Lo que guardes en esta cuenta queda separado de otras cuentas y del perfil sin cuenta."
                    },
                )
                is AccountState.Problem -> when (state.problem) {
                    // The server wants a verified email, so the flow returns to the verify step
                    // rather than failing.
                    AccountProblem.EMAIL_UNVERIFIED -> _state.value = AccountUiState(
                        step = AccountStep.VERIFY,
                        verificationEmail = auth.pendingVerification(),
                        error = ApiError.Account(state.problem).userMessage,
                    )
                    // These problems are not offered as a retry. The session is abandoned and the
                    // form starts over.
                    AccountProblem.WRONG_ACCOUNT, AccountProblem.SIGNED_OUT,
                    AccountProblem.TOKEN_REJECTED, AccountProblem.NOT_CONFIGURED -> {
                        auth.abandon()
                        _state.value = AccountUiState(
                            error = "No se pudo confirmar ese inicio de sesión. Vuelve a iniciar sesión.",
                        )
                    }
                    else -> _state.value = failed(
                        uid,
                        if (state.offline) {
                            "No hay conexión con el servidor de Psico Care. Revisa tu internet e inténtalo de nuevo."
                        } else {
                            ApiError.Account(state.problem).userMessage
                        },
                    )
                }
                // The flow ended without an account — surface it instead of spinning forever, and
                // drop back to the form so the user can start again.
                is AccountState.SignedOut, is AccountState.PendingConfiguration, is AccountState.Anonymous -> {
                    auth.abandon()
                    _state.value = AccountUiState(
                        error = "No se pudo confirmar ese inicio de sesión. Vuelve a iniciar sesión.",
                    )
                }
            }
        }
    }

    /**
     * The uid is kept because retryConfirmation() does nothing without it.
     */
    private fun failed(uid: String, message: String) = AccountUiState(
        step = AccountStep.CONFIRM_FAILED, uid = uid, error = message,
    )

    /**
     * Order matters: a missing configuration wins, then an unfinished verification, then a stored
     * session, then the blank form. This runs while the state field is initialised, so it reads
     * auth directly.
     */
    private fun initialState(): AccountUiState {
        // Without a configured backend the form cannot succeed, so name the missing piece up front.
        if (!auth.isConfigured()) return AccountUiState(error = AuthFailure.NOT_CONFIGURED.message())
        // A half-finished registration survives a cold start: finish it, don't lose it.
        auth.pendingVerification()?.let { pendingEmail ->
            return AccountUiState(step = AccountStep.VERIFY, verificationEmail = pendingEmail)
        }
        // A stored session is only offered for resuming. It is never trusted as an account by
        // itself — confirming it on the server is what `resume()` does.
        auth.readyAccount()?.let { (uid, email) ->
            return AccountUiState(step = AccountStep.RESUME, uid = uid, resumeEmail = email)
        }
        return AccountUiState()
    }

    companion object {
        /** How long the server confirmation may take. */
        const val CONFIRM_TIMEOUT_MS = 45_000L
    }
}
