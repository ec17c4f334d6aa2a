package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.ExposureState
import com.bririlia.demo.core.model.ExposureStep
import com.bririlia.demo.data.local.db.ExposureDao
import com.bririlia.demo.data.local.db.ExposureStepEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Progreso de los recorridos graduales ([ExposureStepEntity]).
 *
 * El esqueleto de los recorridos es fijo y se especifica en codigo; la
 * persistencia solo guarda el estado, las notas y las marcas de tiempo
 * de cada paso.
 *
 * - [ensureSeeded] crea los pasos que falten; solo el paso 1 nace
 *   disponible.
 * - Completar un paso abre el siguiente si estaba bloqueado.
 *
 * Las mutaciones son lectura-modificacion-escritura.
 */
class ExposureRepository(
    private val dao: ExposureDao,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** Esqueleto de un paso: contenido estable, sin estado ni usuario. */
    data class StepDefinition(
        val level: Int,
        val title: String,
        val subtitle: String,
        val prompt: String,
        val example: String,
    )

    /** Un recorrido es su esqueleto mas sus pasos. */
    data class Route(
        val id: String,
        val title: String,
        val steps: List<StepDefinition>,
    )

    /*
     * El contenido de los recorridos vive aqui, no en data/local/db/.
     * Anadir uno nuevo no implica tocar el esquema: la tabla guarda el
     * progreso, no el contenido.
     */

    val socialRoute = Route(
        id = "social",
        title = "Conocer gente nueva",
        steps = listOf(
            StepDefinition(
                level = 1,
                title = "Observar la situación",
                subtitle = "Mira desde un lugar cómodo.",
                prompt = "Observa un grupo durante unos minutos, sin tener que hablar.",
                example = "\"Solo voy a mirar cómo conversan.\"",
            ),
            StepDefinition(
                level = 2,
                title = "Decir hola",
                subtitle = "Un saludo breve y sencillo.",
                prompt = "Di \"hola\" y añade una frase breve.",
                example = "\"Hola, ¿también vienes a esta actividad?\"",
            ),
            StepDefinition(
                level = 3,
                title = "Hacer una pregunta",
                subtitle = "Una pregunta corta y natural.",
                prompt = "Haz una pregunta sencilla sobre el lugar o la actividad.",
                example = "\"¿Sabes a qué hora empieza?\"",
            ),
            StepDefinition(
                level = 4,
                title = "Unirte a la charla",
                subtitle = "Participa durante un momento.",
                prompt = "Acércate a una conversación y aporta un comentario breve.",
                example = "\"A mí también me pasó algo parecido.\"",
            ),
            StepDefinition(
                level = 5,
                title = "Quedarte un poco más",
                subtitle = "Permanece un poco más.",
                prompt = "Quédate unos minutos más de lo que te resulta cómodo.",
                example = "\"Me quedo un rato más y veo cómo me siento.\"",
            ),
        ),
    )

    /**
     * Progreso de [route] como pasos de dominio, en orden de nivel.
     *
     * Los pasos ausentes se combinan con su definicion sin hacer una
     * escritura dentro de [Flow.map]: el sembrado es [ensureSeeded], una
     * operacion explicita.
     */
    fun observe(route: Route = socialRoute): Flow<List<ExposureStep>> =
        dao.observeRoute(route.id).map { rows -> merge(route, rows) }

    /** Crea los pasos que falten, con el paso 1 disponible. Idempotente. */
    suspend fun ensureSeeded(route: Route = socialRoute) {
        // One timestamp for the whole batch, so every seeded row shares the same updatedAt.
        val now = clock()
        dao.insertMissing(
            route.steps.map { step ->
                ExposureStepEntity(
                    id = stepId(route, step.level),
                    routeId = route.id,
                    level = step.level,
                    state = if (step.level == 1) {
                        // Rows store the enum constant's name, so renaming a constant changes
                        // which stored rows match it.
                        ExposureState.AVAILABLE.name
                    } else {
                        ExposureState.LOCKED.name
                    },
                    updatedAt = now,
                )
            },
        )
    }

    /** [AVAILABLE] o [COMPLETED] -> [ACTIVE]. Las demas no se mueven. */
    suspend fun start(level: Int, route: Route = socialRoute) = mutate(route, level) { step, now ->
        when (ExposureState.fromName(step.state)) {
            // Starting an ACTIVE step again is a no-op, so attempts counts one per start from
            // AVAILABLE or COMPLETED.
            ExposureState.LOCKED, ExposureState.ACTIVE -> step
            ExposureState.AVAILABLE,
            ExposureState.COMPLETED,
            -> step.copy(
                state = ExposureState.ACTIVE.name,
                attempts = step.attempts + 1,
                startedAt = now,
                updatedAt = now,
            )
        }
    }

    /**
     * Marca el paso como completado y, si existe un siguiente que aun
     * estaba bloqueado, lo deja disponible en la misma escritura.
     * Devuelve false si el paso no existe o sigue bloqueado.
     */
    suspend fun complete(
        level: Int,
        notes: String? = null,
        route: Route = socialRoute,
    ): Boolean {
        val now = clock()
        val rows = dao.route(route.id).associateBy(ExposureStepEntity::level)
        val current = rows[level] ?: return false
        // An AVAILABLE step can be completed without start; attempts and startedAt then stay
        // untouched.
        if (ExposureState.fromName(current.state) == ExposureState.LOCKED) return false

        val completed = current.copy(
            state = ExposureState.COMPLETED.name,
            notes = notes?.trim()?.takeIf(String::isNotBlank) ?: current.notes,
            completedAt = now,
            updatedAt = now,
        )
        // Only a LOCKED next step is rewritten; an AVAILABLE, ACTIVE or COMPLETED next step is
        // left out of the write. On the last level rows[level + 1] is null.
        val next = rows[level + 1]?.let { followingStep ->
            if (ExposureState.fromName(followingStep.state) == ExposureState.LOCKED) {
                followingStep.copy(state = ExposureState.AVAILABLE.name, updatedAt = now)
            } else {
                null
            }
        }
        // Both rows go in one upsertAll call, so completion and unlock are written together.
        dao.upsertAll(listOfNotNull(completed, next))
        return true
    }

    /**
     * Deja el recorrido en pausa: [ACTIVE] vuelve a [AVAILABLE] (o a
     * [COMPLETED] si ya se habia completado antes); la marca de inicio y
     * las notas no se tocan. Los demas estados no se mueven.
     */
    suspend fun postpone(level: Int, route: Route = socialRoute) = mutate(route, level) { step, now ->
        if (ExposureState.fromName(step.state) == ExposureState.ACTIVE) {
            step.copy(
                state = if (step.completedAt != null) {
                    ExposureState.COMPLETED.name
                } else {
                    ExposureState.AVAILABLE.name
                },
                updatedAt = now,
            )
        } else {
            step
        }
    }

    /** Guarda el diario libre de un paso (hasta 500 caracteres). Nunca cambia su estado. */
    suspend fun saveNotes(level: Int, notes: String, route: Route = socialRoute) = mutate(route, level) { step, now ->
        val sanitized = notes.trim().take(500)
        // Trimming before take(500) keeps surrounding whitespace from using up the limit; blank
        // input clears the notes.
        step.copy(notes = sanitized.ifBlank { null }, updatedAt = now)
    }

    /** Vuelve al estado inicial: el recorrido puede intentarse de nuevo desde cero. */
    suspend fun reset(route: Route = socialRoute) {
        // Deleting first lets insertMissing recreate every step, with only level 1 available;
        // seeding first would keep the old rows.
        dao.deleteAll()
        ensureSeeded(route)
    }

    /* --- Internos ---------------------------------------------------- */

    private suspend fun mutate(
        route: Route,
        level: Int,
        change: (ExposureStepEntity, Long) -> ExposureStepEntity,
    ) {
        // An unknown level returns silently without writing.
        val current = dao.route(route.id).firstOrNull { it.level == level } ?: return
        val updated = change(current, clock())
        // Data class equality skips the write when change returned the row as it was, so no-op
        // transitions leave updatedAt alone.
        if (updated != current) dao.upsert(updated)
    }

    private fun merge(route: Route, rows: List<ExposureStepEntity>): List<ExposureStep> {
        val byLevel = rows.associateBy(ExposureStepEntity::level)
        return route.steps.map { definition ->
            val row = byLevel[definition.level]
            ExposureStep(
                id = stepId(route, definition.level),
                routeId = route.id,
                level = definition.level,
                title = definition.title,
                subtitle = definition.subtitle,
                prompt = definition.prompt,
                example = definition.example,
                state = ExposureState.fromName(
                    row?.state ?: if (definition.level == 1) "AVAILABLE" else null,
                ),
                attempts = row?.attempts ?: 0,
                notes = row?.notes,
                startedAt = row?.startedAt,
                completedAt = row?.completedAt,
            )
        }
    }

    companion object {
        /** Identificador de paso: id del recorrido y nivel. */
        fun stepId(route: Route, level: Int): String = "${route.id}-$level"

        /** Porcentaje de pasos completados, de 0 a 100. */
        fun progress(steps: List<ExposureStep>): Int {
            if (steps.isEmpty()) return 0
            // Counts completedAt rather than state, so a finished step started again still counts.
            // Integer division truncates: 2 of 5 gives 40, 1 of 3 gives 33.
            return steps.count { it.completedAt != null } * 100 / steps.size
        }

        /** Nivel del primer paso que no esta completado, bloqueados incluidos. */
        fun currentLevel(steps: List<ExposureStep>): Int {
            // With every step completed this returns the last level, for example 5; an empty list
            // returns 1.
            return steps.firstOrNull { it.completedAt == null }?.level
                ?: steps.lastOrNull()?.level
                ?: 1
        }
    }
}
