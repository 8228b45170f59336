/*
 * Sets NetworkState.networkType to a decoded label when the updated capabilities include the VPN
 * transport, and to an empty string otherwise, including when the capabilities are null. The most
 * recent change wins, whichever network it belongs to.
 */
package com.netease.mobsec.devicecheck;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkTransportCallback extends ConnectivityManager.NetworkCallback {
    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        NetworkState.networkType = (networkCapabilities == null || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) ? "" : NetworkState.decodeString(new char[]{}, "");
    }
}
