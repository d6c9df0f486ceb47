package com.solverex.airtransfer.utils

/**
 * Share the state of the app for connection
 */
object ATHttpSharedInstance {
    /**
     * The state for wifi transferring
     */
    var isStartedWifiTransfer: Boolean = false

    /**
     * Indicate whether the AirTransfer button has been pressed or not
     */
    var isAirTransferBusy: Boolean = false

    /**
     * The name of the current DNS service
     */
    var currentDnsServiceName: String? = null
}
