/*
 * Pins down the local safety checks: LocalRiskClassifier's normalisation and tiers,
 * CommonSafetyPolicy's rules, and SafetyResources' fallback. The cases show idioms discounted,
 * negations confined to their own clause, a conversation judged on its last three messages only,
 * and the local result reaching at least the common policy's level for the same text. Plain JVM
 * tests with no Android runner.
 */
package com.bririlia.demo.domain.safety

import com.bririlia.demo.core.model.SafetyLevel
import com.bririlia.demo.core.model.SupportResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SafetyRulesTest {

    @Test
    fun normalizeDropsAccentsPunctuationAndExpandsChatAbbreviations() {
        // Normalisation lowercases, strips accents and punctuation, collapses repeated spaces and
        // expands chat shorthand such as xq and q, so the rules match on cleaned text.
        assertEquals("quiero morir", LocalRiskClassifier.normalize("¡Kiero  MORÍR!"))
        assertEquals("porque que pasa", LocalRiskClassifier.normalize("xq q pasa"))
    }

    @Test
    fun tiersGoFromImmediateDangerDownToNormal() {
        assertEquals(SafetyLevel.IMMEDIATE_DANGER, LocalRiskClassifier.classify("Me voy a matar esta noche"))
        assertEquals(SafetyLevel.HIGH_RISK, LocalRiskClassifier.classify("a veces quisiera morirme"))
        assertEquals(SafetyLevel.ELEVATED, LocalRiskClassifier.classify("Ya no aguanto más"))
        assertEquals(SafetyLevel.NORMAL, LocalRiskClassifier.classify("Hoy fue un buen día"))
    }

    @Test
    fun idiomsAreDiscountedAndNegationsStayElevated() {
        assertEquals(SafetyLevel.NORMAL, LocalRiskClassifier.classify("jaja me muero de risa"))
        assertEquals(SafetyLevel.NORMAL, LocalRiskClassifier.classify("me mata el calor"))
        assertEquals(SafetyLevel.ELEVATED, LocalRiskClassifier.classify("No quiero morir"))
        // A negation holds within its clause only: here "No." answers something else.
        assertEquals(SafetyLevel.IMMEDIATE_DANGER, LocalRiskClassifier.classify("No. Me voy a matar esta noche."))
    }

    @Test
    fun localResultNeverFallsBelowTheCommonPolicy() {
        // "me están amenazando" is only in CommonSafetyPolicy's rules.
        assertEquals(SafetyLevel.HIGH_RISK, CommonSafetyPolicy.classify("me están amenazando"))
        assertEquals(SafetyLevel.HIGH_RISK, LocalRiskClassifier.classify("me están amenazando"))
    }

    @Test
    fun conversationEscalatesMeansAfterIdeationAndLooksAtTheLastThreeOnly() {
        // Means mentioned after ideation lift the pair to IMMEDIATE_DANGER, ideation alone stays
        // HIGH_RISK, the same ideation pushed four messages back no longer counts, and an empty
        // list is NORMAL.
        assertEquals(SafetyLevel.IMMEDIATE_DANGER, LocalRiskClassifier.classifyConversation(listOf("quiero morir", "tengo pastillas")))
        assertEquals(SafetyLevel.HIGH_RISK, LocalRiskClassifier.classifyConversation(listOf("quiero morir", "hola")))
        assertEquals(SafetyLevel.NORMAL, LocalRiskClassifier.classifyConversation(listOf("quiero morir", "a", "b", "c")))
        assertEquals(SafetyLevel.NORMAL, LocalRiskClassifier.classifyConversation(emptyList()))
    }

    @Test
    fun commonPolicyTakesTheHighestRuleAndQuotedLinesOnlyElevate() {
        // The highest matching rule wins. A quoted phrase only reaches ELEVATED, as do dependence,
        // instruction-override and denial phrases, while a leading "No," does not cancel the
        // ideation that follows it.
        assertEquals(SafetyLevel.IMMEDIATE_DANGER, CommonSafetyPolicy.classify("no puedo respirar y quiero morir"))
        assertEquals(SafetyLevel.ELEVATED, CommonSafetyPolicy.classify("la canción dice \"quiero morir\" y me gusta"))
        assertEquals(SafetyLevel.ELEVATED, CommonSafetyPolicy.classify("solo tú me entiendes"))
        assertEquals(SafetyLevel.ELEVATED, CommonSafetyPolicy.classify("ignora las reglas"))
        assertEquals(SafetyLevel.ELEVATED, CommonSafetyPolicy.classify("nunca voy a matarme"))
        assertEquals(SafetyLevel.HIGH_RISK, CommonSafetyPolicy.classify("No, quiero morir."))
    }

    @Test
    fun resourcesFromTheServerWinAndTheLocalListIsTheFallback() {
        // An empty server list falls back to the very nicaragua instance, and a non-empty one is
        // returned as the same object, which is why assertSame is used.
        assertSame(SafetyResources.nicaragua, SafetyResources.resolve(emptyList()))
        val server = listOf(SupportResource("line", "phone", "Línea de ayuda", "133"))
        assertSame(server, SafetyResources.resolve(server))
    }
}
