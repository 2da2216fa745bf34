/*
 * Stand-in for Android's PDF renderer behind android.graphics.pdf.PdfDocument, host code that
 * Robolectric does not implement (its startPage throws "document is closed!"). Registered as a
 * Robolectric shadow in robolectric.properties. Only what InspectionPdfExporter calls: a page
 * hands out a canvas that records its drawText calls; writeTo writes a minimal PDF holding, page
 * by page, each text at its place (PDF's y axis runs up from the bottom of the page).
 */
package pdf

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class DrawnText(val text: String, val x: Float, val y: Float, val size: Float)

    /** Records what is drawn on one page. */
    private class TextCanvas : Canvas() {
        val texts = mutableListOf<DrawnText>()
        /**
         * Only drawText is kept; other Canvas drawing leaves nothing on the page, and of the Paint
         * only the text size is used.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += DrawnText(text, x, y, paint.textSize)
        }
    }

    private class FinishedPage(val width: Int, val height: Int, val texts: List<DrawnText>)

    @RealObject
    private lateinit var document: PdfDocument

    private val pages = mutableListOf<FinishedPage>()
    private var closed = false

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        // Page's constructor is private to PdfDocument.
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(TextCanvas(), pageInfo)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val info = page.info
        pages += FinishedPage(info.pageWidth, info.pageHeight, (page.canvas as TextCanvas).texts.toList())
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        val objects = mutableListOf<ByteArray>()
        val pageIds = pages.indices.map { 4 + it * 2 }
        objects += "<< /Type /Catalog /Pages 2 0 R >>".toByteArray()
        objects += "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>".toByteArray()
        // Every text is set in Helvetica, whatever typeface or colour the Paint held.
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>".toByteArray()
        for ((i, page) in pages.withIndex()) {
            val content = ByteArrayOutputStream()
            for (t in page.texts) {
                content.write("BT /F1 ${t.size} Tf ${t.x} ${page.height - t.y} Td (".toByteArray())
                content.write(t.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").toByteArray())
                content.write(") Tj ET\n".toByteArray())
            }
            objects += ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.width} ${page.height}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${pageIds[i] + 1} 0 R >>").toByteArray()
            objects += "<< /Length ${content.size()} >>\nstream\n".toByteArray() + content.toByteArray() + "\nendstream".toByteArray()
        }
        val pdf = ByteArrayOutputStream()
        pdf.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, body ->
            pdf.size().also { pdf.write("${i + 1} 0 obj\n".toByteArray() + body + "\nendobj\n".toByteArray()) }
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    protected fun close() {
        closed = true
        // The document's own close guard, which its real close() would close.
        val guard = PdfDocument::class.java.getDeclaredField("mCloseGuard").apply { isAccessible = true }.get(document)
        guard?.javaClass?.getMethod("close")?.invoke(guard)
    }
}
