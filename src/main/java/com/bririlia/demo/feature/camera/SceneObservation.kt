package com.bririlia.demo.feature.camera

/**
 * Una observación visual lista para mostrar al usuario o para alimentar una
 * descripción conversacional.
 *
 * @property observedAt Momento de generación dentro del analizador.
 * @property signature Resumen local visual-temporal de la escena.
 * @property receivedAtMs Momento en que la app la recibió.
 */
data class SceneObservation(
    val scene: String,
    val objects: List<String>,
    val actions: List<String>,
    val people: Int,
    val visibleText: List<String>,
    val observedAt: String,
    val signature: String,
    val receivedAtMs: Long,
) {
    /**
     * People count and signature are ignored, so a frame showing only people counts as empty.
     */
    val isEmpty: Boolean
        get() = scene.isBlank() && objects.isEmpty() && actions.isEmpty() && visibleText.isEmpty()

    /** Edad en milisegundos respecto a [nowMs], nunca negativa. */
    fun ageMs(nowMs: Long): Long = (nowMs - receivedAtMs).coerceAtLeast(0L)

    /**
     * Resumen compacto: las acciones de una única persona, si no los objetos,
     * y si no la escena; recortado a [maxChars] con puntos suspensivos.
     */
    fun summary(maxChars: Int = 70): String {
        // Actions phrased as "una persona ..." are preferred only when exactly one person is seen.
        val preferred = if (people == 1) {
            actions.filter { it.startsWith("una persona ") }
        } else {
            emptyList()
        }
        val items = preferred.ifEmpty {
            objects.ifEmpty { listOfNotNull(scene.takeIf { it.isNotBlank() }) }
        }
        val text = items.joinToString(", ")
        // With 70, at most 69 characters plus "…" are returned; a maxChars below 1 makes take
        // throw.
        return if (text.length <= maxChars) text else text.take(maxChars - 1).trimEnd(',', ' ') + "…"
    }
}
