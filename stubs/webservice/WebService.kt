package webservice

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.StringReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A small stand-in for the company web service the app talks to through Khttp.
 *
 * Every request is a POST of one JSON command to `<base>/ClientApi/ExecuteJsonCommand`:
 * `{"action": ..., "appKey": ..., "token": ..., "appVersion": ..., "params": ...}`. The answer is always
 * HTTP 200 with `{"success": true, "data": ...}` or `{"success": false, "msg": ...}`.
 *
 * The data file (see data.json) holds `users` (username, passwordHash, company, picture), `companies`
 * (name, users: ID, UID, Label, Name) and `objects` (each with `Type` and `Modified` in Unix seconds, plus
 * the fields the app reads). What the app sends is kept in memory only: [savedObjects] and [logs].
 */
class WebService(dataFile: File, private val requestedPort: Int = 0) {
    private val data: JsonObject = JsonParser.parseString(dataFile.readText(Charsets.UTF_8)).asJsonObject
    private val users: List<JsonObject> = data.getAsJsonArray("users").map { it.asJsonObject }
    private val companies: List<JsonObject> = data.getAsJsonArray("companies").map { it.asJsonObject }
    private val objects: List<JsonObject> = data.getAsJsonArray("objects").map { it.asJsonObject }
    private val tokens = ConcurrentHashMap<String, String>()
    private var nextId: Long = (objects + companies.flatMap { c -> c.getAsJsonArray("users").map { it.asJsonObject } })
        .maxOf { it.long("ID") } + 1
    private var server: HttpServer? = null

    /** The reports received by base.saveObjects, as sent but with the issued IDs/UIDs and `Modified` added. */
    val savedObjects = CopyOnWriteArrayList<JsonObject>()

    /** The error entries received by base.log (`ts`, `type`, `context`, `text`), in arrival order. */
    val logs = CopyOnWriteArrayList<JsonObject>()

    /** The port actually bound (useful after starting on port 0). */
    val port: Int get() = server?.address?.port ?: requestedPort

    fun start() {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        s.createContext("/") { exchange -> handle(exchange) }
        s.start()
        server = s
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val found = exchange.requestURI.path.endsWith("/ClientApi/ExecuteJsonCommand", ignoreCase = true)
            val answer = if (found) execute(body) else fail("no such path: ${exchange.requestURI.path}")
            val bytes = answer.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    /** Runs one command (the request body) and returns the answer. */
    @Synchronized
    fun execute(body: String): JsonObject {
        val request = parse(body) ?: return fail("unparsable request")
        val action = request.str("action")
        val params = request.get("params")
        if (action == "base.login") return login(params)
        val handler: ((JsonObject, JsonElement?) -> JsonObject) = when (action) {
            "base.getUserData" -> ::getUserData
            "base.getusers" -> ::getUsers
            "constructionDiary.getObjectsModifiedSince" -> ::getObjectsModifiedSince
            "base.saveObjects" -> ::saveObjects
            "base.log" -> ::log
            else -> return fail("unknown action: $action")
        }
        val username = tokens[request.str("token")] ?: return fail("invalid token")
        val user = users.first { it.str("username") == username }
        return try {
            handler(user, params)
        } catch (e: Exception) {
            fail("bad params for $action: $e")
        }
    }

    private fun login(params: JsonElement?): JsonObject {
        val p = params?.takeIf { it.isJsonObject }?.asJsonObject ?: return fail("missing params")
        // The app's hash is Base64 with a trailing newline (Android's Base64.DEFAULT): compare trimmed.
        val user = users.firstOrNull {
            it.str("username") == p.str("username") && it.str("passwordHash") == p.str("password").trim()
        } ?: return ok(obj("success" to false, "msg" to "Benutzername oder Passwort falsch"))
        val token = UUID.randomUUID().toString()
        tokens[token] = user.str("username")
        return ok(obj("success" to true, "token" to token))
    }

    private fun getUserData(user: JsonObject, params: JsonElement?): JsonObject =
        ok(obj("success" to true, "Company" to user.str("company"), "Image" to user.str("picture")))

    private fun getUsers(user: JsonObject, params: JsonElement?): JsonObject {
        val company = companies.firstOrNull { it.str("name") == user.str("company") }
        return ok(company?.getAsJsonArray("users")?.deepCopy() ?: JsonArray())
    }

    /** params: `[{"type": T, "since": S}, ...]`; answers the objects of each type with Modified > S, in that order. */
    private fun getObjectsModifiedSince(user: JsonObject, params: JsonElement?): JsonObject {
        val syncTS = System.currentTimeMillis() / 1000
        val result = JsonArray()
        for (query in params!!.asJsonArray.map { it.asJsonObject }) {
            val type = query.str("type")
            val since = query.long("since")
            (objects + savedObjects)
                .filter { it.str("Type") == type && it.long("Modified") > since }
                .forEach { result.add(it.deepCopy()) }
        }
        return ok(result).apply { addProperty("syncTS", syncTS) }
    }

    /** params: `[report, ...]`; every object inside with ID 0 (report, activities, workers, folders, media) gets an ID. */
    private fun saveObjects(user: JsonObject, params: JsonElement?): JsonObject {
        val result = JsonArray()
        for (element in params!!.asJsonArray) {
            val report = element.asJsonObject.deepCopy()
            issueIds(report, result)
            report.addProperty("Modified", System.currentTimeMillis() / 1000)
            savedObjects.removeIf { it.long("ID") == report.long("ID") }
            savedObjects.add(report)
        }
        return ok(obj("success" to true, "result" to result))
    }

    private fun issueIds(element: JsonElement, result: JsonArray) {
        if (element.isJsonArray) element.asJsonArray.forEach { issueIds(it, result) }
        if (!element.isJsonObject) return
        val o = element.asJsonObject
        if (o.has("ID") && o.long("ID") == 0L) {
            o.addProperty("ID", nextId++)
            if (o.str("UID").isBlank()) o.addProperty("UID", UUID.randomUUID().toString())
            result.add(obj("ID" to o.long("ID"), "UID" to o.str("UID"), "RefId" to o.long("RefId")))
        }
        o.entrySet().forEach { (_, value) -> issueIds(value, result) }
    }

    /** params: the error list `[{"ts", "type", "context", "text"}, ...]`. */
    private fun log(user: JsonObject, params: JsonElement?): JsonObject {
        val entries = if (params!!.isJsonArray) params.asJsonArray.toList() else listOf(params)
        entries.forEach { logs.add(it.asJsonObject) }
        return ok(obj("success" to true))
    }

    private fun parse(body: String): JsonObject? = try {
        val reader = JsonReader(StringReader(body)).apply { isLenient = true }
        JsonParser.parseReader(reader).takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: Exception) {
        null
    }

    private fun ok(data: JsonElement) = obj("success" to true, "data" to data)

    private fun fail(msg: String) = obj("success" to false, "msg" to msg)

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        for ((key, value) in pairs) add(key, when (value) {
            null -> JsonNull.INSTANCE
            is JsonElement -> value
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        })
    }

    private fun JsonObject.str(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun JsonObject.long(key: String): Long =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
}

/** Usage: `WebService [port] [dataFile]`; or -Dwebservice.port / WEBSERVICE_PORT; defaults 8089 and stubs/webservice/data.json. */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getProperty("webservice.port") ?: System.getenv("WEBSERVICE_PORT"))
        ?.toInt() ?: 8089
    val dataFile = File(args.getOrNull(1) ?: System.getProperty("webservice.data") ?: "stubs/webservice/data.json")
    val service = WebService(dataFile, port)
    service.start()
    println("Web service on http://127.0.0.1:${service.port}/CubesWebService (data: $dataFile); Ctrl+C stops it")
}
