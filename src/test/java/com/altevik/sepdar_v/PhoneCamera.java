package com.altevik.sepdar_v;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera device's part: a picture delivers the JPEG bytes the test gives, and the camera lists
 * the video sizes the test gives, or none.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    static byte[] jpeg;
    static String videoSizes;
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
        parameters.remove("video-size-values");
        if (videoSizes != null) {
            parameters.set("video-size-values", videoSizes);
        }
        return parameters;
    }
}
