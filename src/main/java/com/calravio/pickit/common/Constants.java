/*
 * Shared printing settings kept in static fields: the print size in printer dots, 640 by 960
 * unless changed, and a printer type and copy limit set through the setters.
 */
package com.calravio.pickit.common;

public class Constants {
    public static final String PRINTER_TYPE_PREFS = "printer_type";
    public static final String CAMERA_CAPTURE_FILE_URI = "camera_capture_file_uri";

    // Print size in printer dots
    public static final int PRINT_WIDTH_BOLLE = 640;
    public static final int PRINT_HEIGHT_BOLLE = 960;
    public static int PRINT_WIDTH = PRINT_WIDTH_BOLLE;
    public static int PRINT_HEIGHT = PRINT_HEIGHT_BOLLE;

    public static int appPrinterType;
    static int printerType;
    static int maxCopies;

    public static void setPrinterType(int type) {
        printerType = type;
    }

    public static void setMaxCopies(int copies) {
        maxCopies = copies;
    }
}
