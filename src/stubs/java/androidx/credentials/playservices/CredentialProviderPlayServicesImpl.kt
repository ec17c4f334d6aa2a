/*
 * Stand-in for the Google sign-in provider that Credential Manager finds on a device with Google
 * Play services (androidx.credentials:credentials-play-services-auth + Play services), which cannot
 * run here. The real androidx.credentials CredentialManager picks it through the manifest's
 * meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY. On API 34+ it falls back to it only when
 * the platform has no credential service: Robolectric registers one that never answers, so the host
 * turns it off first (ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)).
 *
 * It answers "Sign in with Google" with the first Google account of the device (AccountManager,
 * type "com.google": the host adds one with addAccountExplicitly) as a Google ID token, a JWT
 * {iss, aud = the server client id, sub, email, email_verified, name, iat, exp} signed with
 * HMAC-SHA256; the Firebase Auth stand-in checks it with [verifiedGoogleIdToken]. No Google
 * account: NoCredentialException.
 */
package androidx.credentials.playservices

import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val account = AccountManager.get(this.context).getAccountsByType(GOOGLE_ACCOUNT_TYPE).firstOrNull()
        executor.execute {
            when {
                cancellationSignal?.isCanceled == true -> callback.onError(GetCredentialCancellationException("Cancelled"))
                option == null -> callback.onError(NoCredentialException("No sign-in option this provider answers"))
                account == null -> callback.onError(NoCredentialException("No Google account on this device"))
                else -> callback.onResult(
                    GetCredentialResponse(
                        GoogleIdTokenCredential.Builder()
                            .setId(account.name)
                            .setIdToken(googleIdToken(option.serverClientId, account.name))
                            .setDisplayName(account.name.substringBefore('@'))
                            .build(),
                    ),
                )
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Not offered by this provider")) }
    }

    /** Nothing is remembered between requests, so there is no state to clear. */
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun googleIdToken(audience: String, email: String): String {
        val now = System.currentTimeMillis() / 1000
        // Google's subject is a stable number per account; here it is derived from the address.
        val sub = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
            .take(9).joinToString("") { "%03d".format(it.toInt() and 0xff) }
        val payload = JSONObject()
            .put("iss", ISSUER).put("aud", audience).put("sub", sub).put("email", email)
            .put("email_verified", true).put("name", email.substringBefore('@'))
            .put("iat", now).put("exp", now + 3600)
        val signed = b64(HEADER.toByteArray()) + "." + b64(payload.toString().toByteArray())
        return signed + "." + b64(hmac(signed))
    }
}

/** The claims of a Google ID token this stand-in issued and that has not expired, else null. */
internal fun verifiedGoogleIdToken(idToken: String): JSONObject? {
    val parts = idToken.split('.')
    if (parts.size != 3 || !MessageDigest.isEqual(b64(hmac(parts[0] + "." + parts[1])).toByteArray(), parts[2].toByteArray())) {
        return null
    }
    val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull() ?: return null
    val fresh = claims.optLong("exp") > System.currentTimeMillis() / 1000
    return claims.takeIf { fresh && it.optString("iss") == ISSUER && it.optString("sub").isNotEmpty() }
}

/** The service whose meta-data names the provider, as the real library's manifest declares it. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}

private const val GOOGLE_ACCOUNT_TYPE = "com.google"
private const val ISSUER = "https://accounts.google.com"
private const val HEADER = """{"alg":"HS256","typ":"JWT"}"""
private const val GOOGLE_SIGNING_SECRET = "stub-google-id-token-secret"

private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

private fun hmac(message: String): ByteArray = Mac.getInstance("HmacSHA256").run {
    init(SecretKeySpec(GOOGLE_SIGNING_SECRET.toByteArray(), "HmacSHA256"))
    doFinal(message.toByteArray())
}
