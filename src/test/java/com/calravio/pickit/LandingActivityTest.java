/*
 * Drives LandingActivity, the home screen, under Robolectric. It covers launch, printer discovery
 * and connection over Bluetooth and Wi-Fi Direct, the buttons and the screens they open, shared
 * images, NFC, back handling and resume. Each test pairs or announces its printers first, launches
 * through Phone, and waits with runUntil for the status text. Only then does it check views,
 * started intents or dialogs. tearDown ends every test through Phone.shutdown.
 */
package com.calravio.pickit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.pickit.ActionCapture.ActionCapture;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.connect.FacebookAlbumActivity;
import com.calravio.pickit.connect.InstagramActivity;
import com.calravio.pickit.gallery.GalleryActivity;
import com.calravio.pickit.gallery.GalleryScrollActivity;
import com.calravio.pickit.phonecase.Phonecase;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.printacase.R;
import com.calravio.stubs.Phone;
import com.calravio.stubs.StandInPrinter;
import com.calravio.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
    /**
     * The screen under test. Each test sets it, and a relaunch replaces it.
     */
    LandingActivity activity;

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        Phone.shutdown();
    }

    TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The next screen that the app opened, past the system's permission request. */
    Intent nextIntent() {
        // Skips permission-request intents recursively, so a launch that first asks for
        // permissions still yields the screen the app opened. Returns null when nothing is left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) ? nextIntent() : intent;
    }

    /**
     * Returns null when no screen was started, Intent.class for an implicit intent with no
     * component, and otherwise the started class, so tests can compare classes directly.
     */
    Class<?> next() {
        Intent intent = nextIntent();
        return intent == null ? null : intent.getComponent() == null ? Intent.class : classOf(intent);
    }

    static Class<?> classOf(Intent intent) {
        try {
            // The class must be on the test classpath; an unknown name fails the test at once.
            return Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static int resId(android.graphics.drawable.Drawable drawable) {
        // The resource a drawable was created from, as Robolectric recorded it. This identifies
        // icons without comparing bitmaps.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Compares only a prefix, because a device name or more text can follow the fixed string.
     * Returns true once the prefix matches within millis.
     */
    boolean statusIs(final String status, long millis) {
        return Phone.runUntil(millis, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.textview_connection).getText().toString().startsWith(status);
            }
        });
    }

    static byte[] png(int size) {
        // A blank square PNG, size pixels on each side. Tests check only the decoded width, so
        // each use picks its own size, such as 40, 30 or 20, to tell the images apart.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The file behind the FileProvider URI that a capture intent hands the camera app. */
    static File photoFile(Intent capture) {
        // Example: an output URI path of /external/a/b.jpg maps to a/b.jpg under external storage.
        // This relies on the provider's path starting with /external/.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        return new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
    }

    /** The image that a screen opened with intent shows. */
    static Bitmap shownImage(Class<? extends Activity> screen, Intent intent) {
        // setup takes the screen through create, start and resume. The first child of the content
        // view must be an ImageView holding a BitmapDrawable, or the casts throw.
        Activity shown = Robolectric.buildActivity(screen, intent).setup().get();
        View content = ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        return ((BitmapDrawable) ((ImageView) content).getDrawable()).getBitmap();
    }

    /**
     * One launch must show the home pager with the connection icon's animation running, start both
     * services, and leave every pack's placeholder.png in the cache.
     */
    @Test
    public void launchShowsHomeStartsServicesAndUnpacksPacks() {
        activity = Phone.launch();
        assertNotNull(activity.findViewById(R.id.viewPager));
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.connectionIcon).getBackground()).isRunning());
        assertTrue(Phone.isRunning(P2PService.class));
        assertTrue(Phone.isRunning(PrintService.class));
        // Each name is an asset pack that is unpacked into a cache folder of the same name.
        for (String pack : "stickers frames collage birthday christmas newyr backgrounds borders filteroverlayimages bizCards stickit iphone_cases android_cases patterns".split(" ")) {
            assertTrue(pack, new File(activity.getCacheDir(), pack + "/placeholder.png").exists());
        }
    }

    /**
     * Each overlay stays visible until it is clicked. A second launch must not show the first
     * overlay again, so the overlays appear on the first run only.
     */
    @Test
    public void firstRunShowsThreeHelpOverlaysOnce() {
        activity = Phone.launch();
        for (int[] step : new int[][]{{R.id.main_help_1, R.id.main_help_2}, {R.id.main_help_2, R.id.main_help_3}, {R.id.main_help_3, 0}}) {
            assertEquals(View.VISIBLE, activity.findViewById(step[0]).getVisibility());
            click(step[0]);
            assertEquals(View.GONE, activity.findViewById(step[0]).getVisibility());
        }
        activity = Phone.launch();
        assertEquals(View.GONE, activity.findViewById(R.id.main_help_1).getVisibility());
    }

    @Test
    public void noPrinterShowsHintAndOpensHelp() {
        // A bonded device whose name lacks the brand name is ignored, so the search finds nothing.
        new StandInPrinter("Headphones", 760, false).pairBluetooth();
        activity = Phone.launch();
        // The expected status joins two strings: the no-printer message and the click hint.
        assertTrue(statusIs(activity.getString(R.string.no_printers_found) + activity.getString(R.string.no_printers_click), 5000));
        assertTrue(activity.myToolTipView.isShown());
        click(R.id.textview_connection);
        // Both the status text and the tooltip open the help screen.
        assertEquals(HelpActivity.class, next());
        activity.myToolTipView.performClick();
        assertEquals(HelpActivity.class, next());
        View screen = activity.findViewById(R.id.activity_main_tooltipRelativeLayout);
        // A touch 5 px from the bottom-left corner of the screen layout dismisses the tooltip.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, screen.getHeight() - 5, 0));
        assertNull(activity.myToolTipView);
    }

    /**
     * A single paired printer is connected without asking, as P2PService does with a lone
     * candidate. A battery level of 745 must show battery_70, and the camera flag must show the
     * shutter icon.
     */
    @Test
    public void onePrinterConnectsAndShowsItsStatus() {
        new StandInPrinter("PrintaCase-A1", 745, true).pairBluetooth();
        activity = Phone.launch();
        assertTrue(statusIs(activity.getString(R.string.printer_found), 5000));
        assertEquals("PrintaCase-A1", text(R.id.connectionMessage).getText().toString());
        assertEquals(R.drawable.printer_done, resId(activity.findViewById(R.id.connectionIcon).getBackground()));
        assertEquals(R.drawable.battery_70, resId(activity.findViewById(R.id.connectionStatusButton).getBackground()));
        assertEquals(R.drawable.icon_shutter, resId(((ImageView) activity.findViewById(R.id.shutterIcon)).getDrawable()));
    }

    /**
     * Two candidates go to the pick list and the status asks the user to choose. Clicking the
     * dialog's second row connects to that printer, whose name must then be shown.
     */
    @Test
    public void severalPrintersArePickedFromTheDialog() {
        new StandInPrinter("PrintaCase-A1", 760, false).pairBluetooth();
        new StandInPrinter("PrintaCase-B2", 790, false).pairBluetooth();
        activity = Phone.launch();
        assertTrue(statusIs(activity.getString(R.string.select_printer), 5000));
        assertTrue(activity.myToolTipView.isShown());
        click(R.id.connectionStatusButton);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = (ListView) picker.findViewById(R.id.printer_list);
        String footer = ((TextView) picker.findViewById(R.id.tv_printer_list_footer)).getText().toString();
        assertTrue(footer, footer.contains("PrintaCase") && !footer.contains("ube"));
        String second = (String) list.getItemAtPosition(1);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        assertTrue(statusIs(activity.getString(R.string.printer_found), 5000));
        assertEquals(second, text(R.id.connectionMessage).getText().toString());
    }

    /**
     * A Wi-Fi Direct printer connects through group formation and then TCP to its print server.
     * The 10000 ms wait allows for the extra discovery and connect steps.
     */
    @Test
    public void wifiDirectPrinterConnectsOverTcp() throws Exception {
        new StandInPrinter("DIRECT-PrintaCase-C3", 760, true).onWifiDirect();
        activity = Phone.launch();
        final List<String> shown = new ArrayList<>();
        // Records every status text, because polling alone could miss the short connecting state
        // that comes before the connection completes.
        text(R.id.textview_connection).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        assertTrue(statusIs(activity.getString(R.string.printer_found), 10000));
        // The connecting text is followed by a space and the peer's name.
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.connecting_to) + " DIRECT-PrintaCase-C3"));
        assertEquals("DIRECT-PrintaCase-C3", text(R.id.connectionMessage).getText().toString());
    }

    @Test
    public void failedWifiDirectConnectionAlertsOnce() throws Exception {
        new StandInPrinter("DIRECT-PrintaCase-C3", 760, true).onWifiDirect();
        activity = Phone.launch();
        // Makes the next WifiP2pManager request fail with reason 0, which sends P2PService down
        // its failure path.
        shadowOf((android.net.wifi.p2p.WifiP2pManager) activity.getSystemService(android.content.Context.WIFI_P2P_SERVICE)).setNextActionFailure(0);
        assertTrue(Phone.runUntil(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        // The alert must carry the cannot_connect message.
        assertEquals(activity.getString(R.string.cannot_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // 7000 ms covers two more search rounds. The failed lone peer is not retried
        // automatically, so exactly one dialog must still be shown.
        Phone.run(7000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Without a connected printer the button only shows a toast. Once a printer whose status
     * reports a camera is connected, the button opens ActionCapture.
     */
    @Test
    public void miniShotOpensActionCaptureOnlyWithACameraPrinter() {
        activity = Phone.launch();
        click(R.id.miniShotButton);
        assertEquals(activity.getString(R.string.minishot_only), ShadowToast.getTextOfLatestToast());
        assertNull(next());
        // Paired after launch, so a later round of the running service finds it.
        new StandInPrinter("PrintaCase-A1", 760, true).pairBluetooth();
        assertTrue(statusIs(activity.getString(R.string.printer_found), 5000));
        click(R.id.miniShotButton);
        assertEquals(ActionCapture.class, next());
    }

    /**
     * Covers the camera round trip, then a restart of the app in the middle of one.
     */
    @Test
    public void cameraPhotoOpensCameraPreview() throws Exception {
        activity = Phone.launch();
        click(R.id.cameraButton);
        Intent capture = nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app gets a FileProvider URI, not a file path.
        assertEquals("com.calravio.printacase.GenericFileProvider", capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getAuthority());
        File photo = photoFile(capture);
        FileOutputStream out = new FileOutputStream(photo);
        out.write(png(40));
        out.close();
        // Delivers the camera result after the photo has been written to the file behind the URI.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        boolean scanned = false;
        // The photo must be offered to the media scanner as a file URI.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction()) && broadcast.getData().equals(Uri.fromFile(photo));
        }
        assertTrue(scanned);
        Intent preview = nextIntent();
        assertEquals(Uri.fromFile(photo).toString(), preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
        // A width of 40 proves the preview decoded the very photo written above.
        assertEquals(40, shownImage(CameraPreviewActivity.class, preview).getWidth());

        // The system ends the app while the camera app runs; the screen it makes again still opens the photo.
        click(R.id.cameraButton);
        photo = photoFile(nextIntent());
        Bundle saved = new Bundle();
        Phone.current().saveInstanceState(saved);
        // Clears the static tempFile by reflection, so only the saved instance state can bring
        // back the photo's path.
        Field tempFile = LandingActivity.class.getDeclaredField("tempFile");
        tempFile.setAccessible(true);
        tempFile.set(null, null);
        // Builds a new screen from the saved bundle, as the system would after ending the app.
        ActivityController<LandingActivity> restarted = Robolectric.buildActivity(LandingActivity.class).setup(saved);
        activity = restarted.get();
        // The camera result arrives at the new screen, which must open the preview for the second
        // photo.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo).toString(), nextIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
        // Takes the screen through its lifecycle to the end, so it leaves nothing running.
        restarted.pause().stop().destroy();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        activity = Phone.launch();
        // Each row pairs a button with the screen it must open. The product and info buttons share
        // InfoActivity, and the connection icon opens help.
        Object[][] buttons = {{R.id.galleryButton, GalleryActivity.class}, {R.id.phonecaseButton, Phonecase.class},
                {R.id.productButton, InfoActivity.class}, {R.id.infoButton, InfoActivity.class},
                {R.id.helpButton, HelpActivity.class}, {R.id.connectionIcon, HelpActivity.class}};
        for (Object[] button : buttons) {
            click((Integer) button[0]);
            assertEquals(button[1], next());
        }
        // The cart opens a web address through an implicit view intent.
        click(R.id.cartButton);
        Intent cart = nextIntent();
        assertEquals(Intent.ACTION_VIEW, cart.getAction());
        assertEquals("http://www.printer-shop.example", cart.getDataString());
    }

    /**
     * The connect panel opens album screens and shows a short coming-soon notice for one entry. It
     * hands off to another app, or to that app's store page, through a hint dialog, and it closes
     * on cancel.
     */
    @Test
    public void connectAppsPanel() {
        activity = Phone.launch();
        View panel = activity.findViewById(R.id.layout_connect_apps);
        click(R.id.connectButton);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(R.id.layout_connect_facebook);
        assertEquals(FacebookAlbumActivity.class, next());
        click(R.id.layout_connect_instagram);
        assertEquals(InstagramActivity.class, next());
        click(R.id.layout_connect_googlephoto);
        assertNotNull(activity.comingSoonView);
        // The notice must be gone within 1200 ms.
        Phone.run(1200);
        assertNull(activity.comingSoonView);

        // Registering a launcher activity for the package makes that app count as installed, so OK
        // launches it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.niksoftware.snapseed", "Main"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.niksoftware.snapseed", "Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        click(R.id.layout_connect_snapseed);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) hint.findViewById(R.id.textview_dialog_connect)).getText().toString().contains(activity.getString(R.string.app_name)));
        hint.findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
        assertEquals("com.niksoftware.snapseed", nextIntent().getComponent().getPackageName());
        // This package is not registered, so OK opens its store page instead.
        click(R.id.layout_connect_fotorus);
        ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
        assertEquals("market://details?id=com.wantu.activity", nextIntent().getDataString());

        click(R.id.textview_connect_cancel);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Shared content URIs and file URIs each open the preview with a plain file path; shared text
     * is ignored.
     */
    @Test
    public void sharedImagesOpenPreviewAndOtherTypesAreIgnored() throws Exception {
        Uri content = Uri.parse("content://media/external/images/1");
        // The resolver returns a 30 px PNG for the content URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new ByteArrayInputStream(png(30)));
        activity = Phone.launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, content), true);
        Intent preview = nextIntent();
        assertEquals(PreviewActivity.class, classOf(preview));
        assertEquals(30, shownImage(PreviewActivity.class, preview).getWidth());

        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        new File(dcim, "Camera").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dcim, "Camera/a.png"));
        out.write(png(20));
        out.close();
        // A path under /mnt/sdcard must map to the real external storage, so the data is the DCIM
        // file's absolute path, with no scheme.
        activity = Phone.launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///mnt/sdcard/DCIM/Camera/a.png")), true);
        preview = nextIntent();
        assertEquals(dcim.getAbsolutePath() + "/Camera/a.png", preview.getDataString());
        assertEquals(20, shownImage(PreviewActivity.class, preview).getWidth());

        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "b.png");
        download.getParentFile().mkdirs();
        download.createNewFile();
        // A file in Downloads is passed on by its absolute path.
        activity = Phone.launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(download)), true);
        assertEquals(download.getAbsolutePath(), nextIntent().getDataString());

        activity = Phone.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"), true);
        assertNull(next());
    }

    @Test
    public void showGalleryExtraOpensGalleryScroll() {
        // Launching with the ShowGallery extra goes straight to the gallery scroller, and the
        // intent must carry a load_type of 3.
        activity = Phone.launch(new Intent(Intent.ACTION_MAIN).putExtra("ShowGallery", true), true);
        Intent gallery = nextIntent();
        assertEquals(GalleryScrollActivity.class, classOf(gallery));
        assertEquals(3, gallery.getIntExtra("load_type", 0));
    }

    @Test
    public void nfcTagPayloadIsToasted() {
        // The first record's payload must appear in a toast after a fixed prefix.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", "tag-42".getBytes()));
        activity = Phone.launch(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message}), true);
        assertEquals("Found NFC: tag-42", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first back closes an open connect panel and keeps the screen; only the next back
     * finishes it.
     */
    @Test
    public void backClosesThePanelThenLeaves() {
        activity = Phone.launch();
        click(R.id.connectButton);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_connect_apps).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * With a printer connected, a resume must show its status at once rather than after a round,
     * and must ask the update server again within 3000 ms. A resume with closeOnResume set clears
     * the flag and soon exits the process with status 0.
     */
    @Test
    public void resumeShowsAKnownPrinterAtOnceChecksForUpdatesAndHonoursCloseOnResume() throws Exception {
        HttpServer server = UpdateServer.start(2);
        try {
            new StandInPrinter("PrintaCase-A1", 760, true).pairBluetooth();
            activity = Phone.launch();
            assertTrue(statusIs(activity.getString(R.string.printer_found), 5000));
            // The request count before the resume, so a higher count later proves a fresh check.
            final int requests = UpdateServer.requests.get();
            Phone.current().pause().resume();
            assertEquals(activity.getString(R.string.printer_found), text(R.id.textview_connection).getText().toString());
            assertTrue(Phone.runUntil(3000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return UpdateServer.requests.get() > requests;
                }
            }));
        }
        finally {
            // Stopped even when an assertion fails, so the server does not outlive the test.
            server.stop(0);
        }
        PickitApplication.closeOnResume = true;
        Phone.current().pause().resume();
        assertFalse(PickitApplication.closeOnResume);
        // Turns System.exit into a SecurityException that carries the exit status, while allowing
        // every other permission check.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exit must come within 600 ms; Phone.run reports it wrapped in an
            // IllegalStateException.
            Phone.run(600);
            org.junit.Assert.fail("no exit");
        }
        catch (IllegalStateException e) {
            assertEquals("exit 0", e.getCause().getMessage());
        }
        finally {
            // Removed so the exit block does not outlast this test.
            System.setSecurityManager(null);
        }
    }

    /**
     * Launching with the permission refused must keep P2PService stopped, while PrintService still
     * starts.
     */
    @Test
    public void deniedPermissionKeepsThePrinterServiceOff() {
        activity = Phone.launch(new Intent(Intent.ACTION_MAIN), false);
        assertFalse(Phone.isRunning(P2PService.class));
        assertTrue(Phone.isRunning(PrintService.class));
    }
}
