/*
 * Holds one asset's fields as a serializable record, with every field nullable and defaulting to
 * null.
 */
package com.solverex.http.ed.core

import kotlinx.serialization.Serializable

/**
 * With these defaults, kotlinx.serialization accepts input that omits any field and leaves it
 * null.
 */
@Serializable
data class EDAsset(
    val id: String? = null,
    val tmp_path: String? = null,
    val hash: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val t_size: Long? = null,
    val mimetype: String? = null,
    val ctime: Long? = null,
    val mtime: Long? = null,
    val metadata: String? = null,
    val path: String? = null
)
