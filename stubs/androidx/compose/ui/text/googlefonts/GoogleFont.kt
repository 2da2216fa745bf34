/*
 * Stand-in for androidx.compose.ui.text.googlefonts (ui-text-google-fonts), which no registry here
 * serves, and for the Google Play services font provider behind it, which this machine lacks.
 * Only the members that Type.kt calls. Nothing is downloaded: a GoogleFont is loaded by its name
 * from the app's assets, fonts/<name>.ttf, copies of fonts that ship with the app.
 */
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/** A font family asked for by its name. */
class GoogleFont(val name: String) {
    /** Which font provider serves the fonts; the bundled copies need no certificate check. */
    class Provider(val providerAuthority: String, val providerPackage: String, val certificates: Int)
}

/**
 * This stub ignores fontProvider and reads fonts/<name>.ttf from assets; the library fetches the
 * font through that provider.
 */
fun Font(
    googleFont: GoogleFont,
    fontProvider: GoogleFont.Provider,
    weight: FontWeight = FontWeight.W400,
    style: FontStyle = FontStyle.Normal,
): Font = BundledFont(googleFont, weight, style)

private class BundledFont(
    val googleFont: GoogleFont,
    override val weight: FontWeight,
    override val style: FontStyle,
) : AndroidFont(FontLoadingStrategy.Blocking, Loader, FontVariation.Settings(weight, style)) {

    private object Loader : TypefaceLoader {
        override fun loadBlocking(context: Context, font: AndroidFont): Typeface {
            val bundled = font as BundledFont
            val base = Typeface.createFromAsset(context.assets, "fonts/${bundled.googleFont.name}.ttf")
            return Typeface.create(base, bundled.weight.weight, bundled.style == FontStyle.Italic)
        }

        override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface = loadBlocking(context, font)
    }
}
