// Stand-in for the user's Brarerex server: the mobile API that Bridge.post calls, on the JDK's HTTP server on
// localhost. Its port is the system property brarerex.port (8090 unless set; 0 picks a free one).
package com.brarerex.companion

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class ServerStub(port: Int = Integer.getInteger("brarerex.port", 8090)) {
  private val codes = mutableSetOf<String>()
  private val tokens = mutableSetOf<String>()
  private val stored = mutableMapOf<String, JSONObject>()
  private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
  val port get() = server.address.port

  init {
    server.createContext("/api/wearables/mobile/") { exchange ->
      val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
      val body = exchange.requestBody.readBytes().decodeToString()
      val (code, reply) = synchronized(this) { answer(exchange.requestURI.path.substringAfterLast('/'), bearer, body) }
      val bytes = reply.toByteArray()
      exchange.sendResponseHeaders(code, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  // What the web account's "My account" page does: a one-use pairing code.
  @Synchronized fun issueCode() = UUID.randomUUID().toString().also { codes += it }

  @Synchronized fun records() = stored.toMap()

  fun stop() = server.stop(0)

  private fun answer(path: String, bearer: String?, body: String): Pair<Int, String> = when (path) {
    "exchange" ->
      if (codes.remove(bearer)) 200 to JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it }).toString()
      else 401 to "{}"
    "snapshot" ->
      if (bearer !in tokens) 401 to "{}"
      else try {
        val list = JSONObject(body).getJSONArray("records")
        stored += (0 until list.length()).map { list.getJSONObject(it) }.associateBy { it.getString("id") }
        200 to JSONObject().put("imported", list.length()).toString()
      } catch (e: JSONException) {
        400 to "{}"
      }
    else -> 404 to "{}"
  }
}
