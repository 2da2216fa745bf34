/*
 * Exercises InspectionPdfExporter under Robolectric. Each test builds one fixed inspection with a
 * chosen DTC list and recall count, exports it to a named file in the cache directory, and reads
 * the PDF back as text. The checks search that raw text for parenthesised string operands and
 * page-tree entries, so they only pass while the exporter writes its text uncompressed. The first
 * parenthesised 64-digit lowercase hex string is taken as a hash, and it must change when the DTCs
 * change.
 */
package com.calsafen.carverdict.data.pdf

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calsafen.carverdict.data.db.InspectionEntity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InspectionPdfExporterTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Two fixed recalls always come first, one of them remedied. moreRecalls appends numbered
     * STEERING lines after them; 1..0 is an empty range, so the default adds none. The file comes
     * back decoded by readText, so every check below is a plain substring search.
     */
    private fun export(dtcCodes: List<String>, name: String, moreRecalls: Int = 0): String {
        val inputs = InspectionPdfExporter.Inputs(
            inspection = InspectionEntity(
                vin = "1HGCM82633A004352", year = 2003, make = "HONDA", model = "Accord", trim = "EX",
                bodyClass = null, engine = "3.0 L · V-Shaped", manufacturer = null,
            ),
            dtcCodes = dtcCodes,
            recalls = listOf(
                InspectionPdfExporter.RecallLine("03V512000", "AIR BAGS", "CRITICAL", remedied = true),
                InspectionPdfExporter.RecallLine("04V178000", "IGNITION SWITCH", "STANDARD", remedied = false),
            ) + (1..moreRecalls).map { InspectionPdfExporter.RecallLine("RECALL $it", "STEERING", "STANDARD", remedied = false) },
            photoPaths = emptyList(),
            verdictLabel = "WALK",
            verdictReasons = listOf("Uncleared powertrain DTC: P0420"),
        )
        val file = InspectionPdfExporter(context).export(inputs, name)
        // The exporter must write to exactly cacheDir/name; any other path fails here, before any
        // content check runs.
        assertEquals(File(context.cacheDir, name), file)
        return file.readText()
    }

    /**
     * The !! makes a PDF with no such 64-digit string throw, rather than compare two nulls as
     * equal.
     */
    private fun hash(pdf: String) = Regex("\\(([0-9a-f]{64})\\)").find(pdf)!!.groupValues[1]

    @Test
    fun exportWritesThePdfReport() {
        val pdf = export(listOf("P0420", "C1234"), "report.pdf")
        assertTrue(pdf.startsWith("%PDF-"))
        for (text in listOf(
            "(2003 HONDA Accord)", "(VIN: 1HGCM82633A004352)", "(WALK)", "(• Uncleared powertrain DTC: P0420)",
            "(CRITICAL · 03V512000)", "([✓ REMEDIED] AIR BAGS)", "(STANDARD · 04V178000)", "(IGNITION SWITCH)",
            "(P0420 · C1234)",
        )) assertTrue(text, text in pdf)
        // Changing one code, C1234 to C1235, must change the hash, so the hash has to cover the
        // DTC list.
        assertNotEquals(hash(pdf), hash(export(listOf("P0420", "C1235"), "other.pdf")))
    }

    @Test
    fun longReportContinuesOnASecondPage() {
        // Forty generated recalls on top of the two fixed ones overflow the first page, so the
        // page tree must report a count of 2.
        val pdf = export(listOf("P0420"), "long.pdf", moreRecalls = 40)
        assertTrue("/Count 2" in pdf)
        // The last generated recall still appears, so the overflow continues onto the next page
        // rather than cutting lines off.
        assertTrue("(STANDARD · RECALL 40)" in pdf)
        assertTrue(hash(pdf).isNotEmpty())
        // Every line stands on its page, none below the footer's (842 - 820 = 22 from the bottom).
        val baselines = Regex(" (-?[0-9.]+) Td \\(").findAll(pdf).map { it.groupValues[1].toFloat() }.toList()
        // The regex takes only the number just before Td, which is y in an "x y Td (" run. An
        // empty list also fails, so the regex must keep matching the exporter's text layout.
        assertTrue(baselines.isNotEmpty() && baselines.all { it >= 22f })
    }
}
