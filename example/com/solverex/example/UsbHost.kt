// Android's part of plugging a USB stick or the accessory storage device in and out, played by the host:
// the UsbDevice or UsbAccessory in UsbManager, the ATTACHED/DETACHED broadcasts, the permission dialog that UsbManager.requestPermission opens
// (answered by the user's `yes` or `no`, sent back through the PendingIntent), and the volume daemon's work:
// a mounted removable StorageVolume with the stick's FAT uuid and a tmpfs at /mnt/media_rw/<uuid> while it
// is in (unmounted on unplug and at exit).
package com.solverex.example

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Environment
import android.os.Process
import hoststubs.UsbStick
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** UsbManager with Android's permission dialog. */
@Implements(UsbManager::class)
class ShadowUsbHostManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) =
        UsbHost.ask(device.productName, Intent().putExtra(UsbManager.EXTRA_DEVICE, device), pi) { grantPermission(device) }

    @Implementation
    protected fun requestPermission(accessory: UsbAccessory, pi: PendingIntent) =
        UsbHost.ask(accessory.description, Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory), pi) { grantPermission(accessory) }
}

object UsbHost {
    private val app get() = RuntimeEnvironment.getApplication()
    private val usb get() = Shadow.extract<ShadowUsbManager>(app.getSystemService(UsbManager::class.java))
    private var stick: UsbDevice? = null
    private var accessory: UsbAccessory? = null
    private var dialog: ((Boolean) -> Unit)? = null
    @Volatile private var stickDir: File? = null // the stick's mount point while it is in

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stickDir?.let { ProcessBuilder("umount", it.path).start().waitFor(); it.delete() } })
    }

    /** Input lines: `plug stick <image>`, `unplug stick`, `plug accessory`, `unplug accessory`, `yes`, `no`. */
    fun input(line: String) {
        when (line) {
            "yes", "no" -> answer(line == "yes")
            "unplug stick" -> unplugStick()
            "plug accessory" -> plugAccessory()
            "unplug accessory" -> unplugAccessory()
            else -> if (line.startsWith("plug stick ")) plugStick(File(line.substringAfter("plug stick ").trim()))
                else println("no such line: $line")
        }
    }

    fun ask(what: String?, answer: Intent, pi: PendingIntent, grant: () -> Unit) {
        println("dialog Allow the app to access $what? (yes/no)")
        dialog = { yes ->
            if (yes) grant()
            pi.send(app, 0, answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, yes))
        }
    }

    fun answer(yes: Boolean) {
        val open = dialog ?: return println("no dialog is open")
        dialog = null
        open(yes)
    }

    fun plugStick(image: File) {
        if (!image.isFile) return println("no image $image")
        if (stick != null) unplugStick()
        val device = UsbStick.device(image)
        val uuid = fsUuid(image)
        val dir = File("/mnt/media_rw/$uuid")
        run("mount", "-t", "tmpfs", "-o", "size=64k", "tmpfs", dir.apply { mkdirs() }.path)
        stickDir = dir
        addVolume(StorageVolumeBuilder("public:8,1", dir, "USB stick", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsRemovable(true).setFsUuid(uuid).build())
        usb.addOrUpdateUsbDevice(device, false)
        stick = device
        println("stick $uuid in, mounted at $dir")
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun unplugStick() {
        val device = stick ?: return println("no stick is in")
        val dir = stickDir!!
        stick = null
        usb.removeUsbDevice(device)
        usb.revokePermission(device, app.packageName)
        removeVolumes { it.directory == dir }
        run("umount", dir.path)
        stickDir = null
        dir.delete()
        println("stick out")
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** The accessory storage device: its storage is the vendor SDK stand-in's folder (ustorage.root). */
    fun plugAccessory() {
        val plugged = UsbAccessory("Host", "Storage", "Accessory storage device", "1.0", null, "0001")
        usb.setAttachedUsbAccessory(plugged)
        accessory = plugged
        println("accessory in")
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, plugged))
    }

    fun unplugAccessory() {
        val plugged = accessory ?: return println("no accessory is in")
        accessory = null
        usb.setAttachedUsbAccessory(null)
        usb.revokePermission(plugged, app.packageName)
        println("accessory out")
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, plugged))
    }

    /** The FAT volume id of the image's first partition, as Android shows it: "XXXX-XXXX". */
    private fun fsUuid(image: File): String = RandomAccessFile(image, "r").use { f ->
        fun int(at: Long) = ByteArray(4).also { f.seek(at); f.readFully(it) }.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).int }
        val id = int(int(0x1be + 8L).toLong() * UsbStick.BLOCK + 0x43)
        "%04X-%04X".format(id ushr 16, id and 0xffff)
    }

    private fun run(vararg command: String) {
        if (ProcessBuilder(*command).inheritIO().start().waitFor() != 0) throw IOException(command.joinToString(" ") + " failed")
    }
}
