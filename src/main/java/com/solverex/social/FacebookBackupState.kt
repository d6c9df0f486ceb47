/*
 * Holds the current page's photo items, the next page URL and the account id.
 */
package com.solverex.social

data class FacebookBackupState(
    var next: String = "",
    var ids: List<Any>,
    var id: String = "",
)
