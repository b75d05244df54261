package com.calravio.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calravio.pickit.LandingActivity;
import com.calravio.pickit.print.ppvp.P2PService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, which Robolectric stands in for: it launches LandingActivity, answers its
 * permission request as a user taps Allow or Deny, runs the services that the app starts (Robolectric
 * only records startService) and runs the main looper. It holds no app logic.
 */
public class Phone {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<?>> activities = new ArrayList<>();

    public static LandingActivity launch(Intent intent, boolean allow) {
        ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class, intent).setup();
        activities.add(controller);
        LandingActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        runStartedServices();
        return activity;
    }

    /** The controller of the last launch, to pause and resume it. */
    public static ActivityController<?> current() {
        return activities.get(activities.size() - 1);
    }

    public static LandingActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN), true);
    }

    /** Creates each service that was started and is not running yet, and hands it each start. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        for (Intent intent; (intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Every start is passed flags 0 and start id 0, unlike Android, which gives each start
            // of a service a new start id.
            services.get(name).startCommand(0, 0);
        }
    }

    public static boolean isRunning(Class<?> service) {
        return services.containsKey(service.getName());
    }

    /** Runs the main looper, its clock with the wall clock, until the condition holds or the time is up. */
    public static boolean runUntil(long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    public static void run(long millis) {
        runUntil(millis, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        });
    }

    /** Ends what a launch started: the activities pause, the services stop, the printers switch off. */
    public static void shutdown() {
        for (ActivityController<?> controller : activities) {
            Activity activity = (Activity) controller.get();
            if (!activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        activities.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        StandInPrinter.switchAllOff();
        P2PService.p2pList = new ArrayList<>();
        P2PService.cannotConnect = false;
        P2PService.widiConnectionInProgress = false;
    }
}
