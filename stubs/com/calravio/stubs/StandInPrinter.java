/*
 * The statics paired and wifiDirect let the shadows find a printer by address or list the Wi-Fi
 * Direct ones, and every server, socket and stream handed to a printer is kept in open so
 * switchOff can close them all.
 */
package com.calravio.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.wifi.p2p.WifiP2pDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in printer: the printer is a device and is not rebuilt here. Given a name, a battery level
 * and a camera flag, it answers the app's status request (ESC 'S') with the level (two bytes, high
 * first) and the flag (one byte) over the streams it is handed: the Bluetooth socket's that the app
 * opens to it under Robolectric, or a TCP connection on this machine's loopback for Wi-Fi Direct.
 */
public class StandInPrinter {
    /** The print server port of a printer's Wi-Fi Direct group. */
    public static final int PORT = 9100;
    static final Map<String, StandInPrinter> paired = new ConcurrentHashMap<>();
    static final List<StandInPrinter> wifiDirect = new CopyOnWriteArrayList<>();
    private static int count;

    final String name;
    final String address;
    final int batteryLevel;
    final boolean camera;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    public StandInPrinter(String name, int batteryLevel, boolean camera) {
        this.name = name;
        this.batteryLevel = batteryLevel;
        this.camera = camera;
        address = String.format("00:11:22:33:44:%02X", ++count);
    }

    /** Pairs it with the phone, whose Bluetooth is on; the app's RFCOMM socket to it reaches serve(). */
    public StandInPrinter pairBluetooth() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setEnabled(true);
        paired.put(address, this);
        return this;
    }

    /** Shows as a Wi-Fi Direct peer and listens for the app on loopback. */
    public StandInPrinter onWifiDirect() throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        open.add(server);
        wifiDirect.add(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        open.add(socket);
                        serve(socket.getInputStream(), socket.getOutputStream());
                    }
                }
                catch (IOException e) {
                    // switched off
                }
            }
        }.start();
        return this;
    }

    WifiP2pDevice peer() {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = name;
        peer.deviceAddress = address;
        return peer;
    }

    /** Answers each status request on its own thread until the connection ends. */
    void serve(InputStream input, OutputStream output) {
        final DataInputStream requests = new DataInputStream(input);
        final DataOutputStream replies = new DataOutputStream(output);
        open.add(replies);
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (requests.readByte() == 0x1B && requests.readByte() == 'S') {
                            replies.writeShort(batteryLevel);
                            replies.writeByte(camera ? 1 : 0);
                            replies.flush();
                        }
                    }
                }
                catch (IOException e) {
                    // the connection ended
                }
            }
        }.start();
    }

    /** Switches it off: its connections end, and it no longer answers a new one. */
    public void switchOff() {
        paired.remove(address);
        wifiDirect.remove(this);
        for (Closeable c : open) {
            try {
                c.close();
            }
            catch (IOException e) {
                // closed already
            }
        }
    }

    static void switchAllOff() {
        for (StandInPrinter p : paired.values()) {
            p.switchOff();
        }
        for (StandInPrinter p : wifiDirect) {
            p.switchOff();
        }
    }
}
