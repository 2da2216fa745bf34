/*
 * Builds the navigation route strings. Fixed destinations are plain constants. The verdict route
 * carries a VerdictLevel by its enum name. The recalls route carries a VIN and its decoded fields
 * as query parameters.
 */
package com.calsafen.carverdict.ui

import android.net.Uri

import com.calsafen.carverdict.data.api.DecodedVin
import com.calsafen.carverdict.ui.verdict.VerdictLevel

/** Navigation route names + typed-argument helpers. */
internal object Routes {
    const val Onboarding = "onboarding"
    const val Home = "home"
    const val Walkaround = "walkaround"
    const val Connect = "connect"
    const val Vin = "vin"

    const val VerdictPattern = "verdict/{level}"
    /**
     * Uses the enum constant's name, filling the {level} placeholder in VerdictPattern.
     */
    fun verdict(level: VerdictLevel) = "verdict/${level.name}"

    /** Recall history: there's no DecodedVin object to pass, so pass VIN + decoded fields. */
    const val RecallsPattern =
        "recalls?vin={vin}&year={year}&make={make}&model={model}&trim={trim}&body={body}&engine={engine}&manufacturer={manufacturer}"

    /**
     * Null becomes an empty value, and Uri.encode escapes characters such as &, = and spaces so a
     * field cannot split the query string.
     */
    private fun recallsEsc(s: String?) = Uri.encode(s.orEmpty())

    /**
     * A missing year is sent as 0. Query keys here must stay in step with the placeholders in
     * RecallsPattern.
     */
    fun recalls(decoded: DecodedVin): String =
        "recalls?" +
            "vin=${recallsEsc(decoded.vin)}" +
            "&year=${decoded.year ?: 0}" +
            "&make=${recallsEsc(decoded.make)}" +
            "&model=${recallsEsc(decoded.model)}" +
            "&trim=${recallsEsc(decoded.trim)}" +
            "&body=${recallsEsc(decoded.bodyClass)}" +
            "&engine=${recallsEsc(decoded.engine)}" +
            "&manufacturer=${recallsEsc(decoded.manufacturer)}"
}
