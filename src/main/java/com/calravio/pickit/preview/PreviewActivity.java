/*
 * Shows one image full screen. Subclasses choose the URI through imageUri, and onCreate decodes
 * the file at that URI's path.
 */
package com.calravio.pickit.preview;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.calravio.pickit.commonui.PickitActivity;

/** Shows the image it is given; its editing screen is not part of this project. */
public class PreviewActivity extends PickitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        // decodeFile returns null for a missing or unreadable file, which leaves the view empty.
        image.setImageBitmap(BitmapFactory.decodeFile(imageUri().getPath()));
        setContentView(image);
    }

    /** The image to show: the intent's data, a file URI or a plain path. */
    protected Uri imageUri() {
        return getIntent().getData();
    }
}
