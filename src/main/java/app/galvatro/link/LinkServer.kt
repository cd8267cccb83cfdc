package app.galvatro.link

import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * TV-side listener. Accepts one connection at a time (a new one replaces the
 * previous) and hands each received line to [onMessage].
 */
class LinkServer(
    private val token: String,
    private val preferredPort: Int = Protocol.DEFAULT_PORT,
    private val onClient: (Boolean, String?) -> Unit,
    private val onMessage: (LinkMessage) -> Unit,
) {
    @Volatile private var closed = false
    @Volatile private var current: Socket? = null
    /** The connection that last got onClient(true), until its disconnect is reported. */
    private var reported: Socket? = null
    private var server: ServerSocket? = null

    /** Bind, start accepting, and return the bound port. */
    fun start(): Int {
        val s = try {
            ServerSocket(preferredPort)
        } catch (e: Exception) {
            ServerSocket(0) // preferred port busy: take any free one
        }
        server = s

        thread(isDaemon = true, name = "galvatro-accept") {
            while (!closed) {
                val client = try {
                    s.accept()
                } catch (e: Exception) {
                    // Closing the server socket in stop() lands here and ends the loop.
                    break
                }
                // Closing the previous socket makes its serve thread's blocked read fail, so only
                // the newest client stays connected.
                current?.runCatching { close() }
                current = client
                thread(isDaemon = true, name = "galvatro-client") { serve(client) }
            }
        }
        return s.localPort
    }

    private fun serve(s: Socket) {
        var accepted = false
        try {
            s.tcpNoDelay = true
            // A client silent for eight seconds, before or after its Hello, is dropped.
            s.soTimeout = 8000
            s.getInputStream().bufferedReader().use { reader ->
                // Nothing is trusted until a Hello with the right token arrives.
                val hello = reader.readLine()?.let(::decodeLinkMessage) as? LinkMessage.Hello
                if (hello == null || hello.token != token) return
                accepted = true

                synchronized(this) {
                    reported = s
                    onClient(true, s.inetAddress?.hostAddress)
                }
                onMessage(hello)
                while (!closed) {
                    val line = reader.readLine() ?: break
                    decodeLinkMessage(line)?.let(onMessage)
                }
            }
        } catch (_: Exception) {
            // Read timeout or a broken connection; cleanup happens below.
        } finally {
            s.runCatching { close() }
            // Only the still-current connection clears the slot.
            if (current === s) current = null
            // Disconnect is reported for the socket that last got onClient(true), also when a
            // successor without a valid Hello replaced it; a replaced one cannot undo its accepted
            // successor's state.
            synchronized(this) {
                if (accepted && reported === s) {
                    reported = null
                    onClient(false, null)
                }
            }
        }
    }

    fun stop() {
        closed = true
        current?.runCatching { close() }
        server?.runCatching { close() }
    }
}
