/*
 * Reuses PreviewActivity's display and changes only where the image comes from: a URI string extra
 * instead of the intent's data.
 */
package com.calravio.pickit.camera;

import android.net.Uri;

import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;

/** Shows the photo that the camera took, whose file URI comes in the CAMERA_CAPTURE_FILE_URI extra. */
public class CameraPreviewActivity extends PreviewActivity {
    @Override
    protected Uri imageUri() {
        return Uri.parse(getIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
    }
}
