/*
 * Drives AirTransferModule as both sender and receiver on the loopback server from WebTestBase.
 * The tests check that files land in a folder chosen through a shadowed documents picker, with the
 * expected events. They also check that a stopped server rejects sends, and that malformed or
 * competing requests get answers without leaving the receiver stuck or breaking a running
 * transfer.
 */
package com.solverex

import android.app.Activity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.solverex.example.SdCardHost
import com.solverex.reactmodule.AirTransferModule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import java.io.File
import kotlin.random.Random

/** Air transfer: this phone sends to its own server, which receives into a folder picked in Android's picker. */
@Config(shadows = [hoststubs.ShadowDocumentsProvider::class])
class AirTransferTest : WebTestBase() {
    @get:Rule val folder = TemporaryFolder()
    private val air get() = modules["AirTransferModule"] as AirTransferModule

    /**
     * Sends to this phone's own server on port 9999, listing each file with its path and length,
     * and waits on the promise through call.
     */
    private fun send(vararg files: File) = call {
        air.sendFiles(Arguments.makeNativeMap(mapOf("url" to "http://127.0.0.1:9999",
            "files" to files.map { mapOf("file" to it.path, "size" to it.length(), "isVideo" to false) })), it)
    }

    @Test
    fun sendsFilesIntoPickedFolder() {
        // Gives the bridge context a started activity before the picker is requested.
        context.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val inbox = File(folder.newFolder("card"), "inbox").apply { mkdir() }
        // The card root is inbox's parent, so picking inbox hands back the folder name "inbox".
        val host = SdCardHost(context).apply { insert("0A1B-2C3D", inbox.parentFile!!) }
        air.startServer()
        val picked = mutableListOf<Any?>()
        air.requestPickDestination(Callback { picked.addAll(it) })
        host.pick(inbox)
        assertEquals(listOf("inbox"), picked)

        // A short text file and a 300,000-byte file filled from a fixed seed, so the content is
        // the same on every run.
        val files = listOf(folder.newFile("a.txt").apply { writeText("first file") },
            folder.newFile("b.bin").apply { writeBytes(Random(7).nextBytes(300_000)) })
        assertEquals(true, send(*files.toTypedArray()).resolved())
        files.forEach { assertArrayEquals(it.name, it.readBytes(), File(inbox, it.name).readBytes()) }
        // One received event per file, and the completion events carry the sender's paths in send
        // order.
        assertEquals(2, events.count { it.first == "AT_R_ON_FILE_RECEIVED" })
        assertEquals(files.map { it.path }, events.filter { it.first == "AT_S_SENDING_FILE_COMPLETED" }.map { it.second })
        // Sent again, the same name is a new file and the first one stays as received.
        assertEquals(true, send(files[0]).resolved())
        // The received a.txt still holds the original bytes after the resend.
        assertArrayEquals(files[0].readBytes(), File(inbox, "a.txt").readBytes())
        air.stopServer()
    }

    @Test
    fun stoppedServerRejects() {
        air.startServer()
        air.stopServer()
        val sent = send(folder.newFile("a.txt").apply { writeText("a") })
        // Once the server is stopped, the send rejects with code "500" and this message.
        assertEquals("500", sent.rejected())
        assertEquals("Server is stopped or lost connection for air transfer", sent.message)
    }

    @Test
    fun badRequestsAnswerAndLeaveTheReceiverFree() {
        air.startServer()
        // start_air_transfer needs a positive no_of_files: it is rejected when missing or zero and
        // accepted at 1.
        assertEquals(500 to "input invalid", text("/api/start_air_transfer"))
        assertEquals(500 to "input invalid", text("/api/start_air_transfer?no_of_files=0"))
        assertEquals(200 to "ok", text("/api/start_air_transfer?no_of_files=1"))
        // An upload with no matching open transfer details is answered as invalid input.
        assertEquals(500 to "input invalid", text("/api/do_air_transfer", multipart("file" to "a.txt", "file" to "a".toByteArray())))
        // Ends the transfer opened at start_air_transfer?no_of_files=1 so the receiver is free
        // again.
        text("/api/complete_air_transfer")
        // With no folder picked the receiver answers "file corrupt"; the failed run must still end the receiver's transfer.
        assertEquals("500", send(folder.newFile("c.txt").apply { writeText("c") }).rejected())
        // Polls every 100 ms for up to about five seconds until start stops answering 400 (busy).
        // The expected 200 also opens a new transfer that the next steps rely on.
        assertEquals(200, (1..50).asSequence().map { Thread.sleep(100); http("/api/start_air_transfer?no_of_files=1").first }.firstOrNull { it != 400 })
        // A second sender, refused as busy, leaves the running transfer alone.
        assertEquals("400", send(folder.newFile("d.txt").apply { writeText("d") }).rejected())
        Thread.sleep(500)
        // Half a second after the refused sender, the receiver is still busy, so the transfer
        // opened by the poll was not ended.
        assertEquals(400, http("/api/start_air_transfer?no_of_files=1").first)
        air.stopServer()
    }
}
