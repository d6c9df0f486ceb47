/*
 * Holds a file's name, size and Uri; error stays null unless given.
 */
package com.solverex.airtransfer

import android.net.Uri

data class File(val name: String, val size: Int, val uri: Uri, val error: String? = null)
