/*
 * Gives other code the print controller of the first entry in P2PService's connected list, or null
 * when that list is empty.
 */
package com.calravio.pickit.print.ppvp;

public class DeviceButtonListener {
    public static boolean listenOnWiFiAlso;

    /** The first connected printer's controller, or null while none is connected. */
    public static PrintController getPrintController() {
        for (P2PService.PrinterDevice device : P2PService.availableDevices) {
            return device.controller;
        }
        return null;
    }
}
