/*
 * Turns a storage battery lookup into a Promise result: a null info rejects with CONSTANTS.ERROR,
 * otherwise the promise resolves to a map holding only the battery value as an Int.
 */
package com.solverex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.solverex.helper.StorageBatteryInfo

class StorageBatteryInfoCallback(private val promise: Promise): (StorageBatteryInfo?) -> Unit {
  override fun invoke(info: StorageBatteryInfo?) {
      if (info == null) {
          promise.reject(CONSTANTS.ERROR, "Task Error")
      } else {
          val map = Arguments.createMap()
          map.putInt("battery", info.battery.toInt())
          promise.resolve(map)
      }
  }
}
