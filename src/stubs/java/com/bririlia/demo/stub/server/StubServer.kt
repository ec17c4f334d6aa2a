package com.bririlia.demo.stub.server

// Stands in for the app's backend HTTP API (v1/session, v1/chat, v1/simulation, v1/vision/describe,
// v1/memories, v1/conversations, v1/support-request, v1/status; see BririLiaApi) and for the staff
// API (v1/staff/*, called by ui/screens/staff) - one small server on 127.0.0.1 that keeps its state
// in memory for as long as it runs.
//
// Start it alone, after `mvn -B -q -DskipTests compile` (exec.args must not share a command with the build):
//   mvn -q exec:java -Dexec.mainClass=com.bririlia.demo.stub.server.StubServerKt -Dexec.args="--port 8787"
// or in the same JVM: StubServer.start(port = 0) ... .stop()
//
// ID tokens are the ones the Firebase stand-in mints: B + "." + S, B = base64url-no-padding of the UTF-8
// JSON {"uid","email","email_verified","provider","exp"(epoch seconds)}, S = base64url-no-padding of
// HMAC-SHA256(key = UTF-8 "stub-identity-secret", message = ASCII bytes of B).
//
// Staff: one administrator is seeded, admin@staff.example (its password, "Admin-Stub-2026", belongs to
// the identity side: the Firebase stand-in holds passwords, this server only sees the ID token's e-mail).

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StubServer private constructor(
    private val http: HttpServer,
    private val pool: ExecutorService,
    internal val state: StubState,
) {
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Makes every bearer token issued so far expired, as a server restart or a long pause would. */
    fun expireSessions() = state.expireSessions()

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    companion object {
        const val ID_TOKEN_SECRET = "stub-identity-secret"
        const val SEED_ADMIN_EMAIL = "admin@staff.example"

        /** Binds 127.0.0.1 only; port 0 picks a free one. Bearer tokens live [sessionTtlSeconds]. */
        fun start(port: Int = 0, sessionTtlSeconds: Long = 3600): StubServer {
            val state = StubState(sessionTtlSeconds)
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val backend = Backend(state)
            val staff = Staff(state)
            http.createContext("/") { exchange -> dispatch(exchange, backend, staff) }
            http.executor = pool
            http.start()
            return StubServer(http, pool, state)
        }

        private fun dispatch(exchange: HttpExchange, backend: Backend, staff: Staff) {
            val call = Call(exchange)
            try {
                val p = call.path
                if (p.size >= 2 && p[0] == "v1" && p[1] == "staff") staff.handle(call) else backend.handle(call)
            } catch (e: HttpError) {
                call.fail(e)
            } catch (e: Exception) {
                call.fail(HttpError(500, "INTERNAL", e.toString()))
            } finally {
                exchange.close()
            }
        }
    }
}

/** `--port N`, `--port=N` or a bare first argument; 8787 when none is given. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        ?: args.firstOrNull { it.startsWith("--port=") }?.substringAfter('=')
        ?: args.firstOrNull { !it.startsWith("--") }
    val server = StubServer.start(port?.toInt() ?: 8787)
    println("Stub backend and staff API on ${server.baseUrl} (Ctrl-C stops it)")
    Thread.currentThread().join()
}

// ---- HTTP plumbing ------------------------------------------------------------------------------

internal class HttpError(
    val status: Int,
    val code: String?,
    message: String,
    val details: List<String>? = null,
) : Exception(message)

internal fun invalid(vararg details: String): Nothing =
    throw HttpError(400, "INVALID_REQUEST", "La petición no es válida.", details.toList())

internal class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: List<String> = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it, Charsets.UTF_8) }
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    /** Staff errors are `{"error":"message"}`; backend errors are the `{"error":{code,...}}` envelope. */
    var plainErrors = false

    private val raw: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    fun body(): JsonObject {
        val element = try {
            if (raw.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(raw)
        } catch (e: Exception) {
            invalid("body: not JSON")
        }
        return element as? JsonObject ?: invalid("body: not an object")
    }

    fun respond(status: Int, body: JsonElement?) {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun fail(e: HttpError) {
        val body = if (plainErrors) {
            buildJsonObject { put("error", e.details?.joinToString("; ") ?: e.message) }
        } else {
            buildJsonObject {
                put("error", buildJsonObject {
                    e.code?.let { put("code", it) }
                    put("message", e.message)
                    put("requestId", newId("req"))
                    put("retryable", e.status >= 500)
                    e.details?.let { d -> put("details", JsonArray(d.map(::JsonPrimitive))) }
                })
            }
        }
        runCatching { respond(e.status, body) }
    }
}

// ---- JSON and small helpers ---------------------------------------------------------------------

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
internal fun JsonObject.list(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()
internal fun JsonObject.strings(key: String): List<String> =
    list(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
internal fun JsonObject.need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: invalid("$key: required")

internal fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
internal fun jsonStrings(items: List<String>) = JsonArray(items.map(::JsonPrimitive))

private val random = SecureRandom()

internal fun newId(prefix: String): String {
    val bytes = ByteArray(12).also(random::nextBytes)
    return prefix + "_" + bytes.joinToString("") { "%02x".format(it) }
}

// ---- ID tokens (from the Firebase stand-in) -----------------------------------------------------

internal class IdClaims(val uid: String, val email: String, val emailVerified: Boolean, val provider: String)

internal sealed interface IdCheck {
    class Valid(val claims: IdClaims) : IdCheck
    data object Invalid : IdCheck
    data object Expired : IdCheck
}

internal fun checkIdToken(token: String, nowMs: Long): IdCheck {
    val parts = token.split('.')
    if (parts.size != 2 || parts[0].isEmpty()) return IdCheck.Invalid
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(StubServer.ID_TOKEN_SECRET.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    val expected = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(mac.doFinal(parts[0].toByteArray(Charsets.US_ASCII)))
    if (!MessageDigest.isEqual(expected.toByteArray(), parts[1].toByteArray())) return IdCheck.Invalid
    val claims = runCatching {
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8)) as JsonObject
    }.getOrNull() ?: return IdCheck.Invalid
    val uid = claims.str("uid")?.takeIf { it.isNotBlank() } ?: return IdCheck.Invalid
    val exp = (claims["exp"] as? JsonPrimitive)?.longOrNull ?: return IdCheck.Invalid
    if (exp * 1000 <= nowMs) return IdCheck.Expired
    return IdCheck.Valid(
        IdClaims(
            uid = uid,
            email = claims.str("email").orEmpty().trim().lowercase(),
            emailVerified = claims.bool("email_verified") == true,
            provider = claims.str("provider").orEmpty(),
        ),
    )
}

/** Password accounts must have confirmed their e-mail; Google accounts come verified by Google. */
internal fun IdClaims.mustVerify(): Boolean = provider == "password" && !emailVerified
