package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.ConversationOverview
import com.bririlia.demo.core.model.MessageOrigin
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.core.model.SafetyAction
import com.bririlia.demo.core.model.SafetyAssessment
import com.bririlia.demo.core.model.SafetyLevel
import com.bririlia.demo.core.model.SourceReference
import com.bririlia.demo.data.local.db.ChatDao
import com.bririlia.demo.data.local.db.ChatMessageEntity
import com.bririlia.demo.data.local.db.ConversationEntity
import com.bririlia.demo.data.network.dto.AppendMessageDto
import com.bririlia.demo.data.network.dto.StoredMessageDto
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Synchronizacja czatu z kontem.
 *
 * Jedno źródło prawdy to Room. UI czyta przez [observeHistory] i [observe].
 */
class ConversationRepository(
    internal val dao: ChatDao,
    /**
     * Zdalne konto dla rozmów. Null znaczy, że nie ma konta: rozmowa żyje
     * tylko na tym urządzeniu.
     */
    private val remote: ConversationRemote? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /**
     * Identyfikatory wiadomości, których wysyłka trwa w tym procesie. Takich
     * wierszy w `SENDING` nie oznacza się jako nieudanych.
     */
    private val inFlight: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** Oznacza wiadomość jako wysyłaną. */
    fun markInFlight(messageId: String) {
        // Call this before the send starts, or a concurrent recoverInterrupted could turn the
        // still-running SENDING row into FAILED.
        inFlight.add(messageId)
    }

    /** Zdejmuje oznaczenie wysyłki. */
    fun clearInFlight(messageId: String) {
        // Until this runs, recoverInterrupted never fails the message and refresh never overwrites
        // it, so it belongs on both the success and the failure path of a send.
        inFlight.remove(messageId)
    }

    /**
     * Wiadomości, które utknęły w `SENDING` bez trwającej wysyłki, oznacza
     * jako `FAILED`. Zwraca ich liczbę.
     */
    suspend fun recoverInterrupted(conversationId: String): Int {
        // The set lives only in memory, so after a process restart it is empty and every SENDING
        // row in the conversation counts as stranded.
        val stranded = dao.messagesInState(conversationId, "SENDING")
            .filterNot { it.messageId in inFlight }
        // Rows are updated one at a time, and the returned count is the number of rows found, e.g.
        // 2 stranded rows give 2.
        stranded.forEach { dao.setStatus(it.messageId, "FAILED") }
        return stranded.size
    }

    /**
     * This depends only on whether a remote was injected, not on any server response.
     */
    val keepsInAccount: Boolean get() = remote != null

    fun observeHistory(): Flow<List<ConversationOverview>> =
        dao.observeConversations().map { rows ->
            rows.map {
                ConversationOverview(
                    id = it.id,
                    mode = NeuroIaMode.fromWire(it.mode),
                    title = it.title,
                    updatedAt = it.updatedAt,
                    onlyOnThisPhone = it.remoteState == "LOCAL_ONLY",
                )
            }
        }

    suspend fun conversation(id: String): ConversationEntity? = dao.conversation(id)

    suspend fun hasConversation(mode: NeuroIaMode): Boolean =
        dao.latestConversation(mode.wire) != null

    /**
     * A conversation created here is only built in memory; it reaches the database when append or
     * completeTurn upserts it under the same id.
     */
    suspend fun latestOrNew(mode: NeuroIaMode): ConversationEntity =
        dao.latestConversation(mode.wire) ?: newConversation(mode)

    /**
     * The starting state is fixed here: ACCOUNT_PENDING when a remote exists, LOCAL_ONLY
     * otherwise. LOCAL_ONLY later makes refresh, uploadPending and delete skip the account.
     */
    fun newConversation(mode: NeuroIaMode): ConversationEntity {
        val now = clock()
        return ConversationEntity(
            id = UUID.randomUUID().toString(),
            mode = mode.wire,
            createdAt = now,
            updatedAt = now,
            remoteState = if (remote != null) "ACCOUNT_PENDING" else "LOCAL_ONLY",
        )
    }

    fun observe(conversationId: String): Flow<List<ChatMessage>> =
        dao.observeMessages(conversationId).map { rows -> rows.map(::toDomain) }

    suspend fun messages(conversationId: String): List<ChatMessage> =
        dao.messages(conversationId).map(::toDomain)

    /**
     * Returns an empty string both for a missing conversation and for a null summary.
     */
    suspend fun summary(conversationId: String): String =
        dao.conversation(conversationId)?.summary.orEmpty()

    /**
     * Zapisuje wiadomość i tworzy albo aktualizuje jej rozmowę. Pusty tytuł
     * dostaje tekst pierwszej wiadomości użytkownika.
     */
    suspend fun append(
        conversationId: String,
        mode: NeuroIaMode,
        message: ChatMessage,
        summary: String? = null,
    ): Long {
        val existing = dao.conversation(conversationId)
        val now = clock()
        // A conversation that is not stored yet takes the caller's id and the current time as
        // createdAt; an existing one keeps its own createdAt.
        val conversation = (existing ?: newConversation(mode).copy(id = conversationId, createdAt = now))
            .let { base ->
                base.copy(
                    updatedAt = now,
                    summary = summary ?: base.summary,
                    title = base.title.ifBlank {
                        // The title is filled only while it is blank, and only from a user
                        // message. An assistant message leaves it blank so the next user message
                        // can set it; e.g. "Hello\nworld" gives "Hello".
                        if (message.role == ChatRole.USER) titleFrom(message.content) else ""
                    },
                )
            }
        // Returns whatever appendMessage returns for the conversation and message pair.
        return dao.appendMessage(conversation, toEntity(message, conversationId))
    }

    suspend fun setStatus(messageId: String, status: MessageStatus) {
        // Statuses are stored as the enum name, the same strings that the state queries in this
        // class match on.
        dao.setStatus(messageId, status.name)
    }

    /** Usuwa wiadomość. */
    suspend fun discard(messageId: String) {
        dao.deleteMessage(messageId)
    }

    /**
     * Domyka turę po odpowiedzi: potwierdza wiadomość użytkownika, aktualizuje
     * rozmowę i zapisuje odpowiedź. Z [receipt] bierze serwerowe identyfikatory
     * i czasy.
     */
    suspend fun completeTurn(
        conversationId: String,
        mode: NeuroIaMode,
        userMessageId: String,
        reply: ChatMessage,
        summary: String,
        receipt: TurnReceipt?,
    ) {
        val now = clock()
        // The user message's time comes from the first source that has one: the server receipt,
        // then the time already stored for the message, then the current clock.
        val messageCreatedAt = receipt?.messageCreatedAt
            ?: dao.message(userMessageId)?.createdAt
            ?: now
        dao.confirm(userMessageId, "SENT", messageCreatedAt)
        // Odpowiedź dostaje serwerowy identyfikator i created_at, jeśli są w potwierdzeniu.
        val orderedReply = reply
            .copy(
                messageId = receipt?.replyId ?: reply.messageId,
                createdAt = receipt?.replyCreatedAt ?: reply.createdAt,
                status = MessageStatus.SENT,
                replyTo = userMessageId,
            )
        val existing = dao.conversation(conversationId)
        // The conversation is rebuilt under the same id if its row is missing, so the turn is
        // never stored without one.
        val base = existing ?: newConversation(mode).copy(id = conversationId, createdAt = now)
        dao.upsertConversation(
            base.copy(
                summary = summary.ifBlank { base.summary },
                updatedAt = now,
                // Potwierdzenie z serwera oznacza, że rozmowa jest na koncie.
                remoteState = if (receipt != null) "ACCOUNT_SYNCED" else base.remoteState,
            ),
        )
        dao.insertIfMissing(toEntity(orderedReply, conversationId))
    }

    /**
     * Pobiera listę z konta i scala ją z widokiem lokalnym.
     *
     * Najpierw wysyła oczekujące usunięcia, żeby lista nie wskrzesiła rozmów
     * skasowanych na tym urządzeniu. Zwraca `false`, gdy się nie udało.
     */
    suspend fun refreshList(): Boolean {
        // With no remote there is nothing to sync, and that counts as success.
        val remote = remote ?: return true
        return attempt {
            // If any pending deletion throws, attempt fails the whole refresh before the listing
            // is fetched.
            sendPendingDeletions(remote)
            // This timestamp is taken before the listing is fetched. It serves as the fallback
            // time for rows with an unreadable date and as the cutoff for pruning below.
            val refreshStartedAt = clock()
            val listing = remote.list()
            // Rozmowy czekające na usunięcie są pomijane.
            val deletedIds = dao.pendingDeletions().map { it.id }.toSet()
            listing.conversations.forEach { row ->
                if (row.id in deletedIds) return@forEach
                // A server time that cannot be parsed falls back to the refresh start time.
                val serverUpdatedAt = instant(row.updatedAt) ?: refreshStartedAt
                val local = dao.conversation(row.id)
                dao.upsertConversation(
                    if (local != null) {
                        // updatedAt takes the later of the two times, so newer local activity is
                        // never moved back. The server title wins unless it is blank. A local row
                        // with the same id becomes ACCOUNT_SYNCED whatever its earlier state.
                        local.copy(
                            updatedAt = maxOf(local.updatedAt, serverUpdatedAt),
                            title = row.title.ifBlank { local.title },
                            remoteState = "ACCOUNT_SYNCED",
                        )
                    } else {
                        // For a row not seen before, createdAt falls back to the server's
                        // updatedAt when the server's own createdAt is missing or unreadable.
                        ConversationEntity(
                            id = row.id,
                            mode = row.mode,
                            createdAt = instant(row.createdAt) ?: serverUpdatedAt,
                            updatedAt = serverUpdatedAt,
                            title = row.title,
                            remoteState = "ACCOUNT_SYNCED",
                        )
                    }
                )
            }
            // A partial page must not prune anything, because ids missing from it may still appear
            // on later pages.
            if (listing.hasMore) return@attempt
            // Przy pełnej liście usuwa zsynchronizowane rozmowy, których nie ma już
            // na serwerze i które nie zmieniły się od początku odświeżania.
            val liveOnServer = listing.conversations.mapTo(mutableSetOf()) { it.id }
            dao.conversationsInState("ACCOUNT_SYNCED")
                .forEach { if (it.id !in liveOnServer && it.updatedAt < refreshStartedAt) dao.deleteConversation(it.id) }
        }
    }

    /** Uzgadnia jedną rozmowę z kontem i dopisuje jej wiadomości. */
    suspend fun refresh(conversationId: String): RefreshResult {
        // With no remote there is nothing to refresh against.
        val remote = remote ?: return RefreshResult.LOCAL_ONLY
        val local = dao.conversation(conversationId)
        // A conversation with no local row is still fetched, so one known only to the account can
        // be pulled in.
        if (local?.remoteState == "LOCAL_ONLY") return RefreshResult.LOCAL_ONLY
        // Any failure except cancellation ends in UNAVAILABLE without changing local data.
        val detail = try {
            remote.get(conversationId)
        } catch (ex: CancellationException) {
            throw ex
        } catch (_: Exception) {
            return RefreshResult.UNAVAILABLE
        }
        // A null detail means the server has no such conversation.
        if (detail == null) {
            // Rozmowy nie ma na serwerze. Zsynchronizowaną usuwa się też tutaj.
            if (local?.remoteState == "ACCOUNT_SYNCED") {
                dao.deleteConversation(conversationId)
                return RefreshResult.GONE
            }
            // An ACCOUNT_PENDING or missing local conversation may simply not be uploaded yet, so
            // it is kept and reported as UPDATED.
            return RefreshResult.UPDATED
        }

        val defaultCreatedAt = clock()
        // A conversation missing locally is built from the server data. createdAt falls back to
        // the current time, and updatedAt starts at the current time.
        val conversation = local ?: ConversationEntity(
            id = conversationId,
            mode = detail.conversation.mode,
            createdAt = instant(detail.conversation.createdAt) ?: defaultCreatedAt,
            updatedAt = defaultCreatedAt,
        )
        val title = detail.conversation.title.ifBlank { conversation.title }
        val summary = detail.conversation.summary?.takeIf(String::isNotBlank) ?: conversation.summary
        // A missing server time becomes 0, so the maxOf below keeps the local updatedAt.
        val remoteUpdatedAt = instant(detail.conversation.updatedAt) ?: 0L
        dao.upsertConversation(
            conversation.copy(
                title = title,
                summary = summary,
                remoteState = "ACCOUNT_SYNCED",
                updatedAt = maxOf(conversation.updatedAt, remoteUpdatedAt),
            )
        )
        detail.messages.forEach { stored ->
            val existing = dao.message(stored.id)
            // Messages are mapped through StoredMessageDto.toEntity, so a user message the server
            // does not report as "answered" arrives as FAILED.
            val incoming = stored.toEntity(conversationId)
            when {
                existing == null -> dao.insertIfMissing(incoming)
                // Wiadomość, której wysyłka wciąż trwa, zostaje bez zmian.
                existing.status == "SENDING" && existing.messageId in inFlight -> Unit
                else -> {
                // Existing messages get only the server status and createdAt; their content is not
                // rewritten.
                dao.confirm(stored.id, incoming.status, incoming.createdAt)
                }
            }
        }
        return RefreshResult.UPDATED
    }

    /** Wgrywa na konto wiadomości rozmowy czekające w `UPLOAD_PENDING`. */
    suspend fun uploadPending(conversationId: String): Boolean {
        val remote = remote ?: return false
        val conversation = dao.conversation(conversationId) ?: return false
        // LOCAL_ONLY conversations and conversations marked deleted are never uploaded, and both
        // cases return false.
        if (conversation.remoteState == "LOCAL_ONLY") return false
        if (conversation.deletedAt != null) return false
        val pending = dao.messagesInState(conversationId, "UPLOAD_PENDING")
        // Nothing waiting counts as success.
        if (pending.isEmpty()) return true
        // Batches of ten (APPEND_LIMIT); a failing batch leaves it and the later ones in UPLOAD_PENDING
        // for the next syncPending.
        return attempt(UploadPendingAction(pending, remote, conversationId, conversation, this))
    }

    /**
     * Usuwa rozmowę. Gdy konto nie potwierdzi usunięcia, rozmowa zostaje
     * oznaczona jako usunięta i czeka na kolejną synchronizację.
     */
    suspend fun delete(conversationId: String): DeleteOutcome {
        val conversation = dao.conversation(conversationId)
        val remote = remote
        // Without a remote, without a local row or for a LOCAL_ONLY conversation, only the local
        // copy is deleted. An ACCOUNT_PENDING conversation still goes through the account.
        if (remote == null || conversation == null || conversation.remoteState == "LOCAL_ONLY") {
            dao.deleteConversation(conversationId)
            return DeleteOutcome.DELETED
        }
        val told = attempt { remote.delete(conversationId) }
        if (told) {
            dao.deleteConversation(conversationId)
            return DeleteOutcome.DELETED
        }
        // The row stays marked with a deletion time, so sendPendingDeletions can retry it and
        // refreshList can skip it meanwhile.
        dao.markDeleted(conversationId, clock())
        return DeleteOutcome.DELETED_HERE_PENDING_ACCOUNT
    }

    /** Wysyła oczekujące usunięcia, potem oczekujące wiadomości. */
    suspend fun syncPending() {
        val remote = remote ?: return
        // A failed deletion pass is ignored, and uploads still run.
        attempt { sendPendingDeletions(remote) }
        // Each conversation is uploaded on its own, and its result is not collected.
        dao.conversationsWithMessagesIn("UPLOAD_PENDING").forEach { uploadPending(it) }
    }

    /** Czyści lokalną bazę czatu. */
    suspend fun deleteAll() = dao.deleteAll()

    /** Usuwa na koncie rozmowy oznaczone do usunięcia i kasuje je lokalnie. */
    private suspend fun sendPendingDeletions(remote: ConversationRemote) {
        dao.pendingDeletions()
            .forEach {
                // The remote call comes first, so the local row is removed only after the account
                // accepts the deletion. The first exception stops the loop and leaves that row and
                // the rest marked.
                remote.delete(it.id)
                dao.deleteConversation(it.id)
            }
    }

    /** Zwraca `false` przy błędzie; anulowanie przechodzi dalej. */
    private suspend fun attempt(block: suspend () -> Unit): Boolean = try {
        // Only CancellationException is rethrown, which keeps coroutine cancellation working.
        // Every other Exception becomes false.
        block()
        true
    } catch (ex: CancellationException) {
        throw ex
    } catch (_: Exception) {
        false
    }

    companion object {
        /**
         * Public batch size for uploads.
         */
        const val APPEND_LIMIT = 10
        private const val TITLE_LENGTH = 60

        /**
         * Tytuł z pierwszej niepustej linii, skrócony do [TITLE_LENGTH] znaków,
         * w miarę możliwości na granicy słowa.
         */
        fun titleFrom(text: String): String {
            // The first line that is non-empty after trimming is chosen, and any remaining
            // whitespace runs inside it become single spaces. Empty or blank text gives "".
            val opening = text
                .lineSequence()
                .map(String::trim)
                .firstOrNull(String::isNotEmpty)
                .orEmpty()
                .replace(Regex("\\s+"), " ")
            if (opening.length <= TITLE_LENGTH) return opening
            // Cutting at 59 characters and adding the ellipsis gives a title of at most 60
            // characters.
            val cut = opening.take(TITLE_LENGTH - 1)
            val word = cut.lastIndexOf(' ')
            // The cut backs up to the last space only if that space lies past index 30. E.g. a
            // space at index 45 gives the first 45 characters plus "…", while a space at index 20
            // keeps all 59 characters.
            return (if (word > TITLE_LENGTH / 2) cut.take(word) else cut).trimEnd() + "…"
        }

        /** Czas ISO-8601 w milisekundach; null, gdy brak lub nie da się go odczytać. */
        fun instant(value: String?): Long? = value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
    }

    private fun toEntity(message: ChatMessage, conversationId: String): ChatMessageEntity =
        ChatMessageEntity(
            messageId = message.messageId,
            conversationId = conversationId,
            role = message.role.name,
            content = message.content,
            origin = message.origin.name,
            safetyLevel = message.safety.level.name,
            safetyAction = message.safety.action.name,
            sourcesJson = Json.encodeToString(ListSerializer(SourceReference.serializer()), message.sources),
            status = message.status.name,
            createdAt = message.createdAt,
            replyTo = message.replyTo,
        )

    internal fun toDomain(entity: ChatMessageEntity): ChatMessage {
        // Sources JSON that cannot be decoded becomes an empty list instead of an error.
        val sources = runCatching { Json.decodeFromString(ListSerializer(SourceReference.serializer()), entity.sourcesJson) }
            .getOrDefault(emptyList())
        // Unknown origin, safety or status names fall back to MODEL, NORMAL/NONE and SENT. Role is
        // read with valueOf, so an unknown role name throws.
        return ChatMessage(
            id = entity.id,
            role = ChatRole.valueOf(entity.role),
            content = entity.content,
            createdAt = entity.createdAt,
            origin = MessageOrigin.entries.firstOrNull { it.name == entity.origin } ?: MessageOrigin.MODEL,
            safety = SafetyAssessment(
                level = SafetyLevel.entries.firstOrNull { it.name == entity.safetyLevel } ?: SafetyLevel.NORMAL,
                action = SafetyAction.entries.firstOrNull { it.name == entity.safetyAction } ?: SafetyAction.NONE,
            ),
            sources = sources,
            messageId = entity.messageId,
            status = MessageStatus.entries.firstOrNull { it.name == entity.status } ?: MessageStatus.SENT,
            replyTo = entity.replyTo,
        )
    }

    /**
     * Stored USER becomes "user" and every other role becomes "assistant". The safety action is
     * turned into its wire form, with NONE used for unknown names.
     */
    internal fun toAppend(entity: ChatMessageEntity): AppendMessageDto =
        AppendMessageDto(
            id = entity.messageId,
            role = if (entity.role == "USER") "user" else "assistant",
            content = entity.content,
            origin = if (entity.role == "USER") "PERSON" else "SAFETY",
            safetyLevel = entity.safetyLevel,
            safetyAction = (SafetyAction.entries.firstOrNull { it.name == entity.safetyAction } ?: SafetyAction.NONE).wire,
            replyTo = entity.replyTo,
        )

    private fun StoredMessageDto.toEntity(conversationId: String): ChatMessageEntity {
        // Any role other than "user" is stored as ASSISTANT.
        val isUser = role == "user"
        // A known origin name is kept as is; otherwise it becomes PERSON for user messages and
        // MODEL for the rest. Assistant messages are always SENT. A missing or unreadable
        // createdAt falls back to the current clock.
        return ChatMessageEntity(
            messageId = id,
            conversationId = conversationId,
            role = if (isUser) "USER" else "ASSISTANT",
            content = content,
            origin = MessageOrigin.entries.firstOrNull { it.name == origin }?.name
                ?: if (isUser) "PERSON" else "MODEL",
            safetyLevel = SafetyLevel.fromWire(safety.level).name,
            safetyAction = SafetyAction.fromWire(safety.action).name,
            sourcesJson = Json.encodeToString(ListSerializer(SourceReference.serializer()), sources),
            status = if (isUser && status != "answered") "FAILED" else "SENT",
            createdAt = instant(createdAt) ?: clock(),
            replyTo = replyTo,
        )
    }

}
