/*
 * Registers the native modules with React Native. createNativeModules builds a new list of five
 * modules for each React context, with USBDiscoveryModule first, and createViewManagers
 * contributes no views.
 */
package com.solverex

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.solverex.reactmodule.AirTransferModule
import com.solverex.reactmodule.LocalWebServerModule
import com.solverex.reactmodule.MiliDiscoveryModule
import com.solverex.reactmodule.MultiCastDnsModule
import java.util.Collections

class USBDiscoveryPackage: ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
    return Collections.emptyList()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    val listModule = mutableListOf<NativeModule>()
    // Constructing the module here installs its USB event callback, so each call to
    // createNativeModules registers a new one.
    listModule.add(USBDiscoveryModule(reactContext))
    listModule.add(LocalWebServerModule(reactContext))
    listModule.add(MultiCastDnsModule(reactContext))
    listModule.add(MiliDiscoveryModule(reactContext))
    listModule.add(AirTransferModule(reactContext))
    return listModule
  }

}
