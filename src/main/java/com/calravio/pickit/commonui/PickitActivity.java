package com.calravio.pickit.commonui;

import android.app.Activity;

/** The base Activity of the app's screens. */
public class PickitActivity extends Activity {
}
