package com.bririlia.demo.ui.navigation

import android.os.Handler
import android.os.Looper
import androidx.navigation.NavHostController
import com.bririlia.demo.ui.components.MainTab

/**
 * Named navigation with a single place that owns back-stack semantics.
 *
 * All navigation is funneled to the main thread: calls made off the UI
 * thread are posted to the main looper.
 */
class Navigator(private val controller: NavHostController) {

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun onMain(action: () -> Unit) {
        // Off the main thread the call returns before navigation happens.
        if (Looper.myLooper() == Looper.getMainLooper()) action()
        else mainHandler.post { action() }
    }

    fun go(route: Any) = onMain { controller.navigate(route) { launchSingleTop = true } }

    /** If nothing can be popped, go to Home instead of leaving the back stack empty. */
    fun back() = onMain {
        // False when nothing could be popped.
        val popped = controller.popBackStack()
        if (!popped) controller.navigate(Home) { launchSingleTop = true }
    }

    fun tab(tab: MainTab) = onMain {
        // A tab already open under the current screen goes back to its first screen: restoring
        // its own saved stack would leave the user where they are.
        if (tab != MainTab.HOME && controller.popBackStack(tab.route(), inclusive = false)) return@onMain
        controller.navigate(tab.route()) {
            // Saved state lets restoreState bring back each tab's stack. Home roots every tab
            // (reset() leaves no Splash below it), so tabs pop back to it instead of piling up.
            popUpTo(Home) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    /** Replace the whole stack. */
    fun reset(route: Any) = onMain {
        controller.navigate(route) {
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }
    }

    fun home() = onMain {
        controller.navigate(Home) {
            // Keeps the existing Home entry; single-top reuses it.
            popUpTo(Home) { inclusive = false }
            launchSingleTop = true
        }
    }
}

/**
 * This is the inverse of tab(). The when has no else branch, so adding a MainTab value fails to
 * compile until it gets a route here. The return type is Any because each route is its own object
 * type.
 */
internal fun MainTab.route(): Any = when (this) {
    MainTab.HOME -> Home
    MainTab.PROGRESS -> Progress
    MainTab.JOURNAL -> Journal
    MainTab.TOOLS -> Tools
    MainTab.PROFILE -> Profile
}
