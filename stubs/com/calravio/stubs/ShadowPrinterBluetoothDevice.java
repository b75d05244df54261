package com.calravio.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** Part of the phone stand-in: hands the RFCOMM socket that the app opens to the paired stand-in printer. */
@Implements(BluetoothDevice.class)
public class ShadowPrinterBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        ShadowBluetoothSocket far = shadowOf(socket);
        StandInPrinter printer = StandInPrinter.paired.get(device.getAddress());
        if (printer == null) {
            far.setConnectException(new IOException("The printer does not answer"));
        }
        else {
            printer.serve(far.getOutputStreamSink(), far.getInputStreamFeeder());
        }
        return socket;
    }
}
