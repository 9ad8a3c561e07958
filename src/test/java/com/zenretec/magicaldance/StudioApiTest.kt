/*
 * Each test sets the server's one reply, then calls StudioApi.plan, StudioApi.search,
 * planChoreography or searchYouTubeReferences inside runBlocking. It then checks the result, the
 * thrown exception or the state values those calls write. The system property
 * magicaldance.studio.url points StudioApi at the server, so reply sets it and stop clears it.
 */
package com.zenretec.magicaldance

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** StudioApi's rules against a test server that answers every path with one given reply. */
@RunWith(AndroidJUnit4::class)
class StudioApiTest {
    /**
     * Port 0 lets the system pick a free port and backlog 0 takes the default. JUnit builds a new
     * instance for every test, so each test starts its own server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val avatar = Studio.avatars[0]
    private val costume = Studio.costumes[0]
    private val track = Studio.tracks[0]

    private fun reply(status: Int, body: String) {
        // HttpServer.removeContext throws IllegalArgumentException when no context exists for the
        // path, as on the first reply. runCatching lets reply be called again to swap the answer.
        runCatching { server.removeContext("/") }
        // An empty body is sent with length -1, which the JDK server takes as no response body, so
        // reply(503, "") answers with headers only.
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, body.toByteArray().size.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        System.setProperty("magicaldance.studio.url", "http://127.0.0.1:${server.address.port}")
    }

    // The state writes here schedule Compose's apply notifications on the main looper; running them
    // keeps Compose's global snapshot manager from waiting forever in the tests after this one.
    @After fun stop() {
        server.stop(0); System.clearProperty("magicaldance.studio.url")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun beats(vararg segments: Pair<Double, Double>) = JSONObject().put("beats", JSONArray(
        segments.map { (start, end) -> JSONObject().put("startSeconds", start).put("endSeconds", end).put("movement", "sway") }))

    @Test fun planWithAGapAnOverlapOrPastFifteenSecondsIsRefused() {
        // The three plans fail, in order, on a gap from 5 to 6 seconds, on an overlap from 5 to 6
        // seconds, and on a last beat ending at 16. The accepted plan tiles 0 to 15 exactly and
        // carries no title, so the expected title comes from StudioApi.
        listOf(beats(0.0 to 5.0, 6.0 to 10.0, 10.0 to 15.0), beats(0.0 to 6.0, 5.0 to 10.0, 10.0 to 15.0),
            beats(0.0 to 5.0, 5.0 to 10.0, 10.0 to 16.0)).forEach {
            reply(200, it.toString())
            assertThrows(IllegalArgumentException::class.java) { runBlocking { StudioApi.plan(avatar, costume, track) } }
        }
        reply(200, beats(0.0 to 5.0, 5.0 to 10.0, 10.0 to 15.0).toString())
        assertEquals("Your original flow", runBlocking { StudioApi.plan(avatar, costume, track) }.title)
    }

    @Test fun searchKeepsAtMostTenItemsAndSkipsMalformedIds() {
        fun id(index: Int) = "video" + index.toString().padStart(6, '0')
        // Twelve items are sent, with item 3 given an id containing a space. The expected list is
        // indices 0 to 9 minus 3, which is nine ids. So the cap of ten counts the malformed item,
        // and video000010 and video000011 are dropped.
        val items = JSONArray((0 until 12).map { JSONObject().put("videoId", if (it == 3) "bad id" else id(it)) })
        reply(200, JSONObject().put("items", items).toString())
        val found = runBlocking { StudioApi.search("anything") }.map { it.videoId }
        assertEquals((0 until 10).filter { it != 3 }.map(::id), found)
    }

    @Test fun busyAndUnavailableStudiosReachTheScreenAsTheirMessages() {
        val plan = mutableStateOf<DancePlan?>(DancePlan("old", "local", emptyList()))
        val planMessage = mutableStateOf("")
        val planning = mutableStateOf(true)
        reply(503, "")
        runBlocking { planChoreography(avatar, costume, track, plan, planMessage, planning) }
        assertEquals("This connection is not available yet. Your original illustrated flow is still available.", planMessage.value)
        assertNull(plan.value)
        assertFalse(planning.value)
        reply(429, "")
        runBlocking { planChoreography(avatar, costume, track, plan, planMessage, planning) }
        assertEquals("The studio is busy or its preview allowance is used. Please try again later; your original illustrated flow is still available.", planMessage.value)
        val message = mutableStateOf<String?>(null)
        // The server still answers 429 here, yet search is expected to report the not-connected
        // message rather than the busy one.
        runBlocking { searchYouTubeReferences(mutableStateOf("x"), mutableStateOf(emptyList()), message, mutableStateOf(true)) }
        assertEquals("In-app YouTube search is not connected yet. You can open YouTube to find a reference.", message.value)
    }
}
