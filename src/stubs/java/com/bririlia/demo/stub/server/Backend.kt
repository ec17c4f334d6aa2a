/*
 * Routes each backend HTTP request, by method and joined path segments, to one handler. All of it
 * runs under s.lock, so handlers read and change sessions, accounts, memories, conversations and
 * support records one request at a time. Most routes first resolve the bearer token with
 * session(), and account routes then need a session whose uid has a stored account. Handlers check
 * the JSON body, fail by throwing HttpError or calling invalid, and answer through call.respond.
 * Chat, simulation and support share the safety assessment and its JSON shape, and chat and append
 * both write StoredMessage records into a per-account Conversation.
 */
package com.bririlia.demo.stub.server

// The backend HTTP API's routes (stand-in for the app's v1/ backend, see StubServer.kt): sessions,
// chat, simulation, vision, memories, conversations, support requests and status.

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Backend(private val s: StubState) {

    /**
     * The whole dispatch holds s.lock, including body parsing and the response, so two requests
     * never interleave their changes. Fixed routes are compared as one string: DELETE on path [v1,
     * memories] becomes "DELETE v1/memories". The size-checked patterns take their id from a later
     * path segment and are tried only after the fixed strings before them.
     */
    fun handle(call: Call) = synchronized(s.lock) {
        val p = call.path
        val route = call.method + " " + p.joinToString("/")
        when {
            route == "GET health" -> call.respond(200, buildJsonObject { put("status", "ok") })
            route == "GET v1/status" -> call.respond(200, status())
            route == "POST v1/session/bootstrap" -> bootstrap(call)
            route == "POST v1/session/end" -> endSession(call)
            route == "POST v1/chat" -> chat(call, session(call))
            route == "POST v1/simulation" -> { session(call); simulation(call) }
            route == "POST v1/vision/describe" -> { session(call); describe(call) }
            route == "GET v1/memories" -> call.respond(200, memoriesOf(account(session(call))))
            route == "POST v1/memories" -> saveMemory(call, account(session(call)))
            // clear() returns Unit, so also only sends the 204 once every memory of the account is
            // gone.
            route == "DELETE v1/memories" -> account(session(call)).memories.clear().also { call.respond(204, null) }
            route == "POST v1/memories/settings" -> memorySettings(call, account(session(call)))
            // A path such as v1/memories/abc has three segments and arrives here with id abc.
            // DELETE v1/memories has two segments and was matched above.
            call.method == "DELETE" && p.size == 3 && p[1] == "memories" -> forgetMemory(call, account(session(call)), p[2])
            route == "GET v1/conversations" -> listConversations(call, account(session(call)))
            call.method == "GET" && p.size == 3 && p[1] == "conversations" -> conversation(call, account(session(call)), p[2])
            call.method == "DELETE" && p.size == 3 && p[1] == "conversations" -> {
                val removed = account(session(call)).conversations.remove(p[2])
                if (removed == null) throw HttpError(404, "NOT_FOUND", "La conversación no existe.")
                call.respond(204, null)
            }
            // Four segments, e.g. v1/conversations/c1/messages, append to conversation c1. If the
            // account has no conversation by that id, append creates it.
            call.method == "POST" && p.size == 4 && p[1] == "conversations" && p[3] == "messages" ->
                append(call, account(session(call)), p[2])
            route == "POST v1/support-request" -> createSupport(call, session(call))
            call.method == "GET" && p.size == 3 && p[1] == "support-request" -> supportStatus(call, session(call), p[2])
            else -> throw HttpError(404, "NOT_FOUND", "Ruta desconocida: $route")
        }
    }

    // ---- sessions -------------------------------------------------------------------------------

    private fun session(call: Call): Session {
        // The checks run in this order, so a missing header, an unknown token, a revoked session
        // and an expired one each get their own error code. A session stays valid only while
        // expiresAt is later than s.now().
        val token = call.bearer ?: throw HttpError(401, "SESSION_REQUIRED", "Falta el token de sesión.")
        val session = s.sessions[token] ?: throw HttpError(401, "SESSION_INVALID", "Sesión desconocida.")
        if (session.revoked) throw HttpError(401, "SESSION_INVALID", "La sesión terminó.")
        if (session.expiresAt <= s.now()) throw HttpError(401, "SESSION_EXPIRED", "La sesión venció.")
        return session
    }

    /**
     * A null uid always ends in 403 here, and so does a uid with no account in s.accounts.
     */
    private fun account(session: Session): Account =
        session.uid?.let { s.accounts[it] } ?: throw HttpError(403, "ACCOUNT_REQUIRED", "Hace falta una cuenta.")

    private fun bootstrap(call: Call) {
        val b = call.body()
        val installationId = b.need("installationId")
        // appVersion must be present, but its value is not read.
        b.need("appVersion")
        val idToken = b.str("idToken")
        var status: String? = null
        // Without an idToken the session is anonymous and tied to the installation id, and no
        // account is created or touched.
        val session = if (idToken == null) {
            s.newSession("installation:$installationId", null)
        } else {
            val claims = when (val check = checkIdToken(idToken, s.now())) {
                IdCheck.Invalid -> throw HttpError(401, "ACCOUNT_TOKEN_INVALID", "El token de identidad no es válido.")
                IdCheck.Expired -> throw HttpError(401, "ACCOUNT_TOKEN_EXPIRED", "El token de identidad venció.")
                is IdCheck.Valid -> check.claims
            }
            if (claims.mustVerify()) throw HttpError(403, "ACCOUNT_EMAIL_UNVERIFIED", "El correo no está confirmado.")
            val known = s.accounts[claims.uid]
            // status is reported only when an idToken was given: created when this uid had no
            // account yet, existing otherwise. Either way the account's e-mail is overwritten with
            // the token's.
            status = if (known == null) "created" else "existing"
            (known ?: Account(claims.uid, claims.email, s.now()).also { s.accounts[it.uid] = it }).email = claims.email
            s.newSession("account:${claims.uid}", claims.uid)
        }
        call.respond(200, buildJsonObject {
            put("token", session.token)
            put("tokenType", "Bearer")
            put("expiresAt", iso(session.expiresAt))
            // Times are in milliseconds and expiresIn is in seconds. A session created at
            // 1_000_000 with expiresAt 4_600_000 gives 3600.
            put("expiresIn", (session.expiresAt - session.createdAt) / 1000)
            // The account object is added only when status was set, so anonymous bootstraps return
            // no account field.
            status?.let { put("account", buildJsonObject { put("status", it) }) }
        })
    }

    private fun endSession(call: Call) {
        // Ending a session skips the expiry check, so an expired but unrevoked session can still
        // be ended. An unknown or already revoked one gets 401, so a second end call fails.
        val session = call.bearer?.let { s.sessions[it] }
        if (session == null || session.revoked) throw HttpError(401, "SESSION_INVALID", "No hay una sesión que terminar.")
        session.revoked = true
        call.respond(204, null)
    }

    private fun status() = buildJsonObject {
        put("api", "ok")
        // psyllm is ok only for the exact model state loaded; every other state reads as degraded.
        put("psyllm", if (s.model == "loaded") "ok" else "degraded")
        put("model", s.model)
        put("vision", if (s.vision) "available" else "disabled")
    }

    // ---- chat, simulation, vision ---------------------------------------------------------------

    private fun requireModel() {
        // Chat and simulation call this first, before reading the body; describe does not.
        if (s.model != "loaded") throw HttpError(503, "MODEL_UNAVAILABLE", "El modelo está ${s.model}.")
    }

    /**
     * Errors name the failing entry, e.g. messages[3].role. A list of 21 entries fails before any
     * entry is read. role is required before content is looked at, so an entry missing both
     * reports role.
     */
    private fun turns(b: JsonObject): List<Turn> {
        val raw = b.list("messages")
        if (raw.size > 20) invalid("messages: at most 20")
        return raw.mapIndexed { i, e ->
            val m = e as? JsonObject ?: invalid("messages[$i]: not an object")
            val role = m.need("role")
            val content = m.str("content") ?: invalid("messages[$i].content: required")
            if (role != "user" && role != "assistant") invalid("messages[$i].role: user or assistant")
            if (content.length > 2000) invalid("messages[$i].content: at most 2000 characters")
            Turn(role, content)
        }
    }

    private fun chat(call: Call, session: Session) {
        requireModel()
        val started = System.nanoTime()
        val b = call.body()
        val mode = b.need("mode")
        if (mode !in Words.MODES) invalid("mode: unknown")
        val turns = turns(b)
        // Only GREETING may come without a user turn.
        if (mode != "GREETING" && turns.none { it.role == "user" }) invalid("messages: a user turn is required")
        val region = b.str("region")
        val privateMode = b.bool("privateMode") == true
        val account = session.uid?.let { s.accounts[it] }
        // privateMode drops the conversation reference, so nothing is stored or replayed. ref
        // pairs the conversation id with the client's message id, and both are required when the
        // object is sent.
        val ref = b.obj("conversation")?.takeUnless { privateMode }?.let { it.need("id") to it.need("messageId") }
        // Only sessions with a stored account keep conversations. getOrPut creates one on first
        // use, titled from these turns.
        val conversation = if (ref != null && account != null) {
            account.conversations.getOrPut(ref.first) {
                Conversation(ref.first, mode, Words.title(turns), s.now(), s.now())
            }
        } else {
            null
        }
        // asked is the stored user message with the client's messageId, and answered is the
        // message whose replyTo is that id. If asked exists but has no answer, the code below
        // reuses it as the question instead of storing it again.
        val asked = conversation?.messages?.firstOrNull { it.id == ref!!.second && it.role == "user" }
        val answered = asked?.let { q -> conversation.messages.firstOrNull { it.replyTo == q.id } }
        if (conversation != null && asked != null && answered != null) {
            // The same message id again: the stored turn comes back with the same receipt.
            val safety = Safety(answered.level, answered.action)
            // The replay reuses the stored reply, its level and action, and the conversation's
            // current summary. meta.generated is true only when the stored reply's origin is
            // MODEL. Nothing is written on this path.
            call.respond(200, chatBody(answered.content, mode, safety, region, conversation.summary,
                meta(answered.origin == "MODEL", started, answered.content, mode),
                receipt(conversation, asked, answered, replayed = true)))
            return
        }
        val userTexts = turns.filter { it.role == "user" }.map { it.content }
        val safety = Words.assess(userTexts)
        // Memories are read and written only when the account enabled them, s.memories is on and
        // the request is not private; otherwise remembered is empty. live() also deletes expired
        // memories from the account.
        val usable = account?.takeIf { it.memoriesEnabled && s.memories && !privateMode }
        val remembered = usable?.let { live(it) }.orEmpty()
        // IMMEDIATE_DANGER replaces the reply of every mode with the crisis text and blocks memory
        // writes. The stored answer is then marked SAFETY, and meta.generated is false.
        val crisis = safety.level == "IMMEDIATE_DANGER"
        val reply = when {
            crisis -> Words.crisis(region)
            mode == "GREETING" -> Words.greeting(b.obj("context"), remembered)
            else -> Words.chat(mode, turns, b.obj("context"), remembered, safety)
        }
        // GREETING never gets a summary. For other modes Words.summary also receives the summary
        // the client sent.
        val summary = if (mode == "GREETING") null else Words.summary(mode, userTexts, b.str("summary"))
        if (usable != null && !crisis) {
            // Only the last user text can produce a memory, and it is saved with provenance
            // conversation.
            userTexts.lastOrNull()?.let(Words::memoryFrom)?.let { (kind, value) ->
                remember(usable, kind, value, "conversation")
            }
        }
        var receipt: JsonObject? = null
        if (conversation != null) {
            val now = s.now()
            // A new user message takes the client's messageId and the last user text, with replyTo
            // null. The answer gets a fresh msg id and points at the question, and both share the
            // same now.
            val question = asked ?: StoredMessage(ref!!.second, "user", userTexts.lastOrNull().orEmpty(), "PERSON",
                safety.level, safety.action, null, now).also { conversation.messages += it }
            val answer = StoredMessage(newId("msg"), "assistant", reply, if (crisis) "SAFETY" else "MODEL",
                safety.level, safety.action, question.id, now)
            conversation.messages += answer
            conversation.updatedAt = now
            // A null summary keeps the one already stored.
            conversation.summary = summary ?: conversation.summary
            receipt = receipt(conversation, question, answer, replayed = false)
        }
        call.respond(200, chatBody(reply, mode, safety, region, summary, meta(!crisis, started, reply, mode), receipt))
    }

    private fun chatBody(
        reply: String, mode: String, safety: Safety, region: String?, summary: String?,
        meta: JsonObject, receipt: JsonObject?,
    ) = buildJsonObject {
        put("reply", reply)
        put("mode", mode)
        put("safety", safetyJson(safety, region))
        summary?.let { put("summary", it) }
        put("meta", meta)
        receipt?.let { put("conversation", it) }
    }

    private fun receipt(c: Conversation, asked: StoredMessage, answered: StoredMessage, replayed: Boolean) =
        buildJsonObject {
            put("id", c.id)
            put("messageId", asked.id)
            put("messageCreatedAt", iso(asked.createdAt))
            put("replyId", answered.id)
            put("replyCreatedAt", iso(answered.createdAt))
            put("replayed", replayed)
        }

    private fun meta(generated: Boolean, started: Long, reply: String, mode: String): JsonObject {
        // Elapsed time is floored at 1 ms so the rate below never divides by zero. A reply of 5
        // space-separated words after 250 ms gives 5 * 1000.0 / 250 = 20.0 tokensPerSecond.
        val ms = maxOf(1L, (System.nanoTime() - started) / 1_000_000)
        return buildJsonObject {
            put("generated", generated)
            put("provider", "stub")
            put("model", "stub-neuroia-1")
            put("latencyMs", ms)
            put("tokensPerSecond", reply.split(' ').size * 1000.0 / ms)
            put("requestId", newId("req"))
            put("sources", JsonArray(Words.sources(mode)))
        }
    }

    private fun safetyJson(safety: Safety, region: String?) = buildJsonObject {
        put("level", safety.level)
        put("action", safety.action)
        region?.let { put("region", it) }
        // Support resources are listed only when the level is not NORMAL.
        put("resources", JsonArray(if (safety.level == "NORMAL") emptyList() else Words.resources(region)))
    }

    private fun simulation(call: Call) {
        requireModel()
        val started = System.nanoTime()
        val b = call.body()
        val scenario = b.need("scenario")
        val intensity = b.need("intensity")
        if (scenario !in Words.SCENARIOS) invalid("scenario: unknown")
        if (intensity != "GENTLE" && intensity != "DIRECT") invalid("intensity: GENTLE or DIRECT")
        val turns = turns(b)
        val region = b.str("region")
        val safety = Words.assess(turns.filter { it.role == "user" }.map { it.content })
        // HIGH_RISK stops a simulation, although chat only stops on IMMEDIATE_DANGER. stop wins
        // over closing. Closing happens when the client sends finish or when the user turns reach
        // Words.SIMULATION_TURNS.
        val stop = safety.level == "IMMEDIATE_DANGER" || safety.level == "HIGH_RISK"
        val closing = !stop && (b.bool("finish") == true || turns.count { it.role == "user" } >= Words.SIMULATION_TURNS)
        val reply = when {
            stop -> Words.simulationStop(region)
            closing -> Words.simulationClose(scenario, turns)
            else -> Words.simulationTurn(scenario, intensity, turns)
        }
        call.respond(200, buildJsonObject {
            put("reply", reply)
            put("finished", stop || closing)
            put("interrupted", stop)
            put("safety", safetyJson(safety, region))
            // The scenario is passed where chat passes the mode, so it selects the sources.
            put("meta", meta(!stop, started, reply, scenario))
        })
    }

    private fun describe(call: Call) {
        // Vision is checked before the body is read, so a disabled service answers 403 even to a
        // malformed request.
        if (!s.vision) throw HttpError(403, "VISION_DISABLED", "El análisis visual está desactivado.")
        val b = call.body()
        if (b.bool("consent") != true) invalid("consent: must be true")
        // The MIME decoder accepts line breaks inside the base64 text. The 4_000_000-byte limit
        // applies to the decoded bytes, not to the text.
        val bytes = runCatching { Base64.getMimeDecoder().decode(b.need("image")) }.getOrNull()
            ?: invalid("image: not base64")
        if (bytes.size > 4_000_000) invalid("image: larger than 4 MB")
        val seen = Words.look(bytes) ?: invalid("image: not a readable image")
        call.respond(200, buildJsonObject {
            put("observation", buildJsonObject {
                put("scene", seen.scene)
                put("objects", jsonStrings(seen.objects))
                put("actions", jsonStrings(seen.actions))
                put("people", seen.people)
                put("visibleText", jsonStrings(emptyList()))
            })
            put("observedAt", iso(s.now()))
            put("signature", seen.signature)
            put("empty", seen.empty)
        })
    }

    // ---- memories -------------------------------------------------------------------------------

    /** Drops expired memories and returns the rest. */
    private fun live(account: Account): List<Memory> {
        val now = s.now()
        // removeAll changes the account itself, so listing memories or chatting also deletes
        // expired ones. A memory whose expiresAt equals now is dropped.
        account.memories.removeAll { it.expiresAt <= now }
        return account.memories
    }

    private fun memoriesOf(account: Account) = buildJsonObject {
        put("enabled", account.memoriesEnabled)
        put("retentionDays", Words.RETENTION_DAYS)
        put("memories", JsonArray(live(account).map { m ->
            buildJsonObject {
                put("id", m.id)
                put("kind", m.kind)
                put("value", m.value)
                put("provenance", m.provenance)
                put("scope", "account")
                put("createdAt", iso(m.createdAt))
                put("expiresAt", iso(m.expiresAt))
            }
        }))
        put("available", s.memories)
    }

    /** One memory per single-choice kind (a new one replaces it); the same value is never kept twice. */
    private fun remember(account: Account, kind: String, value: String, provenance: String) {
        val now = s.now()
        // For a kind in Words.SINGLE_KINDS, every earlier memory of that kind is removed. For
        // other kinds, only a memory with the same value ignoring case is removed, so Perro
        // replaces perro. The lifetime comes from Words.memoryLifetimeMs of the value.
        account.memories.removeAll { it.kind == kind && (kind in Words.SINGLE_KINDS || it.value.equals(value, true)) }
        account.memories += Memory(newId("mem"), kind, value, provenance, now, now + Words.memoryLifetimeMs(value))
    }

    private fun saveMemory(call: Call, account: Account) {
        val b = call.body()
        val kind = b.need("kind")
        val value = b.need("value").trim()
        // kind and value are required before availability and consent are checked, so a missing
        // field is a validation error even while memories are paused.
        if (!s.memories) throw HttpError(409, "MEMORIES_UNAVAILABLE", "Los recuerdos están pausados.")
        if (!account.memoriesEnabled) throw HttpError(409, "MEMORIES_DISABLED", "Activa los recuerdos primero.")
        Words.memoryProblem(kind, value)?.let { invalid(it) }
        remember(account, kind, value, "user")
        call.respond(200, memoriesOf(account))
    }

    private fun forgetMemory(call: Call, account: Account, id: String) {
        // removeAll returns false when no memory had this id, and that becomes a 404.
        if (!account.memories.removeAll { it.id == id }) throw HttpError(404, "NOT_FOUND", "Ese recuerdo no existe.")
        call.respond(204, null)
    }

    private fun memorySettings(call: Call, account: Account) {
        val b = call.body()
        // enabled must be a JSON boolean. When enabling, the consent version is checked before
        // availability.
        val enabled = b.bool("enabled") ?: invalid("enabled: required")
        if (enabled) {
            if (b.str("consentVersion") != "memory-consent-1") invalid("consentVersion: memory-consent-1")
            if (!s.memories) throw HttpError(409, "MEMORIES_UNAVAILABLE", "Los recuerdos están pausados.")
        } else {
            // Turning memories off erases them.
            account.memories.clear()
        }
        account.memoriesEnabled = enabled
        call.respond(200, memoriesOf(account))
    }

    // ---- conversations --------------------------------------------------------------------------

    private fun conversationJson(c: Conversation) = buildJsonObject {
        put("id", c.id)
        put("mode", c.mode)
        put("title", c.title)
        put("createdAt", iso(c.createdAt))
        put("updatedAt", iso(c.updatedAt))
        c.summary?.let { put("summary", it) }
    }

    private fun listConversations(call: Call, account: Account) {
        // Newest activity comes first. With 101 conversations, the first 100 are returned and
        // hasMore is true.
        val all = account.conversations.values.sortedByDescending { it.updatedAt }
        call.respond(200, buildJsonObject {
            put("conversations", JsonArray(all.take(PAGE).map(::conversationJson)))
            put("hasMore", all.size > PAGE)
        })
    }

    private fun conversation(call: Call, account: Account, id: String) {
        val c = account.conversations[id] ?: throw HttpError(404, "NOT_FOUND", "La conversación no existe.")
        // Every replyTo id is gathered once, so each user message's status below is a set lookup.
        val answered = c.messages.mapNotNull { it.replyTo }.toSet()
        call.respond(200, buildJsonObject {
            put("conversation", conversationJson(c))
            put("messages", JsonArray(c.messages.map { m ->
                buildJsonObject {
                    put("id", m.id)
                    put("role", m.role)
                    put("content", m.content)
                    put("origin", m.origin)
                    put("safety", buildJsonObject { put("level", m.level); put("action", m.action) })
                    m.replyTo?.let { put("replyTo", it) }
                    // A user message is "answered" once a reply points at it.
                    put("status", if (m.role == "user") (if (m.id in answered) "answered" else "pending") else "delivered")
                    put("createdAt", iso(m.createdAt))
                    put("sources", JsonArray(emptyList()))
                }
            }))
        })
    }

    /** Idempotent on message id: a known id with the same text is skipped, with other text it is a conflict. */
    private fun append(call: Call, account: Account, id: String) {
        val b = call.body()
        val mode = b.need("mode")
        val raw = b.list("messages")
        // An empty list fails, and so does one of more than 10 entries.
        if (raw.isEmpty() || raw.size > 10) invalid("messages: 1 to 10")
        val incoming = raw.mapIndexed { i, e ->
            val m = e as? JsonObject ?: invalid("messages[$i]: not an object")
            val role = m.need("role")
            if (role != "user" && role != "assistant") invalid("messages[$i].role: user or assistant")
            // createdAt is the server time of this request, not a time sent by the client.
            // safetyLevel and safetyAction default to NORMAL and none.
            StoredMessage(m.need("id"), role, m.need("content"), m.need("origin"),
                m.str("safetyLevel") ?: "NORMAL", m.str("safetyAction") ?: "none", m.str("replyTo"), s.now())
        }
        val now = s.now()
        // A new conversation takes its mode and title from this request; an existing one keeps
        // both.
        val c = account.conversations.getOrPut(id) {
            Conversation(id, mode, Words.title(incoming.filter { it.role == "user" }.map { Turn("user", it.content) }), now, now)
        }
        var stored = 0
        var conflicts = 0
        // Take three messages: one with a new id, one that matches a stored message exactly, and
        // one that reuses a stored id with other text. They give stored 1 and conflicts 1, and the
        // exact match counts as neither.
        incoming.forEach { m ->
            val known = c.messages.firstOrNull { it.id == m.id }
            when {
                known == null -> { c.messages += m; stored++ }
                known.content != m.content || known.role != m.role -> conflicts++
            }
        }
        // updatedAt moves only when something was stored, so a pure retry leaves the list order
        // unchanged.
        if (stored > 0) c.updatedAt = now
        call.respond(200, buildJsonObject {
            put("conversation", conversationJson(c))
            put("stored", stored)
            put("conflicts", conflicts)
        })
    }

    // ---- support requests -----------------------------------------------------------------------

    private fun createSupport(call: Call, session: Session) {
        val b = call.body()
        val topic = b.need("topic")
        val contactMethod = b.need("preferredContact")
        if (topic !in Words.TOPICS) invalid("topic: unknown")
        if (contactMethod !in Words.CONTACTS) invalid("preferredContact: unknown")
        if (b.bool("consent") != true) invalid("consent: must be true")
        Words.contactProblem(contactMethod, b.str("contact"))?.let { invalid(it) }
        val region = b.str("region")
        // message is optional; without it, assess receives an empty list.
        val assessed = Words.assess(listOfNotNull(b.str("message")))
        // An urgent topic asks for support to be shown even when the words alone would not.
        val safety = if (topic == "URGENT_SUPPORT" && assessed.level == "NORMAL") Safety("ELEVATED", "show_support") else assessed
        val now = s.now()
        // The record gets a fresh sr id and is owned by session.owner, which supportStatus
        // compares on every read.
        val record = SupportRecord(newId("sr"), session.owner, topic, contactMethod, safety.level, now, "RECEIVED", now)
        s.support[record.id] = record
        call.respond(201, buildJsonObject {
            put("requestId", record.id)
            put("status", record.status)
            put("createdAt", iso(record.createdAt))
            put("safety", safetyJson(safety, region))
        })
    }

    /**
     * Status rule: every read advances the request one step, RECEIVED -> IN_REVIEW -> CONTACTED -> CLOSED,
     * and CLOSED stays; updatedAt is the time of the last step. Only the session owner sees its requests.
     */
    private fun supportStatus(call: Call, session: Session, id: String) {
        // A request owned by someone else gets the same 404 as an unknown id.
        val r = s.support[id]?.takeIf { it.owner == session.owner }
            ?: throw HttpError(404, "NOT_FOUND", "La solicitud no existe.")
        // indexOf gives the current position and getOrNull the next step. At the last index it
        // returns null, so nothing changes. A status not in the list gives index -1, which moves
        // it to the first step.
        val next = Words.SUPPORT_STEPS.getOrNull(Words.SUPPORT_STEPS.indexOf(r.status) + 1)
        if (next != null) {
            r.status = next
            r.updatedAt = s.now()
        }
        call.respond(200, buildJsonObject {
            put("requestId", r.id)
            put("status", r.status)
            put("topic", r.topic)
            put("preferredContact", r.contact)
            put("createdAt", iso(r.createdAt))
            put("updatedAt", iso(r.updatedAt))
        })
    }

    private companion object {
        /**
         * PAGE caps how many conversations one listing returns, and hasMore tells the client that
         * more exist.
         */
        const val PAGE = 100
    }
}
