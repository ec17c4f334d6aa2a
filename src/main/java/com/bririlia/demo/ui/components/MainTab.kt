/*
 * Defines the main navigation sections in declaration order, each pairing its Spanish display
 * label with a drawable resource id for the tab icon.
 */
package com.bririlia.demo.ui.components

import androidx.annotation.DrawableRes
import com.bririlia.demo.R

/** Las secciones principales de navegación, con su ícono. */
enum class MainTab(val label: String, @DrawableRes val icon: Int) {
    HOME("Inicio", R.drawable.nav_home),
    PROGRESS("Mi progreso", R.drawable.nav_progress),
    JOURNAL("Diario emocional", R.drawable.nav_journal),
    TOOLS("Herramientas", R.drawable.nav_tools),
    PROFILE("Mi perfil", R.drawable.nav_profile),
}
