package app.galvatro.link

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Everything needed to reach a specific TV, carried as a `galvatro://pair` link.
 */
data class Pairing(
    val host: String,
    val port: Int,
    val token: String,
    val name: String,
) {
    fun toUri(): String =
        "galvatro://pair?h=$host&p=$port&t=$token&n=" +
            URLEncoder.encode(name, "UTF-8")

    companion object {
        /** Parse a pairing link; null when the text is not one of ours. */
        fun parse(text: String): Pairing? = try {
            val uri = URI(text.trim())
            if (uri.scheme != "galvatro" || uri.host != "pair") {
                null
            } else {
                // A link without a query has a null rawQuery, and the exception yields null.
                // Repeated keys keep their last value.
                val q = uri.rawQuery.split('&').associate {
                    val k = it.substringBefore('=')
                    // A part without '=' maps its key to an empty value.
                    val v = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                    k to v
                }
                val h = q["h"]
                val t = q["t"]
                if (h.isNullOrBlank() || t.isNullOrBlank()) {
                    null
                } else {
                    // A missing or non-numeric port falls back to DEFAULT_PORT, and a blank name
                    // becomes "TV".
                    Pairing(h, q["p"]?.toIntOrNull() ?: Protocol.DEFAULT_PORT, t, q["n"].orEmpty().ifBlank { "TV" })
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
