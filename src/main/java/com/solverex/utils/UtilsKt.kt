package com.solverex.utils

fun isVideo(path: String): Boolean {
    val fileExtension = path.split(".").last()
    return FileExtension.videoExtension.indexOf(fileExtension, 0, true) >= 0
}

fun isImage(path: String): Boolean {
    val fileExtension = path.split(".").last()
    return FileExtension.imageExtension.indexOf(fileExtension, 0, true) >= 0
}
