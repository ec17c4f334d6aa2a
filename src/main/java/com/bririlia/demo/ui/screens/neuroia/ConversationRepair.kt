/*
 * Pairs each repair kind with a fixed Spanish prompt that asks for the last reply to be reworked.
 */
package com.bririlia.demo.ui.screens.neuroia

enum class ConversationRepair(val prompt: String) {
    /**
     * Asks the reply to build on a detail the user shared instead of repeating the same advice.
     */
    REPETITION(
        "Tu última respuesta se repite. Retoma un detalle de lo que te conté y avanza sin repetir el mismo consejo."
    ),
    /**
     * Asks the reply to revisit its reading of the user without assuming new facts.
     */
    MISUNDERSTANDING(
        "Tu última respuesta no entendió lo que quería decir. Revisemos esa interpretación sin asumir datos nuevos."
    )
}
