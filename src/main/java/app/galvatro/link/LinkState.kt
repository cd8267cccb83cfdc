/*
 * Names the three states a link connection can be in, carrying no data.
 */
package app.galvatro.link

enum class LinkState { CONNECTING, CONNECTED, DISCONNECTED }
