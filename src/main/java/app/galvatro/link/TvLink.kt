package app.galvatro.link

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.galvatro.ui.I18n
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The app-wide link to the paired TV. The pairing is kept in SharedPreferences; while paired, a
 * [LinkClient] keeps trying to reach the TV. State changes reach the listeners on the main thread.
 */
object TvLink {
    private const val RETRY_MS = 2000L

    private var prefs: SharedPreferences? = null
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val listeners = CopyOnWriteArrayList<(LinkState) -> Unit>()

    @Volatile var pairing: Pairing? = null
        private set
    @Volatile private var client: LinkClient? = null

    val connected: Boolean get() = client?.state == LinkState.CONNECTED

    /** Loads the saved pairing once per app process and connects to it. */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences("tv_link", Context.MODE_PRIVATE)
        if (p === prefs) return
        prefs = p
        pairing = p.getString("pairing", null)?.let(Pairing::parse)
        connect()
    }

    fun pair(p: Pairing) {
        prefs?.edit()?.putString("pairing", p.toUri())?.apply()
        pairing = p
        connect()
    }

    fun forget() {
        prefs?.edit()?.remove("pairing")?.apply()
        pairing = null
        connect()
        notify(LinkState.DISCONNECTED)
    }

    fun send(msg: LinkMessage) {
        client?.send(msg)
    }

    /** Also tells a new listener the current state while paired. */
    fun addListener(l: (LinkState) -> Unit) {
        listeners += l
        val c = client
        if (pairing != null && c != null) main.post { l(c.state) }
    }

    fun removeListener(l: (LinkState) -> Unit) {
        listeners -= l
    }

    /** Drops the current connection and, while paired, opens a new one. */
    @Synchronized
    private fun connect() {
        client?.close()
        val p = pairing ?: run { client = null; return }
        val hello = LinkMessage.Hello(Build.MODEL ?: "Phone", p.token, Protocol.VERSION, I18n.lang)
        lateinit var c: LinkClient
        c = LinkClient(p.host, p.port, hello) { state, _ ->
            if (client !== c) return@LinkClient
            notify(state)
            if (state == LinkState.DISCONNECTED) thread(isDaemon = true, name = "galvatro-retry") {
                Thread.sleep(RETRY_MS)
                synchronized(this) { if (client === c) connect() }
            }
        }
        client = c
        c.connect()
    }

    private fun notify(state: LinkState) {
        main.post { listeners.forEach { it(state) } }
    }
}
