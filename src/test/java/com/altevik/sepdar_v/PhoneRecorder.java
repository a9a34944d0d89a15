package com.altevik.sepdar_v;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The recorder device's part: like the phone's, it can't prepare without an output file, nor start
 * unprepared.
 */
@Implements(MediaRecorder.class)
public class PhoneRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void prepare() {
        if (getOutputPath() == null) {
            throw new IllegalStateException("No valid output file");
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void start() {
        if (getState() != STATE_PREPARED) {
            throw new IllegalStateException("start called in state " + getState());
        }
        super.start();
    }
}
