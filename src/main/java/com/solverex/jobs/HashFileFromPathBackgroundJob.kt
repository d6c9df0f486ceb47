/*
 * Hashes the file at "filePath" by launching hashFileFromPath in a GlobalScope IO coroutine
 * registered through setJob, with no device check first.
 */
package com.solverex.jobs

import com.facebook.react.bridge.Promise
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HashFileFromPathBackgroundJob : BackgroundJob() {
  override fun start(message: HashMap<String, Any?>){
    // A missing promise entry gives null rather than throwing.
    val promise = message["promise"] as Promise?
    val filePath = message["filePath"] as String

    this.setJob(
      GlobalScope.launch(Dispatchers.IO) {
        hashFileFromPath(filePath, promise, this@HashFileFromPathBackgroundJob)
      }
    )
  }
}
