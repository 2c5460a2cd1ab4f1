/*
 * Robolectric checks of small device helpers: XorCipher undoing itself, the connection type picked
 * among several networks, tablet and language detection from the resource qualifiers, and the
 * EventBus registry.
 */
package device.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import app.ads.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import protocol.Dimensions.ConnectionType

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun xorTwiceRestoresTheInput() {
        // The 600 bytes run through every byte value more than twice, since toByte wraps; for
        // example, 300 becomes 44.
        val input = ByteArray(600) { it.toByte() }
        assertArrayEquals(input, XorCipher.xorWithKey(XorCipher.xorWithKey(input)))
    }

    @Test
    fun ethernetBeatsWifiAndWifiBeatsCellular() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        connectivity.clearAllNetworks()
        val types = mutableListOf<ConnectionType>()
        // Networks are added one by one without removing the earlier ones, and each reports an LTE
        // mobile NetworkInfo. The type read after each step therefore shows the transport in the
        // capabilities deciding: cellular alone gives 4G, adding wifi gives WIFI, and adding
        // ethernet gives ETHERNET.
        for ((id, transport) in listOf(1 to NetworkCapabilities.TRANSPORT_CELLULAR, 2 to NetworkCapabilities.TRANSPORT_WIFI, 3 to NetworkCapabilities.TRANSPORT_ETHERNET)) {
            val network = ShadowNetwork.newInstance(id)
            connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED))
            connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
            types += DeviceInfoProvider.getConnectionType(context)
        }
        assertEquals(listOf(ConnectionType.CELLULAR_4G, ConnectionType.WIFI, ConnectionType.ETHERNET), types)
    }

    @Test
    fun aScreenOfSevenInchesOrMoreIsATabletAndTheLanguageComesFromTheLocale() {
        assertEquals(false, DeviceInfoProvider.isTablet(context))
        // At mdpi one dp is one pixel at 160 dpi, so 600 by 1024 dp is 3.75 by 6.4 inches, about
        // 7.4 inches diagonally.
        RuntimeEnvironment.setQualifiers("fr-rFR-w600dp-h1024dp-mdpi")
        assertEquals(true, DeviceInfoProvider.isTablet(context))
        assertEquals("fr", DeviceInfoProvider.getLanguageCode(context))
    }

    @Test
    fun busesAreFoundByIdUntilUnregistered() {
        // Creating a bus registers it, so findBus finds it by id until unregister is called.
        val bus = EventBus { }
        assertSame(bus, EventBus.findBus(bus.id))
        bus.unregister()
        assertNull(EventBus.findBus(bus.id))
    }
}
