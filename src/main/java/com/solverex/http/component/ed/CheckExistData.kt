/*
 * Serializable JSON payload carrying the integer existence result that the check endpoint sends.
 */
package com.solverex.http.component.ed

import kotlinx.serialization.Serializable

@Serializable
data class CheckExistData(
    val isExist: Int
)
