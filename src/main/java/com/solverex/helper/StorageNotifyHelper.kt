/*
 * Takes a count of mounted storage volumes as a baseline, then polls the storage manager once a
 * second on the IO dispatcher until a pass finds more volumes than that baseline and every one of
 * them mounted. It then calls the stored callback with true. Each pass also sends every removable
 * volume's uuid and state to the JavaScript side as a REQUEST_LOG_CLOUD event. Call
 * makeACheckPoint before waitUtilUsbReady, since the check compares against the count it records.
 */
package com.solverex.helper

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object StorageNotifyHelper {
  private var theCheckerVerifyFunction: ((List<StorageVolume>) -> Boolean)? = null
  private var onUSBReady: ((Boolean) -> Unit)? = null
  /**
   * Baseline for the check. It is only updated by makeACheckPoint, which counts volumes whose
   * state matches MEDIA_MOUNTED, ignoring case.
   */
  private var numberOfStorage: Int = 0
  fun makeACheckPoint(context: Context) {
    context.getSystemService(StorageManager::class.java)?.let {
      numberOfStorage =  it.storageVolumes.filter { it.state.equals(Environment.MEDIA_MOUNTED, true) }.size
    }
  }

  fun waitUtilUsbReady(context: ReactContext, callback: (Boolean) -> Unit) {
    theCheckerVerifyFunction = {
      dgLog("checker: start")
      val listSize = it.size
      dgLog("checker: number: ${it.size}//$numberOfStorage")
      // Report every removable volume and its state to the JS side
      it.forEach {
        if (it.isRemovable) {
          context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("REQUEST_LOG_CLOUD", Arguments.createMap().apply {
              putString("uuid", it.uuid)
              putString("state", it.state)
            })
        }
        dgLog("${it}: ${it.state}")
      }
      val fullMounted = it.all {
        it.state.equals(Environment.MEDIA_MOUNTED, true)
      }
      listSize > numberOfStorage && fullMounted
    }
    runChecker(context)
    // The callback is stored after the checker is launched. This works because the first check
    // waits one second before it reads onUSBReady.
    wait(callback)
  }

  fun forceStop() {
    theCheckerVerifyFunction = null
    onUSBReady = null
  }
  private  fun wait(callback: (Boolean) -> Unit) {
    onUSBReady = callback
  }

  private  fun runChecker(context: Context) {
    synchronized("__LOCK") {
      GlobalScope.launch(Dispatchers.IO) {
        delay(1000)
        val sm = context.getSystemService(StorageManager::class.java)
        if (sm == null) {
          // A missing storage manager is retried after another one-second delay rather than
          // treated as failure.
          runChecker(context)
        } else {
          // A null checker means forceStop has run, so the polling ends here instead of retrying.
          if (theCheckerVerifyFunction == null) {
            onUSBReady?.invoke(false)
          } else if (theCheckerVerifyFunction?.invoke(sm.storageVolumes) == true) {
            dgLog("verifyOK, callback true now")
            onUSBReady?.invoke(true)
          } else {
            dgLog("verify not OK, retry")
            // Each retry launches a new coroutine, so the loop continues with no bound until the
            // check passes or forceStop clears the checker.
            runChecker(context)
          }
        }
      }
    }
  }
}
