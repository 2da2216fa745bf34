/*
 * Runs a guided photo walkaround: a back-camera preview fills a framed box, a drawn guide for the
 * current shot sits over it, and each button press captures a JPEG and moves on to the next shot.
 * The screen keeps three pieces of state: the shot index, the list of saved paths and a
 * camera-failure flag. A capture finishes asynchronously, so the index advances first and the
 * saved path is appended later from a main-thread callback. The camera is bound once in an effect,
 * after the provider future is awaited through a small suspend adapter, and the last shot's
 * callback hands the collected paths to onFinish.
 */
package com.calsafen.carverdict.ui.walkaround

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.calsafen.carverdict.ui.theme.CarVerdictColors
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Guided walkaround: CameraX preview with a guide overlay drawn on top,
 * one capture per shot, finishing with the list of captured file paths.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalkaroundScreen(
    onBack: () -> Unit,
    onFinish: (List<String>) -> Unit,
) {
    // Only the button changes this, and it never goes past shots.size - 1 because the last press
    // does not increment it.
    var index by remember { mutableIntStateOf(0) }
    // Paths are appended in the order they are saved, so a failed capture leaves this list shorter
    // than the number of shots taken.
    val captured = remember { mutableStateListOf<String>() }
    var cameraFailed by remember { mutableStateOf(false) }
    // Remembered so the use case bound in the effect is the same instance the button later calls
    // takePicture on.
    val imageCapture = remember { ImageCapture.Builder().build() }
    val shots = Shot.values()
    val current = shots[index]
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One PreviewView is used both by the AndroidView below and by the surface provider set in the
    // effect, and remember keeps it the same instance across recompositions.
    val previewSurface = remember { previewView(ctx) }

    // Bind the CameraX preview once.
    LaunchedEffect(Unit) {
        // This await sits outside the try below, so only errors from unbinding, binding or setting
        // the surface reach the catch.
        val provider = ProcessCameraProvider.getInstance(ctx).await()
        val preview = Preview.Builder().build()
        val selector = CameraSelector.DEFAULT_BACK_CAMERA
        try {
            // Releases use cases already bound to the shared provider before this preview and
            // capture pair is bound to the screen's lifecycle owner, which then starts and stops
            // the camera with it.
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
            // Preview surface is the PreviewView shown by the AndroidView below.
            preview.setSurfaceProvider(previewSurface.surfaceProvider)
        } catch (e: Exception) {
            // A bind failure is logged and shown above the button. The screen still renders, and
            // the capture callback then reports null, so nothing is added to the list.
            Log.w("WalkaroundScreen", "CameraX bind failed: ${e.message}")
            // Drives the error text shown above the capture button.
            cameraFailed = true
        }
    }

    // The title shows the 1-based position, so index 0 with N shots reads 1/N.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("외관 360° 영상 · ${index + 1}/${shots.size}") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "뒤로")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Because the index changes as soon as the button is pressed, this label moves to the
            // next shot before the previous photo has finished saving.
            Text(current.label, style = MaterialTheme.typography.headlineSmall)

            // Preview + laser-guide overlay.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(400.dp)
                    .background(Color.Black, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The factory returns the remembered view instead of building a new one, so the
                // surface provider set in the effect stays attached to what is on screen.
                AndroidView(
                    factory = { previewSurface },
                    modifier = Modifier.fillMaxSize(),
                )
                // Overlay drawn on top of the preview.
                OverlayGuide(overlay = current.overlay, modifier = Modifier.fillMaxSize())
            }

            // Progress dots.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Filled dots count saved photos, not positions. Right after the first press,
                // index is 1 and captured is empty, so dot 0 is outlined and dot 1 is amber. Once
                // the save callback runs, dot 0 turns teal.
                shots.forEachIndexed { i, _ ->
                    val done = i < captured.size
                    val cur = i == index
                    Box(
                        Modifier
                            .size(if (cur) 10.dp else 6.dp)
                            .background(
                                when {
                                    // Done is tested first, so after the last shot saves, its dot
                                    // turns teal even though it is still the current one.
                                    done -> CarVerdictColors.VerdictTeal500
                                    cur -> CarVerdictColors.VerdictAmber
                                    else -> MaterialTheme.colorScheme.outline
                                },
                                CircleShape,
                            ),
                    )
                }
            }

            // Takes all remaining height so the error text and the button sit at the bottom.
            Spacer(Modifier.weight(1f))

            if (cameraFailed) Text("카메라를 열 수 없어 사진이 저장되지 않습니다.", color = MaterialTheme.colorScheme.error)

            // current and last are read at press time, but the callback reads index when it runs,
            // after index++ has already happened for a shot that is not last. On the first press,
            // for example, the callback sees index 1 and size 0, so it appends. On the last shot
            // the index stays at size - 1, so a repeated press can never grow captured past
            // shots.size entries.
            Button(
                onClick = {
                    val shotName = current.name
                    // The last shot finishes from its capture callback, once its photo is in the list.
                    val last = index + 1 >= shots.size
                    captureImage(ctx, imageCapture, shotName) { path ->
                        if (path != null && index >= captured.size) captured.add(path)
                        // Runs in every last-shot callback, whether the save succeeded or failed,
                        // and passes a copy so later changes to the state list do not reach the
                        // caller.
                        if (last) onFinish(captured.toList())
                    }
                    if (!last) index++
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                // The else branch runs only when index + 1 < shots.size, so shots[index + 1] is
                // always in bounds here.
                Text(if (index + 1 >= shots.size) "완료 → AI 검토" else "촬영 · ${shots[index + 1].label}")
            }
        }
    }
}

/** Draws a lightweight laser-guide frame appropriate to the shot's overlay type. */
@Composable
private fun OverlayGuide(overlay: Overlay, modifier: Modifier = Modifier) {
    // DrawScope sizes are in pixels, so the pad, the stroke widths and the bracket length below
    // are pixel values whose on-screen size depends on screen density.
    Canvas(modifier = modifier) {
        val w = size.width; val h = size.height
        val stroke = Stroke(width = 4f, cap = StrokeCap.Round)
        val pad = 32f
        when (overlay) {
            // In a 1000 px tall box, this frame spans y 300 to 750 and is inset by pad on the left
            // and right.
            Overlay.RECT_WIDE -> {
                val path = Path()
                path.moveTo(pad, h * 0.3f); path.lineTo(w - pad, h * 0.3f)
                path.lineTo(w - pad, h * 0.75f); path.lineTo(pad, h * 0.75f); path.close()
                drawPath(path, Color.White.copy(alpha = 0.65f), style = stroke)
            }
            // Same inset, but with y from 420 to 680 in a 1000 px box, which gives a thinner
            // horizontal band.
            Overlay.RECT_LONG -> {
                val path = Path()
                path.moveTo(pad, h * 0.42f); path.lineTo(w - pad, h * 0.42f)
                path.lineTo(w - pad, h * 0.68f); path.lineTo(pad, h * 0.68f); path.close()
                drawPath(path, Color.White.copy(alpha = 0.65f), style = stroke)
            }
            // The left edge runs from 0.4h to 0.7h and the right edge from 0.3h to 0.8h, so the
            // shape widens toward the right.
            Overlay.RECT_DIAG -> {
                // tilted trapezoid
                val path = Path()
                path.moveTo(w * 0.15f, h * 0.4f); path.lineTo(w * 0.85f, h * 0.3f)
                path.lineTo(w * 0.95f, h * 0.8f); path.lineTo(w * 0.05f, h * 0.7f); path.close()
                drawPath(path, Color.White.copy(alpha = 0.65f), style = stroke)
            }
            else -> { /* only the corner brackets below */ }
        }
        // Laser corner brackets (common to all guides)
        val bracket = 22f
        val bStroke = Stroke(width = 3f, cap = StrokeCap.Round)
        // Each corner point is inset by pad. The same L shape is drawn at every one: an arm going
        // down from the point and an arm going right from it, each bracket pixels long.
        listOf(pad to pad, w - pad to pad, pad to h - pad, w - pad to h - pad).forEach { (cx, cy) ->
            val path = Path()
            path.moveTo(cx, cy + bracket); path.lineTo(cx, cy); path.lineTo(cx + bracket, cy)
            drawPath(path, Color.White, style = bStroke)
        }
    }
}

private fun previewView(ctx: Context): PreviewView {
    val v = PreviewView(ctx)
    // FILL_CENTER scales the preview to fill the view while keeping its aspect ratio, cropping
    // whatever overflows around the center.
    v.scaleType = PreviewView.ScaleType.FILL_CENTER
    return v
}

/** Capture a JPEG to app-specific external storage using CameraX takePicture. */
private fun captureImage(ctx: Context, imageCapture: ImageCapture, shotName: String, onDone: (String?) -> Unit) {
    // The result of mkdirs is ignored. It returns false when the directory already exists, which
    // is the case from the second capture on.
    val dir = File(ctx.getExternalFilesDir(null), "walkaround").apply { mkdirs() }
    // Locale.US keeps the digits ASCII on any device locale. The name becomes the timestamp, the
    // shot name and .jpg, so two captures of the same shot within one second get the same name.
    val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    val file = File(dir, "$stamp-$shotName.jpg")
    val opts = ImageCapture.OutputFileOptions.Builder(file).build()
    // The main executor makes both callbacks run on the main thread, where onDone updates the
    // screen's state list.
    imageCapture.takePicture(
        opts,
        ContextCompat.getMainExecutor(ctx),
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // Reports the file the output options were built with.
                onDone(file.absolutePath)
            }

            override fun onError(exception: ImageCaptureException) {
                Log.w("WalkaroundScreen", "capture failed: ${exception.message}")
                // Null tells the caller that nothing was saved, so no path is appended.
                onDone(null)
            }
        },
    )
}

/** Suspend until the ListenableFuture completes. */
private suspend fun <T> ListenableFuture<T>.await(): T =
    withContext(Dispatchers.Main) {
        // Runnable::run runs the listener on whichever thread completes the future. get() cannot
        // block at that point, and runCatching turns a failed future into an exception thrown from
        // await.
        suspendCancellableCoroutine { c ->
            addListener({ c.resumeWith(runCatching { this@await.get() }) }, Runnable::run)
        }
    }
