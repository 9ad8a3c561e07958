// Stand-in for the Magical Dance studio server (StudioApi's BASE), which cannot be had here: a small
// HTTP server on loopback that answers what StudioApi calls, computing each answer from the request.
// Tests and the README's start run it in-process and point StudioApi at it with the system property
// magicaldance.studio.url. No renderer is rebuilt: /render only acknowledges a complete request.
package com.zenretec.magicaldance.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

class StudioStandIn(private val references: File = File("stubs/references.json")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val (status, body) = when (exchange.requestMethod to exchange.requestURI.path) {
                    "POST" to "/plan" -> 200 to plan(JSONObject(exchange.requestBody.reader().readText()))
                    "POST" to "/render" -> render(JSONObject(exchange.requestBody.reader().readText()))
                    "GET" to "/youtube/search" -> 200 to search(exchange.query("q"))
                    "GET" to "/health" -> 200 to JSONObject().put("status", "ok").put("service", "studio stand-in")
                    else -> 404 to JSONObject().put("error", "not found")
                }
                val bytes = body.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
        server.start()
    }

    /** Phrases of eight beats each at the request's bpm, the last one cut at durationSeconds. */
    private fun plan(request: JSONObject): JSONObject {
        val bpm = request.getInt("bpm")
        val duration = request.getDouble("durationSeconds")
        val count = ceil(duration * bpm / 480).toInt()
        val phrases = count.coerceIn(3, 8)
        val length = if (phrases == count) 480.0 / bpm else duration / phrases
        val movements = listOf("sway", "step-touch", "turn", "arm-wave")
        val beats = JSONArray()
        for (index in 0 until phrases) {
            val end = if (index == phrases - 1) duration else Math.round((index + 1) * length * 1000) / 1000.0
            val start = if (index == 0) 0.0 else beats.getJSONObject(index - 1).getDouble("endSeconds")
            beats.put(JSONObject().put("startSeconds", start).put("endSeconds", end).put("movement", movements[index % movements.size]))
        }
        return JSONObject().put("title", "${request.getString("trackId")} flow: $phrases phrases at $bpm bpm")
            .put("source", "local").put("beats", beats)
    }

    private fun render(request: JSONObject): Pair<Int, JSONObject> {
        val missing = listOf("avatarId", "costumeId", "trackId").filterNot { request.has(it) }
        return if (missing.isEmpty()) 200 to JSONObject().put("status", "received")
        else 400 to JSONObject().put("error", "missing " + missing.joinToString())
    }

    /** Items whose title or channel holds every word of the query. */
    private fun search(query: String): JSONObject {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val all = JSONObject(references.readText()).getJSONArray("references")
        val items = JSONArray()
        for (index in 0 until all.length()) {
            val item = all.getJSONObject(index)
            val text = (item.getString("title") + " " + item.getString("channelTitle")).lowercase()
            if (words.isNotEmpty() && words.all { it in text }) items.put(item)
        }
        return JSONObject().put("items", items)
    }

    private fun HttpExchange.query(name: String): String = requestURI.rawQuery.orEmpty().split("&")
        .map { it.split("=", limit = 2) }.firstOrNull { it[0] == name }?.getOrNull(1)
        ?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()

    override fun close() = server.stop(0)
}
