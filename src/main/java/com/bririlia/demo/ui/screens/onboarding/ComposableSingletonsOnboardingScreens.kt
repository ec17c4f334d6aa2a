/*
 * Holds the fixed Compose content for the onboarding screens: the welcome, splash and landing
 * layouts, two button labels and a mood title. Each piece is a lambda value created once when the
 * object is first initialized, so callers always receive the same instance instead of a new
 * lambda. The receiver type of each lambda sets where it must be invoked. The ColumnScope and
 * BoxScope ones rely on that scope for align and the RowScope ones for a row, so each needs a
 * container of the matching kind. Nothing here keeps mutable state. Colors and text styles come
 * from BririLiaColors and BririLiaTextStyles, and images are drawn through AssetImage.
 */
package com.bririlia.demo.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.AssetImage

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsOnboardingScreens {
    /**
     * Stacks a heading, a subtitle, the mascot image and three feature cards inside the caller's
     * Column. The heading style scales the display font size by 1.15, so a 30sp display size would
     * become 34.5sp.
     */
    internal val welcomeContent: @Composable ColumnScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text =
                    buildAnnotatedString {
                        // The newline puts "Psico Care" on its own line. withStyle gives only that
                        // span the violet color, and the rest of the heading keeps the pale color
                        // passed to Text.
                        append("Bienvenido a\n")
                        withStyle(SpanStyle(color = BririLiaColors.violet)) {
                            append("Psico Care")
                        }
                    },
                color = BririLiaColors.pale,
                style = BririLiaTextStyles.display.copy(fontSize = BririLiaTextStyles.display.fontSize * 1.15f),
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "Un espacio seguro para sentirte, comprenderte y avanzar.",
                color = BririLiaColors.lavender,
                style = BririLiaTextStyles.section.copy(fontWeight = FontWeight.Normal),
            )
            Spacer(modifier = Modifier.height(16.dp))
            AssetImage(
                R.drawable.mascot_pair_sitting,
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxWidth(0.82f)
                        .aspectRatio(2.2307692f)
                        .align(Alignment.CenterHorizontally),
            )
            Spacer(modifier = Modifier.height(16.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The three cards sit 10dp apart through spacedBy and align to the start edge.
                // Each card receives a drawable followed by two strings.
                FeatureCard(
                    R.drawable.badge_person,
                    "Diseñado para jóvenes",
                    "Hablamos tu idioma y entendemos tu mundo.",
                )
                FeatureCard(
                    R.drawable.badge_shield,
                    "Un entorno seguro",
                    "Con principios éticos y protocolos psicológicos.",
                )
                FeatureCard(
                    R.drawable.badge_leaf,
                    "Siempre contigo",
                    "Te acompaña paso a paso, con NeuroIA y apoyo humano cuando lo necesites.",
                )
            }
        }

    /**
     * The inner Column fills the whole Box and centers on both axes, so the logo and tagline sit
     * in the middle whatever alignment the Box itself uses.
     */
    internal val splashContent: @Composable BoxScope.() -> Unit =
        {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Uses a fixed 190dp width here, while the landing layout draws the same logo at
                // 170dp.
                AssetImage(
                    R.drawable.brand_logo_wordmark,
                    contentDescription = "Psico Care",
                    modifier = Modifier.width(190.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text("Tu bienestar importa", color = BririLiaColors.lavender, style = BririLiaTextStyles.subtitle)
            }
        }

    /**
     * Unlike the splash, this layout adds no Column of its own, so each item that must be centered
     * calls align on the caller's ColumnScope. The final mascot spans the full width, so a 360dp
     * column gives about 161dp of height (360 / 2.2307692).
     */
    internal val landingContent: @Composable ColumnScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(36.dp))
            AssetImage(
                R.drawable.brand_logo_wordmark,
                contentDescription = "Psico Care",
                modifier = Modifier.width(170.dp).align(Alignment.CenterHorizontally),
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                "Tu bienestar importa",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = BririLiaColors.lavender,
                style = BririLiaTextStyles.section,
            )
            Spacer(modifier = Modifier.height(28.dp))
            AssetImage(
                R.drawable.brand_tagline_steps,
                contentDescription = "Pequeños pasos, grandes cambios.",
                modifier = Modifier.fillMaxWidth(0.88f).align(Alignment.CenterHorizontally),
            )
            Spacer(modifier = Modifier.height(16.dp))
            AssetImage(
                R.drawable.mascot_pair_sitting,
                contentDescription = "Las mascotas de Psico Care sentadas juntas",
                modifier = Modifier.fillMaxWidth().aspectRatio(2.2307692f),
            )
        }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val chooseLabel: @Composable RowScope.() -> Unit =
        { Text("Elegir") }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    /**
     * Has no receiver, so it fits anywhere a plain composable lambda is expected.
     */
    internal val otherMoodTitle: @Composable () -> Unit =
        { Text("Otra emoción", style = BririLiaTextStyles.section) }
}
