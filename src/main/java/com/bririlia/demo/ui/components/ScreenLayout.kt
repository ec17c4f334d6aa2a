/*
 * Builds a shared screen scaffold: a styled background, labeled for accessibility and tests,
 * around a column of an optional top bar, a content area and an optional bottom bar. Status-bar
 * and keyboard insets apply to the whole column once, while the navigation-bar inset goes to the
 * bottom area.
 */
package com.bririlia.demo.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.bririlia.demo.core.designsystem.BririLiaSpacing

@Composable
fun PsicoScreen(
    title: String,
    modifier: Modifier = Modifier,
    background: BackgroundStyle = BackgroundStyle.Corners,
    tabScreen: Boolean = false,
    scrollable: Boolean = true,
    horizontalPadding: Dp = BririLiaSpacing.screenPadding,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable (ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The pane title and the "screen:<title>" test tag are added after the caller's modifier, so a
    // title "Home" yields the tag "screen:Home".
    BririLiaBackground(
        modifier = modifier.semantics { paneTitle = title }.testTag("screen:$title"),
        style = background
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            topBar()
            // The 1f weight gives this area all the height the top and bottom bars leave.
            // Scrolling comes before the padding, so the side padding scrolls with the content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                    .padding(horizontal = horizontalPadding)
            ) {
                content()
                // Tab screens leave room for the bottom bar that overlays them
                Spacer(
                    Modifier.height(
                        if (tabScreen) BririLiaSpacing.bottomBarHeight + 40.dp else 24.dp
                    )
                )
            }
            // With a bottom bar, it gets the navigation inset plus a 12.dp gap. Without one, a
            // non-tab screen adds a spacer holding only that inset, and a tab screen adds nothing.
            bottomBar?.let {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding)
                        .padding(bottom = 12.dp)
                        .navigationBarsPadding()
                ) {
                    it()
                }
            } ?: if (!tabScreen) Spacer(Modifier.navigationBarsPadding()) else Unit
        }
    }
}
