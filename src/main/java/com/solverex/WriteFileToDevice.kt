/*
 * Writes text to a path, replacing any previous content, then logs.
 */
package com.solverex

import android.util.Log
import java.io.File

suspend fun writeFileToDevice(filepath: String, content: String) {
  File(filepath).writeText(content)
  Log.d(CONSTANTS.TAG, "Write file background")
}
