/*
 * Shows a live camera preview on a SurfaceView, takes photos and records MPEG-4 video, and hands
 * each result to the host activity. Photos go to the host activity cast to Camera.PictureCallback,
 * and finished video paths go to it cast to VideoSavingCommunicator, so the host must implement
 * both. The fields camera, mMediaRecorder, captureModePhoto and isRecordingVideo are shared by the
 * button listeners and the surface callbacks. When the surface is created, the camera is opened
 * only in photo mode; surfaceChanged then starts the preview, and surfaceDestroyed releases the
 * recorder and the camera. In video mode the first capture tap opens the camera and starts
 * recording, and the next tap stops it.
 */
package com.altevik.sepdar_v;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevik.sepdar_v.adapters.VideoSavingCommunicator;
import com.altevik.sepdar_v.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraSurfaceFragment extends Fragment implements SurfaceHolder.Callback {
    Camera camera;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * True only between a successful startPreview and the next stopPreview; surfaceChanged reads
     * it to stop a running preview first, and releaseCamera clears it.
     */
    boolean previewing = false;
    LayoutInflater controlInflater = null;
    ImageButton btnClick;
    ImageButton btnCaptureMode,btnFlashMode;
    /**
     * Decides what the capture button does and whether surfaceCreated opens the camera;
     * btnCaptureMode flips it.
     */
    private boolean captureModePhoto = true;
    /**
     * Mirrors the flash mode last applied, which the flash button uses to choose the next step of
     * the AUTO, ON, OFF cycle.
     */
    private String currentFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
    private MediaRecorder mMediaRecorder;
    private File videoFile;
    private boolean isRecordingVideo = false;
    private TextView timerView;
    private CountDownTimer timer;
    /**
     * Seconds elapsed in the current recording, counted by timer ticks and reset to 0 at each
     * start.
     */
    private long cnt=0;
    List<Camera.Size> mSupportedPictureSizes;
    /**
     * Filled by setupCamera and null before it runs.
     */
    private List<Camera.Size> videoSizes;

    /**
     * Retaining the instance keeps this object and its fields across activity recreation, such as
     * a configuration change.
     */
    public static CameraSurfaceFragment newInstance() {
        CameraSurfaceFragment frag = new CameraSurfaceFragment();
        frag.setRetainInstance(true);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.camera_preview_fragment, container, false);
        // Keeps the screen awake while the camera is in use; releaseCamera clears this flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btnClick=(ImageButton)view.findViewById(R.id.btn_capture);
        btnFlashMode=(ImageButton)view.findViewById(R.id.btn_flash_mode);
        btnCaptureMode=(ImageButton)view.findViewById(R.id.camera_video_toggle);
        timerView = (TextView) view.findViewById(R.id.timer_view);
        btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With auto focus enabled, a focus pass runs first and the picture is taken only
                // if it succeeds, so a failed focus takes no photo.
                if (captureModePhoto) {
                    if (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                if (success) {
                                    camera.takePicture(null, null, (Camera.PictureCallback) getActivity());
                                }
                            }
                        });
                    } else {
                        camera.takePicture(null, null, (Camera.PictureCallback) getActivity());
                    }
                } else {
                    // Each tap in video mode flips the flag: the first tap starts a recording and
                    // the next one stops it.
                    isRecordingVideo = !isRecordingVideo;
                    if (isRecordingVideo) {
                        // The camera may still be closed, because surfaceCreated opens it only in
                        // photo mode.
                        if (camera == null) {
                            camera = Camera.open();
                        }
                        // Unlocking hands the camera to MediaRecorder; it has to happen before
                        // setCamera.
                        camera.unlock();

                        if (mMediaRecorder == null) {
                            mMediaRecorder = new MediaRecorder();
                        }
                        // MediaRecorder needs this order: sources before setOutputFormat, then
                        // encoders, sizes and rates, then prepare.
                        mMediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
                        mMediaRecorder.setCamera(camera);
                        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
                        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mMediaRecorder.setAudioChannels(1);
                        // Mono AAC at 96,000 bit/s and H.264 at 1024 * 1024 = 1,048,576 bit/s; the
                        // 16,000,000 byte cap raises the info event handled below.
                        mMediaRecorder.setAudioEncodingBitRate(96000);
                        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                        mMediaRecorder.setMaxFileSize(16000000);
                        mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
                        mMediaRecorder.setVideoFrameRate(24);
                        // Takes the first listed size whose width is 720 or whose height is 480,
                        // so 720x576 and 640x480 both match; if none matches, no size is set and
                        // the recorder default applies.
                        for(Camera.Size s : videoSizes){
                            if(s.width == 720 || s.height == 480) {
                                mMediaRecorder.setVideoSize(s.width, s.height);
                                break;
                            }
                        }
                        // Once created, videoFile is kept, so later recordings in this fragment
                        // write to the same path.
                        if(videoFile == null) {
                            videoFile = Utility.getNewFile("video");
                        }
                        if(videoFile!=null) {
                            mMediaRecorder.setOutputFile(videoFile.getAbsolutePath());
                        }
                        try {
                            // If prepare throws, the recorder is reset and the flag returns to
                            // false, so the next tap tries a fresh start.
                            mMediaRecorder.prepare();
                        } catch (Exception ex) {
                            Log.e("Quill", "", ex);
                            // Nothing is recorded; the recorder is cleared for the next tap.
                            mMediaRecorder.reset();
                            isRecordingVideo = false;
                            return;
                        }
                        mMediaRecorder.start();

                        // stop and hand over the video once the size limit is reached
                        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                            @Override
                            public void onInfo(MediaRecorder mr, int what, int extra) {

                                // When the size cap is reached, an exception from stop is ignored,
                                // so the timer still ends and the host still gets the path.
                                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                                    try{
                                        mMediaRecorder.stop();
                                    }catch (Exception e){

                                    }
                                    timer.cancel();
                                    isRecordingVideo = false;
                                    ((VideoSavingCommunicator)getActivity()).recorderVideoComplete(videoFile.getAbsolutePath());
                                }
                            }
                        });

                        btnCaptureMode.setVisibility(View.GONE);
                        cnt = 0;
                        // A Long.MAX_VALUE countdown with 1000 ms ticks acts as an open-ended
                        // one-second ticker. For example, cnt 75 shows 01:15, and minutes wrap at
                        // 60, so cnt 3660 shows 01:00.
                        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                cnt++;
                                int minutes= (int) (cnt/60)%60;
                                timerView.setText(String.format("%02d:%02d",minutes,(cnt%60)));
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        timer.start();
                    } else {
                        // The stop path ends the timer and recorder, shows the mode toggle again
                        // and reports the file to the host.
                        timer.cancel();
                        mMediaRecorder.stop();
                        btnCaptureMode.setVisibility(View.VISIBLE);
                        ((VideoSavingCommunicator)getActivity()).recorderVideoComplete(videoFile.getAbsolutePath());
                    }
                }
            }
        });
        try{
            btnFlashMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap moves one step, AUTO to ON to OFF to AUTO, only if the target mode
                    // is supported; otherwise the parameters are reapplied unchanged.
                    Camera.Parameters p =camera.getParameters();
                    List<String> modes = p.getSupportedFlashModes();
                    if(modes.contains(Camera.Parameters.FLASH_MODE_ON) && currentFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)){
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        currentFlashMode = Camera.Parameters.FLASH_MODE_ON;
                        btnFlashMode.setImageResource(R.drawable.flash_always);
                    }else if(modes.contains(Camera.Parameters.FLASH_MODE_OFF) && currentFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)){
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        currentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                        btnFlashMode.setImageResource(R.drawable.flash_no);
                    }else if(modes.contains(Camera.Parameters.FLASH_MODE_AUTO) && currentFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF)){
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        currentFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        btnFlashMode.setImageResource(R.drawable.flash_auto);
                    }

                    camera.setParameters(p);
                }
            });
        }
        catch (Exception e){
            btnFlashMode.setVisibility(View.GONE);
        }
        btnCaptureMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A surface created in video mode leaves the camera closed, so returning to photo
                // mode opens and configures it and restarts the preview; surfaceChanged ignores
                // its size arguments, so zeros are passed.
                captureModePhoto = !captureModePhoto;
                if(captureModePhoto) {
                    // A surface created in video mode left the camera closed.
                    if (camera == null) {
                        setupCamera();
                        surfaceChanged(surfaceHolder, 0, 0, 0);
                    }
                    btnCaptureMode.setImageResource(R.drawable.camera_icon);
                    // The icon turns from 90 to 0 degrees for photo mode and from 0 to 90 for
                    // video mode.
                    rotateImageview(btnCaptureMode,90f,0f);
                    btnFlashMode.setVisibility(View.VISIBLE);
                }else {
                    btnCaptureMode.setImageResource(R.drawable.video_recorder);
                    rotateImageview(btnCaptureMode,0f,90f);
                    btnFlashMode.setVisibility(View.GONE);
                }
            }
        });
        surfaceView = (SurfaceView)view.findViewById(R.id.camera_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap only triggers a focus pass. No callback is needed because nothing waits
                // for the result. In video mode the camera may not be open yet.
                if (camera != null) {
                    camera.autoFocus(null);
                }
                // Passing the touch on to performClick keeps the view's click handling and
                // accessibility in step, and its result becomes the touch result.
                return v.performClick();
            }
        });
        surfaceHolder.addCallback(this);
        // Landscape is forced, and the preview-size match in setupCamera compares against the
        // display size in this orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        return view;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A running preview is stopped before the display is set again; with the camera closed, as
        // in video mode before recording, nothing starts. An IOException is only printed and
        // previewing stays false.
        if(previewing){
            camera.stopPreview();
            previewing = false;
        }
        if (camera != null){
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // In video mode opening is deferred to the first capture tap.
        if(captureModePhoto) {
            setupCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
releaseCamera();
    }

    @SuppressLint("NewApi")
    private void setupCamera() {
        // A camera that is already open is reused; Camera.open opens the first back-facing camera.
        if (camera == null){
            camera = Camera.open();
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Auto focus is chosen only when supported; otherwise the capture button shoots
            // without a focus pass.
            if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            List<String> modes =parameters.getSupportedFlashModes();
            // A null or AUTO-less list of flash modes hides the flash button, so its listener
            // never sees null modes.
            if(modes!=null && modes.contains(Camera.Parameters.FLASH_MODE_AUTO)){
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                currentFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
            }else{
                btnFlashMode.setVisibility(View.GONE);
            }
            mSupportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
            Log.d("Quill","Picture Modes: ");
            for(Camera.Size s : mSupportedPictureSizes){
                //Just use 720px image size
                if(s.width == 1280 || s.height == 720) {
                    parameters.setPictureSize(s.width, s.height);
                    break;
                }
            }
            int width,height;
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // Display.getSize exists from API 13 on; older releases use the deprecated getWidth
            // and getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            } else {
                width = display.getWidth();
                height = display.getHeight();
            }
            List<Camera.Size> mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            boolean found = false;
            // An exact match to the display wins. For example, a 1280x720 display uses 1280x720 if
            // listed; a 1280x752 display falls back to the first size with width 1280 or height
            // 752.
            for(Camera.Size s : mSupportedPreviewSizes){
                if(s.width == width && s.height == height){
                    parameters.setPreviewSize(s.width,s.height);
                    found = true;
                    break;
                }
            }
                if(!found){
                    // fall back to a size matching at least one screen dimension
                    for(Camera.Size s : mSupportedPreviewSizes){
                        if(s.width == width || s.height == height){
                            parameters.setPreviewSize(s.width,s.height);
                            break;
                        }
                    }

                }
            // getSupportedVideoSizes returns null when the camera has no video sizes separate from
            // its preview sizes.
            videoSizes = camera.getParameters().getSupportedVideoSizes();
            // A camera without separate video sizes records at its preview sizes.
            if (videoSizes == null) {
                videoSizes = mSupportedPreviewSizes;
            }
          // All choices are applied in one call at the end; an exception earlier skips it and is
          // only printed, leaving the camera open with default parameters.
          camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void releaseCamera(){
        // A recording cut off here ends with its timer.
        if (isRecordingVideo) {
            timer.cancel();
            isRecordingVideo = false;
            btnCaptureMode.setVisibility(View.VISIBLE);
        }
        if(mMediaRecorder!=null) {
            // The recorder is reset and released before the camera it was using is stopped and
            // released.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
        // Clears the keep-awake flag set in onCreateView; getActivity must still return the host
        // here.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Turns the view about its centre over 250 ms, and fill-after keeps it at the end angle once
     * the animation stops.
     */
    private static void rotateImageview(ImageView imgview, float startDegree, float endDegree){
        RotateAnimation rotateAnim = new RotateAnimation(startDegree, endDegree,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(250);
        rotateAnim.setFillAfter(true);
        imgview.startAnimation(rotateAnim);

    }
}
