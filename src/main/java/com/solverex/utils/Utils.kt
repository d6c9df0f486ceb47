/*
 * Classifies a path by the text after its last dot, matched case-insensitively against
 * FileExtension's pipe-separated lists.
 */
package com.solverex.utils

fun isVideo(path: String): Boolean {
    val fileExtension = path.split(".").last()
    return FileExtension.videoExtension.split("|").any { it.equals(fileExtension, true) }
}

fun isImage(path: String): Boolean {
    val fileExtension = path.split(".").last()
    return FileExtension.imageExtension.split("|").any { it.equals(fileExtension, true) }
}
