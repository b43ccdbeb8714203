/*
 * Stand-in for the site's API server (not to be had here): serves the five paths of the app's
 * ApiInterface on localhost, with its users and sites from users.json beside this file. Login
 * issues a token that the other calls must carry; what they send is stored and printed.
 */
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID

class ApiServer(private val dataFile: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private lateinit var sites: List<JsonObject>
    lateinit var users: List<JsonObject>
        private set
    private val tokens = HashMap<String, JsonObject>()
    /** Contacts received by users/beaconUser, each with the keys of the app's ContactRequest.Contact. */
    val contacts = ArrayList<Map<String, String>>()
    /** Snoozes received by users/userSnooze. */
    val snoozes = ArrayList<JsonObject>()
    /** The Authorization header of every request, in order. */
    val authorizations = ArrayList<String?>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        reset()
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, null)
            }
        }
    }

    fun start(): ApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Reloads users and sites from the data file and forgets tokens and what was received. */
    @Synchronized
    fun reset() {
        val data = JsonParser().parse(dataFile.readText()).asJsonObject
        sites = data.getAsJsonArray("sites").map { it.asJsonObject }
        users = data.getAsJsonArray("users").map { it.asJsonObject }
        tokens.clear()
        contacts.clear()
        snoozes.clear()
        authorizations.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        authorizations.add(exchange.requestHeaders.getFirst("Authorization"))
        if (method == "POST" && path == "/users/login") return login(exchange, body)
        val caller = exchange.requestHeaders.getFirst("Authorization")
            ?.removePrefix("Bearer ")?.let { tokens[it] }
        if (caller == null) {
            log("$method $path: no valid token, 401")
            return reply(exchange, 401, null)
        }
        when {
            method == "PUT" && path == "/users/update" -> update(exchange, body)
            method == "POST" && path == "/users/beaconUser" -> beaconUser(exchange, caller, body)
            method == "POST" && path == "/users/userSnooze" -> userSnooze(exchange, caller, body)
            method == "GET" && path.startsWith("/getAllDevice/") -> allDevices(exchange, caller)
            else -> reply(exchange, 404, null)
        }
    }

    private fun login(exchange: HttpExchange, body: ByteArray) {
        val id = json(body)?.get("id")?.asString
        val user = users.firstOrNull { it["id"].asString == id }
        if (user == null) {
            log("login $id: unknown ID, 400")
            return reply(exchange, 400, null)
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        val now = Instant.now().toString()
        val reply = JsonObject()
        reply.add("user", JsonObject().apply {
            addProperty("id", user["id"].asString)
            addProperty("internal_id", user["internal_id"].asString)
            addProperty("majorBit", user["majorBit"].asInt)
            addProperty("minorBit", user["minorBit"].asInt)
            addProperty("createdAt", now)
            addProperty("updatedAt", now)
            addProperty("auth_token", token)
        })
        reply.add("site", siteOf(user))
        log("login $id: token issued")
        reply(exchange, 200, reply)
    }

    private fun update(exchange: HttpExchange, body: ByteArray) {
        val sent = json(body)?.getAsJsonObject("user") ?: JsonObject()
        val id = sent["id"]?.asString
        val user = users.firstOrNull { it["internal_id"].asString == id || it["id"].asString == id }
        if (user == null || sent["device_mac"] == null) {
            log("update $id: no such user, 404")
            return reply(exchange, 404, null)
        }
        user.addProperty("deviceId", sent["device_mac"].asString)
        log("update ${user["id"].asString}: device MAC ${sent["device_mac"].asString}")
        reply(exchange, 200, null)
    }

    private fun beaconUser(exchange: HttpExchange, caller: JsonObject, body: ByteArray) {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val received = if (type.startsWith("multipart/form-data")) {
            csvRows(multipartFile(body, type.substringAfter("boundary=").trim('"'), "dataFile"))
        } else {
            json(body)?.getAsJsonArray("contact")?.map { row ->
                row.asJsonObject.entrySet().associate { it.key to it.value.asString }
            }
        }
        if (received == null) {
            log("beaconUser from ${caller["id"].asString}: no contacts in the request, 400")
            return reply(exchange, 400, null)
        }
        contacts.addAll(received)
        log("beaconUser from ${caller["id"].asString}: stored ${received.size} contacts $received")
        reply(exchange, 200, null)
    }

    private fun userSnooze(exchange: HttpExchange, caller: JsonObject, body: ByteArray) {
        val received = json(body)?.getAsJsonArray("snooze")
            ?: return reply(exchange, 400, null)
        received.forEach { snoozes.add(it.asJsonObject) }
        log("userSnooze from ${caller["id"].asString}: stored ${received.size()} snoozes $received")
        reply(exchange, 200, null)
    }

    private fun allDevices(exchange: HttpExchange, caller: JsonObject) {
        val site = siteOf(caller)
        val list = JsonArray()
        users.filter { it["site"].asInt == caller["site"].asInt }.forEach { user ->
            list.add(JsonObject().apply {
                addProperty("id", user["internal_id"].asInt)
                addProperty("name", user["name"].asString)
                addProperty("email", user["email"].asString)
                addProperty("deviceId", user["deviceId"]?.asString)
                addProperty("majorBit", user["majorBit"].asInt)
                addProperty("minorBit", user["minorBit"].asInt)
                addProperty("uuid", site["uuid"].asString)
            })
        }
        log("getAllDevice for ${caller["id"].asString}: ${list.size()} users of ${site["site_name"].asString}")
        reply(exchange, 200, list)
    }

    private fun siteOf(user: JsonObject): JsonObject = sites.first { it["id"].asInt == user["site"].asInt }

    private fun json(body: ByteArray): JsonObject? =
        runCatching { JsonParser().parse(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull()

    // The content of the named part of a multipart/form-data body
    private fun multipartFile(body: ByteArray, boundary: String, name: String): String? {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").firstOrNull { part ->
            part.substringBefore("\r\n\r\n").contains("name=\"$name\"")
        }?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
            ?.toString(Charsets.UTF_8)
    }

    // Rows of a CSV text with a header line, as header-to-value maps
    private fun csvRows(csv: String?): List<Map<String, String>>? {
        val lines = csv?.lines()?.filter { it.isNotBlank() } ?: return null
        if (lines.isEmpty()) return null
        val header = lines.first().split(",")
        return lines.drop(1).map { line -> header.zip(line.split(",")).toMap() }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any?) {
        val bytes = body?.let { Gson().toJson(it).toByteArray() }
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun log(line: String) = println("[api-server] $line")

    companion object {
        /** mvn test-compile exec:java@api-server [-Dport=8080] */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = (System.getProperty("port") ?: "8080").toInt()
            val server = ApiServer(File(args.firstOrNull() ?: "stubs/server/users.json"), port).start()
            println("[api-server] listening on ${server.url} (start the app with -Dfenlara.api.url=${server.url})")
        }
    }
}
