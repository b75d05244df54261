package com.calravio.pickit;

import android.widget.TextView;

import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.printacase.R;
import com.calravio.stubs.Phone;
import com.calravio.stubs.StandInPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {
    /**
     * Phone, StandInPrinter and P2PService keep their state in statics, so skipping shutdown would
     * carry activities, services and printers into the next test.
     */
    @After
    public void tearDown() {
        Phone.shutdown();
    }

    /** A printer that stops answering is dropped; the search finds it bonded but not answering: one alert, then the user picks. */
    @Test
    public void lostPrinterIsDroppedAndAFailedOneIsOfferedOnceAlerted() {
        // The level 760 and the false camera flag are only what the printer sends back to a status
        // request; nothing in this test checks them.
        StandInPrinter printer = new StandInPrinter("PrintaCase-A1", 760, false).pairBluetooth();
        final LandingActivity activity = Phone.launch();
        assertTrue(Phone.runUntil(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceButtonListener.getPrintController() != null;
            }
        }));
        // This drops the printer from the paired map and closes its streams, so the open
        // connection ends and a new socket to it gets a connect failure.
        printer.switchOff();
        assertTrue(Phone.runUntil(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.textview_connection)).getText().toString()
                        .equals(activity.getString(R.string.select_printer));
            }
        }));
        // The printer no longer counts as available, yet it stays as the one entry of p2pList,
        // which is what gets offered to the user.
        assertTrue(P2PService.availableDevices.isEmpty());
        assertEquals(1, P2PService.p2pList.size());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // A second alert shown during these four seconds would make the count 2.
        Phone.run(4000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
