/*
 * Serves the staff routes. Each request is first authenticated from the ID token in the bearer
 * header and mapped by e-mail to an active staff member. It is then dispatched on the path without
 * its first two segments. Admin-only routes call admin() before their handler, so the role check
 * comes before any body is read. Handlers work on state that the backend routes also use, under
 * the same s.lock: the staff directory, content items, and the model, vision and memories switches
 * that backend chat, vision and memories consult.
 */
package com.bririlia.demo.stub.server

// The staff API (stand-in for v1/staff/*, called by ui/screens/staff through StaffClient): the
// caller is the staff member named by the ID token's e-mail (Authorization: Bearer <ID token>).
//
//   GET   access                   -> {email,name,role:"admin"|"psychologist",status}      any staff
//   GET   dashboard?days=N         -> usage counts of the last N days (1..365, default 7)  admin
//   GET   people                   -> {people:[...]} every staff member                    admin
//   GET   psychologists            -> {psychologists:[...]}                                admin
//   POST  psychologists            {name,email,specialty?} -> 201 {psychologist}, 409 if the e-mail exists   admin
//   PATCH psychologists            {email,status:"active"|"inactive"} -> {psychologist}    admin
//   GET   content                  -> {contents:[{id,title,body,category,published,author,createdAt,updatedAt}]}  any staff
//   POST  content                  {title,body,category?,published?} -> 201 {content}      any staff
//   PATCH content/{id}             any of those fields -> {content}                        any staff
//   GET   settings                 -> {model,vision,memories}                              any staff
//   PUT   settings                 any of {model:"loaded"|"loading"|"sleeping"|"unavailable",vision,memories}  admin
//
// 401: no, bad or expired ID token, or an unconfirmed password e-mail. 403: not staff, inactive, or
// not an administrator where one is needed. Errors are {"error":"message"}.

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Staff(private val s: StubState) {

    /**
     * plainErrors is set before signedIn can throw, so it is already set for every error of this
     * handler. Authentication runs before routing, so even an unknown route needs a valid token of
     * active staff.
     */
    fun handle(call: Call) = synchronized(s.lock) {
        call.plainErrors = true
        val me = signedIn(call)
        // drop(2) removes the two leading segments: v1/staff/content/ct1 becomes [content, ct1],
        // and the route is PATCH content/ct1.
        val p = call.path.drop(2)
        val route = call.method + " " + p.joinToString("/")
        when {
            route == "GET access" -> call.respond(200, person(me))
            route == "GET dashboard" -> { admin(me); dashboard(call) }
            route == "GET people" -> { admin(me); call.respond(200, people("people") { true }) }
            route == "GET psychologists" -> { admin(me); call.respond(200, people("psychologists") { it.role == "psychologist" }) }
            route == "POST psychologists" -> { admin(me); addPsychologist(call) }
            route == "PATCH psychologists" -> { admin(me); setStatus(call) }
            route == "GET content" -> call.respond(200, buildJsonObject {
                put("contents", JsonArray(s.contents.values.map(::contentJson)))
            })
            route == "POST content" -> saveContent(call, null, me)
            // The id is the second remaining segment. An unknown id gives 404 before the body is
            // read.
            call.method == "PATCH" && p.size == 2 && p[0] == "content" ->
                saveContent(call, s.contents[p[1]] ?: throw HttpError(404, null, "Ese contenido no existe."), me)
            route == "GET settings" -> call.respond(200, settings())
            route == "PUT settings" -> { admin(me); putSettings(call) }
            else -> throw HttpError(404, null, "Ruta desconocida: $route")
        }
    }

    private fun signedIn(call: Call): StaffMember {
        val token = call.bearer ?: throw HttpError(401, null, "Falta el token de identidad.")
        val claims = when (val check = checkIdToken(token, s.now())) {
            IdCheck.Invalid -> throw HttpError(401, null, "El token de identidad no es válido.")
            IdCheck.Expired -> throw HttpError(401, null, "El token de identidad venció.")
            is IdCheck.Valid -> check.claims
        }
        // An unconfirmed e-mail gets 401 here, while the backend bootstrap answers the same case
        // with 403.
        if (claims.mustVerify()) throw HttpError(401, null, "Confirma tu correo antes de entrar.")
        // Staff are found by the exact e-mail key in s.staff. A valid token for an unknown address
        // gets 403, not 401.
        val member = s.staff[claims.email] ?: throw HttpError(403, null, "Esta cuenta no es del equipo.")
        if (member.status != "active") throw HttpError(403, null, "Esta cuenta está inactiva.")
        return member
    }

    private fun admin(me: StaffMember) {
        if (me.role != "admin") throw HttpError(403, null, "Solo un administrador puede hacer esto.")
    }

    private fun person(m: StaffMember) = buildJsonObject {
        put("email", m.email)
        put("name", m.name)
        put("role", m.role)
        put("status", m.status)
        m.specialty?.let { put("specialty", it) }
        put("createdAt", iso(m.createdAt))
    }

    private fun people(key: String, keep: (StaffMember) -> Boolean) = buildJsonObject {
        put(key, JsonArray(s.staff.values.filter(keep).map(::person)))
    }

    private fun dashboard(call: Call) {
        // A missing days parameter means 7. A non-numeric one fails before the range check.
        val days = call.query["days"]?.let { it.toIntOrNull() ?: invalid("days: a number") } ?: 7
        if (days !in 1..365) invalid("days: 1 to 365")
        // This is the window start in milliseconds: days 7 gives 7 * 86_400_000 = 604_800_000 ms
        // before now. The 24L makes the product a Long, and 365 days, 31_536_000_000 ms, would not
        // fit in an Int.
        val since = s.now() - days * 24L * 3600 * 1000
        val recent = s.support.values.filter { it.createdAt >= since }
        val messages = s.accounts.values.flatMap { a -> a.conversations.values.flatMap { it.messages } }
        call.respond(200, buildJsonObject {
            put("days", days)
            put("accounts", s.accounts.size)
            // accounts counts every account. newAccounts, sessions and messages compare createdAt
            // with since, while conversations compare updatedAt.
            put("newAccounts", s.accounts.values.count { it.createdAt >= since })
            put("sessions", s.sessions.values.count { it.createdAt >= since })
            put("anonymousSessions", s.sessions.values.count { it.createdAt >= since && it.uid == null })
            put("conversations", s.accounts.values.sumOf { a -> a.conversations.values.count { it.updatedAt >= since } })
            put("messages", messages.count { it.createdAt >= since })
            put("supportRequests", recent.size)
            put("supportByStatus", buildJsonObject {
                Words.SUPPORT_STEPS.forEach { st -> put(st, recent.count { it.status == st }) }
            })
            // A request counts as urgent when its topic was URGENT_SUPPORT or its stored safety
            // level is anything but NORMAL.
            put("urgentRequests", recent.count { it.topic == "URGENT_SUPPORT" || it.level != "NORMAL" })
            put("psychologists", s.staff.values.count { it.role == "psychologist" && it.status == "active" })
        })
    }

    private fun addPsychologist(call: Call) {
        val b = call.body()
        val name = b.need("name").trim()
        val email = b.need("email").trim().lowercase()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) invalid("email: not an e-mail address")
        if (email in s.staff) throw HttpError(409, null, "Ese correo ya está registrado.")
        // Name and specialty are cut to 80 characters, and a new psychologist starts active.
        val m = StaffMember(email, name.take(80), "psychologist", "active", s.now(), b.str("specialty")?.trim()?.take(80))
        s.staff[email] = m
        call.respond(201, buildJsonObject { put("psychologist", person(m)) })
    }

    private fun setStatus(call: Call) {
        val b = call.body()
        val status = b.need("status")
        if (status != "active" && status != "inactive") invalid("status: active or inactive")
        // Only psychologists can be switched. An administrator's address gets the same 404 as an
        // unknown one.
        val m = s.staff[b.need("email").trim().lowercase()]?.takeIf { it.role == "psychologist" }
            ?: throw HttpError(404, null, "No hay un psicólogo con ese correo.")
        m.status = status
        call.respond(200, buildJsonObject { put("psychologist", person(m)) })
    }

    private fun contentJson(c: Content) = buildJsonObject {
        put("id", c.id)
        put("title", c.title)
        put("body", c.body)
        put("category", c.category)
        put("published", c.published)
        put("author", c.author)
        put("createdAt", iso(c.createdAt))
        put("updatedAt", iso(c.updatedAt))
    }

    /** New content needs a title and a body; an edit changes only the fields it sends. */
    private fun saveContent(call: Call, existing: Content?, me: StaffMember) {
        val b = call.body()
        val title = b.str("title")?.trim()
        val body = b.str("body")?.trim()
        // New content needs both fields non-empty after trim. An edit may leave either out, but a
        // field it does send must be 1 to 120 or 1 to 5000 characters, so an edit with a blank
        // title fails.
        if (existing == null && (title.isNullOrEmpty() || body.isNullOrEmpty())) invalid("title and body: required")
        if (title != null && title.length !in 1..120) invalid("title: 1 to 120 characters")
        if (body != null && body.length !in 1..5000) invalid("body: 1 to 5000 characters")
        val now = s.now()
        // New content starts in category general, unpublished, with the caller as author. The
        // optional fields below apply to new and edited content alike, and updatedAt moves even
        // when nothing else changed.
        val c = existing ?: Content(newId("ct"), title!!, body!!, "general", false, me.email, now, now)
            .also { s.contents[it.id] = it }
        title?.let { c.title = it }
        body?.let { c.body = it }
        // A blank category is ignored, and a longer one is cut to 40 characters.
        b.str("category")?.trim()?.takeIf { it.isNotEmpty() }?.let { c.category = it.take(40) }
        b.bool("published")?.let { c.published = it }
        c.updatedAt = now
        call.respond(if (existing == null) 201 else 200, buildJsonObject { put("content", contentJson(c)) })
    }

    private fun settings() = buildJsonObject {
        put("model", s.model)
        put("vision", s.vision)
        put("memories", s.memories)
    }

    private fun putSettings(call: Call) {
        val b = call.body()
        (b.keys - setOf("model", "vision", "memories")).firstOrNull()?.let { invalid("$it: unknown setting") }
        // model must be a JSON string; a number or boolean is refused.
        val model = b["model"]?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: invalid("model: text") }
        if (model != null && model !in setOf("loaded", "loading", "sleeping", "unavailable")) invalid("model: unknown state")
        // A vision or memories value that is present but not a boolean fails. An absent one leaves
        // that setting as it was.
        val vision = b["vision"]?.let { b.bool("vision") ?: invalid("vision: true or false") }
        val memories = b["memories"]?.let { b.bool("memories") ?: invalid("memories: true or false") }
        model?.let { s.model = it }
        vision?.let { s.vision = it }
        memories?.let { s.memories = it }
        call.respond(200, settings())
    }
}
