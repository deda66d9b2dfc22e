/*
 * Holds the state that video processors share: the input surface texture, input and output texture
 * ids, sizes, a state code and the render listener. Subclasses move mState forward and call
 * checkPreparedState to refuse work until the processor is prepared.
 */
package com.baidu.cloud.videoprocessor;

import android.graphics.SurfaceTexture;

/**
 * State shared by processors: -1 not inited, 0 inited, 1 prepared, 2 drawing; texture ids are -1
 * until set.
 */
public abstract class BaseVideoProcessor implements IVideoProcessor {
    protected SurfaceTexture mSurfaceTexture;
    protected int mInputTexId = -1;
    protected int mOutputTexId = -1;
    protected int mInputWidth;
    protected int mInputHeight;
    protected int mOutWidth;
    protected int mOutHeight;
    protected int mState = -1;
    protected OnRenderFrameListener mOnRenderFrameListener;

    @Override
    public void setOnRenderFrameListener(OnRenderFrameListener listener) {
        mOnRenderFrameListener = listener;
    }

    /**
     * Throws for -1 and 0, so being inited is not enough; only prepared (1) or drawing (2) passes.
     */
    protected void checkPreparedState() {
        if(mState < 1) {
            throw new IllegalStateException("Video processor not prepared");
        }
    }
}
