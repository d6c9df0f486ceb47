/*
 * Serializable wrapper around a list of EDAcc, which decodes as empty when the field is missing.
 */
package com.solverex.http.ed.core

import kotlinx.serialization.Serializable

@Serializable
data class EDData(
    val acc: List<EDAcc> = emptyList(),
)
