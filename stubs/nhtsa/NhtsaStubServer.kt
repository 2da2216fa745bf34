/*
 * Stand-in for NHTSA's two web services, which this machine cannot reach: the vPIC VIN decoder
 * (GET <vpic base>vehicles/decodevin/{vin}?format=json) and the recalls lookup
 * (GET <recalls base>recalls/recallsByVehicle?make=&model=&modelYear=). A small HTTP server on a
 * loopback port, answering only those two calls in the services' JSON shape, from the data files
 * beside it (vehicles.tsv, recalls.tsv). start() points NhtsaClient's settings at it.
 */
package nhtsa

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object NhtsaStubServer {
    /** The settings that NhtsaClient reads its base URLs from. */
    const val VPIC_PROPERTY = "carverdict.nhtsa.vpic"
    const val RECALLS_PROPERTY = "carverdict.nhtsa.recalls"

    private var server: HttpServer? = null
    private var port = 0

    private val vehicles: List<List<String>> = table("vehicles.tsv")
    private val recalls: List<List<String>> = table("recalls.tsv")

    /**
     * Starts the server (again on the same port after [stop]) and points the settings at it.
     * Returns the port.
     */
    @Synchronized
    fun start(): Int {
        server?.let { return port }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/api/vehicles/decodevin/") { ex ->
            respond(ex, decodeVin(URLDecoder.decode(ex.requestURI.path.substringAfterLast('/'), "UTF-8")))
        }
        s.createContext("/recalls/recallsByVehicle") { ex ->
            val q = query(ex)
            respond(ex, recallsByVehicle(q["make"].orEmpty(), q["model"].orEmpty(), q["modelYear"].orEmpty()))
        }
        s.start()
        server = s
        port = s.address.port
        // The base URLs use plain HTTP on the loopback address, where the real NHTSA services are
        // served over HTTPS.
        System.setProperty(VPIC_PROPERTY, "http://${s.address.hostString}:$port/api/")
        System.setProperty(RECALLS_PROPERTY, "http://${s.address.hostString}:$port/")
        return port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- vPIC decodevin ----

    private val TRANSLITERATION: Map<Char, Int> = "ABCDEFGHJKLMNPRSTUVWXYZ".toList().zip(
        listOf(1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 7, 9, 2, 3, 4, 5, 6, 7, 8, 9),
    ).toMap()
    private val WEIGHTS = listOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)
    private const val YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789"

    /** The check digit that position 9 must hold: weighted sum mod 11, 10 written as X. */
    fun checkDigit(vin: String): Char {
        val sum = vin.mapIndexed { i, c -> (c.digitToIntOrNull() ?: TRANSLITERATION.getValue(c)) * WEIGHTS[i] }.sum()
        return if (sum % 11 == 10) 'X' else '0' + sum % 11
    }

    /** Model year from position 10; a letter in position 7 moves it to the 2010-2039 cycle. */
    private fun modelYear(vin: String): Int? {
        val code = YEAR_CODES.indexOf(vin[9]).takeIf { it >= 0 } ?: return null
        return 1980 + code + if (vin[6].isLetter()) 30 else 0
    }

    private fun decodeVin(raw: String): String {
        val vin = raw.trim().uppercase()
        val errors = mutableListOf<Pair<String, String>>()
        val values = linkedMapOf<String, String?>()
        val validChars = vin.all { it.isDigit() || it in TRANSLITERATION }
        if (vin.length != 17) errors += "6" to "Incomplete VIN: a VIN has 17 characters, this one has ${vin.length}."
        if (!validChars) errors += "400" to "Invalid characters: a VIN holds digits and letters except I, O and Q."
        if (vin.length == 17 && validChars) {
            if (checkDigit(vin) != vin[8]) {
                errors += "1" to "Check digit (position 9) is ${vin[8]}, the other characters give ${checkDigit(vin)}."
            }
            values["Model Year"] = modelYear(vin)?.toString()
            if (values["Model Year"] == null) errors += "11" to "Position 10 (${vin[9]}) is not a model year code."
            // Makes and models come only from vehicles.tsv, so any WMI or descriptor not listed
            // there draws error 7 or 8 here, while the real vPIC decodes from NHTSA's full
            // registry.
            val maker = vehicles.firstOrNull { it[0] == vin.substring(0, 3) }
            val vehicle = vehicles.firstOrNull { it[0] == vin.substring(0, 3) && it[1] == vin.substring(3, 8) }
            if (maker == null) {
                errors += "7" to "Manufacturer unknown: no maker is registered for WMI ${vin.substring(0, 3)}."
            } else {
                values["Make"] = maker[2]
                values["Manufacturer Name"] = maker[3]
                if (vehicle == null) {
                    errors += "8" to "No vehicle is known for descriptor ${vin.substring(3, 8)} of ${maker[2]}."
                }
            }
            if (vehicle != null) {
                values["Model"] = vehicle[4]
                values["Trim"] = vehicle[5]
                values["Body Class"] = vehicle[6]
                values["Displacement (L)"] = vehicle[7]
                values["Engine Configuration"] = vehicle[8]
                values["Fuel Type - Primary"] = vehicle[9]
            }
        }
        values["Error Code"] = errors.joinToString(",") { it.first }.ifEmpty { "0" }
        values["Error Text"] = errors.joinToString("; ") { it.second }
            .ifEmpty { "0 - VIN decoded clean. Check Digit (9th position) is correct" }
        val rows = VARIABLES.mapIndexed { i, name ->
            val value = values[name]?.ifBlank { null }
            """{"Value":${json(value ?: if (name in values) "Not Applicable" else null)},"ValueId":"","Variable":${json(name)},"VariableId":${i + 1}}"""
        }
        return """{"Count":${rows.size},"Message":"Results returned successfully","Results":[${rows.joinToString(",")}]}"""
    }

    /**
     * Only these eleven variables are answered, whereas the real vPIC decodevin returns well over
     * a hundred variables for each VIN.
     */
    private val VARIABLES = listOf(
        "Error Code", "Error Text", "Make", "Manufacturer Name", "Model", "Model Year", "Trim",
        "Body Class", "Displacement (L)", "Engine Configuration", "Fuel Type - Primary",
    )

    // ---- recallsByVehicle ----

    private fun recallsByVehicle(make: String, model: String, year: String): String {
        // Recalls come only from recalls.tsv, matched on make and model ignoring case and on the
        // exact year string, whereas the real service answers from NHTSA's whole recall database.
        val rows = recalls.filter {
            it[0].equals(make, ignoreCase = true) && it[1].equals(model, ignoreCase = true) && it[2] == year
        }.map {
            """{"Manufacturer":${json(it[12])},"NHTSACampaignNumber":${json(it[3])},"parkIt":${it[4]},""" +
                """"parkOutSide":${it[5]},"Component":${json(it[6])},"Summary":${json(it[7])},""" +
                """"Consequence":${json(it[8])},"Remedy":${json(it[9])},"Notes":${json(it[10])},""" +
                """"ReportReceivedDate":${json(it[11])}}"""
        }
        return """{"Count":${rows.size},"Message":"Results returned successfully","results":[${rows.joinToString(",")}]}"""
    }

    // ---- helpers ----

    private fun table(name: String): List<List<String>> =
        NhtsaStubServer::class.java.getResourceAsStream(name)!!.bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split('\t') }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun json(s: String?): String = if (s == null) "null" else buildString {
        append('"')
        for (c in s) when (c) {
            '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n")
            else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }

    private fun respond(ex: HttpExchange, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
