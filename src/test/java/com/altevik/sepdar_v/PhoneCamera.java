package com.altevik.sepdar_v;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera device's part: a picture delivers the JPEG bytes the test gives, and the camera lists
 * its video sizes.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    static byte[] jpeg;
    @RealObject Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpegCallback) {
        jpegCallback.onPictureTaken(jpeg, camera);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("video-size-values") == null) {
            parameters.set("video-size-values", "1280x720,720x480");
        }
        return parameters;
    }
}
