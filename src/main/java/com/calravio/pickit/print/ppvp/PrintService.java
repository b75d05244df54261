/*
 * A started service with no binding interface; onBind returns null, so clients cannot bind to it.
 */
package com.calravio.pickit.print.ppvp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service that prints; the home screen only starts it. */
public class PrintService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
