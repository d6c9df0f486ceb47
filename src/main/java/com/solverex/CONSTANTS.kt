/*
 * Holds the string and number keys shared by the native code: event names sent to JavaScript, log
 * tags, file and folder names, storage and device type labels, lock-file keys, file-system labels,
 * intent actions and extension lists. Each event value is the same as its constant's name.
 * USBDiscoveryModule writes many of the same strings as literals instead of reading them from
 * here, so a value changed here must also be changed there.
 */
package com.solverex

class CONSTANTS {
  companion object {
    // debug
    const val TAG = "USBDiscoveryModule"
    const val RETRY_PLUGIN = "RETRY_PLUGIN"
    /**
     * Error code that StorageBatteryInfoCallback passes to promise.reject.
     */
    const val ERROR = "Error"

    // thumbnail
    const val THUMBNAIL_HEIGHT = 200
    const val THUMBNAIL_WIDTH = 200

    // event calls
    const val ATTACHED_USB = "ATTACHED_USB"
    const val DETACHED_USB = "DETACHED_USB"
    const val FOUND_USB = "FOUND_USB"
    const val NOT_MATCHED_USB = "NOT_MATCHED_USB"
    const val NO_CARD = "NO_CARD"
    const val CONNECTED_WITH_MILI = "CONNECTED_WITH_MILI"
    const val DETACHED_MILI = "DETACHED_MILI"
    const val DOWNLOAD_DATA_BASE_FILE = "DOWNLOAD_DATA_BASE_FILE"
    const val DOWNLOAD_ENCRYTED_INFO = "DOWNLOAD_ENCRYTED_INFO"
    const val GENERATED_THUMBNAIL = "GENERATED_THUMBNAIL"
    const val GET_CHECKSUM_CRC_BY_NAME = "GET_CHECKSUM_CRC_BY_NAME"

    const val DOWNLOAD_RESTORE_FILE = "DOWNLOAD_RESTORE_FILE"
    const val MILI_GET_WIFI_LIST_ERROR = "MILI_GET_WIFI_LIST_ERROR"
    const val MILI_GET_WIFI_LIST_SUCCESS = "MILI_GET_WIFI_LIST_SUCCESS"
    const val REMOTE_SERVER_STOPPED = "REMOTE_SERVER_STOPPED"
    const val UNSUPPORT_USB = "UNSUPPORT_USB"
    const val ANALYZING_USB = "ANALYZING_USB"
    const val REQUEST_LOG_CLOUD = "REQUEST_LOG_CLOUD"
    const val HASH_FILE_FROM_USB = "HASH_FILE_FROM_USB"
    const val HASH_FILE_FROM_PATH = "HASH_FILE_FROM_PATH"
    const val FOUND_USB_UNSUPPORTED = "FOUND_USB_UNSUPPORTED"
    const val USB_PERMISSION_NOT_GRANTED = "USB_PERMISSION_NOT_GRANTED"
    const val COMPLETE_WIFI_RESTORE = "COMPLETE_WIFI_RESTORE"
    const val REMOTE_STORAGE_SELECTED = "REMOTE_STORAGE_SELECTED"
    const val DETECT_USB_TYPE = "DETECT_USB_TYPE"
    const val DETECT_STORAGES = "DETECT_STORAGES"

    // background jobs
    const val BEGIN_ROTATE = "BEGIN_ROTATE"
    const val SCREEN_ON = "SCREEN_ON"
    const val APP_GO_TO_BACKGROUND = "APP_GO_TO_BACKGROUND"

    // request code
    const val SCALE = 2
    const val SHARE_FILE_REQUEST_CODE = 1

    // default value
    const val ENCRYPT_SALT = "ENCRYPT_SALT_PLACEHOLDER"
    const val CHUNK_SIZE = 50
    /**
     * 16 * 1024 = 16384 bytes.
     */
    const val BUFFER_SIZE = 16 * 1024

    // Preview folder
    const val OPENIN_FOLDER = "tempOpenIn"
    const val SHARE_FOLDER = "tempShare"
    const val CONTACT_FOLDER = "tempContact"
    const val PREVIEW_IMG_TMP = "__tmp__"

    // temp file
    const val TEMP_FILE = ".tmp"
    const val TEMP_FILE_ZIP = ".tmpZip"

    /**
     * Combined with BACKUP_FOLDER these give paths such as ".backup/.data.json" and
     * ".backup/.settings.json", the two files whose sizes
     * USBDiscoveryModule.computeDefaultFileSize adds.
     */
    const val HIDDEN_JSON_FILE = ".hidden.json"
    const val SETTINGS_JSON_FILE = ".settings.json"
    const val LICENSE_JSON_FILE = ".license.json"
    const val NEW_LICENSE_JSON_FILE = ".lic.json"
    const val ENCRYPT_JSON_FILE = ".encrypt.json"
    const val FACEBOOK_JSON_FILE = ".fb.json"
    const val DATA_JSON_FILE = ".data.json"

    // folder
    const val BACKUP_FOLDER = ".backup"
    const val TEMP_BACKUP_FOLDER = "tempBackup"
    /**
     * A template built only from const values is itself constant, so this is ".backup/.temp".
     */
    const val USB_TEMP_BACKUP_FOLDER = "$BACKUP_FOLDER/.temp"
    const val BACKUP_FOLDER_OLD = "infinitikloudbackup"

    // storage types
    const val MILI_STORAGE_TYPE = "MiliStorage"
    const val REMOTE_DEVICE_STORAGE_TYPE = "RemoteDeviceStorage"
    const val INTERNAL_STORAGE_TYPE = "InternalStorage"
    const val USB_STORAGE_TYPE = "USBStorage"
    /**
     * Matches the key "attachedStorageType" in USBDiscoveryModule's event bodies, where the value
     * "USBStorage" matches USB_STORAGE_TYPE.
     */
    const val ATTACHED_STORAGE_TYPE = "attachedStorageType"

    // device info result
    const val DEVICE_INFO_TYPE_KEY = "ikDeviceType"
    const val DEVICE_INFO_TYPE_IK_GEN_1 = "gen_1"
    const val DEVICE_INFO_TYPE_IK_GEN_2_CHARGE = "gen_2_charge"
    const val DEVICE_INFO_TYPE_IK_GEN_2_SD = "gen_2_sd"
    const val DEVICE_INFO_TYPE_IK_WIRELESS_5G = "wireless_5g"
    const val DEVICE_INFO_TYPE_INTERNAL_DEVICE = "internal_storage"
    const val DEVICE_INFO_TYPE_REMOTE_DEVICE = "remote_device"
    const val DEVICE_INFO_TYPE_UNKNOWN_USB_DEVICE = "unknown_usb_device"

    // lock file param
    const val EXPIRE_LOCK_TIME = 60
    const val LOCK_FILE_NAME = ".lock"
    const val LOCK_OWNER_KEY = "lock_owner"
    const val LOCK_EXPIRE_KEY = "lock_expire"

    // USB FILE FORMAT
    const val FAT32 = "fat32"
    const val EXFAT = "exfat"
    const val UNSUPPORTED = "unsupported"

    const val INFINITI_KLOUD_FOLDER = "InfinitiKloud"
    const val EMERGENCY_FOLDER = "emergency"
    const val EMERGENCY_DB = "db_"
    const val LOCK = "__LOCK"
    const val LOCK_2 = "__LOCK_2"
    const val DOWNLOAD = "Download"

    // server configs
    const val HTTP_PORT = 9157

    // intent actions
    const val ACTION_AOA_PERMISSION = "com.solverex.AOA_PERMISSION"
    const val ACTION_AOA_PERMISSION_2 = "com.solverex.AOA_PERMISSION_2"
    const val ACTION_USB_PERMISSION = "com.solverex.USB_PERMISSION"

    /**
     * Arrays cannot be const, so these are plain vals. Entries are lowercase with no leading dot.
     * VIDEO_EXT also lists audio formats such as mp3, aac and flac.
     */
    val IMAGE_EXT = arrayOf("png", "jpg", "jpeg", "bmp", "gif", "webp", "ico")
    val VIDEO_EXT = arrayOf("mp4", "aac", "avi", "flac", "mp2", "mp3", "ogg", "3gp")

    // USB vendor ids
    val VENDOR_ID = arrayOf(0x05E3, 0x058F, 0x048D, 0xABCD, 0x1E3D, 0x214B, 0x0781)
    const val FAT32_NUMBER = 0x1
    const val EXFAT_NUMBER = 0x2

    // Mili wifi keys
    const val MILI_WIFI_LIST_KEY = "wifiList"
    const val MILI_WIFI_NAME_KEY = "wifiName"
  }
}
