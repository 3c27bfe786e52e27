/*
 * Parameters gather in one query buffer, and url joins the shared server address, the protocol id
 * and that query.
 */
package com.tormelin.netprotocol.netreader

import java.net.URLEncoder

/**
 * Writes a request url for the app server: the protocol id after the server address, then the
 * appended parameters as the query.
 */
class NetWriter {

    private val query = StringBuilder()

    fun append(key: String, value: Any?) {
        // The first parameter opens the query with '?' and later ones join with '&'. Keys and
        // values are URL-encoded, a null value as empty, so append("costKey", "a b") then
        // append("type", 1) give "?costKey=a+b&type=1".
        query.append(if (query.isEmpty()) '?' else '&')
            .append(URLEncoder.encode(key, "UTF-8")).append('=')
            .append(URLEncoder.encode(value?.toString() ?: "", "UTF-8"))
    }

    /**
     * With no parameters the url has no query at all.
     */
    fun url(protocolId: Int) = "$serverAddress/$protocolId$query"

    companion object {
        /** The system property that names the app server's address. */
        const val SERVER_PROPERTY = "tormelin.server"

        /**
         * The app server's base address: the [SERVER_PROPERTY] system property, else the server
         * replacement's default port on this machine.
         */
        @JvmStatic
        var serverAddress: String = System.getProperty(SERVER_PROPERTY) ?: "http://127.0.0.1:18080"
    }
}
