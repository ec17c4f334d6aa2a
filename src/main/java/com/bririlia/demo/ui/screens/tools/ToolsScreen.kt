/*
 * Builds the Tools tab: a scrollable screen whose top bar and six rows only send the user
 * elsewhere through the passed-in Navigator. The back arrow, the profile button and the journal
 * row call navigator.tab with a MainTab, while the other five rows call navigator.go with a route
 * object. The screen keeps no state of its own, and every navigation call sits in a lambda that
 * runs only on click.
 */
package com.bririlia.demo.ui.screens.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.R
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.ui.components.NavigationRow
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.ProfileButton
import com.bririlia.demo.ui.components.ScreenHeader
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.navigation.Breathing
import com.bririlia.demo.ui.navigation.ExposureRoute
import com.bririlia.demo.ui.navigation.HumanConnection
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.NeuroIaChat

/**
 * Takes only the Navigator; titles and subtitles are fixed Spanish strings written inline, while
 * icons come from R.drawable.
 */
@Composable
fun ToolsScreen(
    navigator: Navigator,
) {
    // The back action is wired to the HOME tab rather than to a route, so pressing back here
    // always calls navigator.tab(MainTab.HOME).
    PsicoScreen(
        "Herramientas",
        scrollable = true,
        tabScreen = true,
        topBar = {
            PsicoTopBar(
                onBack = { navigator.tab(MainTab.HOME) },
                trailing = {
                    ProfileButton(onClick = { navigator.tab(MainTab.PROFILE) })
                },
            )
        },
    ) {
        // The spacing is 8dp above the header and 18dp below it, with the rows set 10dp apart by
        // the Column.
        Spacer(modifier = Modifier.height(8.dp))
        ScreenHeader(
            title = "Herramientas",
            subtitle = "Recursos para tu bienestar, cuando los necesites.",
        )
        Spacer(modifier = Modifier.height(18.dp))

        // lightBacking is set on every second row, so the tints alternate. Keep that pattern
        // when adding or reordering rows.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NavigationRow(
                title = "Ejercicios de respiración",
                subtitle = "Calma tu mente en minutos.",
                icon = R.drawable.tool_heart,
                onClick = { navigator.go(Breathing) },
            )
            // Passes GROUNDING's wire value rather than the enum, so the route carries the mode in
            // that form; the last row leaves the argument out and gets NeuroIaChat's default
            // instead.
            NavigationRow(
                title = "Pausa consciente",
                subtitle = "Conecta con el presente con NeuroIA.",
                icon = R.drawable.tool_leaf,
                lightBacking = true,
                onClick = { navigator.go(NeuroIaChat(NeuroIaMode.GROUNDING.wire)) },
            )
            // The journal is a MainTab, so this row switches tabs with navigator.tab, as the top
            // bar does, instead of calling navigator.go like the other rows.
            NavigationRow(
                title = "Diario emocional",
                subtitle = "Escribe lo que sientes.",
                icon = R.drawable.tool_pencil,
                onClick = { navigator.tab(MainTab.JOURNAL) },
            )
            NavigationRow(
                title = "Retos personales",
                subtitle = "Pequeños pasos, grandes cambios.",
                icon = R.drawable.tool_dumbbell,
                lightBacking = true,
                onClick = { navigator.go(ExposureRoute) },
            )
            NavigationRow(
                title = "Recursos de apoyo",
                subtitle = "Conexión humana y ayuda confiable.",
                icon = R.drawable.tool_person,
                onClick = { navigator.go(HumanConnection) },
            )
            NavigationRow(
                title = "Hablar con NeuroIA",
                subtitle = "Una conversación de acompañamiento.",
                icon = R.drawable.tool_folder,
                lightBacking = true,
                onClick = { navigator.go(NeuroIaChat()) },
            )
        }
    }
}
