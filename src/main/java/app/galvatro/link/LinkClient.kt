package app.galvatro.link

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * A single TCP connection to the server: sends [hello] once connected, then streams
 * queued messages as one JSON object per line, writing a ping when nothing was queued
 * for a while. Connection errors surface as [LinkState.DISCONNECTED] with a message.
 */
class LinkClient(
    private val host: String,
    private val port: Int,
    private val hello: LinkMessage.Hello,
    private val onState: (state: LinkState, err: String?) -> Unit,
) {
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var closed = false

    /**
     * Unbounded, so offer always succeeds. Only droppable messages are capped, in send.
     */
    private val queue = LinkedBlockingDeque<String>()

    @Volatile
    var state: LinkState = LinkState.CONNECTING
        private set

    fun connect() {
        // Daemon thread, so an open link does not keep the process alive.
        thread(isDaemon = true, name = "galvatro-link") {
            try {
                set(LinkState.CONNECTING, null)
                val s = Socket()
                // Published before connecting so close() on another thread can abort a blocking
                // connect.
                socket = s
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                // Covers close() arriving after the connect completed.
                if (closed) {
                    s.close()
                    return@thread
                }
                BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8)).use { out ->
                    out.write(encode(hello))
                    out.write('\n'.code)
                    out.flush()
                    set(LinkState.CONNECTED, null)

                    while (!closed) {
                        // Waits up to 2 s for a message, then sends a ping instead.
                        val msg = queue.poll(IDLE_KEEPALIVE_SEC, TimeUnit.SECONDS)
                            ?: "{\"type\":\"ping\"}"
                        out.write(msg)
                        out.write('\n'.code)
                        // Flushes only once the queue drains, so bursts go out in one write.
                        if (queue.isEmpty()) out.flush()
                    }
                }
            } catch (e: Exception) {
                // After close(), errors are not reported, and no further state is emitted.
                if (!closed) set(LinkState.DISCONNECTED, e.message ?: e.javaClass.simpleName)
                return@thread
            } finally {
                runCatching { socket?.close() }
            }
            set(LinkState.DISCONNECTED, null)
        }
    }

    /** Queue [msg] for the sender thread. Dropped while not connected, or when droppable and the queue has backed up. */
    fun send(msg: LinkMessage, droppable: Boolean = msg is LinkMessage.Frame) {
        if (closed || state != LinkState.CONNECTED) return
        // With a budget of 2, droppable messages are dropped once 3 are waiting.
        if (droppable && queue.size > FRAME_BUDGET) return
        queue.offer(encode(msg))
    }

    fun close() {
        closed = true
        runCatching { socket?.close() }
    }

    private fun set(s: LinkState, err: String?) {
        state = s
        // Runs on the link thread, not the caller's.
        onState(s, err)
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 4000
        private const val IDLE_KEEPALIVE_SEC = 2L
        private const val FRAME_BUDGET = 2
    }
}
