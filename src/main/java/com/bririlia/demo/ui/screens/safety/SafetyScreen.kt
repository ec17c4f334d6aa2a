/*
 * Renders the safety screen: it observes the resources published on SafetyHandoff, turns them into
 * a list of support resources through SafetyResources, and shows them with guidance text and
 * actions. All navigation goes through the passed Navigator. The system back gesture and the close
 * button both call back. The resource card's action opens the support form for the urgent topic,
 * and the secondary button opens breathing. The list is recomputed from the latest collected value
 * whenever the screen recomposes.
 */
package com.bririlia.demo.ui.screens.safety

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.core.model.SupportTopic
import com.bririlia.demo.domain.safety.SafetyResources
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.BackgroundStyle
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.components.SupportResourcesCard
import com.bririlia.demo.ui.navigation.Breathing
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.SafetyHandoff
import com.bririlia.demo.ui.navigation.SupportForm

/** Pantalla de apoyo de seguridad con recursos de ayuda. */
@Composable
fun SafetyScreen(navigator: Navigator) {
    // Collection runs only while the lifecycle is at least STARTED, so the screen picks up handoff
    // changes only while visible.
    val resources by SafetyHandoff.resources.collectAsStateWithLifecycle()
    // Not wrapped in remember, so resolve runs again on every recomposition of this function.
    val list: List<SupportResource> = SafetyResources.resolve(resources)

    // Sends the system back gesture to the same navigator.back as the top bar's close button, so
    // both exits behave the same.
    BackHandler { navigator.back() }

    PsicoScreen(
        title = "Tu seguridad primero",
        background = BackgroundStyle.Calm,
        topBar = { PsicoTopBar(onBack = navigator::back, backIcon = R.drawable.ui_btn_close, backLabel = "Cerrar") }
    ) {
        // A 96 dp width with this aspect ratio gives a height of about 157 dp (96 / 0.612). align
        // works because the screen content is laid out in a column scope.
        AssetImage(R.drawable.mascot_ring_waving, null, Modifier.width(96.dp).aspectRatio(0.6122449f).align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(10.dp))
        Text("Tu seguridad es lo primero", Modifier.fillMaxWidth(), style = BririLiaTextStyles.title, color = BririLiaColors.pale, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text("Gracias por contarlo. Si est\u00e1s en peligro ahora mismo, llama a los servicios de emergencia o pide a una persona de confianza que est\u00e9 contigo.", style = BririLiaTextStyles.subtitle, color = BririLiaColors.pale, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))

        // The action passes the urgent topic's wire value into the SupportForm destination.
        SupportResourcesCard(resources = list, ctaLabel = "Ayuda ahora", onCta = {
            navigator.go(SupportForm(SupportTopic.URGENT_SUPPORT.wire))
        })

        Spacer(Modifier.height(12.dp))
        PsicoCard(modifier = Modifier.fillMaxWidth(), padding = 16.dp) {
            Text("No estoy en peligro inmediato", style = BririLiaTextStyles.body, color = BririLiaColors.pale, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Text("NeuroIA te acompaña con contención; un profesional humano real puede apoyarte mejor. Puedes pedir apoyo profesional cuando lo elijas.", style = BririLiaTextStyles.body, color = BririLiaColors.pale, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(12.dp))
        // Offers a lower-intensity path for users who are not in immediate danger.
        SecondaryButton("Respirar juntos un momento", onClick = { navigator.go(Breathing) }, color = BririLiaColors.lavender)
        Spacer(Modifier.height(8.dp))
        // Fixed disclaimer text that does not change with the resolved resource list.
        Text("NeuroIA no puede llamar por ti ni enviar ayuda. Los n\u00fameros provienen de una lista verificada (2026-10-07).", style = BririLiaTextStyles.label, color = BririLiaColors.lavender, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}
