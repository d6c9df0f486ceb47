package com.solverex.mili.utils

import android.content.Context
import java.io.File

/**
 * Creates <cacheDir>/<folderName> when missing and returns its path.
 */
fun prepareCacheFolder(context: Context, folderName: String): String {
    val cacheFolder = context.cacheDir.absolutePath + "/" + folderName
    val f = File(cacheFolder)
    if (!f.exists()) {
        f.mkdirs()
    }
    return cacheFolder
}
