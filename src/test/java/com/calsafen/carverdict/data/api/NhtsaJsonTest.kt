/*
 * Checks the NHTSA JSON models and their helpers. Parsing uses the Moshi instance held by
 * NhtsaClient, so these tests exercise the same adapters as real responses. Covered are default
 * values and null handling, the mapping of vPIC variable rows into DecodedVin, the isUsable rule,
 * and severity and detailUrl on RecallDto.
 */
package com.calsafen.carverdict.data.api

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NhtsaJsonTest {
    /** NhtsaClient's own Moshi, the one its Retrofit converters use. */
    private val moshi = NhtsaClient::class.java.getDeclaredField("moshi").apply { isAccessible = true }.get(NhtsaClient) as Moshi

    /**
     * The !! fails the test if fromJson gives null, as it does for the JSON literal null.
     */
    private inline fun <reified T> parse(json: String): T = moshi.adapter(T::class.java).fromJson(json)!!

    @Test
    fun missingKeysTakeDefaultsAndExplicitNullsFail() {
        // An empty object equals the default instance, so every property must have a default.
        assertEquals(VinDecodeResponse(), parse<VinDecodeResponse>("{}"))
        assertEquals(RecallsResponse(), parse<RecallsResponse>("{}"))
        assertEquals(RecallDto(), parse<RecallDto>("{}"))
        // The key "parkOutSide", with a capital S, fills parkOutside; the expected value sets only
        // three fields, so every other field must keep its default.
        val recall = parse<RecallsResponse>(
            """{"Count":1,"results":[{"NHTSACampaignNumber":"15V340000","parkOutSide":true,"Component":"WIRING"}]}""",
        ).results.single()
        assertEquals(RecallDto(campaignNumber = "15V340000", parkOutside = true, component = "WIRING"), recall)
        // A key that is left out is fine, but an explicit null for these fields throws.
        assertThrows(JsonDataException::class.java) { parse<RecallDto>("""{"parkIt":null}""") }
        assertThrows(JsonDataException::class.java) { parse<RecallsResponse>("""{"Count":null}""") }
        assertThrows(JsonDataException::class.java) { parse<VinDecodeResponse>("""{"Results":null}""") }
    }

    private fun rows(vararg pairs: Pair<String, String?>) =
        VinDecodeResponse(results = pairs.map { VinDecodeRow(variable = it.first, value = it.second) })

    @Test
    fun toDecodedVinReadsTheRows() {
        // "Not Applicable" trim gives way to Trim2 "XLT", an empty Body Class becomes null, and
        // displacement "5" becomes "5.0 L", joined with configuration and fuel by " · ".
        val decoded = rows(
            "Model Year" to "2015", "Make" to "FORD", "Model" to "F-150", "Trim" to "Not Applicable", "Trim2" to "XLT",
            "Body Class" to "", "Displacement (L)" to "5", "Engine Configuration" to "V-Shaped",
            "Fuel Type - Primary" to "Gasoline", "Manufacturer Name" to "FORD MOTOR COMPANY", "Error Code" to "0",
        ).toDecodedVin("1FTFW1E53FKD12345")
        assertEquals(
            DecodedVin("1FTFW1E53FKD12345", 2015, "FORD", "F-150", "XLT", null, "5.0 L · V-Shaped · Gasoline", "FORD MOTOR COMPANY", "0", null),
            decoded,
        )
        assertTrue(decoded.isUsable)
        // With no displacement or configuration and fuel "Not Applicable", no engine text is left;
        // error code "1" makes the result unusable.
        val bare = rows("Fuel Type - Primary" to "Not Applicable", "Error Code" to "1", "Error Text" to "bad check digit").toDecodedVin("X")
        assertNull(bare.engine)
        assertEquals("bad check digit", bare.errorText)
        assertFalse(bare.isUsable)
    }

    @Test
    fun isUsableNeedsACleanCodeAndYearMakeModel() {
        // A null error code counts as clean, as "0" does; "8" does not, and a blank make counts as
        // missing.
        val clean = DecodedVin("V", 2003, "HONDA", "Accord", null, null, null, null, null, null)
        assertTrue(clean.isUsable)
        assertTrue(clean.copy(errorCode = "0").isUsable)
        assertFalse(clean.copy(errorCode = "8").isUsable)
        assertFalse(clean.copy(year = null).isUsable)
        assertFalse(clean.copy(make = " ").isUsable)
        assertFalse(clean.copy(model = null).isUsable)
    }

    @Test
    fun severityAndDetailUrl() {
        // parkIt is only tested together with parkOutside; parkOutside alone gives HIGH, and
        // neither flag gives STANDARD.
        assertEquals(RecallSeverity.CRITICAL, RecallDto(parkIt = true, parkOutside = true).severity())
        assertEquals(RecallSeverity.HIGH, RecallDto(parkOutside = true).severity())
        assertEquals(RecallSeverity.STANDARD, RecallDto().severity())
        assertEquals("https://www.nhtsa.gov/recalls?nhtsaId=03V512000", RecallDto(campaignNumber = "03V512000").detailUrl())
        // With no campaign number, no link is built.
        assertNull(RecallDto().detailUrl())
    }
}
