/*
 * Serializable record where id and name are required, while metadata and docs default to null and
 * empty when missing.
 */
package com.solverex.http.ed.core

import kotlinx.serialization.Serializable

@Serializable
data class EDDep(
    val id: String,
    val name: String,
    val metadata: String? = null,
    val docs: List<EDDoc> = emptyList()
)
