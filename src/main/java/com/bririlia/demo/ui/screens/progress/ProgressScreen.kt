/*
 * Shows the progress tab by getting a ProgressViewModel built from the app container's activities
 * and collecting its summary as Compose state. The summary then feeds one card with an overall
 * percentage meter, four count tiles in two rows and a closing encouragement card. Every value on
 * screen comes from that one summary object, so any change to it recomposes the whole layout.
 * Navigation only switches tabs: back goes to home and the profile button opens profile. The
 * private MetricCard draws each badge, count and label tile.
 */
package com.bririlia.demo.ui.screens.progress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.LinearMeter
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.ProfileButton
import com.bririlia.demo.ui.components.ScreenHeader
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator

@Composable
fun ProgressScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    // The factory's initializer builds the ViewModel only when the store has none yet, so later
    // recompositions and configuration changes reuse the instance that already exists and keep its
    // state.
    val progressViewModel: ProgressViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                ProgressViewModel(container.activities)
            }
        },
    )
    // The collection runs only while the lifecycle is at least STARTED. Reading through the
    // delegate makes this composable recompose whenever a new summary is emitted.
    val summary by progressViewModel.summary.collectAsStateWithLifecycle()
    PsicoScreen(
        title = "Mi progreso",
        tabScreen = true,
        topBar = {
            val goHome = remember(navigator) { { navigator.tab(MainTab.HOME) } }
            PsicoTopBar(onBack = goHome) {
                // This is remembered against the navigator, so ProfileButton gets the same lambda
                // instance across recompositions until the navigator itself changes. The back
                // action above works the same way.
                val goProfile = remember(navigator) { { navigator.tab(MainTab.PROFILE) } }
                ProfileButton(onClick = goProfile)
            }
        },
    ) {
        Spacer(Modifier.height(8.dp))
        ScreenHeader("Mi progreso", subtitle = "Pequeños pasos, grandes avances.")
        Spacer(Modifier.height(18.dp))
        PsicoCard(
            Modifier.fillMaxWidth(),
            shape = BririLiaShapes.largeCard,
            padding = 18.dp,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssetImage(
                    R.drawable.badge_progress_bars,
                    contentDescription = null,
                    modifier = Modifier.size(54.dp),
                )
                Spacer(Modifier.width(16.dp))
                // Weight gives the text column all the width left after the 54dp badge and the
                // 16dp spacer, so long text wraps instead of pushing the badge out.
                Column(Modifier.weight(1f)) {
                    Text("Tu avance general", color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle)
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Dividing by 100f turns the whole-number percent into a fraction for the
                        // meter, for example 45 becomes 0.45. Weight lets the meter take the row
                        // width not used by the spacer and the label.
                        LinearMeter(summary.percent / 100f, modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(12.dp))
                        // The same percent value is shown as text, so the label and the meter
                        // always show the same number.
                        Text("${summary.percent}%", color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(summary.encouragement, color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall)
                    Text("Meta visible: 20 actividades.", color = BririLiaColors.lavender.copy(alpha = 0.7f), style = BririLiaTextStyles.label)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Both tiles have weight 1f, so they split the row width equally after the 10dp gap. Top
        // alignment keeps their tops level when one label wraps to more lines.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MetricCard(R.drawable.badge_progress_chat, summary.simulations, "Simulaciones completadas", Modifier.weight(1f))
            MetricCard(R.drawable.badge_progress_social, summary.socialSimulations, "Simulaciones sociales", Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MetricCard(R.drawable.badge_progress_book, summary.reflections, "Reflexiones guardadas", Modifier.weight(1f))
            MetricCard(R.drawable.badge_progress_star, summary.exercises, "Ejercicios finalizados", Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        PsicoCard(
            Modifier.fillMaxWidth(),
            shape = BririLiaShapes.largeCard,
            padding = 18.dp,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The text style gets a horizontal gradient brush made from two pale stops.
                val textBrush = Brush.horizontalGradient(listOf(BririLiaColors.pale, BririLiaColors.pale))
                AssetImage(
                    R.drawable.badge_progress_star,
                    contentDescription = null,
                    modifier = Modifier.size(100.dp),
                )
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text("Has iniciado tu camino emocional", style = BririLiaTextStyles.cardTitle.copy(brush = textBrush))
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Cada pequeño paso te acerca a una mayor conciencia y bienestar.",
                        color = BririLiaColors.lavender,
                        style = BririLiaTextStyles.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun MetricCard(badge: Int, value: Int, label: String, modifier: Modifier) {
    PsicoCard(modifier = modifier, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AssetImage(badge, contentDescription = null, modifier = Modifier.size(46.dp))
            Spacer(Modifier.width(10.dp))
            Column {
                Text(value.toString(), color = BririLiaColors.pale, style = BririLiaTextStyles.metric)
                Text(label, color = BririLiaColors.pale, style = BririLiaTextStyles.bodySmall)
            }
        }
    }
}
