// Stand-in for the accessory storage device's vendor SDK beans (com.jnibean); getters keep the SDK's getmX() names.
package com.jnibean

import java.io.RandomAccessFile

class VSDiskInfoBean {
    internal var totalSize = 0L
    fun getmTotalSize() = totalSize
}

class FTATimeInfoBean {
    private var createTime = 0L
    private var modifyTime = 0L
    fun setmCreateTime(t: Long) { createTime = t }
    fun setmModifyTime(t: Long) { modifyTime = t }
    fun getmCreateTime() = createTime
    fun getmModifyTime() = modifyTime
}

class VSFileInfoBean {
    internal var fileName: String? = null
    internal var fileSize = 0L
    internal var fileTime: FTATimeInfoBean? = null
    fun getmFileName() = fileName
    fun getmFileSize() = fileSize
    fun getmFileTime() = fileTime
}

/** Open-file handle filled by StorageDeviceCommand.vsOpenFile. */
class VSFileInfoObject {
    internal var file: RandomAccessFile? = null
}
