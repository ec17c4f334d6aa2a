/*
 * Holds fixed composable lambdas for the staff screen, each created once as a value and reused:
 * Spanish notes about the psychologist's access and the absence of wellness data, button labels
 * and a title.
 */
package com.bririlia.demo.ui.screens.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles

internal object ComposableSingletonsStaffScreen {
    internal val psychologistNoteLambda: @Composable ColumnScope.() -> Unit = { Text("Tu acceso como psicólogo está activo. Las estadísticas generales y la gestión de otros profesionales pertenecen al administrador. No se comparten conversaciones privadas de usuarios.", color = BririLiaColors.pale) }
    /**
     * Both texts sit in the caller's column, so they stack vertically: a heading in the section
     * style, then the explanation in lavender.
     */
    internal val wellnessTrendLambda: @Composable ColumnScope.() -> Unit = { Text("Tendencia de bienestar", color = BririLiaColors.pale, style = BririLiaTextStyles.section);Text("Sin datos: el bienestar y las actividades locales del teléfono no se envían a este servidor. No se infieren estados psicológicos de conversaciones.", color = BririLiaColors.lavender) }
    /**
     * The RowScope receiver matches the content slot of Material buttons, so these can be passed
     * straight in as button labels.
     */
    internal val cancelLabelLambda: @Composable RowScope.() -> Unit = { Text("Cancelar") }
    internal val closeLabelLambda: @Composable RowScope.() -> Unit = { Text("Cerrar") }
    internal val titleLambda: @Composable () -> Unit = { Text("Psico Care") }
}
