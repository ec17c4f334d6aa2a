package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.ContactMethod
import com.bririlia.demo.core.model.SupportRequest
import com.bririlia.demo.core.model.SupportStatus
import com.bririlia.demo.core.model.SupportTopic
import com.bririlia.demo.data.local.db.SupportRequestDao
import com.bririlia.demo.data.local.db.SupportRequestEntity
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.network.ApiResult
import com.bririlia.demo.data.network.BririLiaApiClient
import com.bririlia.demo.data.network.dto.SupportCreatedDto
import com.bririlia.demo.data.network.dto.SupportRequestDto
import com.bririlia.demo.data.network.dto.SupportStatusDto
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Sends sanitized support requests and keeps a local mirror of them.
 * The entity NEVER stores the contact/message — only id, topic, method,
 * status and timestamps. A network failure NEVER creates a phantom local record.
 */
class SupportRepository(
    private val client: BririLiaApiClient,
    private val dao: SupportRequestDao,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    val requests: Flow<List<SupportRequest>> =
        dao.observeAll().map { rows -> rows.map { it.toDomain() } }

    /**
     * Submit a request. The safety assessment returned by request creation
     * is passed back in the [SupportSubmission]. The effective contact is
     * dropped for IN_APP (no contact sent); the message is never stored locally.
     */
    suspend fun submit(
        topic: SupportTopic,
        method: ContactMethod,
        contact: String?,
        message: String?,
        consent: Boolean,
    ): ApiResult<SupportSubmission> = withContext(io) {
        // A contact of "  x  " with any method other than IN_APP is sent as "x". A blank contact,
        // or the IN_APP method, sends null.
        val cleanContact = contact?.trim()?.takeIf { it.isNotBlank() }
            ?.takeIf { method != ContactMethod.IN_APP }
        // A blank or whitespace-only message becomes null rather than an empty string.
        val cleanMessage = message?.trim()?.takeIf { it.isNotBlank() }
        val dto = SupportRequestDto(
            topic = topic.wire,
            preferredContact = method.wire,
            contact = cleanContact,
            message = cleanMessage,
            consent = consent,
            region = "NI",
        )
        // Any Throwable from getting the API or from the call becomes a Failure through
        // ApiError.from, so these errors are returned, not thrown.
        val raw: ApiResult<SupportCreatedDto> = try {
            ApiResult.Success(client.api().createSupportRequest(dto))
        } catch (e: Throwable) {
            ApiResult.Failure(ApiError.from(e))
        }
        // A Failure is returned unchanged before any DAO write.
        when (raw) {
            is ApiResult.Failure -> raw
            is ApiResult.Success -> {
                val created = raw.value
                // createdAt and updatedAt share this one value.
                val at = parseTime(created.createdAt)
                val entity = SupportRequestEntity(
                    requestId = created.requestId,
                    topic = topic.name,
                    contactMethod = method.name,
                    status = SupportStatus.fromWire(created.status).name,
                    createdAt = at,
                    updatedAt = at,
                )
                // Runs only on the Success branch, so each local row comes from a server-issued
                // requestId.
                dao.upsert(entity)
                ApiResult.Success(
                    SupportSubmission(
                        request = entity.toDomain(),
                        safety = created.safety.toDomain(),
                    ),
                )
            }
        }
    }

    /** Pull the latest status for every local request. Returns changes found. */
    suspend fun refreshStatuses(): Int = withContext(io) {
        var changed = 0
        // Rows are refreshed one network call at a time. A failed call leaves that row's cached
        // status and time as they are and moves on to the next row.
        dao.all().forEach { row ->
            val raw: ApiResult<SupportStatusDto> = try {
                ApiResult.Success(client.api().supportRequest(row.requestId))
            } catch (e: Throwable) {
                ApiResult.Failure(ApiError.from(e))
            }
            when (raw) {
                is ApiResult.Failure -> Unit // keep cached status
                is ApiResult.Success -> {
                    val newStatus = SupportStatus.fromWire(raw.value.status).name
                    // Only status changes are counted, but updatedAt is still rewritten. With
                    // three rows where only one status differs, the result is 1.
                    if (newStatus != row.status) changed++
                    dao.upsert(
                        row.copy(
                            status = newStatus,
                            updatedAt = parseTime(raw.value.updatedAt),
                        ),
                    )
                }
            }
        }
        changed
    }

    /** Drop the local mirror only. */
    suspend fun deleteAllLocal() {
        // No server call is made. Later refreshStatuses calls find no rows to update.
        dao.deleteAll()
    }

    /**
     * Any text that Instant.parse rejects falls back to the device's current time instead of
     * failing.
     */
    private fun parseTime(iso: String): Long =
        runCatching { Instant.parse(iso).toEpochMilli() }.getOrElse { System.currentTimeMillis() }

    /**
     * Matches on the enum names that submit stores. Unknown names become ORIENTATION, IN_APP or
     * RECEIVED.
     */
    internal fun SupportRequestEntity.toDomain(): SupportRequest = SupportRequest(
        requestId = requestId,
        topic = SupportTopic.entries.firstOrNull { it.name == topic } ?: SupportTopic.ORIENTATION,
        contactMethod = ContactMethod.entries.firstOrNull { it.name == contactMethod }
            ?: ContactMethod.IN_APP,
        status = SupportStatus.entries.firstOrNull { it.name == status } ?: SupportStatus.RECEIVED,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )
}
