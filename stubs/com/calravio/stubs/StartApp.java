package com.calravio.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.LandingActivity;
import com.calravio.printacase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the app has no main and Robolectric is its host. A phone with one stand-in printer
 * paired launches the home screen, the user taps Allow and through the first-run help, the main looper
 * runs some seconds; the status is printed and the screen saved as target/landing.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        new StandInPrinter("PrintaCase-A1", 760, true).pairBluetooth();
        LandingActivity activity = Phone.launch();
        for (int help : new int[]{R.id.main_help_1, R.id.main_help_2, R.id.main_help_3}) {
            if (activity.findViewById(help).getVisibility() == View.VISIBLE) {
                activity.findViewById(help).performClick();
            }
        }
        Phone.run(5000);
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.textview_connection)).getText());
        System.out.println("Connection: " + ((TextView) activity.findViewById(R.id.connectionMessage)).getText());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream("target/landing.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        System.out.println("Screen: target/landing.png");
        Phone.shutdown();
    }
}
