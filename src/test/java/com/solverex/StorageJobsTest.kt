/*
 * Tests the USB discovery module's storage jobs with internal storage as the backup destination.
 * Files live in a folder under the app's external files dir, and stored backups live in its
 * .backup subfolder. Before each test, internalStorage selects that destination and gives the
 * context an activity for share and chooser intents. Helpers write phone-side and stored files,
 * build the filename and hashpath item arrays that the share and open jobs take, and wait in real
 * time for background results while draining the main looper. withIoHeld occupies every
 * Dispatchers.IO worker, so jobs queued inside it cannot start before their cancel call.
 */
package com.solverex

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.AUTHORITY
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.solverex.sdktest.SDKTestActivity
import hoststubs.ContactsProviderStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

/**
 * Native graphics mode provides real bitmap pixels and codecs, which the PNG written and the JPEG
 * decoded in the thumbnail test need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StorageJobsTest : ModuleTestBase() {
    private val root get() = File(app.getExternalFilesDir(null), "IKBackup")
    /**
     * The public Downloads subfolder that the copy jobs export into.
     */
    private val downloads get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InfinitiKloud")
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Maps a hashpath to its stored file; for example, d1/b.txt becomes root/.backup/d1/b.txt.
     */
    private fun stored(path: String) = File(root, ".backup/$path")
    private fun store(path: String, text: String) = stored(path).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun phone(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }
    /**
     * filename is the user-facing name, possibly with folders, such as x/a.txt; hashpath is the
     * stored name under .backup, such as a1.
     */
    private fun items(vararg pairs: Pair<String, String>) =
        Arguments.makeNativeArray(pairs.map { mapOf("filename" to it.first, "hashpath" to it.second) })
    /**
     * Lowercase hex with two digits per byte, the form the module's hashes are compared in.
     */
    private fun hex(alg: String, bytes: ByteArray) = MessageDigest.getInstance(alg).digest(bytes).joinToString("") { "%02x".format(it) }
    /** How many of this process's open file descriptors point at the file. */
    private fun openFds(f: File) = File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalPath }.getOrNull() == f.canonicalPath }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Returns the first non-null value of get, polling for up to 10 s of real time while idling
     * the main looper; it throws if no value appears.
     */
    private fun <T> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) { get()?.let { return it }; idle(10); Thread.sleep(5) }
        throw AssertionError("timed out")
    }

    /** Runs block while every Dispatchers.IO worker is held, so the jobs it starts run only after it. */
    private fun withIoHeld(block: () -> Unit) {
        val gate = CountDownLatch(1)
        // Each round launches one more IO coroutine that blocks on gate. When a launch does not
        // start within 300 ms, every IO thread is taken and the loop ends, leaving that last
        // coroutine queued until the gate opens.
        do {
            val started = CountDownLatch(1)
            GlobalScope.launch(Dispatchers.IO) { started.countDown(); gate.await() }
        } while (started.await(300, TimeUnit.MILLISECONDS))
        // Opening the gate in finally frees the workers even when block throws, so later tests
        // still have IO threads.
        try { block() } finally { gate.countDown() }
    }

    @Before
    fun internalStorage() {
        usb.updateBackupDestination("InternalStorage")
        // Chooser intents need an activity to start from, and tests read them back from this
        // activity's shadow.
        context.currentActivity = activity
    }

    @Test
    fun noActiveStorage() {
        // USB is the destination but no USB device exists. Query jobs resolve null or 0, and every
        // job that writes, reads or exports a stored file rejects with No devices found.
        usb.updateBackupDestination("USBStorage")
        assertNull(call { usb.checkFileExisted("/a", it) }.resolved())
        // Here the size is the number 0, while with active storage it comes back as a string.
        assertEquals(0, call { usb.computeDefaultFileSize(it) }.resolved())
        assertNull(call { usb.deviceFreeSpace(it) }.resolved())
        assertNull(call { usb.getUsbFormat(it) }.resolved())
        assertNull(call { usb.deviceInfo(it) }.resolved())
        val a = phone("a.txt", "a").path
        for (p in listOf(call { usb.saveJSONFile("a.json", "{}", it) }, call { usb.deleteUSBFile("a", false, it) },
                call { usb.copyFileFromPhoneToUSB(a, "a", it) }, call { usb.copyDesktopAppToUSB("a", a, it) },
                call { usb.getChecksumCRCByName("a", it) }, call { usb.copyFileFromUSBToInfinitiKloudFolder("a", "a", false, null, it) },
                call { usb.shareFiles("s", items("a" to "a"), it) }, call { usb.openInFiles("o", items("a" to "a"), it) })) {
            p.rejected()
            assertEquals("No devices found", p.message)
        }
    }

    @Test
    fun saveJSONFileAndItsChecks() {
        assertEquals(0, call { usb.saveJSONFile(".data.json", "{\"k\":1}", it) }.resolved())
        assertEquals(0, call { usb.saveJSONFile(".settings.json", "{\"s\":22}", it) }.resolved())
        assertEquals("{\"k\":1}", stored(".data.json").readText())
        // Lookup ignores case, so /.DATA.json finds .data.json.
        assertEquals(true, call { usb.checkFileExisted("/.DATA.json", it) }.resolved())
        assertEquals(false, call { usb.checkFileExisted("/missing.json", it) }.resolved())
        // 15 is the 7 bytes of .data.json plus the 8 bytes of .settings.json; once .settings.json
        // is deleted below, the result is 0, not 7.
        assertEquals("15", call { usb.computeDefaultFileSize(it) }.resolved())
        // isExistFileByName takes a path relative to root, .backup included.
        assertEquals(true, call { usb.isExistFileByName(".backup/.settings.json", it) }.resolved())
        assertEquals(false, call { usb.isExistFileByName("missing", it) }.resolved())
        stored(".settings.json").delete()
        assertEquals("0", call { usb.computeDefaultFileSize(it) }.resolved())
    }

    @Test
    fun deleteUSBFileRemovesEmptyParents() {
        store("d1/d2/a.txt", "a")
        store("d1/b.txt", "b")
        // Hashpath matching ignores case. Removing d1/d2/a.txt removes the emptied d2 but keeps
        // d1, which still holds b.txt.
        assertEquals(0, call { usb.deleteUSBFile("D1/D2/A.txt", false, it) }.resolved())
        assertFalse(stored("d1/d2").exists())
        assertTrue(stored("d1/b.txt").exists())
        // Removing b.txt empties d1, which then goes too.
        assertEquals(0, call { usb.deleteUSBFile("d1/b.txt", false, it) }.resolved())
        assertFalse(stored("d1").exists())
        // A missing file resolves -1 instead of rejecting, while an empty path rejects with
        // Invalid path.
        assertEquals(-1, call { usb.deleteUSBFile("d1/none.txt", false, it) }.resolved())
        assertEquals("Invalid path", call { usb.deleteUSBFile("", false, it) }.apply { rejected() }.message)
    }

    @Test
    fun copyFileFromPhoneToUSB() {
        for ((name, text) in listOf("a.txt" to "first", "b.txt" to "second file")) {
            assertEquals(0, call { usb.copyFileFromPhoneToUSB(phone(name, text).path, "docs/$name", it) }.resolved())
            assertEquals(text, stored("docs/$name").readText())
        }
        // A missing source rejects and leaves no partial target.
        call { usb.copyFileFromPhoneToUSB(File(app.filesDir, "missing").path, "m.txt", it) }.rejected()
        assertFalse(stored("m.txt").exists())
    }

    @Test
    fun cancelledCopiesLeaveNoFile() {
        // /dev/zero never ends, so the copy is cancelled once its target appears; a cancelled copy
        // resolves 0 and deletes what it wrote.
        val copy = call { usb.copyFileFromPhoneToUSB("/dev/zero", "zero.bin", it) }
        waitFor { stored("zero.bin").takeIf { it.exists() } }
        assertNull(call { usb.cancelCopyFileFromPhoneToUSB(it) }.resolved())
        assertEquals(0, copy.resolved())
        assertFalse(stored("zero.bin").exists())
        // The desktop app copy lands directly in root, not under .backup, and cancels the same
        // way.
        val desk = call { usb.copyDesktopAppToUSB("zero.app", "/dev/zero", it) }
        waitFor { File(root, "zero.app").takeIf { it.exists() } }
        assertNull(call { usb.cancelCopyDesktopAppToUSB(it) }.resolved())
        assertEquals(0, desk.resolved())
        assertFalse(File(root, "zero.app").exists())
    }

    @Test
    fun cancelStopsJobsNotYetRun() {
        // Installs the test contacts provider class under the Contacts authority, so restores and
        // the row count below have a provider to use.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, AUTHORITY)
        store("gone.txt", "g")
        store("c.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jane Doe\r\nEND:VCARD\r\n")
        // Each job is queued behind the held IO workers and cancelled before it can run; their own
        // promises are never checked.
        withIoHeld {
            usb.saveJSONFile("late.json", "{}", RecordingPromise())
            assertNull(call { usb.cancelSaveJSONFile(it) }.resolved())
            usb.deleteUSBFile("gone.txt", false, RecordingPromise())
            assertNull(call { usb.cancelDeleteUSBFile(it) }.resolved())
            usb.copyFileFromUSBToInfinitiKloudFolder("gone.txt", "gone.txt", false, null, RecordingPromise())
            assertNull(call { usb.cancelCopyFileFromUSBToInfinitiKloudFolder(it) }.resolved())
            usb.shareFiles("Share", items("x/gone.txt" to "gone.txt"), RecordingPromise())
            assertNull(call { usb.cancelShareFiles(it) }.resolved())
            usb.restoreFilesToContacts("c.vcf", "c.vcf", false, null, RecordingPromise())
            // The contacts restore is cancelled through its background job name.
            assertNull(call { usb.cancelBackgroundJob("storeFilesContact", it) }.resolved())
        }
        // After the workers are released, no cancelled job may show an effect: no late.json,
        // gone.txt still stored, nothing exported, no chooser, and no contact rows.
        Thread.sleep(500)
        idle(100)
        assertFalse(stored("late.json").exists())
        assertTrue(stored("gone.txt").exists())
        assertFalse(File(downloads, "gone.txt").exists())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(0, app.contentResolver.query(Data.CONTENT_URI, null, null, null, null)!!.count)
    }

    @Test
    fun desktopAppInfoAndChecksum() {
        val bytes = "desktop app v2".toByteArray()
        val from = File(app.filesDir, "app.zip").apply { writeBytes(bytes) }
        // Copied byte for byte into root; a missing source rejects with File do not exist.
        assertEquals(0, call { usb.copyDesktopAppToUSB("app.zip", from.path, it) }.resolved())
        assertArrayEquals(bytes, File(root, "app.zip").readBytes())
        assertEquals("File do not exist", call { usb.copyDesktopAppToUSB("b.zip", "/none/b.zip", it) }.apply { rejected() }.message)
        val info = call { usb.getDesktopInfo("app.zip", it) }.resolved() as ReadableMap
        assertEquals("app.zip", info.getString("name"))
        // lastModified is reported as the file's epoch milliseconds in string form.
        assertEquals(File(root, "app.zip").lastModified().toString(), info.getString("lastModified"))
        assertNull(call { usb.getDesktopInfo("b.zip", it) }.resolved())
        val crc = CRC32().apply { update(bytes) }.value
        // The checksum is CRC32 as lowercase hex without leading zeros, which is the form
        // Long.toHexString gives.
        assertEquals(java.lang.Long.toHexString(crc), call { usb.getChecksumCRCByName("app.zip", it) }.resolved())
        call { usb.getChecksumCRCByName("b.zip", it) }.rejected()
    }

    @Test
    fun writeEncryptAndDecryptRoundTrip() {
        val f = store("secret.txt", "my secret text")
        // Encrypts in place using the two key arguments; the path is relative to root and includes
        // .backup.
        assertEquals(true, call { usb.writeEncryptData(".backup/secret.txt", "e@x", "7", it) }.resolved())
        assertFalse(f.readText() == "my secret text")
        // Decrypting with the same two values restores the plain text.
        assertEquals(true, call { usb.writeDecryptData(".backup/secret.txt", "e@x", "7", it) }.resolved())
        assertEquals("my secret text", f.readText())
        call { usb.writeEncryptData(".backup/missing.txt", "e@x", "7", it) }.rejected()
    }

    @Test
    fun copyFileFromUSBToInfinitiKloudFolder() {
        store("a1", "plain")
        store("b2", "hidden")
        // Hashpath matching ignores case. The exported name is filename's last segment, and a
        // clash gets a suffix, so the second export of a.txt becomes a_1.txt.
        assertNull(call { usb.copyFileFromUSBToInfinitiKloudFolder("docs/a.txt", "A1", false, null, it) }.resolved())
        assertNull(call { usb.copyFileFromUSBToInfinitiKloudFolder("docs/a.txt", "a1", false, null, it) }.resolved())
        assertEquals("plain", File(downloads, "a.txt").readText())
        assertEquals("plain", File(downloads, "a_1.txt").readText())
        call { usb.writeEncryptData(".backup/b2", "e@x", "7", it) }.resolved()
        // With the encrypted flag set, the two encrypt arguments joined by an underscore serve as
        // the key that decrypts the file on export.
        assertNull(call { usb.copyFileFromUSBToInfinitiKloudFolder("b.txt", "b2", true, "e@x_7", it) }.resolved())
        assertEquals("hidden", File(downloads, "b.txt").readText())
        call { usb.copyFileFromUSBToInfinitiKloudFolder("n.txt", "none", false, null, it) }.rejected()
        // A name without an extension is kept as is when it does not clash.
        assertNull(call { usb.copyFileFromUSBToInfinitiKloudFolder("docs/README", "a1", false, null, it) }.resolved())
        assertEquals("plain", File(downloads, "README").readText())
    }

    @Test
    fun hashFileFromUSB() {
        // 20000 bytes of seven times the index, wrapped to a byte; each algorithm key must match
        // the JDK digest in hex.
        val bytes = ByteArray(20000) { (it * 7).toByte() }
        stored("h.bin").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        mapOf("md5" to "MD5", "sha1" to "SHA-1", "sha224" to "SHA-224", "sha256" to "SHA-256", "sha384" to "SHA-384", "sha512" to "SHA-512")
            .forEach { (key, alg) -> assertEquals(key, hex(alg, bytes), call { usb.hashFileFromUSB("h.bin", key, it) }.resolved()) }
        // An unknown algorithm rejects with a message naming the file.
        assertTrue(call { usb.hashFileFromUSB("h.bin", "sha999", it) }.apply { rejected() }.message!!.contains("h.bin"))
        call { usb.hashFileFromUSB("none.bin", "md5", it) }.rejected()
        // Checked after both failures, so the job must close its streams on errors as well as on
        // success.
        assertEquals("streams left open", 0, openFds(stored("h.bin")))
    }

    @Test
    fun shareFilesOpensChooserWithProviderUris() {
        store("a1", "alpha")
        store("b2", "beta")
        usb.updateBackupDestination("USBStorage")  // a share with no device leaves no listener for later shares
        call { usb.shareFiles("Share", items("x/a.txt" to "a1"), it) }.rejected()
        usb.updateBackupDestination("InternalStorage")
        val share = call { usb.shareFiles("Share", items("x/a.txt" to "a1", "y/b.txt" to "b2"), it) }
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val started = waitFor { shadowOf(activity).nextStartedActivityForResult?.intent }
        val send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Both URIs come from the app's FileProvider authority.
        assertEquals(listOf("com.solverex.provider", "com.solverex.provider"), uris.map { it.authority })
        // alpha is 5 bytes and beta 4, and each URI reports filename's last segment, not its
        // hashpath.
        assertEquals(listOf("a.txt 5", "b.txt 4"), uris.map { u ->  // name and size as the FileProvider finds them
            app.contentResolver.query(u, null, null, null, null)!!.use { it.moveToFirst(); "${it.getString(0)} ${it.getLong(1)}" } })
        // Request code 1 with RESULT_OK ends the share, so its promise resolves true.
        context.onActivityResult(activity, 1, Activity.RESULT_OK, null)
        assertEquals(true, share.resolved())
        val again = call { usb.shareFiles("Share", items("x/a.txt" to "b2"), it) }  // another backup named x/a.txt
        val uri = waitFor { shadowOf(activity).nextStartedActivityForResult?.intent }
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!![0]
        // The second share under the same filename must serve the new content, beta, not the
        // earlier file.
        assertEquals("beta", app.contentResolver.openInputStream(uri)!!.reader().readText())
        context.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null)
        // A cancelled chooser also resolves true.
        assertEquals(true, again.resolved())
    }

    @Test
    fun openInFilesCopiesTheFirstFile() {
        store("a1", "alpha")
        store("b2", "beta")
        // Only the first item is copied, under its filename's last segment; hashpath A1 matches
        // a1.
        val path = call { usb.openInFiles("Open", items("x/a.txt" to "A1", "y/b.txt" to "b2"), it) }.resolved() as String
        assertEquals("a.txt", File(path).name)
        assertEquals("alpha", File(path).readText())
        // An empty item list rejects.
        call { usb.openInFiles("Open", items(), it) }.rejected()
    }

    @Test
    fun restoreFilesToContacts() {
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, AUTHORITY)
        store("c1", "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\nFN:Jane Doe\r\nTEL;TYPE=CELL:+1555123\r\n" +
            "EMAIL;TYPE=HOME:jane@example.com\r\nEND:VCARD\r\n")
        assertEquals(true, call { usb.restoreFilesToContacts("jane.vcf", "C1", false, null, it) }.resolved())
        val rows = app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.MIMETYPE, Data.DATA1), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList()
        }
        // Rows come back as name, phone and email, in that order, with DATA1 holding each value.
        assertEquals(listOf(StructuredName.CONTENT_ITEM_TYPE to "Jane Doe", Phone.CONTENT_ITEM_TYPE to "+1555123",
            Email.CONTENT_ITEM_TYPE to "jane@example.com"), rows)
        store("c2", "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Roe;John;;;\r\nFN:John Roe\r\nEND:VCARD\r\n")  // another backup, same file name
        assertEquals(true, call { usb.restoreFilesToContacts("jane.vcf", "c2", false, null, it) }.resolved())
        // The second restore adds its contact, which is read here as the last row.
        assertEquals("John Roe", app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.DATA1), null, null, null)!!
            .use { it.moveToLast(); it.getString(0) })
        // A filename containing .. is refused with Invalid filename.
        assertTrue(call { usb.restoreFilesToContacts("../x.vcf", "c1", false, null, it) }.apply { rejected() }.message!!.contains("Invalid filename"))
    }

    @Test
    fun generateThumbnailForImageAndVideo() {
        val png = stored("pic.png").apply { parentFile!!.mkdirs() }
        // A 64 by 48 PNG of one colour, stored under .backup.
        android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png.outputStream())
        val mp4 = File.createTempFile("clip", ".mp4").apply { deleteOnExit() }
        // A three-frame, 5 fps MP4 of the same size, written outside root.
        SequenceEncoder.createSequenceEncoder(mp4, 5).apply {
            repeat(3) { encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB).apply { getPlaneData(0).fill(40) }) }
            finish()
        }
        // Each case lists hashpath, resize, expected cache name and expected width. Plain
        // thumbnails are named thumb__<base>_.jpg and come out 200 wide from the 64-pixel source.
        // Resized ones are named resize__<base>_.jpg and come out 32 wide. The video is passed by
        // its full path.
        for ((hashpath, resize, name, w) in listOf(listOf("PIC.png", false, "thumb__pic_.jpg", 200), listOf("pic.png", true, "resize__pic_.jpg", 32),
                listOf(mp4.path, false, "thumb__${mp4.nameWithoutExtension}_.jpg", 200))) {
            val uri = call { usb.generateThumbnail(hashpath as String, resize as Boolean, it) }.resolved()
            val thumb = File(context.cacheDir, name as String)
            // Resolves the file URI of the cache file as a string.
            assertEquals(Uri.fromFile(thumb).toString(), uri)
            val jpeg = thumb.readBytes()
            // -1 and -40 are the bytes 0xFF 0xD8 that begin every JPEG.
            assertArrayEquals(byteArrayOf(-1, -40), jpeg.copyOf(2))
            assertEquals(w, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
            assertEquals("streams left open", 0, openFds(thumb))
        }
        // Queued behind the held IO workers and cancelled, so no thumbnail for other.png may
        // appear.
        withIoHeld {
            usb.generateThumbnail("other.png", false, RecordingPromise())
            assertNull(call { usb.cancelGenerateThumbnail(it) }.resolved())
        }
        Thread.sleep(300)
        assertFalse(File(context.cacheDir, "thumb__other_.jpg").exists())
    }

    @Test
    fun deviceState() {
        // With Robolectric's 4096-byte blocks, 100 total blocks give capacity 409600. The 30
        // available blocks give freeSpace 122880 rather than the 40 free ones. occupiedSpace is
        // 409600 minus 122880, which is 286720.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 40, 30)
        val info = call { usb.deviceInfo(it) }.resolved() as ReadableMap
        assertEquals(listOf("409600", "122880", "286720", "8192", "internal_storage"),
            listOf("capacity", "freeSpace", "occupiedSpace", "chunkSize", "ikDeviceType").map { info.getString(it) })
        assertEquals(true, info.getBoolean("diskMount"))
        assertEquals("122880", call { usb.deviceFreeSpace(it) }.resolved())
        assertEquals(2, call { usb.getUsbFormat(it) }.resolved())
        assertEquals(false, call { usb.lockStatus(it) }.resolved())
        // Internal storage reports no battery info and rejects with CONSTANTS.ERROR.
        assertEquals(CONSTANTS.ERROR, call { usb.getStorageBatteryInfo(it) }.rejected())
    }

    @Test
    fun sdkTestScreenPasses() {
        // The self-test screen gets 3.5 s of fake looper time, and its log must end with the
        // success line.
        Robolectric.buildActivity(SDKTestActivity::class.java).setup().use { screen ->
            idle(3500)
            val log = screen.get().findViewById<TextView>(R.id.tvLog).text.toString()
            assertTrue(log, log.endsWith("TEST OK - SDK WORK FINE!!!"))
        }
        // The self-test must not leave its data file behind under .test.
        assertFalse(File(root, ".test/data.json").exists())
    }
}
