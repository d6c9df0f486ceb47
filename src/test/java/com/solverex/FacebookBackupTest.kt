/*
 * Runs the Facebook photo backup through USBDiscoveryModule against GraphServer, which serves PNGs
 * from a temp folder and accepts one token. The test checks that each photo's bytes land in
 * internal storage under an MD5-derived name, with the expected event sequence, and that a wrong
 * token yields only an error event and no files.
 */
package com.solverex

import com.facebook.react.bridge.Arguments
import com.solverex.utils.stringextensions.md5
import hoststubs.GraphServer
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The Facebook photo backup through USBDiscoveryModule against the Graph replacement, onto internal storage. */
class FacebookBackupTest : ModuleTestBase() {
    private val photos: File = Files.createTempDirectory("graph").toFile()
    /**
     * Port 0 is passed through, and the system property sends the module's Graph requests to this
     * server's port before any test runs.
     */
    private val graph = GraphServer(photos, 0, "good-token").also {
        System.setProperty("facebook.graph.url", "http://127.0.0.1:${it.port}/v13.0")
    }
    private val backup get() = File(app.getExternalFilesDir(null), "IKBackup/.backup")

    @After
    fun stopGraph() {
        graph.close()
        // Clearing the property keeps later tests off this closed server.
        System.clearProperty("facebook.graph.url")
    }

    private fun start(token: String, id: String) = call {
        usb.startBackupPhoto(Arguments.makeNativeMap(mapOf("accessToken" to token, "id" to id, "firstName" to "Ann", "lastName" to "Lee")), it)
    }.resolved()

    @Test
    fun savesEachPhotosLargestImage() {
        // Two PNGs 30 px high, one 40 and one 64 px wide, named by photo id.
        val files = listOf("101" to 40, "102" to 64).map { (id, width) ->
            File(photos, "$id.png").apply { ImageIO.write(BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", this) }
        }
        usb.updateBackupDestination("InternalStorage")
        start("good-token", "7")
        // Each file is stored under the MD5 of "<user id>_<photo id>", for example "7_101", and
        // must match the served bytes exactly.
        for (file in files) assertArrayEquals(file.readBytes(), File(backup, "7_${file.nameWithoutExtension}".md5()).readBytes())
        // One progress event per photo, then a single completion.
        assertEquals(listOf("FACEBOOK_ON_PROGRESS", "FACEBOOK_ON_PROGRESS", "FACEBOOK_ON_COMPLETED"), events.map { it.first })

        events.clear()
        start("wrong-token", "8")
        assertEquals(listOf("FACEBOOK_ON_ERROR"), events.map { it.first })
        // A rejected token saves nothing for that user.
        assertFalse(File(backup, "8_101".md5()).exists())
    }
}
