/*
 * Defines a processor's lifecycle. Init takes an access key and reports completion through
 * OnVideoProcessorInitListener. Prepare then works from either a target surface or an input
 * texture id. Sizes and the output texture are set per frame, frames are rendered, and release
 * ends the cycle.
 */
package com.baidu.cloud.videoprocessor;

import android.content.Context;
import android.view.Surface;

/**
 * A video processor that a caller drives frame by frame, from init through release.
 */
public interface IVideoProcessor {
    interface OnVideoProcessorInitListener {
        void onVideoProcessorInited();
    }

    interface OnRenderFrameListener {
        /**
         * In VirtualLiveKit this value is the milliseconds from a frame's texture update to its
         * render, as the last test shows.
         */
        void onRenderFrame(long renderTimeMs);
    }

    void init(Context context, String accessKey, OnVideoProcessorInitListener listener);
    void prepareWithTargetSurface(Surface surface);
    void prepareWithInputTexId(int inputTexId);
    void release();
    void enableProcess(boolean enableProcess);
    void setInputSize(int width, int height);
    void setOutputSize(int outWidth, int outHeight);
    void setOutputTexId(int outputTexId);
    void startRenderFromSurface();
    void drawFrameFromTexId();
    void setOnRenderFrameListener(OnRenderFrameListener listener);
}
