/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which the registry here
 * does not serve. Only the members the app calls, doing the work in memory: e-mail/password
 * accounts per FirebaseApp (the real firebase-common), e-mail verification, password reset, Google
 * accounts from a Google ID token, sign-out and ID tokens that the stub backend verifies. It starts
 * with the stub backend's seeded staff administrator (e-mail confirmed, [SEED_ADMIN_PASSWORD]).
 *
 * ID token: B + "." + S, B = base64url-no-padding of the UTF-8 JSON
 * {"uid","email","email_verified","provider":"password"|"google.com","exp":epoch seconds},
 * S = base64url-no-padding(HMAC-SHA256(key = UTF-8 of ID_TOKEN_SECRET, message = ASCII of B)).
 *
 * The mail itself is the host's part: clickVerificationLink and clickPasswordResetLink (not in the
 * real API) do what the user does by opening the link of an e-mail that was sent.
 */
package com.google.firebase.auth

import androidx.credentials.playservices.verifiedGoogleIdToken
import com.bririlia.demo.stub.server.StubServer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.Base64
import java.util.IdentityHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class FirebaseAuth private constructor() {

    /** One account as the auth server keeps it. */
    internal class Account(val uid: String, val email: String) {
        var password: String? = null
        var emailVerified = false
        var googleSub: String? = null
        val providers = LinkedHashSet<String>()
    }

    private val accounts = LinkedHashMap<String, Account>()
    private val verificationMailTo = HashSet<String>()
    private val resetMailTo = HashSet<String>()

    init {
        // The staff administrator whom the stub backend seeds, its e-mail already confirmed.
        Account(newUid(), StubServer.SEED_ADMIN_EMAIL).apply {
            password = SEED_ADMIN_PASSWORD
            emailVerified = true
            providers += PASSWORD
            accounts[uid] = this
        }
    }

    @get:Synchronized
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val key = checkedEmail(email, password)
        if (password.length < MIN_PASSWORD) {
            throw FirebaseAuthWeakPasswordException(
                "ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]",
                "Password should be at least 6 characters",
            )
        }
        if (find(key) != null) {
            throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        }
        val account = Account(newUid(), key).apply { this.password = password; providers += PASSWORD }
        accounts[account.uid] = account
        signIn(account, PASSWORD)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val account = find(checkedEmail(email, password))
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
        if (account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        signIn(account, PASSWORD)
    }

    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void?> = task {
        val key = checkedEmail(email)
        if (find(key) == null) {
            throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
        }
        resetMailTo += key
        null
    }

    /** Signs in with a Google ID token; an account with the same address gets Google linked. */
    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = task {
        val claims = credential.idToken?.takeIf { credential.provider == GOOGLE }?.let(::verifiedGoogleIdToken)
            ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
        val sub = claims.getString("sub")
        val email = claims.getString("email").trim().lowercase()
        val account = accounts.values.firstOrNull { it.googleSub == sub } ?: find(email)
            ?: Account(newUid(), email).also { accounts[it.uid] = it }
        account.googleSub = sub
        account.emailVerified = true
        account.providers += GOOGLE
        signIn(account, GOOGLE)
    }

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    private fun signIn(account: Account, provider: String): AuthResult {
        val user = FirebaseUser(this, account, provider)
        currentUser = user
        return AuthResult(user)
    }

    private fun find(key: String): Account? = accounts.values.firstOrNull { it.email == key }

    private fun checkedEmail(email: String, vararg others: String): String {
        // Like the real API, an empty argument throws at once instead of failing the Task.
        require(email.isNotEmpty() && others.all { it.isNotEmpty() }) { "Given String is empty or null" }
        val key = email.trim().lowercase()
        if (!EMAIL.matches(key)) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        return key
    }

    internal fun sendVerification(account: Account) = synchronized(this) { verificationMailTo += account.email }

    internal fun mint(account: Account, provider: String, exp: Long): String = synchronized(this) {
        val body = JSONObject()
            .put("uid", account.uid)
            .put("email", account.email)
            .put("email_verified", account.emailVerified)
            .put("provider", provider)
            .put("exp", exp)
        val b = base64Url(body.toString().toByteArray(Charsets.UTF_8))
        b + "." + base64Url(hmacSha256(ID_TOKEN_SECRET, b))
    }

    companion object {
        /** The key of the ID tokens' signature; the stub backend holds the same one. */
        const val ID_TOKEN_SECRET = "stub-identity-secret"

        /** The password of the seeded staff administrator ([StubServer.SEED_ADMIN_EMAIL]). */
        const val SEED_ADMIN_PASSWORD = "Admin-Stub-2026"

        internal const val PASSWORD = "password"
        internal const val GOOGLE = "google.com"
        private const val MIN_PASSWORD = 6
        private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
        private val instances = IdentityHashMap<FirebaseApp, FirebaseAuth>()
        private val random = SecureRandom()

        @JvmStatic
        fun getInstance(): FirebaseAuth = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }

        /** Host hook: the user opens the verification link sent to [email]; false when none was sent. */
        @JvmStatic
        fun clickVerificationLink(email: String): Boolean {
            val auth = getInstance()
            synchronized(auth) {
                val key = email.trim().lowercase()
                if (!auth.verificationMailTo.remove(key)) return false
                auth.find(key)?.emailVerified = true
                return true
            }
        }

        /** Host hook: the user opens the reset link sent to [email] and sets [newPassword]. */
        @JvmStatic
        fun clickPasswordResetLink(email: String, newPassword: String): Boolean {
            val auth = getInstance()
            synchronized(auth) {
                val key = email.trim().lowercase()
                if (newPassword.length < MIN_PASSWORD || !auth.resetMailTo.remove(key)) return false
                auth.find(key)?.apply { password = newPassword; providers += PASSWORD }
                return true
            }
        }

        internal fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        internal fun hmacSha256(key: String, message: String): ByteArray =
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                doFinal(message.toByteArray(Charsets.US_ASCII))
            }

        private fun newUid(): String {
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            return String(CharArray(28) { chars[random.nextInt(chars.length)] })
        }

        /** Runs [work] now; its FirebaseAuthException becomes the failed Task, as the server's answer. */
        private fun <T> task(work: () -> T): Task<T> = try {
            Tasks.forResult(work())
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }
}

/** The signed-in user: a snapshot of the account, refreshed by [reload]. */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    private val account: FirebaseAuth.Account,
    private val signInProvider: String,
) {
    val uid: String get() = account.uid
    var email: String? = account.email
        private set
    var isEmailVerified: Boolean = account.emailVerified
        private set
    var providerData: List<UserInfo> = snapshotProviders()
        private set
    private var token: Pair<String, Long>? = null

    fun reload(): Task<Void> {
        synchronized(auth) {
            email = account.email
            isEmailVerified = account.emailVerified
            providerData = snapshotProviders()
        }
        return Tasks.forResult(null)
    }

    fun sendEmailVerification(): Task<Void> {
        auth.sendVerification(account)
        return Tasks.forResult(null)
    }

    /** A held token is reused until five minutes before it expires, unless [forceRefresh]. */
    @Synchronized
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        val held = token
        val current = if (!forceRefresh && held != null && held.second - 300 > now) held
            else (now + 3600).let { exp -> auth.mint(account, signInProvider, exp) to exp }.also { token = it }
        return Tasks.forResult(GetTokenResult(current.first))
    }

    private fun snapshotProviders(): List<UserInfo> = synchronized(auth) { account.providers.map { UserInfo(it) } }
}

class UserInfo internal constructor(val providerId: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

open class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(FirebaseAuth.GOOGLE, idToken)
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String, val reason: String?) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
