/*
 * The parameters go into a NetWriter url, and an HttpRequests builder sends it through HttpHelper.
 * Both outcomes end in a single loadComplete call.
 */
package com.tormelin.returnpush

import com.tormelin.HttpRequests
import com.tormelin.extend.HttpHelper
import com.tormelin.extend.PullCallback
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.netprotocol.netreader.NetWriter

object BundleDataHelper {

    interface IDataResponse {
        fun loadComplete(response3721: ProtocolData.Response_3721?, type: Int)
    }

    /**
     * Asks the server for the offer held for costKey (protocol 3721). The answer, or null when the
     * request fails, comes back on the main thread with the type it was asked for.
     */
    fun loadData(costKey: String?, type: Int, from: Int, dataResponse: IDataResponse) {
        val writer = NetWriter().apply {
            // A null costKey is sent as an empty value.
            append("costKey", costKey)
            append("type", type)
            append("from", from)
        }
        HttpRequests.builder<ProtocolData.Response_3721>(HttpHelper.instance).apply {
            // The response class tells the request what to parse the answer into.
            responseType = ProtocolData.Response_3721::class.java
            protocolId = 3721
            url = writer.url(3721)
            enabled = true
            callback = object : PullCallback<ProtocolData.Response_3721?>() {
                override fun onPulled(response: ProtocolData.Response_3721?) {
                    // type is echoed back so a caller with several loads can tell the answers
                    // apart.
                    dataResponse.loadComplete(response, type)
                }

                override fun onError(errCode: Int, msg: Throwable?) {
                    // Failures are folded into null with errCode and cause dropped, so the caller
                    // cannot tell an HTTP error from a network one.
                    dataResponse.loadComplete(null, type)
                }
            }
        }.execute()
    }
}
