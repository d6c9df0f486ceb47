package com.solverex.utils

object DeviceTypes {
    const val USB = 0
    const val INTERNAL = 1
    const val MILI=2
    const val REMOTE=3
}
