/*
 * Inverts the locked flag, logs it and forwards it, so the callback gets true when unlocked.
 */
package com.solverex.helper

import android.util.Log

internal class LockStatusResultHandler(private val callback: (Boolean) -> Unit) :
    (Boolean) -> Unit {
    override fun invoke(locked: Boolean) {
        Log.d("USBDiscoveryModule", "lockStatus " + !locked)
        callback(!locked)
    }
}
