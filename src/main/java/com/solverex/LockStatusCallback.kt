/*
 * Resolves a Promise with the Boolean lock status it is called with.
 */
package com.solverex

import com.facebook.react.bridge.Promise

class LockStatusCallback(private val promise: Promise): (Boolean) -> Unit {
  override fun invoke(isLocked: Boolean) {
    promise.resolve(isLocked)
  }
}
