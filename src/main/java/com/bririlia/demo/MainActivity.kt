package com.bririlia.demo

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.bririlia.demo.core.designsystem.BririLiaTheme
import com.bririlia.demo.ui.navigation.AppRestart
import com.bririlia.demo.ui.navigation.BririLiaApp

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge with dark, transparent system bars, registered before
        // super.onCreate / setContent.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless the running application object is a
        // BririLiaApplication.
        val container = (application as BririLiaApplication).container
        // Only a fresh launch may start at the landing screen; a recreated
        // activity keeps its current state.
        val startsAtLanding = savedInstanceState == null &&
            intent.getStringExtra(AppRestart.EXTRA_START) == AppRestart.START_LANDING
        setContent {
            BririLiaTheme {
                BririLiaApp(container = container, startAtLanding = startsAtLanding)
            }
        }
    }
}
