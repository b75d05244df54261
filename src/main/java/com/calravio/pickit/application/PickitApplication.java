/*
 * Holds one app-wide flag that screens set to have the app end on resume.
 */
package com.calravio.pickit.application;

import android.app.Application;

public class PickitApplication extends Application {
    /** Set by a screen that wants the app to end; LandingActivity exits on its next resume. */
    public static boolean closeOnResume = false;
}
