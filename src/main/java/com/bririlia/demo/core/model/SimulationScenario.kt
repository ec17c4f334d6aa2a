/*
 * Five social-rehearsal situations, each with a wire string identical to its constant name and a
 * short Spanish title for display.
 */
package com.bririlia.demo.core.model

/** Situaciones del ensayo social. */
enum class SimulationScenario(val wire: String, val title: String) {
    JOB_INTERVIEW("JOB_INTERVIEW", "Entrevista"),
    SOCIAL_EVENT("SOCIAL_EVENT", "Situación social"),
    FAMILY_CONVERSATION("FAMILY_CONVERSATION", "Hablar con mi familia"),
    PARTNER_CONVERSATION("PARTNER_CONVERSATION", "Hablar con mi pareja"),
    SET_BOUNDARY("SET_BOUNDARY", "Poner un límite"),
}
