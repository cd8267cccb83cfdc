package app.galvatro.link

/**
 * Wire protocol between the phone and the TV app: one message per line over a
 * single TCP socket.
 */
object Protocol {
    /** Default TCP port the TV listens on. */
    const val DEFAULT_PORT = 47820

    /** Protocol version. */
    const val VERSION = 2
}
