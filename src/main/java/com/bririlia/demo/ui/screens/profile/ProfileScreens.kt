package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.R
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.RoundAssetButton
import com.bririlia.demo.ui.navigation.EditProfile
import com.bririlia.demo.ui.navigation.Navigator

// Header row of the profile screen: a back button to the home tab, the logo
// and a button that opens the profile editor.
@Composable
internal fun ProfileScreenContent(
    navigator: Navigator,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // The click lambda is remembered per navigator, so recompositions reuse the same instance
        // and a new navigator yields a new lambda.
        RoundAssetButton(
            R.drawable.ui_btn_back,
            "Volver",
            remember(navigator) { { navigator.tab(MainTab.HOME) } },
            Modifier.align(Alignment.CenterStart),
        )
        // The logo is centered in the Box rather than placed in a row, so it stays at the true
        // center whatever the widths of the two side buttons.
        AssetImage(R.drawable.brand_logo_wordmark, "Psico Care", Modifier.width(110.dp).align(Alignment.Center))
        TextButton(
            onClick = remember(navigator) { { navigator.go(EditProfile) } },
            modifier = Modifier.align(Alignment.CenterEnd),
        ) { ProfileScreenButtonLabel() }
    }
}
