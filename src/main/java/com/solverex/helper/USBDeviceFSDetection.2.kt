package com.solverex.helper

/**
 * 60 * 1000 = 60000, one minute if read as milliseconds.
 */
const val DETECTING_TIMEOUT = 60 * 1000L
