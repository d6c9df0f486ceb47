/*
 * Serializable record of an id and type, with optional metadata and assets.
 */
package com.solverex.http.ed.core

import kotlinx.serialization.Serializable

@Serializable
data class EDDoc(
    val id: String,
    val type: String,
    val metadata: String? = null,
    val assets:List<EDAsset> = emptyList()
)
