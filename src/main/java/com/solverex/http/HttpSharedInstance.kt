/*
 * Holds process-wide mutable flags and a response URL shared across the HTTP code.
 */
package com.solverex.http

object HttpSharedInstance {
    var isStartedWifiTransfer: Boolean = false

    var IsStartedRemoteDeviceTransfer: Boolean = false

    var responseUrl: String? = null
}
