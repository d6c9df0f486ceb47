// Stand-in for Android's connectivity service telling a new network callback of the network the phone is
// on (Robolectric's ConnectivityManager only records callbacks): a Robolectric shadow whose
// registerNetworkCallback then calls onAvailable with the active network, on the callback's handler or
// the main looper, unless the callback is unregistered by then.
package hoststubs

import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

@Implements(ConnectivityManager::class)
class ConnectivityManagerStandIn : ShadowConnectivityManager() {
    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerNetworkCallback(request, callback, handler)
        val network = activeNetwork ?: return
        Handler(handler?.looper ?: Looper.getMainLooper()).post { if (callback in networkCallbacks) callback.onAvailable(network) }
    }
}
