/*
 * Holds a file Uri and its parent Uri as an ISourceFileData.
 */
package com.solverex.community.usb.DDKExFat

import android.net.Uri
import com.solverex.community.ISourceFileData

class DDKExFatSourceFileData(val file: Uri, val parent: Uri) : ISourceFileData
