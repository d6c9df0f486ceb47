package com.solverex

import com.solverex.jobs.BackgroundJob
import com.solverex.utils.ISCopy

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

// Reads the stream line by line; on a read error returns what was read so far.
fun InputStream?.asString(): String {
  // A null stream yields an empty string.
  if (this === null) return ""
  val br = BufferedReader(InputStreamReader(this))
  var str = ""
  return try {
    // Every line gets a trailing newline, so "a\nb" becomes "a\nb\n".
    generateSequence { br.readLine() }.forEach { line ->
      str = str + line + "\n"
    }
    str
  } catch (e: Exception) {
    str
  } finally {
    // Closing the reader also closes the wrapped stream.
    br.close()
  }
}

fun InputStream.copyToCancellable(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE, job: BackgroundJob, isActive: Boolean = true): Long {
  return ISCopy(this, out, bufferSize, job, isActive).go()
}
