/*
 * Reports the device's network state as integer codes. Static helpers query the mobile data
 * network type and the SIM country, and one shared instance tracks the transport of the validated
 * default internet network. androidx.startup calls NetworkInfoInitializer.create, which registers
 * an ActiveNetworkListener for networks with internet and validated capabilities. The listener
 * keeps a map of qualifying networks and the network holding the default route. Each callback
 * recomputes activeNetworkTransportType from these, and getNetworkTransportType returns it; before
 * init runs or a callback arrives it is TRANSPORT_UNKNOWN.
 */
package com.sellerex.titan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.startup.Initializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NetworkInfo {
    public static final int TRANSPORT_UNKNOWN = 0;
    public static final int TRANSPORT_NONE = 1;
    public static final int TRANSPORT_OTHER = 2;
    public static final int TRANSPORT_CELLULAR = 3;
    public static final int TRANSPORT_WIFI = 4;
    public static final int TRANSPORT_VPN = 5;

    /**
     * Written on the callback thread and read by getNetworkTransportType from any thread; volatile
     * makes each new value visible to readers.
     */
    private volatile int activeNetworkTransportType = TRANSPORT_UNKNOWN;
    private ActiveNetworkListener listener;

    public static int getNetworkType(final Context context) {
        int networkType = 0;
        // From Tiramisu on, the type comes from TelephonyManager and only when the device has
        // telephony data; earlier versions read the subtype of the deprecated active NetworkInfo.
        // Either way 0 is returned when nothing is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final PackageManager manager = context.getPackageManager();
            if (manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_DATA)) {
                TelephonyManager telephonyManager = getTelephonyManager(context);
                if (telephonyManager != null) {
                    networkType = telephonyManager.getDataNetworkType();
                }
            }
        } else {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr != null) {
                @SuppressWarnings("deprecation")
                android.net.NetworkInfo info = conMgr.getActiveNetworkInfo();
                if (info != null) {
                    //noinspection deprecation
                    networkType = info.getSubtype();
                }
            }
        }
        return networkType;
    }

    public static String getSimCountryIso(final Context context) {
        final TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager != null) {
            final String  simCountryIso = telephonyManager.getSimCountryIso();
            if (simCountryIso != null) {
                // Upper-cased with Locale.ROOT so the result does not depend on the device locale.
                // A missing service or a null ISO gives an empty string.
                return simCountryIso.toUpperCase(Locale.ROOT);
            }
        }
        return "";
    }

    private static TelephonyManager getTelephonyManager(final Context context){
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void init(Context context) {
        listener = new ActiveNetworkListener(context);
        final NetworkRequest.Builder request = new NetworkRequest.Builder();
        request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The request only matches networks that have internet access and have passed validation,
        // so other networks never reach the listener.
        request.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(request.build(), listener);
    }

    /**
     * The Holder class creates the one instance when getInstance first loads it.
     */
    private static NetworkInfo getInstance() {
        return NetworkInfo.Holder.INSTANCE;
    }

    public static int getNetworkTransportType() {
        return getInstance().activeNetworkTransportType;
    }

    private class ActiveNetworkListener extends ConnectivityManager.NetworkCallback {
        private final ConnectivityManager connectivityManager;

        /**
         * Maps each qualifying network to its TRANSPORT_ code. defaultNetwork is the last network
         * seen with a default route, or null.
         */
        private Map<Network, Integer> networkTypes = new HashMap<>();
        private Network defaultNetwork;

        ActiveNetworkListener(final Context context) {
            connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            // From Android O on, the framework itself follows onAvailable with
            // onCapabilitiesChanged and onLinkPropertiesChanged. Only older versions fetch both
            // and replay them here, skipping the network if either is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return;
            }

            final NetworkCapabilities networkCapabilities =
                    connectivityManager.getNetworkCapabilities(network);
            final LinkProperties linkProperties =
                    connectivityManager.getLinkProperties(network);
            if (networkCapabilities == null || linkProperties == null) {
                return;
            }
            onCapabilitiesChanged(network, networkCapabilities);
            onLinkPropertiesChanged(network, linkProperties);
        }

        private boolean isInternetNetwork(@NonNull NetworkCapabilities networkCapabilities) {
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }

        private int capabilitiesTransportType(@Nullable NetworkCapabilities networkCapabilities) {
            if (networkCapabilities == null) {
                return TRANSPORT_NONE;
            }
            // A network with several transports gets the first match in this order, so VPN is
            // reported only when neither cellular nor wifi is present.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return TRANSPORT_CELLULAR;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return TRANSPORT_WIFI;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return TRANSPORT_VPN;
            }

            return TRANSPORT_OTHER;
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network,
                                          @NonNull NetworkCapabilities networkCapabilities) {
            // Networks that lose internet or validation are dropped, so they resolve to no
            // transport even while they hold the default route.
            if (isInternetNetwork(networkCapabilities)) {
                final int transport = capabilitiesTransportType(networkCapabilities);
                networkTypes.put(network, transport);
            } else {
                networkTypes.remove(network);
            }
            updateActiveNetwork();
        }

        private boolean containsDefaultRoute(@NonNull LinkProperties linkProperties) {
            for (RouteInfo routeInfo : linkProperties.getRoutes()) {
                if (routeInfo.isDefaultRoute()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLinkPropertiesChanged(@NonNull Network network,
                                            @NonNull LinkProperties linkProperties) {
            // A network without a default route clears defaultNetwork only if it was the default,
            // so updates from other networks leave it alone.
            if (containsDefaultRoute(linkProperties)) {
                defaultNetwork = network;
            } else if (network.equals(defaultNetwork)) {
                defaultNetwork = null;
            }
            updateActiveNetwork();
        }

        @Override
        public void onLost(@NonNull Network network) {
            // The lost network's transport is removed; defaultNetwork may still point at it, but
            // with no map entry it resolves to TRANSPORT_NONE.
            networkTypes.remove(network);
            updateActiveNetwork();
        }

        private void updateActiveNetwork() {
            // HashMap allows a null key, so a null defaultNetwork finds nothing. Example:
            // validated wifi holding the default route gives TRANSPORT_WIFI (4); a default network
            // missing from the map gives TRANSPORT_NONE (1).
            Integer transport = networkTypes.get(defaultNetwork);
            activeNetworkTransportType =  transport == null ? TRANSPORT_NONE : transport;
            Log.d("LogAndroidNetworkInfo",
                    "Active network transport type: " + activeNetworkTransportType);
        }
    }

    private static class Holder {
        static final NetworkInfo INSTANCE = new NetworkInfo();
    }


    /**
     * Entry point for androidx.startup. An empty dependencies list means no other initializer has
     * to run first, and create returns the same shared instance that getNetworkTransportType
     * reads.
     */
    public static class NetworkInfoInitializer implements Initializer<com.sellerex.titan.NetworkInfo> {
        @Override
        @NonNull
        public com.sellerex.titan.NetworkInfo create(@NonNull Context context) {
            Log.i("LogAndroidNetworkInfo", "Initialize instance");
            final com.sellerex.titan.NetworkInfo info = com.sellerex.titan.NetworkInfo.getInstance();
            info.init(context);
            return info;
        }

        @Override
        @NonNull
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }
}
