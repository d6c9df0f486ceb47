package com.solverex.community.usb.UStorage

import com.solverex.community.ISourceFileData

/**
 * Holds the device path of a file for moveFile(ISourceFileData, ...).
 */
class UStorageSourceFileData(val path: String) : ISourceFileData
