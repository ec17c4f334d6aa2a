/*
 * Renders the home tab. It builds a HomeViewModel from the app container's settings and NeuroIA
 * dependencies, collects its first-name and availability flows, and asks it to refresh once when
 * the screen appears. The screen shows a greeting, a NeuroIA status pill with an optional sign-in
 * or retry action, a mood check-in card and a two-column grid of tool tiles. Every action goes
 * through the given Navigator, either pushing a destination with go or switching a main tab with
 * tab. ToolTile draws one grid cell.
 */
package com.bririlia.demo.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.SimulationScenario
import com.bririlia.demo.data.repository.ModelAvailability
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.ProfileButton
import com.bririlia.demo.ui.components.RoundAssetButton
import com.bririlia.demo.ui.components.StatusPill
import com.bririlia.demo.ui.navigation.AccountAccess
import com.bririlia.demo.ui.navigation.Breathing
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.MoodCheckIn
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.NeuroIaChat
import com.bririlia.demo.ui.navigation.Notifications
import com.bririlia.demo.ui.navigation.SimulationSetup

@Composable
fun HomeScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    // viewModel runs this factory only when no HomeViewModel exists yet for the current owner, so
    // later recompositions reuse the instance and its state instead of building a new one from the
    // container.
    val model: HomeViewModel = viewModel(factory = viewModelFactory {
        initializer {
            createSavedStateHandle()
            HomeViewModel(container.settings, container.neuroIa)
        }
    })
    // Both flows are collected only while the lifecycle is at least STARTED, so a backgrounded
    // screen stops collecting and resumes with the latest values.
    val firstName by model.firstName.collectAsStateWithLifecycle()
    val availability by model.availability.collectAsStateWithLifecycle()
    
    // The Unit key makes this refresh run when HomeScreen enters composition and not on later
    // recompositions. The retry button below is the other way to call refresh again.
    LaunchedEffect(Unit) { model.refresh() }

    PsicoScreen(
        title = "Inicio",
        scrollable = true,
        tabScreen = true,
        topBar = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The logo and the action row share one Box, aligned to opposite ends, so they
                // stay on one line at the top of the screen.
                AssetImage(R.drawable.brand_logo_mark, "Psico Care", Modifier.size(50.dp).align(Alignment.CenterStart))
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RoundAssetButton(R.drawable.home_ic_bell, "Notificaciones", { navigator.go(Notifications) }, iconSize = 30.dp)
                    ProfileButton { navigator.tab(MainTab.PROFILE) }
                }
            }
        }
    ) {
        Spacer(Modifier.height(10.dp))
        // A blank name, whether empty or whitespace only, falls back to the plain greeting, so no
        // dangling comma appears.
        Text(if (firstName.isBlank()) "Hola" else "Hola, $firstName", color = BririLiaColors.pale, style = BririLiaTextStyles.display)
        Spacer(Modifier.height(4.dp))
        Text("Qué bueno tenerte aquí.", color = BririLiaColors.pale, style = BririLiaTextStyles.section)
        Spacer(Modifier.height(10.dp))
        
        // Null means no availability result has arrived yet. Because this when is used as an
        // expression without an else branch, adding a ModelAvailability value stops it compiling
        // until that value gets a text and colour.
        val (availabilityText, availabilityColor) = when (availability) {
            null -> "Comprobando NeuroIA…" to BririLiaColors.lavender
            ModelAvailability.AVAILABLE -> "NeuroIA disponible" to BririLiaColors.success
            ModelAvailability.LOADING -> "NeuroIA se está preparando…" to BririLiaColors.warning
            ModelAvailability.SLEEPING -> "NeuroIA está en reposo · despierta al escribirle (unos minutos)" to BririLiaColors.warning
            ModelAvailability.UNAVAILABLE -> "NeuroIA no disponible por ahora" to BririLiaColors.danger
            ModelAvailability.OFFLINE -> "Sin conexión con NeuroIA · tus herramientas siguen aquí" to BririLiaColors.danger
            ModelAvailability.SIGN_IN_REQUIRED -> "Inicia sesión para usar NeuroIA" to BririLiaColors.warning
            ModelAvailability.ACCOUNT_ERROR -> "No pudimos verificar tu cuenta · vuelve a intentarlo" to BririLiaColors.warning
            ModelAvailability.SESSION_ERROR -> "No pudimos establecer la sesión segura · vuelve a intentarlo" to BririLiaColors.warning
            ModelAvailability.QUOTA_EXCEEDED -> "NeuroIA alcanzó su límite de uso de hoy" to BririLiaColors.warning
            ModelAvailability.BUSY -> "NeuroIA está atendiendo una solicitud · espera un momento" to BririLiaColors.warning
            ModelAvailability.TIMEOUT -> "La comprobación tardó demasiado · vuelve a intentarlo" to BririLiaColors.warning
            ModelAvailability.CHECK_FAILED -> "No pudimos comprobar NeuroIA · vuelve a intentarlo" to BririLiaColors.warning
        }
        
        StatusPill(availabilityText, availabilityColor)
        
        // The action depends on the state. SIGN_IN_REQUIRED links to the account screen. Null,
        // AVAILABLE, LOADING and SLEEPING show no button, because the check is pending, has
        // succeeded or will resolve on its own. Every other state offers a retry. For example,
        // TIMEOUT shows "Reintentar", which calls refresh again.
        if (availability == ModelAvailability.SIGN_IN_REQUIRED) {
            TextButton(onClick = { navigator.go(AccountAccess) }) {
                Text("Ir a acceso")
            }
        } else if (availability != null && availability !in listOf(ModelAvailability.AVAILABLE, ModelAvailability.LOADING, ModelAvailability.SLEEPING)) {
            TextButton(onClick = { model.refresh() }) {
                Text("Reintentar")
            }
        }

        Spacer(Modifier.height(16.dp))
        // The whole card is the tap target, and it opens the mood check-in with its default
        // arguments.
        PsicoCard(Modifier.fillMaxWidth(), shape = BririLiaShapes.largeCard, onClick = { navigator.go(MoodCheckIn()) }, padding = 20.dp) {
            Text("¿Cómo te sientes ahora?", color = BririLiaColors.pale, style = BririLiaTextStyles.section)
            Spacer(Modifier.height(6.dp))
            Text("Toca tu estado actual", color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall)
        }

        Spacer(Modifier.height(20.dp))
        Text("Explora tus herramientas", color = BririLiaColors.pale, style = BririLiaTextStyles.section)
        Spacer(Modifier.height(12.dp))

        // Each entry pairs a drawable, a label and a click action. The list order is the grid's
        // reading order, row by row. The two simulation tiles open the same setup destination and
        // differ only in the scenario's wire value.
        val tools = listOf(
            Triple(R.drawable.home_ic_chat, "Hablar con NeuroIA") { navigator.go(NeuroIaChat()) },
            Triple(R.drawable.home_ic_journal, "Diario emocional") { navigator.tab(MainTab.JOURNAL) },
            Triple(R.drawable.home_ic_simulation, "Simulaciones") { navigator.go(SimulationSetup(SimulationScenario.JOB_INTERVIEW.wire)) },
            Triple(R.drawable.home_ic_social, "Situaciones sociales") { navigator.go(SimulationSetup(SimulationScenario.SOCIAL_EVENT.wire)) },
            Triple(R.drawable.home_ic_exercises, "Ejercicios") { navigator.go(Breathing) },
            Triple(R.drawable.home_ic_resources, "Recursos") { navigator.tab(MainTab.TOOLS) }
        )
        
        // chunked(2) splits the six tools into three rows of two. With an odd count, the last row
        // would hold one tile, and weight(1f) would stretch it across the full width. A spacer
        // follows every row, including the last.
        tools.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (icon, label, onClick) ->
                    ToolTile(icon, label, Modifier.weight(1f), onClick)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Lays out an icon, a label and a trailing chevron inside a clickable card. The minimum height of
 * 64dp keeps short tiles from collapsing, while a label that wraps can make its tile taller than
 * its neighbour, since the rows align to the top.
 */
@Composable
private fun ToolTile(icon: Int, label: String, modifier: Modifier, onClick: () -> Unit) {
    PsicoCard(modifier = modifier.heightIn(min = 64.dp), onClick = onClick, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the label beside it already names the
            // tool.
            AssetImage(icon, null, Modifier.size(26.dp))
            Spacer(Modifier.width(12.dp))
            // The weight gives the label all space left over by the fixed-size icon, chevron and
            // spacers, so long labels wrap instead of pushing the chevron out of the tile.
            Text(label, color = BririLiaColors.pale, style = BririLiaTextStyles.bodySmall, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            AssetImage(R.drawable.ui_chevron_right, null, Modifier.width(7.dp).height(13.dp))
        }
    }
}
