/*
 * Stand-in for the fleet's back-office server (the HTTP API behind com.ut.eld.api.EldAPI) and for the
 * IOSiX DTC upload server (the form post of app.telemetry.DtcProcessor, path eld/dtcs.php).
 * A small working server on loopback (com.sun.net.httpserver): drivers, vehicles and history come
 * from stubs/server/backoffice-data.json; it checks credentials, sessions and every checksum as the
 * app computes it (MD5 hex, see com.ut.eld.api.MD5 / XmlParam), stores what is posted and answers
 * later reads from what it holds. Its stores are public for tests.
 */
package backoffice

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.ut.eld.api.ApiSettings
import org.w3c.dom.Element
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory

class BackOfficeServer(
    dataJson: String = BackOfficeServer::class.java.getResource("/backoffice-data.json")?.readText()
        ?: File("stubs/server/backoffice-data.json").readText(),
) {

    class Driver(val id: String, val userName: String, val password: String, val name: String, val eldAccess: Boolean?)
    class Session(val id: String, val driverId: String, val deviceId: String, val pushToken: String?)
    data class HistoryRecord(val uniqueId: String, val recordTime: String, var driverId: String, val type: String, var comment: String)
    class Paperwork(val driverId: String, val utcNow: String, val utcCreated: String, val bytes: ByteArray)
    private class Data(val drivers: List<Driver>, val vehicles: List<JsonObject>, val history: List<HistoryRecord>)

    private class Refusal(val code: Int, val errorCode: String, override val message: String) : Exception(message)

    private val gson = Gson()
    private val data = gson.fromJson(dataJson, Data::class.java)

    val drivers: List<Driver> = data.drivers
    val vehicles: MutableList<JsonObject> = CopyOnWriteArrayList(data.vehicles)
    val history: MutableList<HistoryRecord> = CopyOnWriteArrayList(data.history)
    /** Open sessions by session id. */
    val sessions: MutableMap<String, Session> = ConcurrentHashMap()
    /** Device id of each driver's last login. */
    val lastDevice: MutableMap<String, String> = ConcurrentHashMap()
    /** Posted items, each an object of the XML element texts, with "driverId" of the session added. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()
    val telematics: MutableList<JsonObject> = CopyOnWriteArrayList()
    val reassignments: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** (driverId, vin) */
    val vins: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    val paperwork: MutableList<Paperwork> = CopyOnWriteArrayList()
    /** (source, diagnostics) of each DTC form post. */
    val dtcPosts: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    /** "METHOD path" of every request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** FMCSA status answers Failed while set. */
    @Volatile var fmcsaFailed = false
    /** The services the FMCSA status lists, one item each. */
    @Volatile var fmcsaServices = listOf("eRODS")
    /** Login answers an empty session id while set. */
    @Volatile var emptySession = false
    /** The paperwork signing key (the app's placeholder key, as PaperworkUploader has it). */
    @Volatile var paperworkKey = "YOUR_PAPERWORK_SIGNING_KEY"
    /** Paths (e.g. "api/events") answered with HTTP 500 while listed. */
    val refused: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(): BackOfficeServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        return this
    }

    /** Starts and points the app's base URL setting at this server. */
    fun startForApp(): BackOfficeServer = start().also {
        ApiSettings.setBaseUrl(url)
        ApiSettings.setDtcUploadUrl(url + "eld/dtcs.php")
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Opens a session for a driver as a login would (for tests of the calls after login). */
    fun openSession(driverId: String, deviceId: String = "test-device"): String =
        UUID.randomUUID().toString().also { sessions[it] = Session(it, driverId, deviceId, null) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        requests += "${exchange.requestMethod} $path"
        val (code, answer) = try {
            if (path in refused) throw Refusal(500, "Error", "Refused by the test")
            200 to route(exchange, path, exchange.requestBody.readBytes())
        } catch (r: Refusal) {
            r.code to status("Error", r.errorCode, r.message)
        } catch (e: Exception) {
            400 to status("Error", "Error", "Bad request: ${e.message}")
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, path: String, body: ByteArray): JsonObject {
        val query = params(exchange.requestURI.rawQuery)
        val text = String(body, Charsets.UTF_8)
        return when ("${exchange.requestMethod} $path") {
            "POST api/login" -> login(xml(checked(text, query, text)))
            "GET api/driver/info" -> driver(session(exchange).driverId).let { d ->
                ok().apply { add("info", gson.toJsonTree(mapOf("driverId" to (d.id.toLongOrNull() ?: 0L), "userName" to d.userName, "name" to d.name))) }
            }
            "GET api/history" -> historyOf(session(exchange).driverId) { true }
            "POST api/history/dates" -> {
                val dates = list(xml(checked(text, query, text)).get("dates")).map { it.asString }
                val driverId = session(exchange).driverId.takeIf { query["mode"] != "unidentified" }.orEmpty()
                historyOf(driverId) { r -> dates.any { r.recordTime.startsWith(it) } }
            }
            "POST api/history/reassign" -> reassign(session(exchange), xml(checked(text, query, query.getValue("timestamp") + text)))
            "POST api/telematics" -> {
                val driverId = session(exchange).driverId
                val items = list(xml(checked(text, query, text)).get("items"))
                items.forEach { telematics += it.asJsonObject.apply { addProperty("driverId", driverId) } }
                ok().apply { addProperty("accepted", items.size) }
            }
            "POST api/vin" -> {
                val vin = xml(checked(text, query, text)).get("vin").asString
                if (!vin.matches(Regex("[A-HJ-NPR-Z0-9]{17}"))) throw Refusal(400, "InvalidVin", "Invalid VIN $vin")
                vins += session(exchange).driverId to vin
                ok()
            }
            "GET api/fmcsa/status" -> ok().apply {
                add("items", gson.toJsonTree(fmcsaServices.map { mapOf("name" to it, "status" to if (fmcsaFailed) "Failed" else "Ok") }))
            }
            "POST api/paperwork" -> paperwork(session(exchange), query, body)
            "GET api/vehicles" -> ok().apply { session(exchange); add("vehicleList2", gson.toJsonTree(vehicles)) }
            "POST api/events" -> {
                val driverId = session(exchange).driverId
                val params = xml(checked(text, query, text))
                if (params.get("utcTimestamp")?.asString != query["utcTimestamp"]) throw Refusal(400, "Error", "Timestamp differs from the body")
                val items = list(params.get("events"))
                items.forEach { events += it.asJsonObject.apply { addProperty("driverId", driverId) } }
                ok().apply { addProperty("accepted", items.size) }
            }
            "POST eld/dtcs.php" -> dtc(params(text))
            else -> throw Refusal(404, "Error", "No such call: ${exchange.requestMethod} $path")
        }
    }

    private fun login(params: JsonObject): JsonObject {
        val userName = params.get("userName")?.asString.orEmpty()
        val deviceId = params.get("deviceId")?.asString.orEmpty()
        val driver = drivers.find { it.userName == userName && it.password == params.get("password")?.asString }
            ?: throw Refusal(401, "WrongCredentials", "Wrong user name or password")
        if (driver.eldAccess == false) throw Refusal(403, "FeatureAccessDenied", "ELD access is not enabled for this account")
        val open = sessions.values.filter { it.driverId == driver.id }
        if (params.get("isForceLogin")?.asString != "true" && open.any { it.deviceId != deviceId }) {
            throw Refusal(409, "ConcurrentLogon", "The driver is logged in on another device")
        }
        open.forEach { sessions.remove(it.id) }
        val previousDevice = lastDevice[driver.id] ?: deviceId
        lastDevice[driver.id] = deviceId
        val sessionId = if (emptySession) "" else UUID.randomUUID().toString().also {
            sessions[it] = Session(it, driver.id, deviceId, params.get("pushToken")?.asString)
        }
        return ok().apply {
            addProperty("id", driver.id)
            addProperty("sessionId", sessionId)
            addProperty("deviceBase64EncodedId", previousDevice)
        }
    }

    private fun reassign(session: Session, params: JsonObject): JsonObject {
        val uniqueId = params.get("uniqueId")?.asString
        val record = history.find { it.uniqueId == uniqueId && it.recordTime == params.get("recordTime")?.asString }
            ?: throw Refusal(404, "Error", "No event $uniqueId at that time")
        record.driverId = params.get("driverId")?.asString.orEmpty()
        record.comment = params.get("comment")?.asString.orEmpty()
        reassignments += params.apply { addProperty("byDriverId", session.driverId) }
        return ok().apply { add("event", gson.toJsonTree(record)) }
    }

    private fun paperwork(session: Session, query: Map<String, String>, body: ByteArray): JsonObject {
        val utcNow = query["utcNow"].orEmpty()
        val utcCreated = query["utcCreated"].orEmpty()
        val expected = md5((paperworkKey + utcNow + utcCreated).toByteArray() + body)
        if (expected != query["signature"]) throw Refusal(403, "WrongSignature", "Wrong signature")
        paperwork += Paperwork(session.driverId, utcNow, utcCreated, body)
        return ok().apply { addProperty("fileId", "${paperwork.size}") }
    }

    /** Parses as DtcProcessor does: field 1 the status (1 = Active), triples from field 3, the third of each CA/FMI/SPN hex. */
    private fun dtc(form: Map<String, String>): JsonObject {
        val source = form["source"] ?: throw Refusal(400, "Error", "source missing")
        val diagnostics = form["diagnostics"] ?: throw Refusal(400, "Error", "diagnostics missing")
        dtcPosts += source to diagnostics
        val fields = diagnostics.split(",")
        val active = fields.getOrNull(1)?.toIntOrNull() == 1
        val codes = fields.drop(3).chunked(3).filter { it.size == 3 }.mapNotNull { triple ->
            val hex = triple[2]
            val first = hex.substring(0, hex.length / 2)
            runCatching {
                "SPN=${hex.substring(hex.length / 2).toInt(16)}, FMI=${first.substring(first.length / 2).toInt(16)}, " +
                    "CA=${first.substring(0, first.length / 2).toInt(16)}"
            }.getOrNull()
        }
        return JsonObject().apply {
            addProperty("source", source)
            addProperty("diagnostics", diagnostics)
            addProperty("status", if (active) "Active" else "NotActive")
            add("codes", gson.toJsonTree(codes))
        }
    }

    private fun historyOf(driverId: String, filter: (HistoryRecord) -> Boolean) = ok().apply {
        add("events", gson.toJsonTree(history.filter { it.driverId == driverId && filter(it) }.sortedBy { it.recordTime }))
    }

    private fun session(exchange: HttpExchange): Session =
        sessions[exchange.requestHeaders.getFirst("X-Session-Id").orEmpty()] ?: throw Refusal(401, "SessionExpired", "Session expired")

    private fun driver(id: String) = drivers.first { it.id == id }

    /** Refuses the request unless its checksum is the MD5 hex of [signed]; gives back the XML. */
    private fun checked(xml: String, query: Map<String, String>, signed: String): String {
        if (query["checksum"] != md5(signed.toByteArray(Charsets.UTF_8))) throw Refusal(400, "ChecksumMismatch", "Wrong checksum")
        return xml
    }

    private fun ok() = status("Success", null, "OK")

    private fun status(code: String, errorCode: String?, message: String) = JsonObject().apply {
        add("status", JsonObject().apply {
            addProperty("statusCode", code)
            errorCode?.let { addProperty("errorCode", it) }
            addProperty("message", message)
        })
    }

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    /** The XML of an XmlParam as JSON: elements with children are objects (or arrays when all are <item>), leaves are text. */
    private fun xml(text: String): JsonObject =
        toJson(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(text.byteInputStream()).documentElement).asJsonObject

    private fun toJson(element: Element): JsonElement {
        val children = (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>()
        return when {
            children.isEmpty() -> JsonPrimitive(element.textContent)
            children.all { it.tagName == "item" } -> JsonArray().apply { children.forEach { add(toJson(it)) } }
            else -> JsonObject().apply { children.forEach { add(it.tagName, toJson(it)) } }
        }
    }

    private fun list(element: JsonElement?): List<JsonElement> = if (element is JsonArray) element.toList() else emptyList()

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
