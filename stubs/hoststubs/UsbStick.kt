// Stand-in for a USB stick (a device): a mass-storage UsbDevice (class 8, subclass 6 SCSI, protocol 80
// bulk-only transport) and a Robolectric shadow of UsbDeviceConnection whose bulk transfers go by endpoint
// direction to a small SCSI disk over a disk image file: CBW out, data in or out, CSW in. It answers the
// commands libaums 0.5.5 sends: INQUIRY, TEST UNIT READY, READ CAPACITY(10), READ(10) and WRITE(10).
package hoststubs

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

object UsbStick {
    const val BLOCK = 512
    /** The disk image behind each plugged stick, by device name. */
    val images = ConcurrentHashMap<String, File>()

    /** The stick as USB host mode sees it: one configuration, one mass-storage interface, bulk IN and OUT. */
    fun device(image: File, name: String = "/dev/bus/usb/001/002"): UsbDevice {
        images[name] = image
        val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
        val itf = UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)
        itf.setEndpoints(arrayOf(UsbEndpoint(0x81, bulk, 512, 0), UsbEndpoint(0x02, bulk, 512, 0)))
        val config = UsbConfiguration(1, "", 0x80, 100).apply { setInterfaces(arrayOf(itf)) }
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = image.name }
        return UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Host", "USB stick", "1.00", arrayOf(config),
            image.name, false, false, false, false, false).build(serial)
    }
}

@Implements(UsbDeviceConnection::class)
class ShadowUsbStickConnection : ShadowUsbDeviceConnection() {
    @RealObject private lateinit var connection: UsbDeviceConnection
    private var tag = 0
    private var data = ByteArray(0) // the data phase for the host, then the CSW: each ends an IN transfer
    private var sent = 0
    private var csw: ByteArray? = null
    private var writeAt = -1L // a WRITE(10) waiting for its data
    private var writeLength = 0
    private val written = ByteArrayOutputStream()

    private val image: File
        get() = UsbStick.images[ReflectionHelpers.getField<UsbDevice>(connection, "mDevice").deviceName]!!

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    @Synchronized
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_IN) {
            if (sent == data.size) { // the status phase
                val status = csw ?: return -1
                csw = null
                status.copyInto(buffer, offset)
                return status.size
            }
            val n = minOf(length, data.size - sent)
            data.copyInto(buffer, offset, sent, sent + n)
            sent += n
            return n
        }
        if (writeAt >= 0) {
            written.write(buffer, offset, length)
            if (written.size() >= writeLength) {
                RandomAccessFile(image, "rw").use { it.seek(writeAt); it.write(written.toByteArray(), 0, writeLength) }
                writeAt = -1
                reply(ByteArray(0), 0)
            }
            return length
        }
        command(ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN))
        return length
    }

    /** A command block wrapper: runs its SCSI command or waits for its data. */
    private fun command(cbw: ByteBuffer) {
        tag = cbw.getInt(4)
        val cb = ByteBuffer.wrap(ByteArray(16).also { cbw.position(15); cbw.get(it) }) // big-endian
        when (cb.get(0).toInt() and 0xff) {
            0x00 -> reply(ByteArray(0), 0) // TEST UNIT READY
            0x12 -> reply(ByteArray(36).also { // INQUIRY: direct-access, removable, SPC-2
                it[1] = 0x80.toByte(); it[2] = 4; it[3] = 2; it[4] = 31
                "Host    USB stick       1.00".toByteArray().copyInto(it, 8)
            }, 0)
            0x25 -> reply(ByteBuffer.allocate(8).putInt((image.length() / UsbStick.BLOCK - 1).toInt()).putInt(UsbStick.BLOCK).array(), 0) // READ CAPACITY(10)
            0x28 -> { // READ(10)
                val data = ByteArray((cb.getShort(7).toInt() and 0xffff) * UsbStick.BLOCK)
                RandomAccessFile(image, "r").use { it.seek(cb.getInt(2).toLong() * UsbStick.BLOCK); it.readFully(data) }
                reply(data, 0)
            }
            0x2a -> { // WRITE(10): the data follows in OUT transfers
                writeAt = cb.getInt(2).toLong() * UsbStick.BLOCK
                writeLength = (cb.getShort(7).toInt() and 0xffff) * UsbStick.BLOCK
                written.reset()
            }
            else -> reply(ByteArray(0), 1) // not supported: command failed
        }
    }

    /** Queues the data for the host, then the command status wrapper. */
    private fun reply(data: ByteArray, status: Int) {
        csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x53425355).putInt(tag).putInt(0).put(status.toByte()).array()
        this.data = data
        sent = 0
    }
}
