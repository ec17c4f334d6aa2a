package com.bririlia.demo.ui.screens.neuroia

/**
 * True once the visual change count [changes] differs from [before] and the
 * session has settled: it is not analyzing, and it either failed or does not
 * want a fresher frame for [text].
 */
internal suspend fun visualContextChanged(changes: Int, before: Int, viewModel: NeuroIaChatViewModel, text: String) =
    changes !=
        before &&
            !viewModel.visual.snapshot.analyzing &&
            (viewModel.visual.snapshot.failure != null ||
                !viewModel.visual
                    .wantsFreshFor(text))
