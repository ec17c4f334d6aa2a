/*
 * Returns canned replies picked from fixed lists, with no network call: one greeting for GREETING,
 * otherwise a rotation keyed by turn number. The choice depends only on the arguments, so
 * repeating a turn repeats the text.
 */
package com.bririlia.demo.domain.demo

import com.bririlia.demo.core.model.NeuroIaMode

/**
 * Respuestas de ejemplo para el modo demostración.
 */
object DemoResponder {

    const val LABEL = "Respuesta de ejemplo (modo demostración), sin conexión con NeuroIA"

    fun reply(mode: NeuroIaMode, turn: Int): String {
        return when (mode) {
            // Every mode other than GREETING rotates through the general list. For example, turn 4
            // picks 4 mod 3 = 1, the second reply. A negative turn still lands in 0..2 because
            // mod, unlike %, takes the divisor's sign.
            NeuroIaMode.GREETING -> SALUDO_DEMO
            else -> general.rotate(turn)
        }
    }

    // El último mensaje de la simulación se reserva para el cierre.
    fun simulationReply(turn: Int, finishing: Boolean): String {
        return if (finishing) simulacion.last() else simulacion.rotate(turn, simulacion.size - 1)
    }

    /**
     * The span must be positive and at most the list size.
     */
    private fun List<String>.rotate(turn: Int, span: Int = size): String = this[turn.mod(span)]

    private val SALUDO_DEMO =
        "¡Hola! Este es un saludo de ejemplo del modo demostración. " +
            "Con el servidor activo, NeuroIA te saludaría con una respuesta de NeuroIA."

    private val general = listOf(
        "Gracias por contármelo. Este es un ejemplo de cómo respondería NeuroIA: " +
            "reflejaría lo que sientes y te preguntaría qué necesitas ahora.",
        "En una conversación real, NeuroIA validaría lo que estás viviendo y te ofrecería " +
            "opciones, como un ejercicio de respiración o escribir en tu diario.",
        "Ejemplo de respuesta: suena a que ha sido un momento pesado. ¿Te gustaría " +
            "contarme un poco más o prefieres hacer una pausa?",
    )

    private val simulacion = listOf(
        "Ejemplo de escena: \"Buenos días, gracias por venir. Cuéntame un poco sobre ti.\"",
        "Ejemplo de escena: \"Entiendo. ¿Podrías darme un ejemplo concreto?\"",
        "Ejemplo de cierre: dijiste las cosas con claridad y respetaste tu ritmo. " +
            "La próxima vez podrías probar a pedir una pausa si la necesitas.",
    )
}
