/*
 * Tests the static queries of NetworkInfo. The first test runs its startup initializer, which
 * registers a ConnectivityManager.NetworkCallback. It then feeds that callback capability and link
 * changes for two fake networks and checks the transport getNetworkTransportType reports: a
 * network counts only while it is validated and has a default route. The second test sets shadow
 * telephony values and a system feature, then checks getNetworkType and getSimCountryIso.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoTest {
    /**
     * The Robolectric application; no activity is launched in this class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Always adds INTERNET, adds VALIDATED only when asked, and adds each given transport.
     */
    private static NetworkCapabilities capabilities(boolean validated, int... transports) {
        NetworkCapabilities.Builder builder = new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        for (int transport : transports) {
            builder.addTransportType(transport);
        }
        return builder.build();
    }

    private static LinkProperties links(boolean defaultRoute) throws Exception {
        LinkProperties links = new LinkProperties();
        if (defaultRoute) {
            // A RouteInfo built from a gateway alone is a default route, which is what the tracked
            // network needs before it is reported.
            links.addRoute(new RouteInfo(InetAddress.getByName("10.0.0.1")));
        }
        return links;
    }

    @Test
    public void transportOfTheValidatedDefaultNetwork() throws Exception {
        // The initializer androidx.startup runs at start registers the listener.
        new NetworkInfo.NetworkInfoInitializer().create(context);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first callback registered on the connectivity shadow, which is the one the
        // initializer added.
        ConnectivityManager.NetworkCallback listener = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network wifi = ShadowNetwork.newInstance(1);
        Network other = ShadowNetwork.newInstance(2);

        // Validated capabilities alone still report NONE; the transport appears only once link
        // properties with a default route arrive.
        listener.onCapabilitiesChanged(wifi, capabilities(true, NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(NetworkInfo.TRANSPORT_NONE, NetworkInfo.getNetworkTransportType());
        listener.onLinkPropertiesChanged(wifi, links(true));
        assertEquals(NetworkInfo.TRANSPORT_WIFI, NetworkInfo.getNetworkTransportType());
        // The next steps rank the transports: VPN alone gives VPN, VPN plus Wi-Fi gives Wi-Fi,
        // Wi-Fi plus cellular gives cellular, and Bluetooth maps to OTHER.
        listener.onCapabilitiesChanged(wifi, capabilities(true, NetworkCapabilities.TRANSPORT_VPN));
        assertEquals(NetworkInfo.TRANSPORT_VPN, NetworkInfo.getNetworkTransportType());
        listener.onCapabilitiesChanged(wifi, capabilities(true, NetworkCapabilities.TRANSPORT_VPN,
                NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(NetworkInfo.TRANSPORT_WIFI, NetworkInfo.getNetworkTransportType());
        listener.onCapabilitiesChanged(wifi, capabilities(true, NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(NetworkInfo.TRANSPORT_CELLULAR, NetworkInfo.getNetworkTransportType());
        listener.onCapabilitiesChanged(wifi, capabilities(true, NetworkCapabilities.TRANSPORT_BLUETOOTH));
        assertEquals(NetworkInfo.TRANSPORT_OTHER, NetworkInfo.getNetworkTransportType());

        // Another network without a default route does not take over; one that loses its
        // validation, or its default route, or is lost, leaves none.
        listener.onCapabilitiesChanged(other, capabilities(true, NetworkCapabilities.TRANSPORT_CELLULAR));
        listener.onLinkPropertiesChanged(other, links(false));
        // The Wi-Fi network is still the one reported, with its last transport.
        assertEquals(NetworkInfo.TRANSPORT_OTHER, NetworkInfo.getNetworkTransportType());
        // Dropping VALIDATED gives NONE even though the default route is still there.
        listener.onCapabilitiesChanged(wifi, capabilities(false, NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(NetworkInfo.TRANSPORT_NONE, NetworkInfo.getNetworkTransportType());
        listener.onCapabilitiesChanged(wifi, capabilities(true, NetworkCapabilities.TRANSPORT_WIFI));
        // With validation back but the default route removed, the result stays NONE until the
        // route returns two steps later.
        listener.onLinkPropertiesChanged(wifi, links(false));
        assertEquals(NetworkInfo.TRANSPORT_NONE, NetworkInfo.getNetworkTransportType());
        listener.onLinkPropertiesChanged(wifi, links(true));
        assertEquals(NetworkInfo.TRANSPORT_WIFI, NetworkInfo.getNetworkTransportType());
        // Losing the network clears it, whatever its last capabilities and links.
        listener.onLost(wifi);
        assertEquals(NetworkInfo.TRANSPORT_NONE, NetworkInfo.getNetworkTransportType());
    }

    @Test
    public void networkTypeAndSimCountry() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow values are set before either query runs.
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setSimCountryIso("gb");

        // Without FEATURE_TELEPHONY_DATA the result is 0 even though LTE is set, so the feature
        // controls whether the type is read.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_DATA, false);
        assertEquals(0, NetworkInfo.getNetworkType(context));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_DATA, true);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.getNetworkType(context));
        // The SIM country comes back upper-cased.
        assertEquals("GB", NetworkInfo.getSimCountryIso(context));
    }
}
