package com.bririlia.demo.ui.tools

import com.bririlia.demo.testing.AppSession
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J16: each row of Herramientas opens what it names, back returns to the list, and back from a tab to Home. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    @Test
    fun eachRowOpensWhatItNames() {
        AppSession().use { s ->
            s.onboard()
            s.tap("Herramientas")
            listOf(
                "Ejercicios de respiración" to "Un momento de calma para ti.",
                "Pausa consciente" to "Pausa consciente · ",
                "Retos personales" to "Avanza en pasos pequeños",
                "Recursos de apoyo" to "Aquí también hay personas para ti.",
                "Hablar con NeuroIA" to "Conversación · ",
            ).forEach { (row, shows) ->
                s.tap(row)
                s.expect(shows)
                s.back()
                s.expect("Recursos para tu bienestar")
            }
            s.tap("Diario emocional")
            s.expect("Escribe lo que sientes.")
            // Tabs do not pile up: back from a tab is Home.
            s.back()
            s.expect("Explora tus herramientas")
        }
    }
}
