package com.bririlia.demo.data.account

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.GoogleAuthProvider
import com.bririlia.demo.R
import java.util.concurrent.CancellationException

/**
 * [AccountSignIn] real — Firebase Auth + Google.
 *
 * La verificación es real y no decorativa: para una cuenta por correo, [signInWithEmail]
 * queda detrás de `isEmailVerified`. No hay backend propio que consultar — Firebase guarda
 * el estado y `reload()` lo refresca.
 *
 * OJO: los errores se mapean a [AuthFailure]; nunca se expone el `localizedMessage` de Firebase.
 */
class FirebaseAccountAuth(context: Context) : AccountSignIn {

    private val appContext = context.applicationContext

    /** Null cuando Firebase no está configurado. */
    private val auth: FirebaseAuth? get() = firebaseAuthOrNull(appContext)

    override fun isConfigured(): Boolean = auth != null

    override fun pendingVerification(): String? {
        val user = auth?.currentUser ?: return null
        // Only accounts with a "password" provider can be pending; an unverified Google-only user
        // is never reported here.
        val unverified = user.providerData.any { it.providerId == "password" } && !user.isEmailVerified
        return if (unverified) user.email else null
    }

    override fun readyAccount(): Pair<String, String?>? {
        val user = auth?.currentUser ?: return null
        // Una cuenta por correo sin verificar no cuenta como "cuenta existente".
        val unverified = user.providerData.any { it.providerId == "password" } && !user.isEmailVerified
        if (unverified) return null
        return user.uid to user.email
    }

    override suspend fun createWithEmail(email: String, password: String): AuthOutcome = attempt { auth ->
        val user = auth.createUserWithEmailAndPassword(email.trim(), password).awaitResult().user
            ?: return@attempt AuthOutcome.Failure(AuthFailure.UNKNOWN)
        // A failed verification send does not fail account creation; it only sets linkSent to false,
        // and resendVerification can retry.
        AuthOutcome.NeedsVerification(user.email ?: email.trim(), linkSent = runCatching { user.sendEmailVerification().awaitResult() }.isSuccess)
    }

    override suspend fun signInWithEmail(email: String, password: String): AuthOutcome = attempt { auth ->
        val user = auth.signInWithEmailAndPassword(email.trim(), password).awaitResult().user
            ?: return@attempt AuthOutcome.Failure(AuthFailure.UNKNOWN)
        // Signing in never sends mail, so an unverified account comes back with linkSent = false.
        if (user.isEmailVerified) AuthOutcome.SignedIn(user.uid)
        else AuthOutcome.NeedsVerification(user.email ?: email.trim(), linkSent = false)
    }

    override suspend fun confirmVerified(): AuthOutcome = attempt { auth ->
        val user = auth.currentUser ?: return@attempt AuthOutcome.Failure(AuthFailure.INVALID_CREDENTIALS)
        // isEmailVerified on the cached user only changes after reload(), so the user is read
        // again from auth afterwards.
        user.reload().awaitResult()
        val refreshed = auth.currentUser ?: return@attempt AuthOutcome.Failure(AuthFailure.INVALID_CREDENTIALS)
        if (!refreshed.isEmailVerified) return@attempt AuthOutcome.Failure(AuthFailure.EMAIL_NOT_VERIFIED)
        // Forces a new ID token so its claims carry the updated verified flag rather than the
        // cached one.
        refreshed.getIdToken(true).awaitResult()  // token fresco con el flag nuevo
        AuthOutcome.SignedIn(refreshed.uid)
    }

    override suspend fun resendVerification(): AuthOutcome = attempt { auth ->
        val user = auth.currentUser ?: return@attempt AuthOutcome.Failure(AuthFailure.INVALID_CREDENTIALS)
        user.sendEmailVerification().awaitResult()
        AuthOutcome.NeedsVerification(user.email.orEmpty(), linkSent = true)
    }

    override suspend fun sendPasswordReset(email: String): AuthOutcome = attempt { auth ->
        try {
            auth.sendPasswordResetEmail(email.trim()).awaitResult()
        } catch (e: FirebaseAuthInvalidUserException) {
            // A propósito tragado: se responde igual que el éxito.
        }
        // Known and unknown addresses get the same outcome, so the result does not show whether
        // the address has an account.
        AuthOutcome.PasswordResetSent
    }

    override suspend fun signInWithGoogle(activityContext: Context): AuthOutcome = attempt { auth ->
        // Sin el id de cliente web no hay inicio con Google configurado.
        val webClientId = activityContext.getString(R.string.default_web_client_id)
        if (webClientId.isBlank()) return@attempt AuthOutcome.Failure(AuthFailure.NOT_CONFIGURED)

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(GetSignInWithGoogleOption.Builder(webClientId).build())
            .build()
        val result = CredentialManager.create(activityContext).getCredential(activityContext, request)
        val credential = result.credential
        // Any other credential kind returned by Credential Manager is treated as Google being
        // unavailable.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return@attempt AuthOutcome.Failure(AuthFailure.GOOGLE_UNAVAILABLE)
        }
        val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
        val user = auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).awaitResult().user
            ?: return@attempt AuthOutcome.Failure(AuthFailure.UNKNOWN)
        AuthOutcome.SignedIn(user.uid)
    }

    override fun abandon() {
        // Solo cierra la sesión; la cuenta no verificada se conserva en Firebase.
        auth?.signOut()
    }

    // La cancelación se propaga; cualquier otro error se mapea a AuthFailure.
    private suspend fun attempt(block: suspend (FirebaseAuth) -> AuthOutcome): AuthOutcome {
        // Without Firebase the block never runs and the result is always NOT_CONFIGURED.
        val auth = auth ?: return AuthOutcome.Failure(AuthFailure.NOT_CONFIGURED)
        return try {
            block(auth)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; the catch of Exception below
            // would otherwise turn it into a Failure.
            throw e
        } catch (e: Exception) {
            AuthOutcome.Failure(authFailureOf(e))
        }
    }
}
