// Stand-in for React Native's ViewManager and ReactShadowNode (named as types only; no views here).
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, N : ReactShadowNode<*>>

interface ReactShadowNode<T : ReactShadowNode<T>>
