/*
 * Tests the SD card flow through the Storage Access Framework. initExfat without a persisted grant
 * starts the folder picker from the current activity. SdCardHost is given the card folder with
 * insert and answers the picker with pick. Before each test, a fresh temporary folder is inserted
 * as the card under the volume id that tree names. The context is also given a real Robolectric
 * activity, so the picker intent can be captured. After a pick, the tests count ATTACHED_USB
 * events, read back persisted grants, and check what the module writes under the card's .backup
 * folder.
 */
package com.solverex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.facebook.react.bridge.ReadableArray
import com.solverex.example.SdCardHost
import com.solverex.sdktest.SDKTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The exFAT SD card through the Storage Access Framework, its folder picked in Android's picker. */
class SdCardTest : ModuleTestBase() {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Its volume id is the one insertCard passes to SdCardHost.
     */
    private val tree = "content://com.android.externalstorage.documents/tree/0C0D-5D5D%3A"
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private lateinit var card: File
    private lateinit var host: SdCardHost

    @Before
    fun insertCard() {
        // Set before any initExfat call, so the module has an activity to start the picker from.
        context.currentActivity = activity
        card = folder.newFolder("card")
        host = SdCardHost(context).apply { insert("0C0D-5D5D", card) }
    }

    private fun attached() = events.count { it.first == "ATTACHED_USB" }
    private fun persisted() = (call { usb.getAllPermissionsUri(it) }.resolved() as ReadableArray).toArrayList()

    /** initExfat without a persisted grant opens the folder picker at the card's tree. */
    private fun initExfatOpensPicker() {
        // Resolves null while the picker is still open; the grant and the attach event come only
        // after pick.
        assertNull(call { usb.initExfat(tree, it) }.resolved())
        // peek reads the started intent without removing it from the shadow's queue.
        val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
    }

    @Test
    fun pickedCardHoldsTheJobsFiles() {
        initExfatOpensPicker()
        host.pick(card)
        // One attach for the successful pick, together with exactly one persisted grant.
        assertEquals(1, attached())
        assertEquals(listOf(tree), persisted())
        // The second initExfat finds the persisted grant, so it starts no picker and attaches
        // again, bringing the count to two.
        call { usb.initExfat(tree, it) }.resolved()
        assertNull("no picker once persisted", shadowOf(activity).nextStartedActivityForResult)
        assertEquals(2, attached())

        assertEquals(0, call { usb.saveJSONFile(".data.json", "{\"k\":1}", it) }.resolved())
        // Stored files go under .backup on the card itself.
        assertEquals("{\"k\":1}", File(card, ".backup/.data.json").readText())
        // Both copies run at once into the same new folder.
        listOf("a.txt", "b.txt").map { name ->
            val phone = File(app.filesDir, name).apply { writeText("phone's $name") }
            // Both copies are started before either is awaited, and both target docs, which does
            // not exist yet.
            call { usb.copyFileFromPhoneToUSB(phone.path, "docs/$name", it) }
        }.forEach { assertEquals(0, it.resolved()) }
        assertEquals(listOf("phone's a.txt", "phone's b.txt"), listOf("a.txt", "b.txt").map { File(card, ".backup/docs/$it").readText() })
        assertEquals(0, call { usb.deleteUSBFile("docs/a.txt", false, it) }.resolved())
        assertEquals(0, call { usb.deleteUSBFile("docs/b.txt", false, it) }.resolved())
        // Deleting the last file in docs also removes the emptied folder, while .data.json beside
        // it stays.
        assertFalse(File(card, ".backup/docs").exists())
        assertTrue(File(card, ".backup/.data.json").exists())
    }

    @Test
    fun cancelledPickerAttachesNothing() {
        initExfatOpensPicker()
        host.pick(null)
        // A cancelled pick leaves no grant and no attach, so jobs behave as with no device.
        assertEquals(0, attached())
        assertEquals(emptyList<Any>(), persisted())
        assertNull(call { usb.checkFileExisted("/a", it) }.resolved())
        // apply waits for the rejection, then its message is read.
        assertEquals("No devices found", call { usb.saveJSONFile("a.json", "{}", it) }.apply { rejected() }.message)
        assertFalse(File(card, ".backup").exists())
    }

    @Test
    fun sdkTestScreenPassesOnTheCard() {
        initExfatOpensPicker()
        host.pick(card)
        // The self-test screen gets 3.5 s of fake looper time, and its log must end with the
        // success line.
        Robolectric.buildActivity(SDKTestActivity::class.java).setup().use { screen ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
            val log = screen.get().findViewById<TextView>(R.id.tvLog).text.toString()
            assertTrue(log, log.endsWith("TEST OK - SDK WORK FINE!!!"))
        }
        // The self-test must not leave its renamed file behind under .backup/.move.
        assertFalse(File(card, ".backup/.move/data_rename.json").exists())
    }
}
