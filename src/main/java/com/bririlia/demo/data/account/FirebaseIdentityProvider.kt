package com.bririlia.demo.data.account

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import java.util.concurrent.CancellationException

/**
 * The account provider used once Firebase is configured. The app never signs the user in itself:
 * it only reads the session Firebase already maintains and hands out the ID token of that session.
 */
class FirebaseIdentityProvider(context: Context) : AccountIdentityProvider {

    private val appContext = context.applicationContext

    /**
     * Read again on every access, not cached; null here makes idToken report NotConfigured.
     */
    private val auth: FirebaseAuth? get() = firebaseAuthOrNull(appContext)

    override suspend fun currentUserId(): String? = auth?.currentUser?.uid

    override suspend fun idToken(forceRefresh: Boolean): IdentityResult {
        val firebase = auth ?: return IdentityResult.NotConfigured
        val user = firebase.currentUser ?: return IdentityResult.SignedOut
        return try {
            // With forceRefresh true Firebase fetches a new token instead of returning its cached
            // one.
            val token = user.getIdToken(forceRefresh).awaitResult().token
            // A null or blank token is reported as a failure and never handed out.
            if (token.isNullOrBlank()) IdentityResult.Failed("empty ID token")
            else IdentityResult.Token(token)
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic Exception catch
            // below.
            throw cancelled
        } catch (e: FirebaseAuthInvalidUserException) {
            // The cached session no longer has a valid user (deleted account, revoked token).
            IdentityResult.SignedOut
        } catch (e: Exception) {
            // Report only the exception type; never fall back to a fake token.
            IdentityResult.Failed(e.javaClass.simpleName)
        }
    }

    /**
     * Null both when nobody is signed in and when the user has no email.
     */
    override suspend fun accountLabel(): String? = auth?.currentUser?.email

    override suspend fun signOut() {
        // Signs out of Firebase and clears the stored credential state; the app's identity mode is
        // left to the caller.
        auth?.signOut()
        // Runs after the Firebase sign-out; any failure is swallowed so signOut always completes.
        try { CredentialManager.create(appContext).clearCredentialState(ClearCredentialStateRequest()) }
        catch (e: Throwable) { /* best-effort */ }
    }
}
