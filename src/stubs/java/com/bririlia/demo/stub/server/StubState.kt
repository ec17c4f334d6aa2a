/*
 * Keeps the stub server's records in memory as plain mutable classes and maps, with one lock
 * object shared by every reader and writer. Sessions are keyed by their token, staff members by
 * e-mail, and support requests, staff and contents sit in LinkedHashMaps that keep insertion
 * order. The constructor seeds one active administrator. newSession mints a token that lasts
 * sessionTtlSeconds, and expireSessions pulls every expiry into the past.
 */
package com.bririlia.demo.stub.server

// The stub server's memory (stand-in for the backend's storage): sessions, accounts with their
// conversations and memories, support requests, and the staff's people, contents and settings.
// Every handler works under the one lock of this object.

internal class Session(
    val token: String,
    val owner: String,
    val uid: String?,
    val createdAt: Long,
    var expiresAt: Long,
    var revoked: Boolean = false,
)

internal class StoredMessage(
    val id: String,
    val role: String,
    val content: String,
    val origin: String,
    val level: String,
    val action: String,
    val replyTo: String?,
    val createdAt: Long,
)

internal class Conversation(
    val id: String,
    val mode: String,
    var title: String,
    val createdAt: Long,
    var updatedAt: Long,
    var summary: String? = null,
    val messages: MutableList<StoredMessage> = mutableListOf(),
)

internal class Memory(
    val id: String,
    val kind: String,
    val value: String,
    val provenance: String,
    val createdAt: Long,
    val expiresAt: Long,
)

internal class Account(
    val uid: String,
    var email: String,
    val createdAt: Long,
    var memoriesEnabled: Boolean = false,
    val memories: MutableList<Memory> = mutableListOf(),
    val conversations: MutableMap<String, Conversation> = linkedMapOf(),
)

internal class SupportRecord(
    val id: String,
    val owner: String,
    val topic: String,
    val contact: String,
    val level: String,
    val createdAt: Long,
    var status: String,
    var updatedAt: Long,
)

internal class StaffMember(
    val email: String,
    var name: String,
    val role: String,
    var status: String,
    val createdAt: Long,
    val specialty: String? = null,
)

internal class Content(
    val id: String,
    var title: String,
    var body: String,
    var category: String,
    var published: Boolean,
    val author: String,
    val createdAt: Long,
    var updatedAt: Long,
)

/**
 * Times are epoch milliseconds from now(). sessionTtlSeconds is multiplied by 1000 when a session
 * is created, so 3600 gives an expiry 3,600,000 ms after createdAt.
 */
internal class StubState(val sessionTtlSeconds: Long) {
    val lock = Any()
    fun now(): Long = System.currentTimeMillis()

    val sessions = HashMap<String, Session>()
    val accounts = HashMap<String, Account>()
    val support = LinkedHashMap<String, SupportRecord>()
    val staff = LinkedHashMap<String, StaffMember>()
    val contents = LinkedHashMap<String, Content>()

    /** Settings the administrator edits; v1/status, chat, vision and memories follow them. */
    var model = "loaded"
    var vision = true
    var memories = true

    init {
        // The seeded administrator starts with role admin and status active, under its e-mail as
        // key.
        staff[StubServer.SEED_ADMIN_EMAIL] =
            StaffMember(StubServer.SEED_ADMIN_EMAIL, "Administración", "admin", "active", now())
    }

    // Does not take the lock itself, unlike expireSessions, so callers hold lock while the session
    // is stored under its fresh token.
    fun newSession(owner: String, uid: String?): Session {
        val now = now()
        val session = Session(newId("st"), owner, uid, now, now + sessionTtlSeconds * 1000)
        sessions[session.token] = session
        return session
    }

    // minOf keeps an expiry that is already further in the past. For example, at now = 10,000 ms,
    // expiries 50,000 and 5,000 become 9,999 and 5,000; revoked flags are left as they are.
    fun expireSessions() = synchronized(lock) {
        val past = now() - 1
        sessions.values.forEach { it.expiresAt = minOf(it.expiresAt, past) }
    }
}
