/*
 * Composables for a bottom tab bar and three progress indicators, all drawn from the BririLia
 * colour, shape and spacing tokens. Violet marks filled or selected parts, and lavender marks
 * tracks and idle parts. The tab bar is stateless: the caller passes the current tab and must
 * update it from onSelect for the highlight to move. The meters take a fraction from 0 to 1 and
 * clamp it themselves.
 */
package com.bririlia.demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaSpacing

/**
 * Builds one tab per MainTab entry, in the order the enum declares them.
 */
@Composable
fun PsicoBottomBar(
    current: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // navigationBarsPadding comes after clip and background, so the gradient also covers the
    // system navigation area, while the fixed height applies only to the tab row above it.
    Box(
        modifier
            .fillMaxWidth()
            .clip(BririLiaShapes.bottomBar)
            .background(Brush.horizontalGradient(listOf(BririLiaColors.violet.copy(alpha = 0.32f), BririLiaColors.cardSolid)))
            .navigationBarsPadding()
            .height(BririLiaSpacing.bottomBarHeight),
    ) {
        Row(
            Modifier.fillMaxWidth().fillMaxHeight().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MainTab.entries.forEach { tab ->
                val selected = tab == current
                // weight(1f) gives each tab an equal share of the row and makes the whole column
                // the touch target.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Tab, onClickLabel = tab.label) { onSelect(tab) }
                        .semantics(mergeDescendants = false) {
                            contentDescription = tab.label
                            // Lets accessibility services announce which tab is active; the plain
                            // assignment would hit the local val instead of the semantics
                            // property.
                            this.selected = selected
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The image has no description of its own because the column's semantics
                    // already carry the tab label.
                    AssetImage(tab.icon, null, Modifier.height(24.dp).width(30.dp))
                    Spacer(Modifier.height(6.dp))
                    // The indicator is always laid out at 28 by 2 dp and only made transparent
                    // when unselected, so switching tabs does not shift the icons.
                    Box(Modifier.width(28.dp).height(2.dp).clip(BririLiaShapes.pill).background(if (selected) BririLiaColors.lavender else BririLiaColors.lavender.copy(alpha = 0f)))
                }
            }
        }
    }
}

/**
 * Splits one overall fraction across equal segments that fill left to right.
 */
@Composable
fun SegmentedProgress(fraction: Float, modifier: Modifier = Modifier, segments: Int = 4) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(segments) { index ->
            // Portion of this segment covered by the overall fraction
            val local = ((fraction * segments) - index).coerceIn(0f, 1f)
            // Example with fraction 0.6 and 4 segments: the scaled value is 2.4, giving 1, 1, 0.4
            // and 0 for indices 0 to 3. The first two segments are full, the third is 40 percent
            // filled and the last is empty.
            Box(
                Modifier
                    .weight(1f)
                    .height(7.dp)
                    .clip(BririLiaShapes.pill)
                    .background(BririLiaColors.lavender),
            ) {
                // The violet fill sits inside the lavender track and takes width from the clamped
                // local fraction.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(local)
                        .clip(BririLiaShapes.pill)
                        .background(BririLiaColors.violet),
                )
            }
        }
    }
}

/**
 * Single-track version of SegmentedProgress. Values outside 0 to 1 are clamped, so 1.3 shows a
 * full bar.
 */
@Composable
fun LinearMeter(fraction: Float, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(8.dp).clip(BririLiaShapes.pill).background(BririLiaColors.lavender)) {
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .clip(BririLiaShapes.pill)
                .background(BririLiaColors.violet),
        )
    }
}

/**
 * A selected index outside 0 until count widens no dot, and a count of zero or less draws nothing.
 */
@Composable
fun PagerDots(count: Int, selected: Int, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The selected dot becomes an 18 dp wide pill while the others stay 10 dp circles at 60
        // percent opacity.
        repeat(count) { index ->
            Box(
                Modifier
                    .size(if (index == selected) 18.dp else 10.dp, 10.dp)
                    .clip(BririLiaShapes.pill)
                    .background(if (index == selected) BririLiaColors.violet else BririLiaColors.lavender.copy(alpha = 0.6f)),
            )
        }
    }
}
