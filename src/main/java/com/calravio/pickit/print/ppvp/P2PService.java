/*
 * Keeps the app's printer connection alive from a started service, between onCreate and onDestroy.
 * A fixed-delay task on a single worker thread starts each round 3000 ms after the previous one
 * ends. Connect requests from screens, and the Wi-Fi Direct group hand-off that arrives by
 * broadcast on the main thread, are queued on that same worker, so they never overlap a round.
 * Screens read the results from the static fields after a handler message.
 */
package com.calravio.pickit.print.ppvp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth service. While no printer is connected it searches, in rounds on one background
 * thread, for the brand's printers: bonded Bluetooth devices and Wi-Fi Direct peers. It connects to a
 * single one it finds, or to the one the user picks from p2pList, and reads the connected printer's
 * status each round. Every registered Handler gets a message after each round and each change.
 */
public class P2PService extends Service {
    public static int printerType;
    /**
     * A bonded Bluetooth name must start with this to count as a printer, and a Wi-Fi Direct peer
     * name must contain it. It is read again at every search.
     */
    public static String brandName = "";
    public static String brandName1;
    public static String brandName2;
    public static boolean useAccessoryMode;
    public static boolean disableWifiWidi;
    public static boolean useBluetoothMode;
    public static boolean appInitializationDone;

    /** The connected printers. */
    public static final List<PrinterDevice> availableDevices = new CopyOnWriteArrayList<>();
    /** The printers to pick from: PrinterDevice for Bluetooth, WifiP2pDevice for Wi-Fi Direct. */
    public static volatile List<Object> p2pList = new ArrayList<>();
    /**
     * Set by every failed connection attempt; this class never clears it.
     */
    public static volatile boolean cannotConnect;
    /**
     * True from a Wi-Fi Direct connect request until its group connection succeeds or fails.
     * Rounds skip searching meanwhile, so the pending peer is not replaced.
     */
    public static volatile boolean widiConnectionInProgress;
    /**
     * The name of the Wi-Fi Direct peer last asked to connect, for screens to show. It is not
     * cleared afterwards.
     */
    public static volatile String connectingP2PDeviceName;

    static final String TAG = "P2PService";
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The port of the print server that a printer runs on its Wi-Fi Direct group. */
    static final int PRINTER_PORT = 9100;
    /**
     * The delay between the end of one round and the start of the next.
     */
    static final long SEARCH_INTERVAL_MS = 3000;
    static final int CONNECTION_TYPE_WIFI_DIRECT = 2;
    public static final int CONNECTION_TYPE_BLUETOOTH = 3;

    /**
     * Copy-on-write, so handlers can be added or removed on the main thread while the worker
     * iterates over them.
     */
    private static final List<Handler> handlers = new CopyOnWriteArrayList<>();
    /**
     * Set while the service exists; startConnection uses it to reach the worker from static
     * callers.
     */
    private static P2PService instance;

    /**
     * A single thread, so rounds and connection attempts run one at a time. A blocking Bluetooth
     * or TCP connect holds back the next round.
     */
    private ScheduledExecutorService worker;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    /**
     * The last peer list from the peers-changed broadcast. It is replaced whole on the main thread
     * and read by the worker.
     */
    private volatile List<WifiP2pDevice> peers = new ArrayList<>();
    /**
     * Kept so connectToGroupOwner can name the device once the group forms.
     */
    private WifiP2pDevice connectingPeer;
    /** A single candidate is connected to by itself, unless it is the one that failed last: then the user picks it. */
    private volatile String failedName;

    /**
     * One printer candidate. After a connection succeeds it holds the open connection and its
     * controller.
     */
    public static class PrinterDevice {
        public String deviceName;
        public int batteryLevel;
        /** 3: Bluetooth, 2: Wi-Fi Direct. */
        public int connectionType;
        /**
         * Set only for Bluetooth candidates; Wi-Fi Direct ones connect by address instead.
         */
        BluetoothDevice bluetoothDevice;
        PrintController controller;
        /**
         * The BluetoothSocket or the TCP Socket, kept so close() can release it when a connection
         * fails or is lost.
         */
        Closeable connection;

        PrinterDevice(String deviceName, int connectionType) {
            this.deviceName = deviceName;
            this.connectionType = connectionType;
        }
    }

    /**
     * Each handler gets an empty message 0 after every round and every connection change. The list
     * holds handlers until they are unregistered.
     */
    public static void registerDeviceListChangeHandler(Handler handler) {
        handlers.add(handler);
    }

    public static void unRegisterDeviceListChangeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Runs on whichever thread calls it, the worker or the main thread; each Handler delivers the
     * message on its own looper.
     */
    static void notifyHandlers() {
        for (Handler handler : handlers) {
            handler.sendEmptyMessage(0);
        }
    }

    /** Connects to an entry of p2pList. */
    public static void startConnection(final Object device) {
        // Reads instance once, so the check and the use see the same service. When no service is
        // running, the pick is ignored.
        final P2PService service = instance;
        if (service != null) {
            // Queued on the worker, so the connect runs after any round in progress and off the
            // caller's thread.
            service.worker.execute(new Runnable() {
                @Override
                public void run() {
                    service.connect(device);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Wi-Fi Direct is optional: without the manager no receiver is registered, and rounds
        // search Bluetooth only.
        wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager != null) {
            // The channel's callbacks, including connect failures, run on the main looper.
            channel = wifiP2pManager.initialize(this, getMainLooper(), null);
            IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            registerReceiver(wifiReceiver, filter);
        }
        worker = Executors.newSingleThreadScheduledExecutor();
        // The first round starts at once, with an initial delay of 0.
        worker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                searchRound();
            }
        }, 0, SEARCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        // The rounds are stopped first, so no round reconnects while devices are being dropped.
        worker.shutdownNow();
        if (wifiP2pManager != null) {
            // Unregistered only when onCreate registered it, using the same null check.
            unregisterReceiver(wifiReceiver);
        }
        // Iterating the copy-on-write list is unaffected by drop removing entries from it.
        for (PrinterDevice device : availableDevices) {
            drop(device);
        }
        // Once instance is cleared, later startConnection calls do nothing.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started service, not a bound one: binding returns no interface.
        return null;
    }

    /**
     * Runs on the worker. Handlers are notified even after a round fails, so screens refresh about
     * every 3000 ms whatever happens.
     */
    void searchRound() {
        try {
            if (!availableDevices.isEmpty()) {
                for (PrinterDevice device : availableDevices) {
                    try {
                        // A status read that throws means the link is gone. The device is dropped,
                        // and the next round searches again.
                        readStatus(device);
                    }
                    catch (IOException e) {
                        Log.d(TAG, "Lost " + device.deviceName, e);
                        drop(device);
                    }
                }
            }
            else if (!widiConnectionInProgress) {
                // Only reached when no printer is connected. While a Wi-Fi Direct connect is
                // pending, the round just notifies handlers.
                search();
            }
        }
        catch (RuntimeException e) {
            // A failed round (a missing permission, say) must not end the rounds that follow.
            Log.e(TAG, "Search round failed", e);
        }
        notifyHandlers();
    }

    /**
     * Example: one bonded Bluetooth match and no matching peers make a list of size 1, so this
     * round connects at once. Two matches go to p2pList, and the user picks one through
     * startConnection.
     */
    private void search() {
        List<Object> found = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is searched only in Bluetooth mode and when the device has an adapter.
        Set<BluetoothDevice> bonded = useBluetoothMode && adapter != null ? adapter.getBondedDevices() : null;
        if (bonded != null) {
            for (BluetoothDevice bluetoothDevice : bonded) {
                String name = bluetoothDevice.getName();
                if (name != null && name.startsWith(brandName)) {
                    PrinterDevice device = new PrinterDevice(name, CONNECTION_TYPE_BLUETOOTH);
                    device.bluetoothDevice = bluetoothDevice;
                    found.add(device);
                }
            }
        }
        if (!disableWifiWidi && wifiP2pManager != null) {
            for (WifiP2pDevice peer : peers) {
                if (peer.deviceName != null && peer.deviceName.contains(brandName)) {
                    found.add(peer);
                }
            }
            // Starts a fresh discovery whose results arrive later through the peers broadcast, so
            // this round matched the peers found by an earlier discovery.
            wifiP2pManager.discoverPeers(channel, null);
        }
        // A lone candidate that failed last time is not retried automatically. Without this check
        // the same failure would repeat every round. It stays in p2pList for the user to pick.
        if (found.size() == 1 && !nameOf(found.get(0)).equals(failedName)) {
            // p2pList is always replaced and never changed in place, so readers on other threads
            // see a whole list. It is emptied while the connection is being made.
            p2pList = new ArrayList<>();
            connect(found.get(0));
        }
        else {
            p2pList = found;
        }
    }

    /**
     * Any object that is not a WifiP2pDevice must be a PrinterDevice, or the cast throws.
     */
    static String nameOf(Object device) {
        return device instanceof WifiP2pDevice ? ((WifiP2pDevice) device).deviceName : ((PrinterDevice) device).deviceName;
    }

    /**
     * A Bluetooth connect blocks the worker until it succeeds or fails; a Wi-Fi Direct connect
     * only sends a request and returns.
     */
    void connect(Object candidate) {
        if (candidate instanceof WifiP2pDevice) {
            connectWifiDirect((WifiP2pDevice) candidate);
            return;
        }
        PrinterDevice device = (PrinterDevice) candidate;
        try {
            BluetoothSocket socket = device.bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // Stored before connecting, so failed() can close the socket if connect throws.
            device.connection = socket;
            socket.connect();
            connected(device, socket.getInputStream(), socket.getOutputStream());
        }
        catch (IOException e) {
            failed(device, e);
        }
    }

    private void connectWifiDirect(final WifiP2pDevice peer) {
        // Raised before the request, so rounds stop searching while the group forms.
        widiConnectionInProgress = true;
        connectingP2PDeviceName = peer.deviceName;
        connectingPeer = peer;
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = peer.deviceAddress;
        wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // The connection-changed broadcast tells when the group has formed.
            }

            // Runs on the main looper. It clears the pending flag so searching resumes, and it
            // records the peer's name as the one that failed.
            @Override
            public void onFailure(int reason) {
                widiConnectionInProgress = false;
                failed(new PrinterDevice(peer.deviceName, CONNECTION_TYPE_WIFI_DIRECT), new IOException("Wi-Fi Direct connect failed: " + reason));
            }
        });
        // Lets screens show the connecting state at once instead of after the next round.
        notifyHandlers();
    }

    /** The group with the printer has formed: connect to its print server at the group owner address. */
    void connectToGroupOwner(InetAddress address) {
        // Runs on the worker, queued by the connection-changed broadcast. The TCP connect waits at
        // most 5000 ms, and both outcomes clear the pending flag before reporting.
        PrinterDevice device = new PrinterDevice(connectingPeer.deviceName, CONNECTION_TYPE_WIFI_DIRECT);
        Socket socket = new Socket();
        // Stored before connecting, so a failed connect closes the socket.
        device.connection = socket;
        try {
            socket.connect(new InetSocketAddress(address, PRINTER_PORT), 5000);
            widiConnectionInProgress = false;
            connected(device, socket.getInputStream(), socket.getOutputStream());
        }
        catch (IOException e) {
            widiConnectionInProgress = false;
            failed(device, e);
        }
    }

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
                // The peers broadcast carries the whole current list, so it replaces the old one.
                WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                if (list != null) {
                    peers = new ArrayList<>(list.getDeviceList());
                }
                return;
            }
            final WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            // Only a group that forms while this service waits for one is used; other connection
            // changes are ignored.
            if (widiConnectionInProgress && info != null && info.groupFormed) {
                // The socket connect blocks, so it runs on the worker, not on the main thread that
                // delivers broadcasts.
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        connectToGroupOwner(info.groupOwnerAddress);
                    }
                });
            }
        }
    };

    /**
     * The first status read must succeed before the device counts as connected. If it throws, the
     * caller reports a failure and the device is never listed. Success clears failedName, so a
     * later failure of this printer is handled from scratch.
     */
    private void connected(PrinterDevice device, InputStream input, OutputStream output) throws IOException {
        device.controller = new PrintController(input, output);
        readStatus(device);
        failedName = null;
        availableDevices.add(device);
        p2pList = new ArrayList<>();
        notifyHandlers();
    }

    /**
     * Closes whatever was opened and remembers the name, so search() will not retry it
     * automatically as a lone candidate. It also raises cannotConnect for the screens.
     */
    private void failed(PrinterDevice device, IOException e) {
        Log.d(TAG, "Cannot connect to " + device.deviceName, e);
        close(device);
        failedName = device.deviceName;
        cannotConnect = true;
        notifyHandlers();
    }

    /**
     * Blocks until the printer replies, then copies the battery level into the device for screens
     * to read.
     */
    private static void readStatus(PrinterDevice device) throws IOException {
        device.controller.readStatus();
        device.batteryLevel = device.controller.batteryLevel;
    }

    /**
     * Removed first, so screens notified later no longer see the device.
     */
    private static void drop(PrinterDevice device) {
        availableDevices.remove(device);
        close(device);
    }

    /**
     * Close errors are only logged, because the device is being discarded either way.
     */
    private static void close(PrinterDevice device) {
        try {
            if (device.connection != null) {
                device.connection.close();
            }
        }
        catch (IOException e) {
            Log.d(TAG, "Close failed", e);
        }
    }
}
