/*
 * Talks to a remote studio service over HTTP and turns its JSON replies into app values. Each
 * public suspend function moves to the IO dispatcher, builds an optional JSON body and calls
 * request. request sends POST when a body is given and GET otherwise, turns every non-200 status
 * into an IllegalStateException with user-facing text, and parses a size-capped reply. plan checks
 * the returned beats and builds a gap-free DancePlan, search keeps well-formed video results, and
 * render ignores the reply and returns a fixed message.
 */
package com.zenretec.magicaldance

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object StudioApi {
    private const val BASE = "https://apps.studio.example/magical-dance/api"
    /**
     * Allowed movement names for a returned beat; any other name makes plan's require throw.
     */
    private val movements = setOf("sway", "step-touch", "turn", "arm-wave")

    suspend fun plan(avatar: Avatar, costume: Costume, track: DemoTrack): DancePlan = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("avatarId", avatar.id)
            .put("costumeId", costume.id)
            .put("trackId", track.id)
            .put("mood", "subtle")
            .put("bpm", track.bpm)
            .put("durationSeconds", Studio.DURATION_SECONDS)
        val payload = request("/plan", body)
        val rawBeats = payload.optJSONArray("beats") ?: throw IllegalStateException("No choreography returned")
        val beats = ArrayList<DanceSegment>()
        for (index in 0 until rawBeats.length()) {
            val item = rawBeats.getJSONObject(index)
            val start = item.getDouble("startSeconds").toFloat()
            val end = item.getDouble("endSeconds").toFloat()
            val movement = item.getString("movement")
            // Each beat must sit inside 0..DURATION_SECONDS and have positive length, so start 2.0
            // with end 2.0 fails; one bad beat rejects the whole plan with
            // IllegalArgumentException.
            require(start >= 0f && end > start && end <= Studio.DURATION_SECONDS && movement in movements)
            beats.add(DanceSegment(start, end, movement))
        }
        // The segments must cover exactly 0..15 seconds without gaps.
        require(beats.size in 3..8)
        // Float comparison is exact, so a last end even slightly short of the duration is
        // rejected.
        require(beats.first().startSeconds == 0f && beats.last().endSeconds == Studio.DURATION_SECONDS.toFloat())
        // Neighbours must touch exactly: 0–4 then 4–9 passes, while 0–4 then 4.5–9 (gap) or 0–4
        // then 3–9 (overlap) fails.
        beats.zipWithNext().forEach { (left, right) -> require(left.endSeconds == right.startSeconds) }
        // A missing title or source falls back to the given default text.
        DancePlan(payload.optString("title", "Your original flow"), payload.optString("source", "local"), beats)
    }

    suspend fun health(): JSONObject = withContext(Dispatchers.IO) { request("/health") }

    suspend fun render(avatar: Avatar, costume: Costume, track: DemoTrack): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("avatarId", avatar.id)
            .put("costumeId", costume.id)
            .put("trackId", track.id)
            .put("durationSeconds", Studio.DURATION_SECONDS)
            .put("choreography", "original")
        // The reply is discarded; only the status check inside request matters, so a non-200 still
        // throws.
        request("/render", body)
        "Your request was received. Realistic rendering is not yet available in this beta."
    }

    suspend fun search(query: String): List<YouTubeReference> = withContext(Dispatchers.IO) {
        // The query is cut to 80 characters before form-style encoding, where a space becomes a
        // plus sign.
        val encoded = URLEncoder.encode(query.take(80), "UTF-8")
        val payload = request("/youtube/search?q=$encoded")
        val items = payload.optJSONArray("items") ?: return@withContext emptyList()
        buildList {
            // Only the first 10 items are looked at, and entries whose videoId is not 11 letters,
            // digits, underscores or hyphens are skipped, so fewer than 10 may come back.
            for (index in 0 until minOf(items.length(), 10)) {
                val item = items.getJSONObject(index)
                val id = item.optString("videoId").takeIf { it.matches(Regex("[A-Za-z0-9_-]{11}")) } ?: continue
                add(YouTubeReference(id, item.optString("title"), item.optString("channelTitle"), item.optString("thumbnailUrl")))
            }
        }
    }

    private fun request(path: String, body: JSONObject? = null): JSONObject {
        // BASE is the default; the system property magicaldance.studio.url points at another studio.
        val connection = (URI(System.getProperty("magicaldance.studio.url", BASE) + path).toURL().openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 45_000
            // A 3xx status is not followed and lands in the else branch below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes as UTF-8, which matches the JSON content type.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Only 200 passes; other 2xx codes such as 201 also throw.
            when (connection.responseCode) {
                200 -> Unit
                503 -> throw IllegalStateException("This connection is not available yet. Your original illustrated flow is still available.")
                429 -> throw IllegalStateException("The studio is busy or its preview allowance is used. Please try again later; your original illustrated flow is still available.")
                else -> throw IllegalStateException("Could not reach the studio. Your original illustrated flow is still available.")
            }
            val text = connection.inputStream.bufferedReader().use { reader ->
                val builder = StringBuilder()
                val buffer = CharArray(4096)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // The check runs before appending, capping the reply at 65,536 chars: 63,000
                    // already held plus a 4,096-char read throws.
                    if (builder.length + read > 64 * 1024) throw IllegalStateException("Studio response was too large")
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            }
            // A body that is not a JSON object makes JSONObject throw JSONException.
            return JSONObject(text)
        } finally {
            // Runs on success and on every thrown path, including the status and size errors.
            connection.disconnect()
        }
    }
}
