/*
 * Runs a request-and-reply status exchange with one printer over the streams of its Bluetooth or
 * TCP connection. P2PService makes one controller per connection and calls readStatus every round.
 */
package com.calravio.pickit.print.ppvp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Talks to one connected printer over its connection's streams. */
public class PrintController {
    /** Asks for the status; the printer answers with its battery level (two bytes, high first) and a camera flag byte. */
    static final byte[] STATUS_REQUEST = {0x1B, 'S'};

    public static boolean check450ModelFirmwareAlso;
    public static int FIRMWARE_MAJOR_VERSION_MRVL;
    public static int FIRMWARE_MINOR_VERSION_MRVL;
    public static int FIRMWARE_MRVL_CHECKSUM;
    public static int FIRMWARE_MAJOR_VERSION_MRVL_3;
    public static int FIRMWARE_MINOR_VERSION_MRVL_3;
    public static int FIRMWARE_MRVL_CHECKSUM_3;
    public static int FIRMWARE_MAJOR_VERSION_MRVL_4;
    public static int FIRMWARE_MINOR_VERSION_MRVL_4;
    public static int FIRMWARE_MRVL_CHECKSUM_4;
    public static int FIRMWARE_MAJOR_VERSION_MRVL_450;
    public static int FIRMWARE_MINOR_VERSION_MRVL_450;
    public static int FIRMWARE_MRVL_CHECKSUM_450;

    /** Whether the connected printer has a camera, as its last status said. */
    public static boolean cameraAvailable;
    /**
     * The battery level from the last status reply, from 0 to 65535.
     */
    public int batteryLevel;

    private final DataInputStream input;
    private final OutputStream output;

    public PrintController(InputStream input, OutputStream output) {
        this.input = new DataInputStream(input);
        this.output = output;
    }

    public void readStatus() throws IOException {
        // Flushed before reading, so the request leaves any buffer before the blocking read of the
        // reply.
        output.write(STATUS_REQUEST);
        output.flush();
        // Big-endian: reply bytes 0x02 then 0xE9 give 745. A closed stream throws EOFException,
        // which P2PService treats as a lost printer.
        batteryLevel = input.readUnsignedShort();
        // Static, so when several controllers exist, the last reply read wins.
        cameraAvailable = input.readUnsignedByte() != 0;
    }
}
