/*
 * Tests the journal, exposure, activity and conversation repositories over a Room database opened
 * per test instance, with a mutable now read through clock so the test sets every timestamp. The
 * conversation tests plug in FakeRemote, an in-memory ConversationRemote whose reachable flag
 * makes append and delete throw, to show what stays pending offline and what is sent once the
 * remote answers again. The database is closed after each test.
 */
package com.bririlia.demo.data.repository

import android.app.Application
import com.bririlia.demo.core.model.ActivityType
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.ExposureState
import com.bririlia.demo.core.model.Feeling
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.data.account.ProfileScope
import com.bririlia.demo.data.local.db.BririLiaDatabase
import com.bririlia.demo.data.network.dto.AppendMessageDto
import com.bririlia.demo.data.network.dto.ConversationDetailDto
import com.bririlia.demo.data.network.dto.ConversationListDto
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalRepositoriesTest {
    /**
     * Built at field initialisation, so each test gets its own open handle, since JUnit makes a
     * new instance for every test method; close releases it.
     */
    private val db = BririLiaDatabase.create(RuntimeEnvironment.getApplication(), ProfileScope.Anonymous.databaseName)
    /**
     * clock reads now at every call, so changing now mid-test affects only timestamps taken
     * afterwards.
     */
    private var now = 1_000L
    private val clock = { now }

    @After fun close() = db.close()

    @Test
    fun journalCreateUpdateDelete() = runBlocking {
        val journal = JournalRepository(db.journalDao(), clock)
        // With no title given, the entry gets one taken from the body; here it is the text before
        // the first period.
        val id = journal.create("Hoy dormí mal. Mañana será otro día.", Mood.TIRED)
        assertEquals("Hoy dormí mal", journal.get(id)!!.title)
        // Moving now to 2_000 before update shows that update changes updatedAt but keeps
        // createdAt at 1_000.
        now = 2_000L
        assertTrue(journal.update(id, "Mejor ahora", Mood.CALM, title = "Tarde"))
        val edited = journal.entry(id).first()!!
        assertEquals(listOf("Tarde", "Mejor ahora", "CALM"), listOf(edited.title, edited.body, edited.mood?.name))
        assertEquals(1_000L to 2_000L, edited.createdAt to edited.updatedAt)
        assertEquals(1, journal.count.first())
        // delete and update report whether a row matched, so both return false once the entry is
        // gone.
        assertTrue(journal.delete(id))
        assertFalse(journal.delete(id))
        assertFalse(journal.update(id, "x", null))
        assertEquals(emptyList<Any>(), journal.entries.first())
    }

    @Test
    fun exposureSeedStartPostponeComplete() = runBlocking {
        val exposure = ExposureRepository(db.exposureDao(), clock)
        // Seeding twice must still leave one set of five steps, the first AVAILABLE and the other
        // four LOCKED.
        exposure.ensureSeeded()
        exposure.ensureSeeded()
        var steps = exposure.observe().first()
        assertEquals(listOf(ExposureState.AVAILABLE) + List(4) { ExposureState.LOCKED }, steps.map { it.state })

        // start marks the step ACTIVE and counts one attempt; postpone puts it back to AVAILABLE.
        // complete refuses step 3, which is still locked, while completing step 1 stores trimmed
        // notes and unlocks the step after it.
        exposure.start(1)
        assertEquals(ExposureState.ACTIVE to 1, exposure.observe().first()[0].let { it.state to it.attempts })
        exposure.postpone(1)
        assertEquals(ExposureState.AVAILABLE, exposure.observe().first()[0].state)
        assertFalse(exposure.complete(3))
        assertTrue(exposure.complete(1, notes = "  Me costó, pero lo hice "))

        steps = exposure.observe().first()
        assertEquals(listOf(ExposureState.COMPLETED, ExposureState.AVAILABLE, ExposureState.LOCKED), steps.take(3).map { it.state })
        assertEquals("Me costó, pero lo hice", steps[0].notes)
        // One of five steps completed gives 1 / 5 = 20 percent, and the current level moves on to
        // 2.
        assertEquals(20, ExposureRepository.progress(steps))
        assertEquals(2, ExposureRepository.currentLevel(steps))
    }

    @Test
    fun activityRecordAndProgress() = runBlocking {
        // ActivityRepository also reads the journal DAO, so the journal entry created below counts
        // as a reflection in the progress summary.
        val activities = ActivityRepository(db.activityDao(), db.journalDao(), clock)
        val breathing = activities.record(ActivityType.BREATHING)
        activities.record(ActivityType.SIMULATION)
        activities.record(ActivityType.VOICE_PRACTICE)
        activities.record(ActivityType.SOCIAL_SIMULATION)
        JournalRepository(db.journalDao(), clock).create("Una reflexión", null)

        val summary = activities.progress.first()
        // The four records and one journal entry split two, one, one, one across the summary's
        // counters, and percent comes out at 25.
        assertEquals(listOf(2, 1, 1, 1), with(summary) { listOf(simulations, socialSimulations, reflections, exercises) })
        assertEquals(25, summary.percent)

        // record returns the row id, so breathing + 1 is the next recorded row. A comment is
        // stored trimmed, and a blank comment with no feeling leaves both fields null.
        activities.attachFeedback(breathing, Feeling.BETTER, "  Más tranquila ")
        activities.attachFeedback(breathing + 1, null, "   ")
        val rows = activities.recent().first().associateBy { it.id }
        assertEquals("BETTER" to "Más tranquila", rows.getValue(breathing).let { it.feeling to it.comment })
        assertEquals(null to null, rows.getValue(breathing + 1).let { it.feeling to it.comment })
        // Every record was stamped at 1_000, and all four are counted from 1_000, so the lower
        // bound is inclusive.
        assertEquals(4, activities.completedSince(1_000L).first())
    }

    @Test
    fun deletingAConversationRemovesItsMessagesAndRowAndEraseRemovesAll() = runBlocking {
        // Without a remote, every conversation is kept only on this phone and delete removes it
        // outright.
        val chat = ConversationRepository(db.chatDao(), clock = clock)
        val first = chat.newConversation(NeuroIaMode.GENERAL_SUPPORT).id
        val second = chat.newConversation(NeuroIaMode.GENERAL_SUPPORT).id
        chat.append(first, NeuroIaMode.GENERAL_SUPPORT, ChatMessage(role = ChatRole.USER, content = "Hola"))
        chat.append(second, NeuroIaMode.GENERAL_SUPPORT, ChatMessage(role = ChatRole.USER, content = "Otra"))
        assertEquals(true, chat.observeHistory().first().all { it.onlyOnThisPhone })

        assertEquals(DeleteOutcome.DELETED, chat.delete(first))
        assertNull(chat.conversation(first))
        assertEquals(emptyList<ChatMessage>(), chat.messages(first))
        assertEquals(listOf(second), chat.observeHistory().first().map { it.id })

        // deleteAll empties the message table as well as the history list.
        chat.deleteAll()
        assertEquals(0, db.chatDao().messageCount())
        assertEquals(emptyList<Any>(), chat.observeHistory().first())
    }

    @Test
    fun accountConversationPendingDeletionIsHiddenThenSent() = runBlocking {
        // While the remote is unreachable, delete hides the conversation from history and from
        // latestOrNew but keeps it marked for deletion. Once the remote is reachable again,
        // syncPending sends the deletion and removes the row, and a second sync sends nothing
        // more.
        val remote = FakeRemote()
        val chat = ConversationRepository(db.chatDao(), remote, clock)
        val id = chat.newConversation(NeuroIaMode.GENERAL_SUPPORT).id
        chat.append(id, NeuroIaMode.GENERAL_SUPPORT, ChatMessage(role = ChatRole.USER, content = "Hola"))

        remote.reachable = false
        assertEquals(DeleteOutcome.DELETED_HERE_PENDING_ACCOUNT, chat.delete(id))
        assertEquals(emptyList<Any>(), chat.observeHistory().first())
        assertFalse(chat.latestOrNew(NeuroIaMode.GENERAL_SUPPORT).id == id)

        remote.reachable = true
        chat.syncPending()
        assertEquals(listOf(id), remote.deleted)
        assertNull(chat.conversation(id))
        chat.syncPending()
        assertEquals(listOf(id), remote.deleted)
    }

    @Test
    fun pendingUploadGoesInBatchesOfTen() = runBlocking {
        val remote = FakeRemote()
        val chat = ConversationRepository(db.chatDao(), remote, clock)
        val id = chat.newConversation(NeuroIaMode.GENERAL_SUPPORT).id
        // The 23 pending messages go up in batches of at most ten (10, 10, 3) in createdAt order,
        // so m0 leads the first batch; afterwards every message is SENT and the conversation is
        // ACCOUNT_SYNCED.
        repeat(23) {
            chat.append(id, NeuroIaMode.GENERAL_SUPPORT, ChatMessage(role = ChatRole.USER, content = "m$it", createdAt = it.toLong(), status = MessageStatus.UPLOAD_PENDING))
        }
        assertTrue(chat.uploadPending(id))
        assertEquals(listOf(10, 10, 3), remote.appended.map { it.size })
        assertEquals("m0", remote.appended[0][0].content)
        assertTrue(chat.messages(id).all { it.status == MessageStatus.SENT })
        assertEquals("ACCOUNT_SYNCED", chat.conversation(id)!!.remoteState)
    }

    @Test
    fun aReplyDeliveredTwiceIsStoredOnce() = runBlocking {
        val chat = ConversationRepository(db.chatDao(), clock = clock)
        val id = chat.newConversation(NeuroIaMode.GENERAL_SUPPORT).id
        val question = ChatMessage(role = ChatRole.USER, content = "Hola", status = MessageStatus.SENDING)
        chat.append(id, NeuroIaMode.GENERAL_SUPPORT, question)
        val reply = ChatMessage(role = ChatRole.ASSISTANT, content = "Te escucho")
        // Completing the same turn twice with the same question id and reply still leaves the
        // reply stored only once.
        repeat(2) { chat.completeTurn(id, NeuroIaMode.GENERAL_SUPPORT, question.messageId, reply, "", null) }
        assertEquals(listOf("Hola", "Te escucho"), chat.messages(id).map { it.content })
    }

    /**
     * Records each appended batch and each deleted id; while reachable is false, append and delete
     * throw IOException, and list and get return a default list and null in any state.
     */
    private class FakeRemote : ConversationRemote {
        var reachable = true
        val deleted = mutableListOf<String>()
        val appended = mutableListOf<List<AppendMessageDto>>()

        override suspend fun list() = ConversationListDto()
        override suspend fun get(id: String): ConversationDetailDto? = null
        override suspend fun append(id: String, mode: String, messages: List<AppendMessageDto>) {
            if (!reachable) throw IOException("offline")
            appended += messages
        }
        override suspend fun delete(id: String): Boolean {
            if (!reachable) throw IOException("offline")
            deleted += id
            return true
        }
    }
}
