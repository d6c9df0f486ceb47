/*
 * Integer codes for the create, update and delete actions, numbered 0 to 2.
 */
package com.solverex.http.ed.core

object EDActionName {
    const val ACTION_CREATE: Int = 0
    const val ACTION_UPDATE: Int = 1
    const val ACTION_DELETE: Int = 2
}
