// Stand-in for Android's mDNS service behind android.net.nsd.NsdManager (Robolectric's own shadow only
// records calls): a Robolectric shadow that hands on to JmDNS, one instance a phone, bound to the phone's
// Wi-Fi address. registerService / unregisterService advertise and withdraw the service (attributes as
// TXT records; as on Android, a listener stays in use until its withdrawal is done); discoverServices /
// stopServiceDiscovery report the start, each service found or lost and the stop; resolveService reports
// host, port and attributes. Listeners are called on the main looper.
package hoststubs

import android.app.Application
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import com.solverex.helper.getIpAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlin.concurrent.thread

@Implements(NsdManager::class)
class NsdManagerStandIn : ShadowNsdManager() {
    @Implementation
    override fun registerService(serviceInfo: NsdServiceInfo, protocolType: Int, listener: NsdManager.RegistrationListener) {
        val dns = jmdns()
        require(listener !in registered) { "listener already in use" }
        val service = ServiceInfo.create(jmdnsType(serviceInfo.serviceType), serviceInfo.serviceName, serviceInfo.port, 0, 0, serviceInfo.attributes)
        registered[listener] = serviceInfo to service
        worker.execute {
            try {
                dns.registerService(service)
                main { listener.onServiceRegistered(serviceInfo.apply { serviceName = service.name }) }
            } catch (e: IOException) {
                main { listener.onRegistrationFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR) }
            }
        }
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) {
        val (serviceInfo, service) = registered[listener] ?: return
        val dns = jmdns()
        worker.execute {
            dns.unregisterService(service)
            main { registered.remove(listener); listener.onServiceUnregistered(serviceInfo) }
        }
    }

    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        val dns = jmdns()
        val found = object : ServiceListener {
            // JmDNS may still report a service after the stop: Android does not
            fun report(event: ServiceEvent, call: (NsdServiceInfo) -> Unit) = main {
                if (discoveries[listener]?.second === this) call(NsdServiceInfo().apply { serviceName = event.name; this.serviceType = serviceType })
            }
            override fun serviceAdded(event: ServiceEvent) = report(event, listener::onServiceFound)
            override fun serviceRemoved(event: ServiceEvent) = report(event, listener::onServiceLost)
            override fun serviceResolved(event: ServiceEvent) {}
        }
        discoveries[listener] = serviceType to found
        main { listener.onDiscoveryStarted(serviceType) }
        worker.execute { dns.addServiceListener(jmdnsType(serviceType), found) }
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val (serviceType, found) = discoveries.remove(listener) ?: return
        val dns = jmdns()
        worker.execute { dns.removeServiceListener(jmdnsType(serviceType), found) }
        main { listener.onDiscoveryStopped(serviceType) }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val dns = jmdns()
        thread(isDaemon = true) {
            val found = dns.getServiceInfo(jmdnsType(serviceInfo.serviceType), serviceInfo.serviceName, 5000)
            val address = found?.inet4Addresses?.firstOrNull()
            main {
                if (found == null || address == null) listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
                else listener.onServiceResolved(NsdServiceInfo().apply {
                    serviceName = found.name
                    serviceType = serviceInfo.serviceType
                    host = address
                    port = found.port
                    found.propertyNames.asSequence().forEach { setAttribute(it, found.getPropertyBytes(it)) }
                })
            }
        }
    }

    companion object {
        private var phone: Application? = null
        private var dns: JmDNS? = null
        private val registered = HashMap<NsdManager.RegistrationListener, Pair<NsdServiceInfo, ServiceInfo>>()
        private val discoveries = HashMap<NsdManager.DiscoveryListener, Pair<String, ServiceListener>>()
        /** JmDNS calls in the order they were made. */
        private val worker = Executors.newSingleThreadExecutor { thread(start = false, isDaemon = true, name = "nsd") { it.run() } }

        /** The phone's JmDNS, bound to its Wi-Fi address; a new phone (application) closes the last one's. */
        private fun jmdns(): JmDNS {
            val app = RuntimeEnvironment.getApplication()
            if (app !== phone) {
                dns?.let { old -> thread(isDaemon = true) { old.close() } }
                registered.clear()
                discoveries.clear()
                val address = InetAddress.getByName(app.getIpAddress().first)
                dns = JmDNS.create(address, "android-" + address.hostAddress.replace('.', '-'))
                phone = app
            }
            return dns!!
        }

        /** JmDNS names types in the local domain: `_x._tcp.` is `_x._tcp.local.` */
        private fun jmdnsType(type: String) = type.trimEnd('.') + ".local."

        private fun main(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
