/*
 * Peers come only from StandInPrinter.wifiDirect; a connect that succeeds broadcasts the formed
 * group before the app's listener hears of it.
 */
package com.calravio.stubs;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Part of the phone stand-in: Robolectric lacks discoverPeers, which here broadcasts the stand-in
 * Wi-Fi Direct printers as peers; a connection that succeeds forms a group whose owner, the printer,
 * is on loopback.
 */
@Implements(WifiP2pManager.class)
public class ShadowPrinterWifiP2pManager extends ShadowWifiP2pManager {
    /**
     * The listener is never called here, unlike Android, which tells it whether discovery started.
     */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        ArrayList<WifiP2pDevice> peers = new ArrayList<>();
        for (StandInPrinter printer : StandInPrinter.wifiDirect) {
            peers.add(printer.peer());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(peers)));
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, final WifiP2pManager.ActionListener listener) {
        super.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                WifiP2pInfo info = new WifiP2pInfo();
                info.groupFormed = true;
                info.groupOwnerAddress = InetAddress.getLoopbackAddress();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
                listener.onSuccess();
            }

            @Override
            public void onFailure(int reason) {
                listener.onFailure(reason);
            }
        });
    }
}
