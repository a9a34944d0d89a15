package com.altevik.sepdar_v.adapters;

/**
 * Host callback that receives a recorded video's file path and a completion result string.
 */
public interface VideoSavingCommunicator {
    public void setVideoFilePath(String filepath);

    public void recorderVideoComplete(String result);
}
