/*
 * Plays a timed reveal of a verdict over one screen. A coroutine keyed on the verdict first resets
 * four pieces of animation state. It then drives them in a fixed order: a pause, the radial wash,
 * the glyph swap with a haptic, the label weight change, and then the bullets one at a time. On
 * each frame the layout reads those values: RadialWash sizes a gradient from the wash progress,
 * StatusGlyph chooses a dot or an icon, and each bullet compares its index with the reveal count.
 * Back navigation is passed to onBack.
 */
package com.calsafen.carverdict.ui.verdict

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.hypot
import kotlinx.coroutines.delay

/**
 * Verdict detail — the full-screen reveal moment:
 *   - 180ms beat before the reveal
 *   - 400ms radial surface wash
 *   - long-press haptic on wash completion
 *   - status glyph: dot → morph into icon
 *   - label: 600 → 760 weight over 200ms
 *   - reason bullets: 60ms stagger, 240ms fade and slide
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VerdictScreen(verdict: VerdictLevel, onBack: () -> Unit) {
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current

    // ---- Animation state ----
    val washProgress = remember { Animatable(0f) }           // 0 → 1 radial scale
    // Stays false until the wash animation has finished, then flips once per verdict; StatusGlyph
    // uses it as the AnimatedContent target.
    var iconMorphed by remember { mutableStateOf(false) }    // drives AnimatedContent
    val labelWeight = remember { Animatable(600f) }          // 600 → 760
    // Bullet i counts as revealed when i < this value, so a value of 2 shows bullets 0 and 1 and
    // hides the rest.
    val bulletRevealCount = remember { mutableStateOf(0) }   // count animated in

    // ScanToDecisionFx → RadialWash → LabelPunch → BulletStagger
    LaunchedEffect(verdict) {
        // These resets are needed because the remembered state outlives a change of verdict;
        // without them a new verdict would start from the old end state (full wash, weight 760,
        // all bullets shown).
        washProgress.snapTo(0f)
        iconMorphed = false
        labelWeight.snapTo(600f)
        bulletRevealCount.value = 0

        // Each animateTo and delay suspends until it ends, so the steps run strictly in sequence;
        // with three bullets the last one is flagged at 180 + 400 + 200 + 3 × 60 = 960 ms.
        delay(180)                                           // scan-to-decision
        // RadialWash
        washProgress.animateTo(1f, tween(400, easing = EaseOutCubic))
        // Glyph morph and haptic as the wash lands
        iconMorphed = true
        // Fires only after the wash has reached 1f, so the pulse lines up with the glyph swap set
        // just above.
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)

        // LabelPunch
        labelWeight.animateTo(760f, tween(200, easing = EaseInOutCubic))

        // BulletStagger
        verdict.reasonBullets.forEachIndexed { idx, _ ->
            delay(60)
            // The 60 ms wait comes before each increment, so the first bullet appears 60 ms after
            // the label finishes; an empty bullet list skips this step entirely.
            bulletRevealCount.value = idx + 1
        }
    }

    val screenBg = MaterialTheme.colorScheme.background
    // The top bar container is transparent, so the bar shows the scaffold's theme background
    // colour.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Verdict") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = screenBg,
    ) { pad ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            contentAlignment = Alignment.Center,
        ) {
            // Radial surface wash growing via washProgress.
            RadialWash(
                color = verdict.surface,
                progress = washProgress.value,
            )

            // Declared after RadialWash inside the same Box, so the glyph, label and bullets draw
            // on top of the wash.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ---- Dot → glyph morph ----
                StatusGlyph(verdict, iconMorphed)

                Spacer(Modifier.height(24.dp))

                // ---- Label punch (600 → 760 weight), color snap, 56sp ----
                Text(
                    text = verdict.label,
                    style = MaterialTheme.typography.displayLarge.copy(
                        color = verdict.headlineColor,
                        fontSize = 56.sp,
                        fontWeight = FontWeight(labelWeight.value.toInt()),
                        letterSpacing = 0.02f.em(),
                    ),
                )

                Spacer(Modifier.height(32.dp))

                // ---- Reason bullets — 60ms stagger, 240ms fade and slide ----
                verdict.reasonBullets.forEachIndexed { i, line ->
                    val animatedShown = i < bulletRevealCount.value
                    // The offset goes from 8 dp to 0 dp over 240 ms once the bullet is revealed.
                    // It is applied as start padding, so the row slides 8 dp to the left; when the
                    // reveal count resets to 0 it animates back to 8 dp.
                    val translate = animateDpAsState(
                        targetValue = if (animatedShown) 0.dp else 8.dp,
                        animationSpec = tween(240, easing = EaseOutCubic),
                        label = "bullet-translate-$i",
                    )
                    // Opacity switches between 0 and 1 in a single step; only the horizontal
                    // offset is tweened.
                    val alpha = if (animatedShown) 1f else 0f
                    // Hidden rows are only transparent and still take up layout space, so the
                    // column keeps the same height and position while bullets appear.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .padding(start = translate.value)
                            .alpha(alpha),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // 6dp dot tinted by verdict
                        Box(
                            Modifier
                                .size(6.dp)
                                .background(verdict.headlineColor, CircleShape)
                        )
                        Spacer(Modifier.size(12.dp))
                        Text(
                            text = line,
                            color = MaterialTheme.colorScheme.onBackground,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RadialWash(color: Color, progress: Float) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // At zero progress nothing is drawn, so the screen stays plain during the 180 ms pause and
        // right after a reset.
        if (progress <= 0f) return@Canvas
        // Radius grows with progress to slightly past the half-diagonal so the
        // wash fills the bounds at 1.0.
        val diag = hypot(this.size.width / 2.0, this.size.height / 2.0).toFloat()
        // For a 1000×600 canvas the half-diagonal is hypot(500, 300) ≈ 583. At progress 1 the
        // radius is about 671, so the corners sit at about 87% of the gradient and keep roughly
        // 13% of the colour's opacity.
        val radius = progress * diag * 1.15f
        // The gradient runs from the solid colour at the centre to the same colour at zero alpha
        // at the radius, so the wash fades out towards its edge.
        val brush = Brush.radialGradient(
            colors = listOf(color, color.copy(alpha = 0f)),
            center = Offset(this.size.width / 2f, this.size.height / 2f),
            radius = radius,
        )
        // The rectangle covers the whole canvas; beyond the radius the gradient clamps to its last
        // stop, which is fully transparent.
        drawRect(brush)
    }
}

@Composable
private fun StatusGlyph(verdict: VerdictLevel, morphed: Boolean) {
    // The 96 dp circle keeps the verdict colour throughout; only its white content changes.
    val size = 96.dp
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(verdict.headlineColor),
        contentAlignment = Alignment.Center,
    ) {
        // While the state changes, the outgoing dot and the incoming icon are both shown, one
        // fading and scaling out as the other fades and scales in.
        AnimatedContent(
            targetState = morphed,
            transitionSpec = { (fadeIn() + scaleIn()) togetherWith (fadeOut() + scaleOut()) },
            label = "icon-morph",
        ) { isMorphed ->
            if (!isMorphed) {
                // Dot stage: small filled circle
                Box(
                    Modifier
                        .size(28.dp)
                        .background(Color.White, CircleShape)
                )
            } else {
                // With no else branch, this when must cover every VerdictLevel value, so adding a
                // level means adding a branch here.
                val icon = when (verdict) {
                    VerdictLevel.PASS -> Icons.Default.Check
                    VerdictLevel.CAUTION -> Icons.Default.Warning
                    VerdictLevel.WALK -> Icons.Default.Close
                }
                // The verdict label serves as the content description, so accessibility services
                // announce the verdict itself rather than the icon's name.
                Icon(
                    imageVector = icon,
                    contentDescription = verdict.label,
                    modifier = Modifier.size(52.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

// Small helper to express em-based letter spacing in Compose.
private fun Float.em(): TextUnit = TextUnit(this, TextUnitType.Em)
