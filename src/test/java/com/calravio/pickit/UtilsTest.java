/*
 * Tests three helpers under Robolectric: unpacking a bundled zip into the cache directory, the
 * update check against a local HTTP server, and the self-shrinking text view.
 */
package com.calravio.pickit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;

import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.AutoResizeTextView;
import com.calravio.stubs.Phone;
import com.calravio.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unpackWithoutOverwriteKeepsAnUnpackedPack() throws Exception {
        // The unpacked file that the test edits; unpacking "patterns" is expected to produce it
        // under the cache directory.
        File image = new File(context.getCacheDir(), "patterns/placeholder.png");
        Utils.unpackZipToCache(context, "patterns");
        // Taken from a fresh unpack, so it can show that a later overwriting unpack restores the
        // original bytes.
        long size = image.length();
        FileWriter writer = new FileWriter(image);
        writer.write("edited");
        writer.close();
        Utils.unpackZipToCache(context, "patterns", false);
        // "edited" is 6 bytes, so a length of 6 shows that the false flag left the existing file
        // alone; the next call shows that the two-argument form overwrites it.
        assertEquals(6, image.length());
        Utils.unpackZipToCache(context, "patterns");
        assertEquals(size, image.length());
    }

    /**
     * Starts a local server naming latest as the newest version code, or none for null so the
     * check cannot reach one. It then returns the what of the first message the handler gets, and
     * fails if none comes within 8 seconds.
     */
    int update(Integer latest) throws Exception {
        HttpServer server = latest == null ? null : UpdateServer.start(latest);
        final Message[] answer = new Message[1];
        Utils.checkUpdateAvailable(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper can recycle the original message once handleMessage
                // returns, which would clear its fields.
                answer[0] = Message.obtain(msg);
            }
        });
        // The handler runs on the main looper, which only advances while runUntil idles it.
        assertTrue(Phone.runUntil(8000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        }));
        // Stopped only after the answer, so the check never races a closing server.
        if (server != null) {
            server.stop(0);
        }
        return answer[0].what;
    }

    /** The installed version code is 1. */
    @Test
    public void updateIsAvailableOnlyWhenTheServerNamesANewerVersion() throws Exception {
        // With installed code 1: server 2 gives what 1, server 1 gives 0, and no server gives 0,
        // so an unreachable server also reads as no update.
        assertEquals(1, update(2));
        assertEquals(0, update(1));
        assertEquals(0, update(null));
    }

    /**
     * Native graphics mode measures text with real font metrics, which the shrink depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void autoResizeTextShrinksUntilItFits() {
        AutoResizeTextView view = new AutoResizeTextView(context, null);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setText("Each printer shows its name on its label: pick the one whose name matches.");
        // A 300 by 60 pixel box held exact. At 40 px this sentence wraps to more lines than 60 px
        // can hold, so the view must lower its size until the layout height fits.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 60);
        assertTrue(view.getTextSize() < 40);
        assertTrue(view.getLayout().getHeight() <= 60);
    }
}
