/*
 * Combines preferences, support requests and activity flows into one notification list that is
 * rebuilt on every upstream emission. Requests become notifications, and activity data adds
 * weekly, goal and breathing-tip entries. Every entry is then filtered against the time the user
 * last cleared notifications.
 */
package com.bririlia.demo.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririlia.demo.R
import com.bririlia.demo.data.repository.ActivityRepository
import com.bririlia.demo.data.repository.ProgressSummary
import com.bririlia.demo.data.repository.SettingsRepository
import com.bririlia.demo.data.repository.SupportRepository
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.navigation.Breathing
import com.bririlia.demo.ui.navigation.MyRequests
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** App notifications, derived from live app data. */
class NotificationsViewModel(
    private val settings: SettingsRepository,
    support: SupportRepository,
    activities: ActivityRepository,
    private val clock: () -> Long = System::currentTimeMillis,
) : ViewModel() {

    /**
     * Set once at construction, so this seven-day window (604,800,000 ms) does not slide while the
     * ViewModel lives.
     */
    private val weekStart = clock() - 7 * 86_400_000L

    /**
     * Null until all five flows have emitted, which lets the UI tell loading from empty;
     * collection stops 5 s after the last subscriber leaves.
     */
    val items: StateFlow<List<AppNotification>?> = combine(
        settings.preferences,
        support.requests,
        activities.completedSince(weekStart),
        activities.progress,
        activities.recent(1),
    ) { prefs, requests, weekCount, progress, recent ->
        val all = buildList {
            // The status is part of the id, so a status change gives a distinct entry.
            requests.forEach { req ->
                add(
                    AppNotification(
                        "req-${req.requestId}-${req.status}",
                        R.drawable.tile_calendar,
                        "Solicitud ${req.requestId}",
                        "Estado: ${req.status.label}. ${req.topic.title}.",
                        req.updatedAt,
                        MyRequests,
                    ),
                )
            }

            // The newest completion's time is the timestamp for the weekly and goal entries, so
            // neither appears without it.
            val lastTime = recent.firstOrNull()?.completedAt

            if (weekCount > 0 && lastTime != null) {
                add(
                    AppNotification(
                        "week-$weekCount",
                        R.drawable.tile_leaf,
                        "¡Buen trabajo!",
                        "Completaste $weekCount ${if (weekCount == 1) "actividad" else "actividades"} esta semana.",
                        lastTime,
                        MainTab.PROGRESS,
                    ),
                )
            }

            if (progress.total >= ProgressSummary.GOAL && lastTime != null) {
                add(
                    AppNotification(
                        "goal",
                        R.drawable.tile_star,
                        "¡Meta alcanzada!",
                        "Llegaste a 20 actividades. Sigue a tu ritmo.",
                        lastTime,
                        MainTab.PROGRESS,
                    ),
                )
            }

            // clock() is read only when an upstream flow emits, so this 24-hour check does not
            // re-run on a timer. The tip's time is at least clearedAt + 1, so the filter below
            // keeps it: cleared at T and now T+10 s gives T+1.
            if (lastTime == null || clock() - lastTime > 24 * 60 * 60_000L) {
                add(
                    AppNotification(
                        "tip-breathe",
                        R.drawable.tile_heart,
                        "Un recordatorio para ti",
                        "Tómate un momento para respirar.",
                        maxOf(prefs.notificationsClearedAt + 1, clock() - 60_000),
                        Breathing,
                    ),
                )
            }
        }
        // Drops entries at or before the last clear and puts the newest first.
        all
            .filter { it.time > prefs.notificationsClearedAt }
            .sortedByDescending { it.time }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Returns the Job so callers can wait for the write.
     */
    fun clear(): Job =
        viewModelScope.launch { settings.clearNotifications() }
}
