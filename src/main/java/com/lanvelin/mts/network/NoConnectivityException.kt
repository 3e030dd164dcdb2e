/*
 * IOException whose message is always No Internet Connection.
 */
package com.lanvelin.mts.network

import java.io.IOException

class NoConnectivityException : IOException() {
    override val message: String
        get() = "No Internet Connection"
}
