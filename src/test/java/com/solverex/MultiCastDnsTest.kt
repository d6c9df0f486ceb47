package com.solverex

import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import com.solverex.multicastdns.NsdManager
import com.solverex.multicastdns.listener.RegistrationListener
import com.solverex.reactmodule.MultiCastDnsModule
import hoststubs.NsdManagerStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.time.Duration
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.jmdns.impl.HostInfo
import javax.jmdns.impl.JmDNSImpl
import javax.jmdns.impl.ServiceInfoImpl

/**
 * Robolectric applies the shadow class listed here to every test in this class.
 */
@Config(shadows = [NsdManagerStandIn::class])
class MultiCastDnsTest : ModuleTestBase() {
    private val advertisers = mutableListOf<JmDNS>()
    /**
     * Keeps only discovery events, so other module events cannot disturb the exact-list assertions
     * below.
     */
    private val dnsEvents get() = events.filter { it.first.endsWith("DNS_SERVICE") || it.first.endsWith("DNS_DISCOVERY") }

    @Before
    fun phoneOnLoopback() = setWifi(ip = "127.0.0.1")

    @After
    fun closeAdvertisers() = advertisers.forEach { it.close() }

    /** A device on loopback advertising a service. lo carries 127.0.0.1 alone: JmDNS listens there and answers for [ip]. */
    private fun advertise(ip: String, name: String, attributes: Map<String, String>): ServiceInfo {
        // The responder is added to advertisers before registering anything, so it is closed even
        // if a later step fails.
        val dns = JmDNS.create(InetAddress.getByName("127.0.0.1"), name).also { advertisers += it }
        HostInfo::class.java.getDeclaredField("_address").apply { isAccessible = true }.set((dns as JmDNSImpl).localHost, InetAddress.getByName(ip))
        // Port 9999 with zero weight and priority; the attributes go out as the TXT record whose
        // values the found event is checked against.
        return ServiceInfo.create("_thinktechsales._tcp.local.", name, 9999, 0, 0, attributes).also { dns.registerService(it) }
    }

    /** Runs the main looper in real time until [done] or [ms] pass, then past discovery's 20 s timeout. */
    private fun discover(ms: Long, done: () -> Boolean) {
        (modules["MultiCastDnsModule"] as MultiCastDnsModule).discover()
        val end = System.currentTimeMillis() + ms
        // Polls in real time because JmDNS answers arrive on its own threads; each round idles 10
        // ms of fake time so work posted to the main looper runs.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // Runs even when done returned true early, so COMPLETED_DNS_DISCOVERY is always posted
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    }

    @Test
    fun discoverReportsPeer() {
        // an Android peer names its service through its own server
        val peerServer = MockWebServer().apply { enqueue(MockResponse().setBody("AirTransfer")); start(InetAddress.getByName("127.0.0.2"), 0) }
        // The URL without its trailing slash is what the IPAddress attribute carries and what the
        // found event must report back.
        val url = peerServer.url("/").toString().trimEnd('/')
        advertise("127.0.0.2", "thinktechsales_Pixel", mapOf("DeviceName" to "Pixel", "DeviceType" to "Android", "IPAddress" to url, "Service" to "AirTransfer", "email" to "a@b.c"))

        // Polling stops at the first found event; discover's 20 s skip then adds the completion
        // event.
        discover(20000) { events.any { it.first == "FOUND_DNS_SERVICE" } }
        // Exactly one found event, followed by completion; a duplicate or missing event fails
        // here.
        assertEquals(listOf("FOUND_DNS_SERVICE", "COMPLETED_DNS_DISCOVERY"), dnsEvents.map { it.first })
        val found = dnsEvents.first().second as ReadableMap
        assertEquals(listOf("Pixel", "Android", url, "AirTransfer", "a@b.c"), listOf("DeviceName", "DeviceType", "IPAddress", "Service", "email").map { found.getString(it) })
        // A key that is absent from the TXT record must also be absent from the event map.
        assertFalse(found.hasKey("StorageType"))
        // takeRequest blocks until the server has received a request, so this also checks that the
        // module contacted the peer's server.
        assertEquals("/api/dns_service_name", peerServer.takeRequest().path)
        peerServer.shutdown()
    }

    @Test
    fun discoverSkipsOwnAddress() {
        val own = advertise("127.0.0.1", "thinktechsales_Me", mapOf("DeviceName" to "Me", "DeviceType" to "Windows", "IPAddress" to "http://127.0.0.1:9999", "Service" to "RemoteDevice"))
        // Waiting for the announcement means a missing found event shows the service was skipped,
        // rather than not yet on the network.
        assertTrue((own as ServiceInfoImpl).waitForAnnounced(10000))
        // done never returns true, so this polls the full 3 s before the 20 s skip.
        discover(3000) { false }
        assertEquals(listOf("COMPLETED_DNS_DISCOVERY"), dnsEvents.map { it.first })
    }

    /** The phone's own service stays advertised when it registers again (a second network came up). */
    @Test
    fun advertisingOutlivesRegisterAgain() {
        val nsd = NsdManager(context)
        val listener = RegistrationListener()
        // Both registrations share one NsdManager and one listener; the probe below expects
        // exactly one instance under the original name.
        repeat(2) { nsd.register("thinktechsales_Me", "_thinktechsales._tcp.", mapOf("DeviceName" to "Me"), 9999, listener) }
        val end = System.currentTimeMillis() + 3000
        // Gives JmDNS 3 s of real time to probe and announce while the main looper keeps draining.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        // A separate responder queries like a peer would; list waits up to 6 s for answers.
        val probe = JmDNS.create(InetAddress.getByName("127.0.0.1"), "probe").also { advertisers += it }
        assertEquals(listOf("thinktechsales_Me"), probe.list("_thinktechsales._tcp.local.", 6000).map { it.name })
        nsd.unregister(listener)
    }
}
