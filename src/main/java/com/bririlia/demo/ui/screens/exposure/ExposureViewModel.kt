package com.bririlia.demo.ui.screens.exposure

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bririlia.demo.core.model.ActivityType
import com.bririlia.demo.core.model.ExposureStep
import com.bririlia.demo.data.repository.ActivityRepository
import com.bririlia.demo.data.repository.ExposureRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ExposureViewModel(
    private val exposure: ExposureRepository,
    private val activities: ActivityRepository,
) : ViewModel() {

    /**
     * Starts empty and stops upstream 5 s after the last subscriber leaves.
     */
    val steps: StateFlow<List<ExposureStep>> =
        exposure.observe().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private var opened = false

    init {
        // Seeding runs asynchronously, so steps may first show the empty initial list.
        viewModelScope.launch { exposure.ensureSeeded() }
    }

    /** Begin exposure step [level] once. */
    fun open(level: Int) {
        // Only the first call starts a step; later calls, even with another level, are ignored.
        if (opened) return
        opened = true
        viewModelScope.launch { exposure.start(level) }
    }

    /**
     * Buffered so events sent with no collector wait, and each event reaches one collector only.
     */
    private val _completed = Channel<Long>(Channel.BUFFERED)
    /** Emits the new activity id after a step is finished, to navigate to the shared celebration. */
    val completed: Flow<Long> = _completed.receiveAsFlow()

    private val _paused = Channel<Unit>(Channel.BUFFERED)
    /** Emits after saving without completing, to navigate back. */
    val paused: Flow<Unit> = _paused.receiveAsFlow()

    /** Save notes without completing and postpone the step. Navigates back via [paused]. */
    fun pause(level: Int, notes: String) = viewModelScope.launch {
        exposure.saveNotes(level, notes)
        // Postponing follows the notes save; the back event is sent only after both return.
        exposure.postpone(level)
        _paused.send(Unit)
    }

    /** Mark the step complete, save notes, and emit activity id for the celebration screen. */
    fun complete(level: Int, notes: String) = viewModelScope.launch {
        // A false result records no activity and sends no event.
        if (!exposure.complete(level, notes)) return@launch
        val id = activities.record(ActivityType.EXPOSURE_STEP)
        _completed.send(id)
    }
}
