package com.bririlia.demo.ui.screens.neuroia

import androidx.camera.view.PreviewView

/**
 * Holds the camera [PreviewView] while it is attached and notifies the
 * listeners on attach and detach.
 */
class CameraPreviewHost {
    /** The attached preview, or null when detached. */
    internal var attached: PreviewView? = null

    /** Called with the view on each attach. */
    internal var onAttach: ((PreviewView) -> Unit)? = null

    /** Called on each detach. */
    internal var onDetach: (() -> Unit)? = null

    fun attach(view: PreviewView) {
        // Set before the listener runs, so onAttach already sees attached equal to the view.
        attached = view
        onAttach?.invoke(view)
    }

    fun detach() {
        // Cleared before onDetach runs. A listener left null is skipped.
        attached = null
        onDetach?.invoke()
    }
}
