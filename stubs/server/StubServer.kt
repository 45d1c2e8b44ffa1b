/*
 * Stand-in for the SDK's backend server, for the tests and the example: a JDK HttpServer on 127.0.0.1 at a
 * free port. It keeps the registered user ids of each app and answers geofence fetches from stubs/geofences.json.
 */
package stubs.server

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class StubServer {

    private val users = ConcurrentHashMap<String, MutableSet<String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        handle("/v1/user/register") { appId, request ->
            val userId = request.getString("data")
            (if (userId.isBlank()) 400 else 200.also { usersOf(appId).add(userId) }) to JSONObject()
        }
        handle("/v1/user/unregister") { appId, request ->
            (if (usersOf(appId).remove(request.getString("data"))) 200 else 400) to JSONObject()
        }
        handle("/v1/geofences") { appId, _ ->
            val fences = JSONObject(File("stubs/geofences.json").readText()).optJSONArray(appId) ?: JSONArray()
            200 to JSONObject().put("fences", fences)
        }
        server.start()
    }

    /**
     * The user ids registered for [appId].
     */
    fun usersOf(appId: String): MutableSet<String> = users.getOrPut(appId) { ConcurrentHashMap.newKeySet() }

    fun stop() = server.stop(0)

    /**
     * Answers [path] with the code and body that [answer] gives for the request's app id and body.
     */
    private fun handle(path: String, answer: (String, JSONObject) -> Pair<Int, JSONObject>) {
        server.createContext(path) { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val (responseCode, response) = answer(request.getString("appId"), request)
            val bytes = response.toString().toByteArray()
            exchange.sendResponseHeaders(responseCode, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
