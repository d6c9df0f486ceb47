package com.solverex.utils

object ActionNames {

    const val ENCRYPT_FILES = 2
    const val DECRYPT_FILES = 3
    const val DELETE_FILES = 4
    const val DELETE_ED_FILES = 5
    const val SEND_EVENT = 6

}
