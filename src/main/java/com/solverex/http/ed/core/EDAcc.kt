/*
 * Serializable record pairing a user_id with its EDDep list; a missing deps field decodes as
 * empty.
 */
package com.solverex.http.ed.core

import kotlinx.serialization.Serializable

@Serializable
data class EDAcc(
    val user_id: String,
    val deps: List<EDDep> = emptyList()
)
