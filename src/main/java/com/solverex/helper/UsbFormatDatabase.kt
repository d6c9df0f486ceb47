/*
 * Serializable wrapper holding a string-to-string map of rows.
 */
package com.solverex.helper

import kotlinx.serialization.Serializable

@Serializable
data class UsbFormatDatabase(
    val rows: Map<String, String>,
)
