/*
 * Downloads one image from the URL given at construction and decodes it into a Compose bitmap.
 * fetch validates the URL, opens a single connection with fixed timeouts, reads the body into
 * memory in chunks while enforcing the size cap, and then decodes it. Every failed require or I/O
 * exception ends in null through runCatching.
 */
package com.zenretec.magicaldance

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI

// Fetches a YouTube thumbnail over HTTPS from the known image hosts only, without
// following redirects, and caps the download size. Any failure yields null.
internal class ThumbnailFetcher(private val url: String) {
    suspend fun fetch(): ImageBitmap? = runCatching {
        val uri = URI(url)
        // The host must equal one of the two names exactly, and any URL carrying user info is
        // rejected.
        require(uri.scheme == "https" && uri.host in setOf("i.ytimg.com", "img.youtube.com") && uri.userInfo == null)
        val connection = uri.toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 7_000
            connection.readTimeout = 7_000
            // Because redirects are disabled, a 3xx response fails the HTTP_OK check below instead
            // of leading to another host.
            connection.instanceFollowRedirects = false
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The check runs before writing, so a body of exactly MAX_SIZE passes. For
                    // example, 1,048,000 bytes already buffered plus a 4096-byte read exceeds
                    // 1,048,576 and throws.
                    require(output.size() + read <= MAX_SIZE)
                    output.write(buffer, 0, read)
                }
                val bytes = output.toByteArray()
                // Data that cannot be decoded makes decodeByteArray return null, which fetch then
                // returns.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        } finally {
            // Runs in finally so the connection is released on success, on a failed check and on
            // an I/O error.
            connection.disconnect()
        }
    }.getOrNull()

    private companion object {
        // One mebibyte, which is 1,048,576 bytes.
        const val MAX_SIZE = 1024 * 1024
    }
}
