package com.calravio.pickit.gallery;

import com.calravio.pickit.commonui.PickitActivity;

/** A screen of the app that LandingActivity opens; its own content is not part of this project. */
public class GalleryScrollActivity extends PickitActivity {
}
