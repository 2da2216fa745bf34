/*
 * Renders the home dashboard from the inspection list exposed by the view model and forwards every
 * user action to callbacks supplied by the caller. HomeScreen collects that list as
 * lifecycle-aware state, and each new emission recomposes a single LazyColumn. The column holds a
 * header, then either an empty state or one GarageTile per inspection, then the action tiles and
 * the demo verdict row. GarageTile turns an InspectionEntity into a name, trim, VIN, recall chip
 * and verdict badge. The hexagon mark and car picture are drawn on Canvas from fractions of their
 * size, so they scale with the Dp they are given.
 */
package com.calsafen.carverdict.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calsafen.carverdict.data.db.InspectionEntity
import com.calsafen.carverdict.di.AppViewModelFactory
import com.calsafen.carverdict.ui.theme.CarVerdictColors
import com.calsafen.carverdict.ui.theme.MonoNumeric
import com.calsafen.carverdict.ui.theme.RadiusMd
import com.calsafen.carverdict.ui.theme.RadiusSm
import com.calsafen.carverdict.ui.verdict.VerdictLevel
import kotlin.math.sqrt

/**
 * Home / dashboard: the on-device "garage" of inspected vehicles
 * (VIN, recall count, verdict badge), a "New inspection" FAB, OBD-II and
 * walkaround actions, and a demo row that opens each verdict level
 * (PASS / CAUTION / WALK).
 */
@Composable
fun HomeScreen(
    onNewInspection: () -> Unit,
    onDemoVerdict: (VerdictLevel) -> Unit = {},
    onConnectObd2: () -> Unit = {},
    onWalkaround: () -> Unit = {},
    vm: HomeViewModel = viewModel(factory = AppViewModelFactory),
) {
    // Without an initial value, collectAsStateWithLifecycle needs a StateFlow, so the first frame
    // already has a list. Collection pauses while the lifecycle is below STARTED.
    val inspections by vm.inspections.collectAsStateWithLifecycle()

    // Passing the Scaffold's content padding to the LazyColumn keeps the first rows from sitting
    // under the top bar.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HexMark(size = 28.dp, color = CarVerdictColors.VerdictTeal500, strokeOnly = false)
                Spacer(Modifier.width(10.dp))
                Text("CarVerdict", style = MaterialTheme.typography.titleLarge)
            }
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("New inspection") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = onNewInspection,
                shape = RoundedCornerShape(50),
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 1.dp),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    "On-device garage",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    letterSpacing = 0.12.em,
                )
            }

            // Only the middle block depends on the data. The header, the action tiles and the demo
            // row are always emitted, so an empty garage still offers every entry point.
            if (inspections.isEmpty()) {
                item { EmptyState() }
            } else {
                // Keying by id lets rows keep their identity when the list is reordered or
                // changed. LazyColumn rejects duplicate keys, so ids must be unique within one
                // emission.
                items(inspections, key = { it.id }) { inspection ->
                    GarageTile(inspection)
                }
            }

            item { Spacer(Modifier.height(8.dp)) }
            item {
                // Each tile has weight 1f, so the two tiles split the row width equally after the
                // 10dp gap.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ActionTile(
                        label = "Connect OBD-II",
                        modifier = Modifier.weight(1f),
                        onClick = onConnectObd2,
                    )
                    ActionTile(
                        label = "Start walkaround",
                        modifier = Modifier.weight(1f),
                        onClick = onWalkaround,
                    )
                }
            }

            // Demo entry point for the three verdict levels.
            item {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Preview a verdict",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    letterSpacing = 0.12.em,
                )
            }
            item {
                DemoRow(onDemoVerdict)
            }
        }
    }
}

@Composable
private fun EmptyState(modifier: Modifier = Modifier) {
    // The horizontal padding narrows the text column, so the centered copy wraps well inside the
    // list's own margins.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HexMark(size = 96.dp, color = CarVerdictColors.VerdictTeal300, strokeOnly = true)
        Spacer(Modifier.height(24.dp))
        Text(
            "Ready when you are.",
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Tap Start inspection to check your first vehicle.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun GarageTile(item: InspectionEntity) {
    val shape = RoundedCornerShape(RadiusMd)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .background(MaterialTheme.colorScheme.surface, shape)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        VehicleSilhouette(size = 64.dp, tint = CarVerdictColors.VerdictTeal400)
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            // listOfNotNull drops missing parts and joins the rest with single spaces. For
            // example, year 2019, make "Honda" and a null model give "2019 Honda". If all three
            // are null, the join gives an empty string, and the blank check below turns it into
            // "Unknown vehicle".
            val name = listOfNotNull(item.year?.toString(), item.make, item.model)
                .joinToString(" ")
            Text(
                if (name.isBlank()) "Unknown vehicle" else name,
                style = MaterialTheme.typography.titleLarge,
            )
            // A null trim omits the line entirely rather than reserving space for it.
            item.trim?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                item.vin,
                style = MonoNumeric.copy(
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The chip and the badge both read recallCount but use different thresholds. With 4
            // recalls and no stored verdict, the chip is crimson while the badge shows PENDING.
            RecallChip(item.recallCount)
            VerdictBadge(item.verdict, item.recallCount)
        }
    }
}

@Composable
private fun RecallChip(count: Int) {
    // Branches are checked in order, so the second one only covers 1 to 3 recalls. For example, 2
    // gives amber and 4 gives crimson.
    val color = when {
        count == 0 -> CarVerdictColors.VerdictTeal500
        count <= 3 -> CarVerdictColors.VerdictAmber
        else -> CarVerdictColors.VerdictCrimson
    }
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(RadiusSm))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A count of 1 is the only singular form. Every other non-zero count uses "$count
        // RECALLS", for example "5 RECALLS".
        val text = when (count) {
            0 -> "NO RECALLS"
            1 -> "1 RECALL"
            else -> "$count RECALLS"
        }
        Text(
            text,
            style = MaterialTheme.typography.labelSmall,
            color = color,
        )
    }
}

@Composable
private fun VerdictBadge(verdict: String, recallCount: Int) {
    // A recognized stored verdict always wins over the recall count, so PASS with 8 recalls still
    // shows PASS. Otherwise, 6 recalls gives CAUTION and 5 gives PENDING, because the check is
    // strictly greater than 5. The destructured Pair supplies both the label and the color that
    // the dot and text share.
    val (label, color) = when {
        verdict == InspectionEntity.VERDICT_PASS -> "PASS" to CarVerdictColors.VerdictTeal500
        verdict == InspectionEntity.VERDICT_CAUTION -> "CAUTION" to CarVerdictColors.VerdictAmber
        verdict == InspectionEntity.VERDICT_WALK -> "WALK" to CarVerdictColors.VerdictCrimson
        // Without a stored verdict, many recalls still warrant caution;
        // otherwise show a neutral pending badge.
        recallCount > 5 -> "CAUTION" to CarVerdictColors.VerdictAmber
        else -> "PENDING" to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // This 8dp dot takes the same color as the label and works as a status marker.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color, CircleShape)
        )
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = color,
        )
    }
}

@Composable
private fun ActionTile(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The click handler sits after the border and before the padding, so the whole bordered tile,
    // padding included, responds to taps.
    Row(
        modifier = modifier
            .border(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant,
                RoundedCornerShape(RadiusMd)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

@Composable
private fun DemoRow(onDemoVerdict: (VerdictLevel) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The order is fixed to PASS, CAUTION, WALK. Each tile gets weight 1f, so the three tiles
        // take equal thirds of the row minus the two 12dp gaps.
        listOf(VerdictLevel.PASS, VerdictLevel.CAUTION, VerdictLevel.WALK).forEach { level ->
            val color = level.headlineColor
            // Each tile's click passes that tile's own level to onDemoVerdict, so the caller
            // decides which verdict screen to open.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant,
                        RoundedCornerShape(RadiusMd),
                    )
                    .clickable { onDemoVerdict(level) }
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(10.dp)
                        .background(color, CircleShape),
                )
                Spacer(Modifier.width(8.dp))
                Text(level.label, style = MaterialTheme.typography.labelMedium, color = color)
            }
        }
    }
}

// ---- inline drawings (hex mark, vehicle silhouette) -------------------

@Composable
private fun HexMark(size: Dp, color: Color, strokeOnly: Boolean) {
    Canvas(modifier = Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val cx = w / 2f
        val cy = h / 2f
        // The radius is 90% of half the shorter side, which keeps a margin so the 4px stroke,
        // centered on the edge, is not clipped. On a 100px square, r = 45, and the stroke reaches
        // only 47 of the 50px available.
        val r = minOf(cx, cy) * 0.9f
        // flat-top hexagon
        val dx = r * 0.5f
        // For a flat-top hexagon, the vertices sit at 60° steps. The x offset is r·cos60 = r/2 and
        // the y offset is r·sin60 = √3·r/2. With r = 45, dx = 22.5 and dy ≈ 38.97.
        val dy = (sqrt(3f) * r) / 2f
        // The path starts at the rightmost vertex, goes clockwise on screen through the bottom,
        // left and top vertices, and close() joins it back to the start.
        val path = Path().apply {
            moveTo(cx + r, cy)
            lineTo(cx + dx, cy + dy)
            lineTo(cx - dx, cy + dy)
            lineTo(cx - r, cy)
            lineTo(cx - dx, cy - dy)
            lineTo(cx + dx, cy - dy)
            close()
        }
        // The Stroke width is in pixels rather than dp, so the outline's thickness relative to the
        // mark changes with screen density. Fill ignores the width.
        drawPath(
            path,
            color = color,
            style = if (strokeOnly) Stroke(width = 4f) else Fill,
        )
    }
}

@Composable
private fun VehicleSilhouette(size: Dp, tint: Color) {
    Canvas(modifier = Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Simplified side-profile car silhouette as a filled path.
        val body = Path().apply {
            // Every coordinate is a fraction of the canvas, so the shape scales with any size. The
            // body spans x 0.04–0.96 and has its flat bottom at 0.70h.
            moveTo(w * 0.22f, h * 0.48f)
            cubicTo(w * 0.30f, h * 0.30f, w * 0.50f, h * 0.26f, w * 0.68f, h * 0.30f)
            cubicTo(w * 0.78f, h * 0.34f, w * 0.85f, h * 0.42f, w * 0.90f, h * 0.52f)
            lineTo(w * 0.96f, h * 0.58f)
            lineTo(w * 0.96f, h * 0.70f)
            lineTo(w * 0.04f, h * 0.70f)
            lineTo(w * 0.04f, h * 0.58f)
            lineTo(w * 0.10f, h * 0.52f)
            close()
        }
        drawPath(body, tint)
        // Window glass.
        val glass = Path().apply {
            // The glass is drawn after the body, so its translucent white paints over the body's
            // roof area. Swapping the two drawPath calls would hide the window.
            moveTo(w * 0.30f, h * 0.50f)
            cubicTo(w * 0.38f, h * 0.38f, w * 0.52f, h * 0.36f, w * 0.64f, h * 0.40f)
            lineTo(w * 0.70f, h * 0.50f)
            close()
        }
        drawPath(glass, Color.White.copy(alpha = 0.85f))
        // Wheels.
        drawCircle(tint, radius = h * 0.10f, center = Offset(w * 0.25f, h * 0.78f))
        drawCircle(tint, radius = h * 0.10f, center = Offset(w * 0.75f, h * 0.78f))
        // The white hubs must be drawn after the tinted wheels to stay visible. At radius 0.04h
        // they leave a 0.06h tinted tire ring.
        drawCircle(Color.White, radius = h * 0.04f, center = Offset(w * 0.25f, h * 0.78f))
        drawCircle(Color.White, radius = h * 0.04f, center = Offset(w * 0.75f, h * 0.78f))
    }
}
