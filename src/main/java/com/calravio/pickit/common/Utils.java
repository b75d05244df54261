/*
 * Small helpers shared by screens: unpacking bundled asset zips into the cache, copying streams,
 * setting corner radii, showing a connection alert, and a background update check that reports to
 * a Handler.
 */
package com.calravio.pickit.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;

import com.calravio.printacase.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    public static void unpackZipToCache(Context context, String name) {
        unpackZipToCache(context, name, true);
    }

    /**
     * Unpacks the asset name.zip into the folder name of the app's cache. With overwrite false, a
     * pack that is unpacked already is left as it is.
     */
    public static void unpackZipToCache(Context context, String name, boolean overwrite) {
        File dir = new File(context.getCacheDir(), name);
        // Only the folder's existence is checked, not its contents.
        if (!overwrite && dir.exists()) {
            return;
        }
        // Errors are logged, not thrown: a missing asset or a bad entry stops the unpacking, and
        // the caller is not told.
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(name + ".zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entry names are paths relative to the pack folder.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here as well, because a zip need not list a folder entry
                // before the files inside it.
                file.getParentFile().mkdirs();
                try (FileOutputStream output = new FileOutputStream(file)) {
                    // A ZipInputStream's reads stop at the end of the current entry, so copyFile
                    // copies only this entry. The output for each entry is closed, but the zip
                    // stream is not.
                    copyFile(zip, output);
                }
            }
        }
        catch (IOException e) {
            Log.e("test", "Cannot unpack " + name, e);
        }
    }

    /** Radii of the top left, top right, bottom right and bottom left corners. */
    public static void setCornerRadius(GradientDrawable drawable, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // GradientDrawable takes an x and a y radius for each corner, clockwise from the top left.
        // Each value is used twice to make round corners, so (4, 0, 0, 4) becomes {4, 4, 0, 0, 0,
        // 0, 4, 4}.
        drawable.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
    }

    /** Copies what is left of input to output; neither is closed. */
    public static void copyFile(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) > 0; ) {
            output.write(buffer, 0, n);
        }
    }

    /** Tells that a Wi-Fi Direct connection to the printer failed, and how to connect from the system's settings. */
    public static void showLollipopAlert(Activity activity) {
        // A null listener leaves the OK button only dismissing the dialog.
        new AlertDialog.Builder(activity).setMessage(R.string.cannot_connect).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Reads the latest version code from the update URL, off the main thread, and sends handler 1
     * when it is newer than the installed one, else 0 (also when the server can't be reached).
     */
    public static void checkUpdateAvailable(final Context context, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                boolean available = false;
                try {
                    URLConnection connection = new URL(context.getString(R.string.update_url)).openConnection();
                    // The connect and the read each wait at most 5 s, so an unreachable server
                    // ends the thread soon.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    int latest;
                    try (Scanner scanner = new Scanner(connection.getInputStream())) {
                        // Takes the reply's first whitespace-separated integer; any other content
                        // throws and counts as no update.
                        latest = scanner.nextInt();
                    }
                    // Example: a reply of 12 with an installed version code of 11 sends 1; a reply
                    // of 11 or less sends 0.
                    available = latest > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                }
                catch (Exception e) {
                    Log.d("test", "No update information: " + e);
                }
                handler.sendEmptyMessage(available ? 1 : 0);
            }
        }.start();
    }
}
