/*
 * Builds the app's single navigation graph, in which each typed route object or class is mapped to
 * the screen that draws it, and overlays a bottom tab bar on that graph. The controller is wrapped
 * once in a Navigator. Screens receive that Navigator, or callbacks that call into it, instead of
 * the controller itself. The graph always opens at Splash, whose callback chooses the first real
 * destination from the startAtLanding switch and the onboarding and login flags. The current
 * back-stack entry is observed as state, and its destination is mapped to a MainTab. As a result,
 * each navigation recomposes the host and decides again whether the bar is shown and which tab it
 * highlights.
 */
package com.bririlia.demo.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute

import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.PsicoBottomBar
import com.bririlia.demo.ui.screens.account.AccountAccessScreen
import com.bririlia.demo.ui.screens.exercise.AchievementScreen
import com.bririlia.demo.ui.screens.exercise.ActivityCompletedScreen
import com.bririlia.demo.ui.screens.exercise.BreathingScreen
import com.bririlia.demo.ui.screens.exposure.ExposureRouteScreen
import com.bririlia.demo.ui.screens.exposure.ExposureStepScreen
import com.bririlia.demo.ui.screens.home.HomeScreen
import com.bririlia.demo.ui.screens.journal.JournalDetailScreen
import com.bririlia.demo.ui.screens.journal.JournalEditorScreen
import com.bririlia.demo.ui.screens.journal.JournalScreen
import com.bririlia.demo.ui.screens.neuroia.ConversationHistoryScreen
import com.bririlia.demo.ui.screens.neuroia.NeuroIaChatScreen
import com.bririlia.demo.ui.screens.onboarding.CommitmentScreen
import com.bririlia.demo.ui.screens.onboarding.LandingScreen
import com.bririlia.demo.ui.screens.onboarding.MoodCheckInScreen
import com.bririlia.demo.ui.screens.onboarding.ProfileSetupScreen
import com.bririlia.demo.ui.screens.onboarding.SplashScreen
import com.bririlia.demo.ui.screens.onboarding.WelcomeScreen
import com.bririlia.demo.ui.screens.profile.AccessibilityScreen
import com.bririlia.demo.ui.screens.profile.EditProfileScreen
import com.bririlia.demo.ui.screens.profile.LegalScreen
import com.bririlia.demo.ui.screens.profile.NotificationsScreen
import com.bririlia.demo.ui.screens.profile.PreferencesScreen
import com.bririlia.demo.ui.screens.profile.PrivacyScreen
import com.bririlia.demo.ui.screens.profile.ProfileScreen
import com.bririlia.demo.ui.screens.progress.ProgressScreen
import com.bririlia.demo.ui.screens.safety.SafetyScreen
import com.bririlia.demo.ui.screens.simulation.SimulationChatScreen
import com.bririlia.demo.ui.screens.simulation.SimulationSetupScreen
import com.bririlia.demo.ui.screens.simulation.VoicePracticeScreen
import com.bririlia.demo.ui.screens.staff.StaffScreen
import com.bririlia.demo.ui.screens.support.HumanConnectionScreen
import com.bririlia.demo.ui.screens.support.MyRequestsScreen
import com.bririlia.demo.ui.screens.support.SupportFormScreen
import com.bririlia.demo.ui.screens.support.SupportSentScreen
import com.bririlia.demo.ui.screens.tools.ToolsScreen

import kotlinx.coroutines.launch

/**
 * Checks the destination's route type in a fixed order. Home, Progress, Journal, Tools and Profile
 * each return their tab, while a null destination or any other route returns null. For example, a
 * JournalEditor destination returns null even though it is opened from the Journal tab, so the bar
 * is hidden there.
 */
private fun NavDestination?.tab(): MainTab? = when {
    this == null -> null
    hasRoute<Home>() -> MainTab.HOME
    hasRoute<Progress>() -> MainTab.PROGRESS
    hasRoute<Journal>() -> MainTab.JOURNAL
    hasRoute<Tools>() -> MainTab.TOOLS
    hasRoute<Profile>() -> MainTab.PROFILE
    else -> null
}

/**
 * Navegación tipada con rutas como objetos y clases. La barra inferior vive
 * una sola vez fuera del NavHost y solo se muestra en las pestañas.
 */
@Composable
fun BririLiaNavHost(
    controller: NavHostController = rememberNavController(),
    /**
     * Si es true, Splash navega siempre a Landing en lugar de decidir por el
     * estado de la sesión.
     */
    startAtLanding: Boolean = false,
) {
    // Keyed on controller, so recompositions with the same controller reuse one Navigator instance
    // and every screen lambda below captures that same object. Passing a different controller
    // creates a new Navigator.
    val nav = remember(controller) { Navigator(controller) }
    // Delegated State: each change of the back stack produces a new entry and recomposes this
    // function, so activeTab and the bar follow navigation. The value is null until the graph has
    // placed its first entry.
    val backStack by controller.currentBackStackEntryAsState()
    // The safe call turns a missing entry into a null destination. Because tab() is declared on
    // NavDestination?, it handles that case and returns null, so no bar is drawn.
    val activeTab = backStack?.destination.tab()

    // Children of a Box are stacked in declaration order. The NavHost fills the whole box, and the
    // bar, declared after it, is drawn on top of the screen content rather than beside it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Forward navigation fades screens in and out, but both pop transitions are None, so going
        // back swaps screens at once without animation.
        NavHost(
            navController = controller,
            startDestination = Splash,
            enterTransition = { fadeIn() },
            exitTransition = { fadeOut() },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            // ── Entrada: Splash decide destino por estado del demo ──
            composable<Splash> {
                // The branches are tried top to bottom, so startAtLanding overrides both flags.
                // Worked cases: not logged in but onboarded gives Welcome; logged in gives Home
                // whatever hasOnboarded is; neither flag gives Landing.
                SplashScreen(
                    onReady = { hasOnboarded, isLoggedIn ->
                        nav.reset(
                            when {
                                startAtLanding -> Landing
                                isLoggedIn -> Home
                                hasOnboarded -> Welcome
                                else -> Landing
                            },
                        )
                    },
                )
            }
            // routeByOnboarding runs in a scope tied to this entry's composition, so leaving
            // Landing cancels a session start that is still running.
            composable<Landing> {
                // Read here during composition because the onStart lambda is not a composable
                // context and cannot read CompositionLocal values itself. The coroutine then uses
                // the captured container.
                val container = LocalAppContainer.current
                val scope = rememberCoroutineScope()
                LandingScreen(
                    onStart = { scope.launch { routeByOnboarding(container, nav) } },
                    onAccount = { nav.go(AccountAccess) },
                    onStaff = { nav.go(StaffAccess) },
                )
            }
            composable<AccountAccess> { AccountAccessScreen(nav) }
            composable<StaffAccess> { StaffScreen(nav) }

            // ── Onboarding ──
            composable<Welcome> {
                // Next and skip lead to the same place, so skipping Welcome still passes through
                // the Commitment step.
                WelcomeScreen(
                    onNext = { nav.go(Commitment) },
                    onSkip = { nav.go(Commitment) },
                )
            }
            composable<Commitment> {
                // Legal is opened from here and from ProfileSetup, and both reach the same Legal
                // destination registered in the profile group below.
                CommitmentScreen(
                    onBack = nav::back,
                    onAccepted = { nav.go(ProfileSetup) },
                    onOpenLegal = { nav.go(Legal) },
                )
            }
            composable<ProfileSetup> {
                // Marks the mood check-in as part of onboarding, which decides where MoodCheckIn
                // goes when it finishes.
                ProfileSetupScreen(
                    onBack = nav::back,
                    onContinue = { nav.go(MoodCheckIn(fromOnboarding = true)) },
                    onOpenLegal = { nav.go(Legal) },
                )
            }
            // The arguments are decoded from the back-stack entry. With fromOnboarding true,
            // finishing resets to Home; with false, finishing only goes back. onBack goes back in
            // both cases.
            composable<MoodCheckIn> { entry ->
                val args = entry.toRoute<MoodCheckIn>()
                MoodCheckInScreen(
                    fromOnboarding = args.fromOnboarding,
                    onBack = nav::back,
                    onDone = {
                        if (args.fromOnboarding) nav.reset(Home) else nav.back()
                    },
                )
            }

            // ── Tabs ──
            composable<Home> { HomeScreen(nav) }
            composable<Progress> { ProgressScreen(nav) }
            composable<Journal> { JournalScreen(nav) }
            composable<Tools> { ToolsScreen(nav) }
            composable<Profile> { ProfileScreen(nav) }

            // ── NeuroIA ──
            composable<NeuroIaChat> { entry ->
                val args = entry.toRoute<NeuroIaChat>()
                // All four route fields are passed through unchanged, so the screen alone decides
                // how mode, journalEntryId, conversationId and fresh combine.
                NeuroIaChatScreen(
                    mode = args.mode,
                    journalEntryId = args.journalEntryId,
                    nav = nav,
                    conversationId = args.conversationId,
                    fresh = args.fresh,
                )
            }
            composable<ConversationHistory> { ConversationHistoryScreen(nav) }

            // ── Diario ──
            composable<JournalEditor> { entry ->
                JournalEditorScreen(entryId = entry.toRoute<JournalEditor>().entryId, navigator = nav)
            }
            composable<JournalDetail> { entry ->
                JournalDetailScreen(entryId = entry.toRoute<JournalDetail>().entryId, navigator = nav)
            }

            // ── Ensayo ──
            composable<ExposureRoute> { ExposureRouteScreen(nav) }
            // The level comes from the route arguments, so each step of the exposure route is a
            // separate back-stack entry with its own level.
            composable<ExposureStepRoute> { entry ->
                ExposureStepScreen(level = entry.toRoute<ExposureStepRoute>().level, navigator = nav)
            }

            // The scenario carried by the route is passed only as the initial selection of the
            // setup screen.
            composable<SimulationSetup> { entry ->
                SimulationSetupScreen(initialScenario = entry.toRoute<SimulationSetup>().scenario, navigator = nav)
            }
            composable<SimulationChat> { entry ->
                val args = entry.toRoute<SimulationChat>()
                // Receives the same scenario and intensity pair as VoicePractice, each decoded
                // from its own route class.
                SimulationChatScreen(scenario = args.scenario, intensity = args.intensity, navigator = nav)
            }

            // ── Herramientas ──
            composable<Breathing> { BreathingScreen(nav) }
            composable<ActivityCompleted> { entry ->
                val args = entry.toRoute<ActivityCompleted>()
                // Both activityId and type are passed from the route, so one completion screen
                // handles every activity kind.
                ActivityCompletedScreen(activityId = args.activityId, type = args.type, navigator = nav)
            }
            composable<Achievement> { entry ->
                AchievementScreen(type = entry.toRoute<Achievement>().type, navigator = nav)
            }

            composable<VoicePractice> { entry ->
                val args = entry.toRoute<VoicePractice>()
                VoicePracticeScreen(scenario = args.scenario, intensity = args.intensity, navigator = nav)
            }

            // ── Apoyo ──
            composable<HumanConnection> { HumanConnectionScreen(nav) }
            composable<SupportForm> { entry ->
                SupportFormScreen(topic = entry.toRoute<SupportForm>().topic, navigator = nav)
            }
            // The requestId from the route identifies the request that was just submitted from
            // SupportForm.
            composable<SupportSent> { entry ->
                SupportSentScreen(requestId = entry.toRoute<SupportSent>().requestId, navigator = nav)
            }
            composable<MyRequests> { MyRequestsScreen(nav) }

            // ── Perfil ──
            composable<Notifications> { NotificationsScreen(nav) }
            composable<Privacy> { PrivacyScreen(nav) }
            composable<Preferences> { PreferencesScreen(nav) }
            composable<Accessibility> { AccessibilityScreen(nav) }
            composable<Legal> { LegalScreen(nav) }
            composable<EditProfile> { EditProfileScreen(nav) }
            composable<SafetyScreenRoute> { SafetyScreen(nav) }
        }

        // Shown only while the destination is one of the five tab routes. onSelect hands the
        // chosen MainTab to the Navigator's tab method, and align is the BoxScope modifier that
        // pins the bar to the bottom edge.
        if (activeTab != null) {
            PsicoBottomBar(
                current = activeTab,
                onSelect = nav::tab,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}
