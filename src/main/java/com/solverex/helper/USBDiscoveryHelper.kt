/*
 * Routes storage calls to one of two slots: a network community, which takes precedence whenever
 * it is set, or a local community held in _usbCommunity. USB and accessory broadcasts reach the
 * receiver registered by setup, which drives attachDevice or connectAccessory, then permission
 * requests, detectFs and the result handlers, and reports progress as strings through usbCallback.
 * The isAnalysing flag stops attachDevice from starting a second analysis, and permission refusal
 * and both detach paths reset it. Synchronous file methods block with runBlocking on network
 * helpers that fill a Ref, while the suspend variants call the network community directly. The
 * crypto, emergency-backup and thumbnail helpers are built on these read and write paths.
 */
package com.solverex.helper

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solverex.CONSTANTS
import com.solverex.community.INetworkCommunity
import com.solverex.community.ISourceFileData
import com.solverex.community.IUSBCommunity
import com.solverex.community.network.mili.MiliCommunity
import com.solverex.community.network.remote.RemoteDeviceUsbCommunity
import com.solverex.community.usb.DDKExFat.DDKExFatUSBCommunity
import com.solverex.community.usb.internalstorage.InternalStorageCommunity
import com.solverex.community.usb.libaums.LibaumsUSBCommunity
import com.solverex.jobs.BackgroundJob
import com.solverex.utils.isImage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import wseemann.media.FFmpegMediaMetadataRetriever

/**
 * Front of the storage back ends: a network community (Mili or a remote phone) wins over the
 * local one (libaums, accessory, internal or SAF exFAT). Also owns the USB broadcast receiver.
 */
object USBDiscoveryHelper {
    const val ALGORITHM = "AES/CBC/PKCS5Padding"
    const val ivString = "solverexIvString"

    // Storage-type codes sent as ?type= to a remote phone and advertised over mDNS; 3 is never
    // queried remotely (RemoteDeviceUsbCommunity answers it locally).
    private const val USB_TYPE = 0
    private const val INTERNAL_TYPE = 1
    private const val MILI_TYPE = 2
    private const val REMOTE_TYPE = 3

    /**
     * Set by setup. The receiver ignores every broadcast while it is null, and initRemoteDevice
     * and getDeviceInfo dereference it with !!, so setup must run first.
     */
    @Volatile var context: ReactContext? = null
    /**
     * Receives status strings such as ANALYZING_USB, ATTACHED_USB, DETACHED_USB and
     * USB_PERMISSION_NOT_GRANTED, or the raw action string of a device detach intent.
     */
    @Volatile var usbCallback: (String) -> Unit = {}
    /**
     * Set by attachDevice and connectAccessory. While it is true, attachDevice returns at once, so
     * a repeated attach broadcast during analysis is dropped.
     */
    @Volatile var isAnalysing = false
    /**
     * Local back end. closeLocalCommunity leaves an InternalStorageCommunity in place, so an
     * internal destination survives a USB detach.
     */
    @Volatile var _usbCommunity: IUSBCommunity? = null
    /**
     * When non-null, reads, copies, deletes and status queries go here instead of _usbCommunity.
     * updateDestination clears it for the internal and USB destinations.
     */
    @Volatile var networkCommunity: INetworkCommunity? = null
    /**
     * Rebuilt inside cacheSDCard from mounted removable volumes whose uuid equals
     * USBDeviceFSDetection.sdCardFSUUID.
     */
    @Volatile var sdCards: List<StorageVolume>? = null
    @Volatile @JvmField var storageType = USB_TYPE
    /**
     * Passed to each new remote community in initRemoteDevice and to the current one in
     * updateRemoteStorageType.
     */
    @Volatile private var remoteStorageType = USB_TYPE
    @Volatile private var usbMountPath: String? = null
    /**
     * Read and written under synchronized(this) in setup, so the receiver is registered at most
     * once.
     */
    @Volatile private var receiverRegistered = false

    /**
     * Both casts yield null when the network slot holds the other kind of community or is empty.
     */
    val miliFS: MiliCommunity? get() = networkCommunity as? MiliCommunity
    val remoteDeviceFS: RemoteDeviceUsbCommunity? get() = networkCommunity as? RemoteDeviceUsbCommunity
    val isUseNetwork: Boolean get() = networkCommunity != null
    val isUseInternal: Boolean get() = !isUseNetwork && _usbCommunity is InternalStorageCommunity
    /**
     * Example: a network community gives 8192; a local community reporting 0, a negative size, or
     * no community at all falls back to CONSTANTS.BUFFER_SIZE.
     */
    val currentChunkSize: Int
        get() = (if (isUseNetwork) 8192 else _usbCommunity?.getChunkSize() ?: 0)
            .takeIf { it > 0 } ?: CONSTANTS.BUFFER_SIZE
    /**
     * The default getter name would be getCurrentUSBPartitionInfo, the same JVM signature as the
     * function of that name, so the getter is renamed to avoid the clash.
     */
    @get:JvmName("currentUSBPartitionInfo")
    val currentUSBPartitionInfo: USBPartition? get() = getCurrentUSBPartitionInfo()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val rc = context ?: return
            // Read for every action but used only by the permission branches; a missing extra
            // counts as refused.
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            when (intent.action) {
                // The device extra may be null, in which case attachDevice skips the permission
                // check and goes straight to detection.
                UsbManager.ACTION_USB_DEVICE_ATTACHED ->
                    attachDevice(rc, intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))
                CONSTANTS.ACTION_USB_PERMISSION -> if (granted) detectFs(rc) else permissionRefused()
                // Detectors and the readiness wait are stopped before the community is closed, so
                // no pending detection goes on to initialise a back end for the removed device.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    USBDeviceFSDetection.stopAll()
                    UsbDeviceDeepInfoDetection.stopAll()
                    StorageNotifyHelper.forceStop()
                    closeLocalCommunity()
                    usbMountPath = null
                    isAnalysing = false
                    usbCallback(intent.action!!)
                }
                UsbManager.ACTION_USB_ACCESSORY_ATTACHED -> connectAccessory(rc, CONSTANTS.ACTION_AOA_PERMISSION)
                // A granted permission reuses the same action, so a further request from
                // connectAccessory comes back on that action.
                CONSTANTS.ACTION_AOA_PERMISSION, CONSTANTS.ACTION_AOA_PERMISSION_2 ->
                    if (granted) connectAccessory(rc, intent.action!!) else permissionRefused()
                // Unlike a device detach, this path does not stop the detectors or clear
                // usbMountPath.
                UsbManager.ACTION_USB_ACCESSORY_DETACHED -> {
                    closeLocalCommunity()
                    isAnalysing = false
                    usbCallback("DETACHED_USB")
                }
            }
        }
    }

    // ---------- lifecycle and detection ----------
    fun setup(context: ReactApplicationContext, callback: (String) -> Unit) {
        // Context and callback are replaced on every call, even when the receiver is already
        // registered.
        this.context = context
        usbCallback = callback
        // Test and set happen under one lock so two concurrent setup calls register only once.
        synchronized(this) {
            if (receiverRegistered) return
            receiverRegistered = true
        }
        val filter = IntentFilter().apply {
            listOf(
                UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED,
                UsbManager.ACTION_USB_ACCESSORY_ATTACHED, UsbManager.ACTION_USB_ACCESSORY_DETACHED,
                CONSTANTS.ACTION_USB_PERMISSION, CONSTANTS.ACTION_AOA_PERMISSION, CONSTANTS.ACTION_AOA_PERMISSION_2
            ).forEach { addAction(it) }
        }
        // From API 33 a receiver registered at runtime needs an export flag; RECEIVER_NOT_EXPORTED
        // keeps other apps from sending to it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    fun cacheSDCard(context: Context) {
        // The first lambda records a checkpoint and rebuilds sdCards. The second emits
        // DETECT_STORAGES with a null payload through the stored context, so it does nothing
        // before setup.
        USBDeviceFSDetection.cacheSDCard(context, {
            StorageNotifyHelper.makeACheckPoint(context)
            sdCards = getRemovableVolumes(context).filter {
                it.state == Environment.MEDIA_MOUNTED && it.uuid == USBDeviceFSDetection.sdCardFSUUID
            }
        }, {
            this.context?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit(CONSTANTS.DETECT_STORAGES, null)
        })
    }

    fun autoConnect(context: ReactContext) {
        val local = _usbCommunity
        // An active non-internal community is reused as is; an internal one does not count as a
        // connected USB device.
        if (local != null && local !is InternalStorageCommunity && local.isActive()) {
            usbCallback("ATTACHED_USB")
            return
        }
        val um = usbManager(context)
        val device = um?.deviceList?.values?.firstOrNull { isMassStorage(it) }
        when {
            // An accessory wins over a mass-storage device. When there is no UsbManager, both
            // checks fail and DETACHED_USB is reported.
            um?.accessoryList?.isNotEmpty() == true -> connectAccessory(context, CONSTANTS.ACTION_AOA_PERMISSION_2)
            device != null -> attachDevice(context, device)
            else -> usbCallback("DETACHED_USB")
        }
    }

    fun initExfat(context: ReactApplicationContext, rootUriString: String) {
        // The community works on the granted tree URI; InitExfatCallback receives its init result.
        _usbCommunity = DDKExFatUSBCommunity(Uri.parse(rootUriString)).also { it.init(context, InitExfatCallback) }
    }

    fun initRemoteDevice(endpoint: String) {
        val remote = RemoteDeviceUsbCommunity()
        remote.updateStorageType(remoteStorageType)
        // The community is handed to InitRemoteDeviceHandler and is not stored in networkCommunity
        // here.
        remote.init(context!!, endpoint, InitRemoteDeviceHandler(remote))
    }

    fun updateDestination(dest: String) {
        // storageType is updated even when context is null, but the back ends are switched only
        // after setup.
        storageType = when (dest) {
            CONSTANTS.INTERNAL_STORAGE_TYPE -> INTERNAL_TYPE
            CONSTANTS.MILI_STORAGE_TYPE -> MILI_TYPE
            CONSTANTS.REMOTE_DEVICE_STORAGE_TYPE -> REMOTE_TYPE
            else -> USB_TYPE
        }
        val ctx = context ?: return
        when (dest) {
            CONSTANTS.INTERNAL_STORAGE_TYPE -> {
                // Running network copies are stopped before the network community is dropped.
                stopNetworkCopyTasks()
                networkCommunity = null
                _usbCommunity = InternalStorageCommunity().also { it.init(ctx, UpdateDestinationNoOp) }
            }
            // The local community is left alone; the network slot simply takes precedence over it.
            CONSTANTS.MILI_STORAGE_TYPE ->
                networkCommunity = MiliCommunity().also { it.init(ctx, "", UpdateDestinationNoOp) }
            CONSTANTS.USB_STORAGE_TYPE -> {
                networkCommunity = null
                // Only an internal community is replaced and followed by a fresh autoConnect; an
                // existing USB community is kept. The remote destination changes storageType only.
                if (_usbCommunity is InternalStorageCommunity) {
                    _usbCommunity = null
                    autoConnect(ctx)
                }
            }
        }
    }

    fun updateRemoteStorageType(type: Int) {
        remoteStorageType = type
        remoteDeviceFS?.updateStorageType(type)
    }

    fun getStorageType(): Int = storageType

    fun setUsbMountPath(path: String) {
        usbMountPath = path
    }

    fun getUsbFs(): LibaumsUSBCommunity? = (_usbCommunity as? LibaumsUSBCommunity)?.takeIf { it.isActive() }

    fun getRemovableVolumes(context: Context): List<StorageVolume> =
        context.getSystemService(StorageManager::class.java)?.storageVolumes?.filter { it.isRemovable } ?: emptyList()

    fun getActiveMassStorageDevice(context: Context): MassStorageDevice? {
        val um = usbManager(context) ?: return null
        // A mass-storage device is preferred. Reading its serial can throw SecurityException
        // without permission, which yields an empty serial.
        um.deviceList?.values?.firstOrNull { isMassStorage(it) }?.let { d ->
            val serial = try { d.serialNumber ?: "" } catch (e: SecurityException) { "" }
            return MassStorageDevice(d.vendorId, d.productId, d.deviceName, d.productName ?: "", serial)
        }
        return um.accessoryList?.firstOrNull()?.let { a ->
            val serial = try { a.serial ?: "" } catch (e: SecurityException) { "" }
            // An accessory has no vendor or product id, so both are 0, and its manufacturer takes
            // the device-name slot.
            MassStorageDevice(0, 0, a.manufacturer ?: "", a.model ?: "", serial)
        }
    }

    fun isNullOrEmpty(s: String?): Boolean = s.isNullOrEmpty()

    private fun usbManager(context: Context) = context.getSystemService(UsbManager::class.java)

    /**
     * True when any interface has the mass-storage class, whatever the other interfaces are.
     */
    private fun isMassStorage(device: UsbDevice) = (0 until device.interfaceCount)
        .any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE }

    private fun permissionIntent(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(context, action.hashCode(), Intent(action).setPackage(context.packageName),
            PendingIntent.FLAG_MUTABLE)

    private fun permissionRefused() {
        isAnalysing = false
        usbCallback("USB_PERMISSION_NOT_GRANTED")
    }

    private fun closeLocalCommunity() {
        val local = _usbCommunity
        if (local != null && local !is InternalStorageCommunity) {
            // The slot is cleared before close, so later calls find no community instead of a
            // closed one.
            _usbCommunity = null
            local.close()
        }
    }

    private fun attachDevice(context: ReactContext, device: UsbDevice?) {
        if (isAnalysing) return
        isAnalysing = true
        usbCallback("ANALYZING_USB")
        val um = usbManager(context)
        // A null device or a missing UsbManager goes straight to detection. Without permission,
        // the method waits for the permission broadcast, which then calls detectFs, and
        // isAnalysing stays true meanwhile.
        if (device != null && um != null && !um.hasPermission(device)) {
            um.requestPermission(device, permissionIntent(context, CONSTANTS.ACTION_USB_PERMISSION))
            return
        }
        detectFs(context)
    }

    private fun detectFs(context: ReactContext) {
        USBDeviceFSDetection.startDetecting(context) { fs, _, _ ->
            StorageNotifyHelper.waitUtilUsbReady(context, InitFsResultHandler(fs ?: CONSTANTS.UNSUPPORTED, context))
        }
        // The token is taken after startDetecting. The timeout acts only if no newer detection has
        // started and no callback has fired; it then marks the callback as fired, stops detection
        // and reports failure with an empty fs.
        val token = USBDeviceFSDetection.callingTimeTracking
        Handler(Looper.getMainLooper()).postDelayed({
            if (token == USBDeviceFSDetection.callingTimeTracking && !USBDeviceFSDetection.callbackFired) {
                USBDeviceFSDetection.callbackFired = true
                USBDeviceFSDetection.stopAll()
                StorageNotifyHelper.forceStop()
                InitFsResultHandler("", context)(false)
            }
        }, DETECTING_TIMEOUT)
    }

    private fun connectAccessory(context: ReactContext, permissionAction: String) {
        // Unlike attachDevice, there is no isAnalysing guard here.
        isAnalysing = true
        usbCallback("ANALYZING_USB")
        val um = usbManager(context)
        val accessory = um?.accessoryList?.firstOrNull()
        if (accessory != null && !um.hasPermission(accessory)) {
            um.requestPermission(accessory, permissionIntent(context, permissionAction))
            return
        }
        // Also reached when there is no accessory at all; the reconnect runs in GlobalScope, off
        // the broadcast thread.
        GlobalScope.launch { reconnectUStorage() }
    }

    // ---------- status ----------
    fun isNotActive(): Boolean = networkCommunity == null && (_usbCommunity?.isNotActive() ?: true)

    fun getCurrentUSBPartitionInfo(): USBPartition? {
        if (!isUseNetwork) return _usbCommunity?.getCurrentUSBPartitionInfo()
        val ref = Ref.ObjectRef<USBPartition?>()
        // Blocks the caller until loadCurrentPartitionInfo fills the ref; if it never sets it, the
        // result is null.
        runBlocking { loadCurrentPartitionInfo(ref) }
        return ref.element
    }

    fun getDeviceInfo(type: Int?): USBPartition2? = try {
        when {
            // Internal and Mili types read static storage info whatever back end is active.
            type == INTERNAL_TYPE -> InternalStorageCommunity.getStorageInfo(context!!)
            type == MILI_TYPE -> MiliCommunity.getStorageInfo(context!!)
            type == null && isUseNetwork -> runBlocking { loadDeviceInfo() }
            else -> _usbCommunity?.takeIf { it.isActive() && (type == null || it !is InternalStorageCommunity) }
                ?.let { c ->
                    val p = c.getCurrentUSBPartitionInfo()
                    val format = c.getUsbFormat()
                    if (p == null || format == null) null
                    else USBPartition2(p.freeSpace, p.capacity, p.occupiedSpace, p.chunkSize, p.isMounted, format)
                }
        }
    } catch (e: Exception) {
        dgLog("getDeviceInfo: $e")
        null
    }

    fun getUsbFormat(): Int? {
        if (!isUseNetwork) return _usbCommunity?.getUsbFormat()
        val ref = Ref.ObjectRef<Int?>()
        // Same blocking pattern as getCurrentUSBPartitionInfo, with a null result when the ref is
        // never set.
        runBlocking { loadUsbFormat(ref) }
        return ref.element
    }

    fun lockStatus(callback: (Boolean) -> Unit) {
        try {
            val net = networkCommunity
            // Without a network community the answer is always unlocked (false); exceptions also
            // give false.
            if (net == null) callback(false) else net.getLockStatus(LockStatusHandler(callback))
        } catch (e: Exception) {
            dgLog("lockStatus: $e")
            callback(false)
        }
    }

    fun getStorageBattery(callback: (StorageBatteryInfo?) -> Unit) {
        try {
            // The callback gets null when there is no network community or the call throws.
            networkCommunity?.getBattery(callback) ?: callback(null)
        } catch (e: Exception) {
            dgLog("getStorageBattery: $e")
            callback(null)
        }
    }

    fun stopNetworkCopyTasks() {
        networkCommunity?.stopCopyTasks()
    }

    fun getNetworkFileUrl(path: String): String = networkCommunity?.getFileUrl(path) ?: ""

    // ---------- files ----------
    fun readFileByPath(path: String): InputStream? {
        val net = networkCommunity
        // A network community is given the path through readFile, just as readFileByName passes
        // the name.
        return if (net != null) net.readFile(path) else _usbCommunity?.readFileByPath(path)
    }

    fun readFileByName(name: String): InputStream? {
        val net = networkCommunity
        return if (net != null) net.readFile(name) else _usbCommunity?.readFileByName(name)
    }

    /**
     * Network back ends give no file info, so this is always null while one is set.
     */
    fun getFileInfo(path: String): USBFile? = if (isUseNetwork) null else _usbCommunity?.getFileInfo(path)

    /**
     * These methods use only _usbCommunity, even while a network community is set; with no local
     * community they give false, -1 or null.
     */
    fun checkExistByPath(path: String): Boolean = _usbCommunity?.checkExistByPath(path) ?: false

    fun checkExistByName(name: String): Boolean = _usbCommunity?.checkExistByName(name) ?: false

    fun createFolder(path: String): Int = _usbCommunity?.createFolder(path) ?: -1

    fun isEmptyFolder(path: String): Boolean = _usbCommunity?.isEmptyFolder(path) ?: false

    fun getSourceDataAt(path: String): ISourceFileData? = _usbCommunity?.getSourceDataAt(path)

    fun moveFile(sourceData: ISourceFileData, toPath: String): Int = _usbCommunity?.moveFile(sourceData, toPath) ?: -1

    fun createFileAt(path: String): OutputStream? = _usbCommunity?.createAndOpenFile(path)

    fun createFile(path: String, content: String): Int {
        if (!isUseNetwork) return _usbCommunity?.createFile(path, content) ?: -1
        val ret = Ref.IntRef()
        // Blocks until createFileResult writes the code into the IntRef.
        runBlocking { createFileResult(ret, path, content) }
        return ret.element
    }

    suspend fun createFileSuspend(path: String, content: String): Int {
        val net = networkCommunity ?: return _usbCommunity?.createFile(path, content) ?: -1
        // Kotlin's toByteArray encodes as UTF-8, and the byte count is passed explicitly; the
        // result is 0 on success and -1 on failure.
        val bytes = content.toByteArray()
        return if (net.copyFile(bytes.inputStream(), bytes.size, path)) 0 else -1
    }

    fun deleteFile(path: String): Int {
        if (!isUseNetwork) return _usbCommunity?.deleteFile(path) ?: -1
        val ret = Ref.IntRef()
        runBlocking { deleteFileResult(ret, path) }
        return ret.element
    }

    suspend fun deleteFileSuspend(path: String): Int {
        val net = networkCommunity ?: return _usbCommunity?.deleteFile(path) ?: -1
        // Only network exceptions are caught here; a local deleteFile call is not wrapped.
        return try {
            if (net.deleteFile(path)) 0 else -1
        } catch (e: Exception) {
            dgLog("deleteFileSuspend: $e")
            -1
        }
    }

    fun copyFile(from: InputStream, dest: String, job: BackgroundJob, isActive: Boolean): Int {
        // job and isActive are used only by the local path; the network copy ignores them.
        if (!isUseNetwork) return _usbCommunity?.copyFile(from, dest, job, isActive) ?: -1
        val ret = Ref.IntRef()
        runBlocking { copyStreamResult(ret, from, dest) }
        return ret.element
    }

    fun copyFile(from: File, dest: String, job: BackgroundJob, isActive: Boolean): Int {
        // The local path opens the file, delegates to the stream overload and closes the stream
        // afterwards.
        if (!isUseNetwork) return FileInputStream(from).use { copyFile(it, dest, job, isActive) }
        val ret = Ref.IntRef()
        runBlocking { copyFileResult(ret, from, dest) }
        return ret.element
    }

    fun copyFile(fromPath: String, toFile: File): Int {
        val net = networkCommunity ?: return _usbCommunity?.copyFile(fromPath, toFile) ?: -1
        // A null stream from the network gives -1; otherwise the copy uses currentChunkSize
        // buffers and returns 0.
        return net.readFile(fromPath)?.use { input ->
            FileOutputStream(toFile).use { input.copyTo(it, currentChunkSize) }
            0
        } ?: -1
    }

    suspend fun copyFile(from: InputStream, dest: String): Int {
        val net = networkCommunity
        if (net != null) return if (net.copyFile(from, dest)) 0 else -1
        // The local path has no cancellation checks and gives -1 when the file cannot be created.
        return createFileAt(dest)?.use {
            from.copyTo(it, currentChunkSize)
            0
        } ?: -1
    }

    /** Writes [input] to a local file; false when stopped or failed before the end. */
    fun saveFile(input: InputStream, file: File, job: Job?, isActive: Boolean, append: Boolean): Boolean {
        return try {
            FileOutputStream(file, append).use { out ->
                input.use {
                    val buffer = ByteArray(currentChunkSize)
                    while (true) {
                        // Checked before every read, so a stop takes effect between chunks; the
                        // early return still closes both streams through use, leaving a partial
                        // file.
                        if (!isActive || job?.isCancelled == true) return false
                        val n = it.read(buffer)
                        if (n == -1) break
                        out.write(buffer, 0, n)
                    }
                }
            }
            true
        } catch (e: Exception) {
            dgLog("saveFile: $e")
            false
        }
    }

    // ---------- crypto ----------
    fun encrypt(path: String, key: String): Boolean =
        transformInPlace(path) { input, output -> CryptoHelper.encrypt(input, output, key) }

    fun decrypt(path: String, key: String): Boolean =
        transformInPlace(path) { input, output -> CryptoHelper.decrypt(input, output, key) }

    private fun transformInPlace(path: String, transform: (InputStream, OutputStream) -> Unit): Boolean {
        // With a null context the temp file goes to the default temp directory.
        val tmp = File.createTempFile("crypto", null, context?.cacheDir)
        return try {
            // The early return for an unreadable source still passes through finally, so the temp
            // file is deleted.
            transform(readFileByPath(path) ?: return false, FileOutputStream(tmp))
            val net = networkCommunity
            if (net != null) {
                // The network result is returned as is. The local path overwrites via createFileAt
                // and gives false when it cannot open the target.
                runBlocking { net.copyFile(tmp, path) }
            } else {
                createFileAt(path)?.use { out -> tmp.inputStream().use { it.copyTo(out, currentChunkSize) }; true } ?: false
            }
        } catch (e: Exception) {
            dgLog("crypto $path: $e")
            false
        } finally {
            tmp.delete()
        }
    }

    fun deCrypFrom(path: String, key: String, toFile: File) {
        // Throws IOException when the source cannot be read.
        val input = readFileByPath(path) ?: throw IOException("Cannot read $path")
        CryptoHelper.decrypt(input, FileOutputStream(toFile), key)
    }

    fun deCrypFromMobileDevice(from: File, to: File, key: String) {
        CryptoHelper.decrypt(FileInputStream(from), FileOutputStream(to), key)
    }

    fun getHashFromStringWithSalt(s: String): String =
        MessageDigest.getInstance("SHA-256").digest((s + CONSTANTS.ENCRYPT_SALT).toByteArray())
            .joinToString("") { "%02x".format(it) }

    // ---------- emergency documents ----------
    suspend fun copyToEmergencyDocumentsSuspend(file: File, folderName: String, key: String): Long? {
        val dest = ".backup/$folderName"
        val copied = CryptoHelper.getCipherInputStream(FileInputStream(file), key, Cipher.ENCRYPT_MODE).use { copyFile(it, dest) }
        // A failed copy of the main file throws, while thumbnail problems only give null.
        if (copied != 0) throw IOException("Cannot write $dest")
        // Non-image files are stored without a thumbnail and return null.
        if (!isImage(file.path)) return null
        val thumb = try {
            generateThumbnail(context!!, file, CONSTANTS.THUMBNAIL_WIDTH, CONSTANTS.THUMBNAIL_HEIGHT)
        } catch (e: Exception) {
            dgLog("emergency thumbnail: $e")
            return null
        }
        // Example: folderName "emergency/abc" gives dest ".backup/emergency/abc" and tDest
        // ".backup/emergency/t_abc".
        val tDest = dest.substringBeforeLast('/') + "/t_" + dest.substringAfterLast('/')
        val tCopied = CryptoHelper.getCipherInputStream(FileInputStream(thumb), key, Cipher.ENCRYPT_MODE).use { copyFile(it, tDest) }
        // Returns the plain cached thumbnail's length when its encrypted copy succeeds.
        return if (tCopied == 0) thumb.length() else null
    }

    fun getEmergencyDocumentOriginalStream(hash: String, key: String): InputStream? =
        readFileByPath(".backup/emergency/$hash")?.let { CryptoHelper.getCipherInputStream(it, key) }

    fun exportEmergencyDocument(hash: String, name: String, key: String, desPath: String) {
        // The whole path is URL-decoded, so an encoded desPath such as "a%20b" becomes "a b".
        val folder = URLDecoder.decode(
            "${Environment.getExternalStorageDirectory().absolutePath}/${CONSTANTS.DOWNLOAD}/${CONSTANTS.INFINITI_KLOUD_FOLDER}/$desPath", "UTF-8")
        val dir = File(Uri.parse(folder).path ?: folder)
        dir.mkdirs()
        // Throws IOException when the stored document cannot be read; the folder is created first
        // either way.
        val input = readFileByPath(".backup/emergency/$hash") ?: throw IOException("Cannot read $hash")
        CryptoHelper.decrypt(input, FileOutputStream(File(dir, name)), key)
    }

    // ---------- media ----------
    @Suppress("UNUSED_PARAMETER")
    fun readVideoThumbnail(path: String, ctx: Context, retriever: FFmpegMediaMetadataRetriever): Bitmap? {
        // A frame is tried first and the embedded picture only when there is none. Both failures
        // are logged and give null; path is used only in the log messages.
        val frame = try { retriever.getFrameAtTime() } catch (e: Exception) { dgLog("frame $path: $e"); null }
        if (frame != null) return frame
        return try {
            retriever.embeddedPicture?.let { bytes: ByteArray -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
        } catch (e: Exception) {
            dgLog("embedded picture $path: $e")
            null
        }
    }
}
