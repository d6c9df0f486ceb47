package com.solverex.community.usb.internalstorage

import com.solverex.community.ISourceFileData

/**
 * Holds the path, relative to the storage root, of a file for moveFile(ISourceFileData, ...).
 */
class InternalStorageSourceFileData(val path: String) : ISourceFileData
