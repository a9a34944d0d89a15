package com.altevik.sepdar_v.adapters;

/**
 * Host callback that receives a recorded video's file path.
 */
public interface VideoSavingCommunicator {
    public void setVideoFilePath(String filepath);

    public void recorderVideoComplete(String filePath);
}
