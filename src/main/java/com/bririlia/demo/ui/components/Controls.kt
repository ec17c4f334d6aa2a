/*
 * Shared Compose controls that give screens a common look, drawing their colors, shapes, spacing
 * and text styles from the BririLia design-system objects, so a change there reaches every control
 * at once. Drawable resources are shown through AssetImage, which the buttons, top bar and rows
 * all reuse. RoundAssetButton is the tap target inside PsicoTopBar and ProfileButton, and
 * PsicoCard is the container NavigationRow builds on. None of the controls keeps state: callers
 * pass text, flags and click lambdas on each recomposition.
 */
package com.bririlia.demo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaSpacing
import com.bririlia.demo.core.designsystem.BririLiaTextStyles

/**
 * Loads the drawable id through painterResource; a null contentDescription marks the image as
 * decorative for accessibility services.
 */
@Composable
fun AssetImage(
    res: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    Image(
        painter = painterResource(res),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale
    )
}

/**
 * The circular tap area is size wide, and the icon fills it unless iconSize is smaller. Clipping
 * before clickable keeps the ripple inside the circle. The label is used both as the click label
 * and as the box's content description.
 */
@Composable
fun RoundAssetButton(
    res: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = BririLiaSpacing.topButton,
    iconSize: Dp = size
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(BririLiaShapes.circle)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) {
        // Decorative, because the surrounding box already carries the label and a second
        // description would be announced twice.
        AssetImage(res = res, contentDescription = null, modifier = Modifier.size(iconSize))
    }
}

/**
 * showLogo defaults to title == null, so a call without a title shows the logo. A call with a
 * title but showLogo = true shows the logo and hides the title. A call with no title and showLogo
 * = false leaves the centre empty.
 */
@Composable
fun PsicoTopBar(
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    backIcon: Int = R.drawable.ui_btn_back,
    backLabel: String = "Volver",
    title: String? = null,
    showLogo: Boolean = title == null,
    trailing: (@Composable RowScope.() -> Unit)? = null
) {
    // A Box is used so the back button, the title or logo, and the trailing row overlap, each
    // placed with its own alignment; the bar stays at least 52.dp tall.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .heightIn(min = 52.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The back button is omitted entirely when onBack is null.
        if (onBack != null) {
            RoundAssetButton(
                res = backIcon,
                label = backLabel,
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart)
            )
        }
        // The title is drawn only when the logo is off, so the two never appear together.
        if (title != null && !showLogo) {
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(
                        start = if (onBack != null) {
                            // Moves the title past the back button's width plus an 18.dp gap; the
                            // fixed 56.dp end padding leaves room for the trailing row, and the
                            // title is cut to one ellipsized line.
                            BririLiaSpacing.topButton + 18.dp
                        } else {
                            0.dp
                        },
                        end = 56.dp
                    ),
                style = BririLiaTextStyles.barTitle,
                color = BririLiaColors.pale,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        } else if (showLogo) {
            AssetImage(
                res = R.drawable.brand_logo_mark,
                contentDescription = "Psico Care",
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(BririLiaSpacing.logoMark)
            )
        }
        // The caller's RowScope lambda becomes the Row content, pinned to the end edge and centred
        // vertically.
        if (trailing != null) {
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                verticalAlignment = Alignment.CenterVertically,
                content = trailing
            )
        }
    }
}

/**
 * Uses RoundAssetButton's default size, so it matches the back button in PsicoTopBar.
 */
@Composable
fun ProfileButton(onClick: () -> Unit) {
    RoundAssetButton(
        res = R.drawable.ui_btn_profile,
        label = "Mi perfil",
        onClick = onClick
    )
}

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    showArrow: Boolean = true
) {
    // Loading disables the click as well. For example, enabled = true with loading = true gives
    // canClick = false: the fill drops to 40% alpha, the text to 70%, a spinner is shown and the
    // arrow is hidden.
    val canClick = enabled && !loading
    Surface(
        onClick = onClick,
        enabled = canClick,
        shape = BririLiaShapes.pill,
        color = if (canClick) BririLiaColors.violet else BririLiaColors.violet.copy(alpha = 0.40f),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = BririLiaSpacing.actionHeight)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner and its 12.dp gap sit before the text only while loading.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = BririLiaColors.pale,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(12.dp))
            }
            Text(
                text = text,
                style = BririLiaTextStyles.button,
                color = BririLiaColors.pale.copy(alpha = if (canClick) 1f else 0.70f),
                textAlign = TextAlign.Center
            )
            // The arrow is suppressed while loading, so the spinner and the arrow never show at
            // the same time.
            if (showArrow && !loading) {
                Spacer(Modifier.width(14.dp))
                AssetImage(
                    R.drawable.ui_arrow_right,
                    contentDescription = null,
                    modifier = Modifier
                        .width(20.dp)
                        .height(15.dp)
                )
            }
        }
    }
}

/**
 * color only tints the border and contentColor only tints the text, so the two can differ.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = BririLiaColors.pale,
    leadingIcon: Int? = null,
    contentColor: Color = BririLiaColors.pale
) {
    // When disabled, only the border fades to 40% alpha; the text and the icon keep their colors.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = BririLiaShapes.pill,
        color = Color.Transparent,
        border = BorderStroke(1.5.dp, color.copy(alpha = if (enabled) 1f else 0.40f)),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The optional leading icon is decorative and separated from the text by 10.dp.
            if (leadingIcon != null) {
                AssetImage(leadingIcon, contentDescription = null, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(10.dp))
            }
            Text(
                text = text,
                style = BririLiaTextStyles.button.copy(fontWeight = FontWeight.Normal),
                color = contentColor,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Clip is applied before clickable so the ripple has rounded 8.dp corners. Padding comes after
 * clickable, so the padded area around the text also reacts to taps.
 */
@Composable
fun LinkText(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = BririLiaColors.violet
) {
    Text(
        text = text,
        style = BririLiaTextStyles.body,
        color = color,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
    )
}

/**
 * Modifier order matters here: clip first so the background, the border and the ripple follow the
 * shape, and padding last so the content is inset inside the clickable area. The card is clickable
 * only when onClick is non-null.
 */
@Composable
fun PsicoCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    shape: Shape = BririLiaShapes.card,
    onClick: (() -> Unit)? = null,
    padding: Dp = BririLiaSpacing.cardPadding,
    content: @Composable ColumnScope.() -> Unit
) {
    // Selection changes both the fill and adds a 1.5.dp violet border drawn with the same shape.
    val background = if (selected) BririLiaColors.cardSelected else BririLiaColors.cardFill
    Column(
        modifier = modifier
            .clip(shape)
            .background(background)
            .then(
                if (selected) Modifier.border(1.5.dp, BririLiaColors.violet, shape) else Modifier
            )
            .then(
                if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
                else Modifier
            )
            .padding(padding),
        content = content
    )
}

@Composable
fun NavigationRow(
    icon: Int,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = BririLiaSpacing.badge,
    trailingText: String? = null,
    selected: Boolean = false,
    lightBacking: Boolean = false
) {
    // The whole card is the tap target, with padding tighter than the default card padding.
    PsicoCard(
        modifier = modifier.fillMaxWidth(),
        selected = selected,
        onClick = onClick,
        padding = 14.dp
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is given its iconSize square first. With lightBacking, the Int overload of
            // RoundedCornerShape rounds the corners by 24 percent of the shorter side, and a
            // lavender fill is drawn behind the icon.
            val backgroundModifier =
                Modifier.size(iconSize).let {
                    if (lightBacking) {
                        it.clip(RoundedCornerShape(24)).background(BririLiaColors.lavender)
                    } else {
                        it
                    }
                }
            AssetImage(icon, contentDescription = null, modifier = backgroundModifier)
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text column all leftover width, which pushes the trailing text
            // and the chevron to the end edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
                // The 2.dp gap is added only together with the subtitle, so rows without one keep
                // the title alone.
                if (subtitle != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        subtitle,
                        style = BririLiaTextStyles.bodySmall,
                        color = BririLiaColors.lavender
                    )
                }
            }
            if (trailingText != null) {
                Text(
                    trailingText,
                    style = BririLiaTextStyles.label,
                    color = BririLiaColors.lavender,
                    modifier = Modifier.padding(end = 8.dp)
                )
            }
            // A decorative chevron with fixed 9 by 16 dp bounds; the card, not the chevron,
            // handles clicks.
            AssetImage(
                R.drawable.ui_chevron_right,
                contentDescription = null,
                modifier = Modifier
                    .width(9.dp)
                    .height(16.dp)
            )
        }
    }
}

/**
 * The default background is plum at 35% alpha. Padding is applied after background, so the fill
 * extends under the padding around the label.
 */
@Composable
fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = BririLiaColors.plum.copy(alpha = 0.35f),
    textColor: Color = BririLiaColors.pale
) {
    Box(
        modifier = modifier
            .clip(BririLiaShapes.pill)
            .background(color)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text, style = BririLiaTextStyles.label, color = textColor)
    }
}

/**
 * Optional lines and their spacers appear only when provided, so a header with just a title has no
 * extra gaps.
 */
@Composable
fun ScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    overline: String? = null,
    subtitle: String? = null,
    titleStyle: TextStyle = BririLiaTextStyles.title
) {
    Column(modifier = modifier) {
        if (overline != null) {
            Text(
                text = overline.uppercase(),
                style = BririLiaTextStyles.overline,
                color = BririLiaColors.violetText
            )
            Spacer(Modifier.height(6.dp))
        }
        Text(title, style = titleStyle, color = BririLiaColors.pale)
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                subtitle,
                style = BririLiaTextStyles.subtitle,
                color = BririLiaColors.lavender
            )
        }
    }
}
