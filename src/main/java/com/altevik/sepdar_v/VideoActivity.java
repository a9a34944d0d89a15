/*
 * Plays the video whose path arrives in the "file_path" extra, in a VideoView with standard media
 * controls. Its size follows the orientation: it fills the height in landscape and the width in
 * portrait, centered in both, and the same rule is reapplied when the configuration changes.
 * Playback starts at the end of onCreate, and the activity finishes itself when the video
 * completes.
 */
package com.altevik.sepdar_v;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener {
    private VideoView videoView;
    private String filePath;
    ProgressDialog progressDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getIntent().getStringExtra("file_path");
        setContentView(R.layout.display_video);
        videoView = (VideoView) findViewById(R.id.disp_videoview);
        // Landscape fills the height and wraps the width; portrait fills the width and wraps the
        // height, so the video keeps its proportions in both.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else {
            videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        videoView.setOnCompletionListener(this);

        final MediaController ctlr = new MediaController(this);
        videoView.setVideoPath(filePath);
        // The spinner is shown and then dismissed within onCreate, before playback starts.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Binding the controller to the view is what lets its play, pause and seek controls drive
        // playback.
        ctlr.setMediaPlayer(videoView);
        videoView.setMediaController(ctlr);
        progressDialog.dismiss();
        videoView.requestFocus();
        videoView.start();

    }

    /**
     * Runs when the activity handles an orientation change itself instead of being recreated, and
     * reapplies the same sizing rule as onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else {
            videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    // Close the player once the video completes
    @Override
    public void onCompletion(MediaPlayer mp) {
        this.finish();
    }
}
