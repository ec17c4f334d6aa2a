/*
 * Holds a ready-made composable lambda that draws the card explaining what the account stores. The
 * card shows a title, a 4 dp spacer, then one bulleted line per statement. Colors and text styles
 * come from the design-system objects.
 */
package com.bririlia.demo.ui.screens.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles

/**
 * Because the lambda is an object-level value, it is built once with the object, so every
 * reference gets the same instance.
 */
internal object ComposableSingletonsAccountScreens {

    /** Contenido de la tarjeta que explica qué datos guarda la cuenta. */
    val whatIsSavedLambda: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Qué guarda tu cuenta",
            color = BririLiaColors.pale,
            style = BririLiaTextStyles.cardTitle
        )
        Spacer(modifier = Modifier.height(4.dp))
        val bullets = listOf(
            "Tu correo y tu contraseña los guarda y verifica Firebase Authentication (Google). Psico Care nunca ve ni guarda tu contraseña.",
            "El servidor de Psico Care registra un identificador de tu cuenta y la fecha de acceso, y guarda tus conversaciones con NeuroIA para que las recuperes en cualquier teléfono. Solo tu cuenta puede verlas y puedes eliminarlas.",
            "Tu diario y tu progreso siguen guardados solo en este teléfono, separados por cuenta."
        )
        for (b in bullets) {
            // Each statement gets its own Text with a literal bullet prefix and 4 dp of top
            // padding, and the list order is the display order.
            Text(
                text = "• $b",
                color = BririLiaColors.lavender,
                style = BririLiaTextStyles.bodySmall,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
