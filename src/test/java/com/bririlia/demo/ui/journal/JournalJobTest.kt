package com.bririlia.demo.ui.journal

import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13: a journal entry written, shown, edited, taken to NeuroIA and deleted from the journal tab. */
@RunWith(RobolectricTestRunner::class)
class JournalJobTest {

    @Test
    fun entryCreatedShownEditedAndDeleted() = AppSession().use { s ->
        s.onboard()
        s.tap("Diario emocional")
        s.expect("Todavía no hay reflexiones")
        s.tap("Nueva reflexión")
        s.tap(Mood.SAD.tag)
        s.type("Texto de la reflexión", "Hoy dormí mal. Mañana será mejor.")
        s.tap("Guardar")
        // The new entry opens in its detail, titled by its first sentence.
        s.expect("Hoy dormí mal")
        s.expect(Mood.SAD.label)
        val journal = s.container.journal
        val created = drive { journal.entries.first() }.single()
        assertEquals(Mood.SAD, created.mood)
        assertEquals(listOf("JOURNAL"), drive { s.container.activities.recent().first() }.map { it.type })

        s.tap("Editar")
        s.expect("Editar reflexión")
        s.type("Texto de la reflexión", "Hoy dormí mal. Mañana será mejor. Ya estoy mejor.", replace = true)
        s.tap("Guardar")
        s.expect("Mañana será mejor. Ya estoy mejor.")
        assertEquals("Hoy dormí mal. Mañana será mejor. Ya estoy mejor.", drive { journal.get(created.id) }!!.body)
        // Editing records no second activity.
        assertEquals(1, drive { s.container.activities.recent().first() }.size)

        // Reflecting opens NeuroIA with the entry in its input.
        s.tap("Reflexionar con NeuroIA")
        s.expect("Quiero reflexionar sobre esto que escribí en mi diario: «Hoy dormí mal.")
        s.back()
        s.tap("Borrar reflexión")
        s.tap("Borrar", exact = true)
        s.expect("Todavía no hay reflexiones")
        assertTrue(drive { journal.entries.first() }.isEmpty())
        assertFalse(s.sees("Hoy dormí mal"))
    }
}
