/*
 * Tests the USB discovery module's phone-side jobs: hashing strings and files, reading and writing
 * app files, deleting desktop files, unzipping, storage volume and permission queries, Wi-Fi and
 * server paths, and which modules the package registers. Scratch files live under a phone folder
 * in the app cache. Storage volumes are added through the StorageManager shadow, each backed by a
 * folder named after its id. Each job is started through call, and its outcome is read with
 * resolved or rejected, which pump the main looper until the promise settles.
 */
package com.solverex

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PhoneJobsTest : ModuleTestBase() {
    /**
     * A getter, so each use recreates the folder if something removed it.
     */
    private val dir get() = File(context.cacheDir, "phone").apply { mkdirs() }
    private val volumes get() = shadowOf(app.getSystemService(StorageManager::class.java))

    /**
     * Builds a mounted volume whose folder name, description and file system UUID are all id; the
     * primary volume is marked not removable and every other volume removable.
     */
    private fun addVolume(id: String, primary: Boolean = false) = StorageVolumeBuilder(id, File(dir, id), id,
        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(primary).setIsRemovable(!primary).setFsUuid(id).build()
        .also { volumes.addStorageVolume(it) }

    /**
     * A name ending in / becomes a directory entry with no data; any other entry holds the text
     * data followed by a space and its name, which unzipFileByPath's check reads back.
     */
    private fun zip(name: String, vararg entries: String) = File(dir, name).also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            entries.forEach { z.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) z.write("data $it".toByteArray()); z.closeEntry() }
        }
    }

    @Test
    fun hashes() {
        // The expected digest for abc is given literally, while the salted SHA-256 below is
        // computed, so it follows CONSTANTS.ENCRYPT_SALT.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", call { usb.hashMd5("abc", it) }.resolved())
        val sha = MessageDigest.getInstance("SHA-256").digest(("abc" + CONSTANTS.ENCRYPT_SALT).toByteArray())
        assertEquals(sha.joinToString("") { "%02x".format(it) }, call { usb.getHashKeyEncrypt("abc", it) }.resolved())
        // BCrypt hashes carry a random salt, so the hash is checked through compareBCrypt instead
        // of by value.
        val hash = call { usb.hashBCrypt("secret", it) }.resolved() as String
        assertEquals(true, call { usb.compareBCrypt("secret", hash, it) }.resolved())
        assertEquals(false, call { usb.compareBCrypt("wrong", hash, it) }.resolved())
    }

    @Test
    fun hashFileFromPath() {
        val a = File(dir, "a.txt").apply { writeText("hello") }
        // 100000 bytes counting up and wrapping every 256, so the digest depends on every byte.
        val b = File(dir, "b.bin").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        for (f in listOf(a, b)) {
            val md5 = MessageDigest.getInstance("MD5").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
            assertEquals(md5, call { usb.hashFileFromPath(f.path, it) }.resolved())
        }
        // A missing file rejects with the code Error.
        assertEquals("Error", call { usb.hashFileFromPath(File(dir, "missing").path, it) }.rejected())
        // an endless file hashes until cancelled
        val endless = call { usb.hashFileFromPath("/dev/zero", it) }
        Thread.sleep(300)
        assertEquals(null, call { usb.cancelHashFileFromPath(it) }.resolved())
        // The cancel call resolves null, while the hashing job rejects with Error and a message
        // containing cancelled.
        assertTrue(endless.rejected() == "Error" && endless.message!!.contains("cancelled"))
    }

    @Test
    fun deviceFiles() {
        assertEquals(context.filesDir.absolutePath, call { usb.getFileDir(it) }.resolved())
        for ((name, text) in listOf("a.txt" to "one", "b.json" to "{\"k\":2}")) {
            val f = File(context.filesDir, name)
            assertEquals(null, call { usb.writeFileToDevice(f.path, text, it) }.resolved())
            val end = System.currentTimeMillis() + 5000
            // The write may land after the promise resolves, so the loop waits up to 5 s for the
            // file to hold the text.
            while ((!f.exists() || f.readText() != text) && System.currentTimeMillis() < end) Thread.sleep(10)
            assertEquals(text, f.readText())
            assertEquals(text, call { usb.readFileFromDevice(f.path, it) }.resolved())
        }
    }

    @Test
    fun deleteDesktopFile() {
        // With USB as the destination and no USB device present, the delete rejects with Error.
        usb.updateBackupDestination(CONSTANTS.USB_STORAGE_TYPE)
        assertEquals("Error", call { usb.deleteDesktopFile("a.txt", it) }.rejected())
        usb.updateBackupDestination(CONSTANTS.INTERNAL_STORAGE_TYPE)
        // Internal-storage backups live in a fixed folder under the app's external files dir.
        val root = File(app.getExternalFilesDir(null), "IKBackup")
        val a = File(root, "a.txt").apply { writeText("a") }
        val b = File(root, "b.txt").apply { writeText("b") }
        // Resolves 0 and removes only the named file.
        assertEquals(0, call { usb.deleteDesktopFile("a.txt", it) }.resolved())
        assertFalse(a.exists())
        assertTrue(b.exists())
        // No delete is running, and the cancel still resolves null.
        assertEquals(null, call { usb.cancelDeleteDesktopFile(it) }.resolved())
    }

    @Test
    fun unzipFileByPath() {
        // The nested sub folder has no entry of its own, so unzipping must create it from the
        // file's path.
        val src = zip("ok.zip", "docs/", "docs/a.txt", "docs/sub/b.txt", "c.txt")
        val out = File(dir, "out")
        assertEquals(out.path, call { usb.unzipFileByPath(src.path, out.path, it) }.resolved())
        for (name in listOf("docs/a.txt", "docs/sub/b.txt", "c.txt")) assertEquals("data $name", File(out, name).readText())

        val none = File(dir, "none")
        // A missing archive rejects and must not leave the output folder behind.
        assertEquals("Error", call { usb.unzipFileByPath(File(dir, "missing.zip").path, none.path, it) }.rejected())
        assertFalse(none.exists())

        // The ../evil.txt entry would land in dir, beside out2; the job must reject and write
        // nothing there.
        val evil = zip("evil.zip", "../evil.txt")
        assertEquals("Error", call { usb.unzipFileByPath(evil.path, File(dir, "out2").path, it) }.rejected())
        assertFalse(File(dir, "evil.txt").exists())
    }

    @Test
    fun phoneState() {
        setWifi()
        val primary = addVolume("primary", primary = true)
        // DIRECTORY_PRIMARY is expected to be the primary volume's toString form.
        assertEquals(primary.toString(), (call { usb.getEnvironmentPaths(it) }.resolved() as ReadableMap).getString("DIRECTORY_PRIMARY"))
        val uri = Uri.parse("content://com.android.externalstorage.documents/tree/1111-2222%3A")
        // This is the only persisted grant, so getAllPermissionsUri must list exactly this tree
        // URI.
        app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(listOf(uri.toString()), (call { usb.getAllPermissionsUri(it) }.resolved() as ReadableArray).toArrayList())
        assertEquals("HomeWifi", call { usb.getSSID(it) }.resolved())
        // Both paths come from setWifi's loopback address and port 9999; the server path adds /v.
        assertEquals("http://127.0.0.1:9999/v", call { usb.getServerPath(it) }.resolved())
        assertEquals("http://127.0.0.1:9999", call { usb.getLocalServerPath(it) }.resolved())
        assertEquals(null, call { usb.stopServer(it) }.resolved())
        // No USB device is attached in this test.
        assertEquals(false, call { usb.isFoundUsb(it) }.resolved())
    }

    @Test
    fun sdCardIds() {
        addVolume("1111-2222")
        usb // the module caches the lone removable volume as the SD card 2 s later
        // Waiting past those 2 s ensures the volume added next is not the cached one.
        Thread.sleep(2500)
        addVolume("3333-4444")
        // With exfat only the cached card id comes back; with null both removable volume ids are
        // listed.
        assertEquals(listOf("1111-2222"), (call { usb.getSDCardId("exfat", it) }.resolved() as ReadableArray).toArrayList())
        assertEquals(listOf("1111-2222", "3333-4444"), (call { usb.getSDCardId(null, it) }.resolved() as ReadableArray).toArrayList())
    }

    @Test
    fun namesAndConstants() {
        assertEquals(setOf("USBDiscoveryModule", "LocalWebServerModule", "MultiCastDnsModule", "MiliDiscoveryModule",
            "AirTransferModule"), modules.keys)
        // Each exported constant maps its name to itself; a module returning null constants is
        // skipped.
        for (m in modules.values) (m as ReactContextBaseJavaModule).getConstants()?.forEach { (k, v) -> assertEquals(k, v) }
        assertTrue(usb.getConstants().keys.containsAll(listOf("ATTACHED_USB", "DETACHED_USB", "DETECT_STORAGES")))
        assertTrue(web.getConstants().containsKey("WIFI_BACKUP_PING"))
    }
}
