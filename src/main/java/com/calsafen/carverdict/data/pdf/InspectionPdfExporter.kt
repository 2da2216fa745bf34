/*
 * Renders an inspection record, its verdict reasons, recalls, stored codes and photo paths into a
 * multi-page PDF and writes it to the app cache directory. The caller packs the data into Inputs,
 * with one RecallLine per recall, and calls export once per document. export draws each section
 * top to bottom on the current page's canvas, moving a running baseline y down as it goes. A local
 * helper starts a new page when the next block would pass CONTENT_BOTTOM, and String.wrap breaks
 * long text at spaces into lines of about 80 characters. A SHA-256 digest of selected fields is
 * printed near the end, and all text styles come from Paint objects in the companion.
 */
package com.calsafen.carverdict.data.pdf

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.calsafen.carverdict.data.db.InspectionEntity
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds an A4 PDF summary of an inspection using the platform's native
 * PdfDocument API, continuing on a new page when the content reaches the
 * footer. By default the output goes to
 * `cacheDir/carverdict-<timestamp>.pdf`.
 */
class InspectionPdfExporter(private val context: Context) {

    /**
     * Everything export prints; vin, year, verdictLabel, dtcCodes and the recall campaigns also
     * feed the hash, while photoPaths after the first six are only counted.
     */
    data class Inputs(
        val inspection: InspectionEntity,
        val dtcCodes: List<String>,
        val recalls: List<RecallLine>,
        val photoPaths: List<String>,
        val verdictLabel: String,
        val verdictReasons: List<String>
    )

    /**
     * severity and campaign share one monospaced line, and remedied adds a marker in front of
     * component.
     */
    data class RecallLine(
        val campaign: String,
        val component: String,
        val severity: String,
        val remedied: Boolean
    )

    /**
     * The default name embeds the call time in milliseconds, so a repeated outName writes over the
     * same cache file.
     */
    fun export(inputs: Inputs, outName: String = "carverdict-${System.currentTimeMillis()}.pdf"): File {
        val doc = PdfDocument()
        /**
         * Page numbering starts at 1, and ensureRoom numbers each later page one above the current
         * one.
         */
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
        var page = doc.startPage(pageInfo)
        var canvas = page.canvas

        /**
         * y is a baseline that only grows on a page; [ensureRoom] moves it to the top of a new page
         * before the next lines would reach the footer at 820.
         */
        var y = MARGIN + 20f

        /**
         * With y at 790, ensureRoom(14f) gives 804, which fits under 806; ensureRoom(27f) gives
         * 817, so the page is finished, the next one starts and y returns to 52.
         */
        fun ensureRoom(height: Float) {
            if (y + height <= CONTENT_BOTTOM) return
            val next = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, page.info.pageNumber + 1).create()
            // The open page is finished before the next is started, since PdfDocument allows only
            // one open page at a time.
            doc.finishPage(page)
            page = doc.startPage(next)
            // Each page has its own canvas, so every later drawText call must use this one.
            canvas = page.canvas
            y = MARGIN + 20f
        }

        // Header
        canvas.drawText("CarVerdict inspection", MARGIN.toFloat(), y, TITLE)
        /**
         * The header and vehicle lines draw without ensureRoom because they always start at the
         * top of the first page.
         */
        y += 26f
        canvas.drawText("Generated ${nowLabel()}", MARGIN.toFloat(), y, FOOTER)
        y += 24f

        // Vehicle block
        canvas.drawText("VEHICLE", MARGIN.toFloat(), y, LABEL); y += 14f
        val v = inputs.inspection
        /**
         * Null parts drop out: year 2015, make null and model "Civic" give "2015 Civic"; if all
         * three are null, the blank join becomes "Unknown vehicle".
         */
        val headline = listOfNotNull(v.year?.toString(), v.make, v.model).joinToString(" ").ifBlank { "Unknown vehicle" }
        canvas.drawText(headline, MARGIN.toFloat(), y, HEAD); y += 18f
        v.trim?.let { canvas.drawText("Trim: $it", MARGIN.toFloat(), y, BODY); y += 14f }
        v.engine?.let { canvas.drawText("Engine: $it", MARGIN.toFloat(), y, BODY); y += 14f }
        v.manufacturer?.let { canvas.drawText("Built by: $it", MARGIN.toFloat(), y, BODY); y += 14f }
        canvas.drawText("VIN: ${v.vin}", MARGIN.toFloat(), y, MONO); y += 20f

        // Verdict
        canvas.drawText("VERDICT", MARGIN.toFloat(), y, LABEL); y += 14f
        canvas.drawText(inputs.verdictLabel, MARGIN.toFloat(), y, HEAD); y += 18f
        for (reason in inputs.verdictReasons) {
            // Each wrapped line checks for room on its own, so a long reason can continue on the
            // next page.
            reason.wrap(80).forEach { line ->
                ensureRoom(14f)
                canvas.drawText("• $line", MARGIN.toFloat(), y, BODY); y += 14f
            }
        }

        // Recalls
        y += 6f
        ensureRoom(14f)
        canvas.drawText("NHTSA RECALLS (${inputs.recalls.size})", MARGIN.toFloat(), y, LABEL); y += 14f
        for (r in inputs.recalls) {
            val prefix = if (r.remedied) "[✓ REMEDIED] " else ""
            // Reserves the severity line (13) plus the first component line (14), so a recall's
            // first line is never left alone at the bottom of a page.
            ensureRoom(13f + 14f)
            canvas.drawText("${r.severity} · ${r.campaign}", MARGIN.toFloat(), y, MONO); y += 13f
            "$prefix${r.component}".wrap(80).forEach { line ->
                ensureRoom(14f)
                canvas.drawText(line, MARGIN.toFloat(), y, BODY); y += 14f
            }
        }
        /**
         * With no recalls the loop draws nothing, so this message sits directly under the count
         * label.
         */
        if (inputs.recalls.isEmpty()) { ensureRoom(14f); canvas.drawText("No open recalls.", MARGIN.toFloat(), y, BODY); y += 14f }

        // DTCs
        y += 6f
        /**
         * Reserves the label plus one line; all codes are joined onto that single unwrapped line,
         * however many there are.
         */
        ensureRoom(14f + 16f)
        canvas.drawText("STORED DTCs (${inputs.dtcCodes.size})", MARGIN.toFloat(), y, LABEL); y += 14f
        if (inputs.dtcCodes.isEmpty()) {
            canvas.drawText("No stored DTCs.", MARGIN.toFloat(), y, BODY); y += 14f
        } else {
            canvas.drawText(inputs.dtcCodes.joinToString(" · "), MARGIN.toFloat(), y, MONO); y += 16f
        }

        // Photos checklist
        y += 6f
        /**
         * 98 points hold the label plus up to seven lines (six paths and the remainder line), so
         * the whole list stays on one page.
         */
        ensureRoom(14f + 12f * 7)
        /**
         * The denominator stays 12 however many paths were passed.
         */
        canvas.drawText("WALKAROUND PHOTOS (${inputs.photoPaths.size}/12)", MARGIN.toFloat(), y, LABEL); y += 14f
        inputs.photoPaths.take(6).forEach { p ->
            canvas.drawText(" · $p", MARGIN.toFloat(), y, MONO); y += 12f
        }
        /**
         * With 9 paths, six are listed and this line reads " · 3 more".
         */
        if (inputs.photoPaths.size > 6) {
            canvas.drawText(" · ${inputs.photoPaths.size - 6} more", MARGIN.toFloat(), y, MONO); y += 12f
        }

        // Inspection hash
        y += 6f
        /**
         * Fields are joined in a fixed order with '|', so the same inputs always give the same
         * hash; vin "V1", no year, verdict "Buy" and no codes or recalls give "V1|0|Buy||".
         */
        val canonical = buildString {
            append(v.vin); append('|')
            append(v.year ?: 0); append('|')
            append(inputs.verdictLabel); append('|')
            append(inputs.dtcCodes.joinToString(",")); append('|')
            append(inputs.recalls.joinToString(",") { it.campaign })
        }
        val hash = sha256Hex(canonical)
        ensureRoom(14f + 18f)
        canvas.drawText("INSPECTION HASH", MARGIN.toFloat(), y, LABEL); y += 14f
        canvas.drawText(hash, MARGIN.toFloat(), y, MONO); y += 18f

        // Footer
        canvas.drawText("Generated by CarVerdict · Share with a mechanic or the next owner", MARGIN.toFloat(), 820f, FOOTER)

        /**
         * The page must be finished before writeTo, and the document is closed after writing, also
         * when writing throws.
         */
        doc.finishPage(page)
        val out = File(context.cacheDir, outName)
        try {
            FileOutputStream(out).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        return out
    }

    /**
     * Starts a new line when the word plus a space would pass width: with width 10, "aaaa bbbb
     * cccc" gives "aaaa bbbb" and "cccc". A word longer than width is never split.
     */
    private fun String.wrap(width: Int): List<String> {
        if (this.length <= width) return listOf(this)
        val words = this.split(' ')
        val lines = mutableListOf<StringBuilder>(StringBuilder())
        for (w in words) {
            if (lines.last().length + w.length + 1 > width) {
                lines.add(StringBuilder())
            }
            if (lines.last().isNotEmpty()) lines.last().append(' ')
            lines.last().append(w)
        }
        return lines.map { it.toString() }
    }

    private fun sha256Hex(s: String): String {
        // Kotlin's toByteArray encodes as UTF-8, so non-ASCII fields are hashed by their UTF-8
        // bytes.
        val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        val out = StringBuilder(bytes.size * 2)
        // and 0xff turns the signed byte into 0..255, so -1 prints as "ff"; %02x pads each byte to
        // two digits, giving 64 characters.
        bytes.forEach { out.append("%02x".format(it.toInt() and 0xff)) }
        return out.toString()
    }

    /**
     * Uses the device's default time zone, which zzz names; Locale.US keeps the text the same
     * whatever the device language.
     */
    private fun nowLabel(): String = SimpleDateFormat("yyyy-MM-dd HH:mm zzz", Locale.US).format(Date())

    /**
     * 595 by 842 points is A4 at 72 points per inch; text starts 32 points from the left edge, and
     * the first baseline is at 52.
     */
    companion object {
        private const val MARGIN = 32
        private const val PAGE_WIDTH = 595
        private const val PAGE_HEIGHT = 842
        /** Furthest that y may advance on a page, which keeps content clear of the footer's line at 820. */
        private const val CONTENT_BOTTOM = 806f

        // These Paint objects live in the companion and are shared by every export call.
        private val TITLE = Paint().apply {
            color = Color.rgb(0, 101, 123)
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        private val HEAD = Paint().apply {
            color = Color.BLACK
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        private val LABEL = Paint().apply {
            color = Color.rgb(0, 77, 96)
            textSize = 9f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            letterSpacing = 0.1f
            isAntiAlias = true
        }
        private val BODY = Paint().apply {
            color = Color.rgb(16, 22, 28)
            textSize = 11f
            isAntiAlias = true
        }
        private val MONO = Paint().apply {
            color = Color.rgb(48, 70, 88)
            textSize = 10f
            typeface = Typeface.MONOSPACE
            isAntiAlias = true
        }
        private val FOOTER = Paint().apply {
            color = Color.rgb(120, 120, 120)
            textSize = 9f
            isAntiAlias = true
        }
    }
}
