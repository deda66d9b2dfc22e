/*
 * Wraps a native chroma-key renderer behind the video processor interface, holding it as a long
 * handle that every native call takes. The lifecycle runs init (license check, state 0),
 * prepareWithInputTexId (creates the renderer, state 1), then size, color and texture setters and
 * drawFrameFromTexId (state 2), and release (state -1). Apart from the new handle, fields such as
 * mState, mSurfaceTexture and the size and texture ids are inherited. The native side calls back
 * into nativeUpdateTexImage and nativeOnFrameRender, and the two share the render timestamps to
 * report how long each frame took.
 */
package com.baidu.cloud.vlkit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.baidu.cloud.license.LicenseManager;
import com.baidu.cloud.videoprocessor.BaseVideoProcessor;
import com.baidu.cloud.videoprocessor.IVideoProcessor;
import com.baidu.cloud.videoprocessor.annotations.CalledByNative;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtualLiveKit extends BaseVideoProcessor {
    private Context  mContext;
    /**
     * Native renderer handle, where zero means none exists; release, the setters and drawing skip
     * their native call while it is zero.
     */
    private long     mVLRender = 0;
    /**
     * Tags this instance's log lines; the static counter starts at 1, so the first instance logs
     * as 1 and the second as 2.
     */
    private int      mVLKitId;
    private static final AtomicInteger NEXT_VLKIT_ID = new AtomicInteger(1);
    /**
     * Set when a frame is handed to the renderer; nativeOnFrameRender subtracts it from the end
     * time to report the frame's render duration.
     */
    private long     mSurfaceRenderStartTimeMs;
    private long     mSurfaceRenderEndTimeMs;

    /**
     * Passes each new frame's texture transform to the renderer and starts the frame timer; frames
     * that arrive before a renderer exists are dropped.
     */
    private SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (mVLRender != 0) {
                // SurfaceTexture.getTransformMatrix fills a 4x4 column-major matrix, so the array
                // must hold 16 floats.
                float[] matrix = new float[16];
                surfaceTexture.getTransformMatrix(matrix);

                mSurfaceRenderStartTimeMs = SystemClock.elapsedRealtime();
                VirtualLiveKit.nativeFrameAvailable(mVLRender, matrix);
            }
        }
    };

    static {
        // Loads the shared C++ runtime before the JNI library, once, when the class is first used.
        System.loadLibrary("c++_shared");
        System.loadLibrary("virtualLiveJNI");
    }

    private static native long nativeInit(Surface surface, int inputTexId, Object jVirtualLiveKit, int vlKitId);
    private static native int nativeUninit(long vlRender);
    private static native void nativeSetAutoCalculate(long vlRender, boolean autoCalculate);
    private static native void nativeSetShrink(long vlRender, boolean shrink);
    private static native int nativeFrameAvailable(long vlRender, float[] matrix);
    private static native int nativeSetFrameMatrix(long vlRender, float[] matrix);
    private static native int nativeSetInputVideoSize(long vlRender, int width, int height);
    private static native int nativeSetOutputSize(long vlRender, int width, int height);
    private static native int nativeGetOesTexId(long vlRender);
    private static native int nativeSetInputTexId(long vlRender, int inputTexId);
    private static native int nativeSetOutputTexId(long vlRender, int outputTexId);
    private static native int nativeStartRenderToSurface(long vlRender);
    private static native int nativeDrawFrameFromTexId(long vlRender,float[] transformMatrix);
    private static native void nativeSetKeyColor(long vlRender, float[] colors);

    @Override
    public void init(Context context, String accessKey, IVideoProcessor.OnVideoProcessorInitListener listener) {
        Log.i("BDVLKit", "[BDVirtualLive_INFO] MODEL = " + Build.MODEL + ", API level = " + Build.VERSION.SDK_INT + ", Version = 1.0.5, build by builder1 at 20240325");
        // The id is taken before the license check, so a failed init still uses up a number.
        mVLKitId = NEXT_VLKIT_ID.getAndIncrement();

        LicenseManager.init(context, accessKey);
        // Both the general license and the feature license must pass; otherwise
        // IllegalStateException is thrown and mState keeps its old value.
        if(LicenseManager.isValid()) {
            if(LicenseManager.isVirtualLiveLicenseValid()) {
                this.mContext = context;
                mState = 0;
                if(listener != null) {
                    listener.onVideoProcessorInited();
                }
            } else {
                throw  new IllegalStateException("Authentication does't support virtual live feature, apply fo license please!");
            }
        } else {
            throw new IllegalStateException("Authentication failure, apply fo license please!");
        }
    }

    @Override
    @Deprecated
    public void prepareWithTargetSurface(Surface surface) {
    }

    @Override
    public void release() {
        // The listener is detached before the texture is released so that no frame callback
        // reaches a released texture; clearing each field means a second release does nothing
        // more.
        if(mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if(mVLRender != 0) {
            nativeUninit(mVLRender);
            mVLRender = 0;
        }

        // Resets the cached ids and sizes so the change checks in the setters fire again after a
        // new prepare; state -1 makes prepareWithInputTexId throw until init runs again.
        mInputTexId = -1;
        mOutputTexId = -1;
        mInputWidth = 0;
        mInputHeight = 0;
        mOutWidth = 0;
        mOutHeight = 0;
        mState = -1;
    }

    @Override
    public void enableProcess(boolean enableProcess) {
    }

    @Override
    public void setInputSize(int width, int height) {
        checkPreparedState();
        // The native call runs only on a real change: calling setInputSize(1280, 720) twice sends
        // one call. Without a renderer the size is not cached either, so it must be set again
        // after prepare.
        if((mVLRender != 0) && (mInputWidth != width || mInputHeight != height)) {
            VirtualLiveLog.log(mVLKitId, "setInputSize width " + width + ", height " + height);
            mInputWidth = width;
            mInputHeight = height;
            nativeSetInputVideoSize(mVLRender, width, height);
        }
    }

    @Override
    public void setOutputSize(int outWidth, int outHeight) {
        checkPreparedState();
        if((mVLRender != 0) && (mOutWidth != outWidth || mOutHeight != outHeight)) {
            VirtualLiveLog.log(mVLKitId, "setOutputSize width " + outWidth + ", height " + outHeight);
            mOutWidth = outWidth;
            mOutHeight = outHeight;
            nativeSetOutputSize(mVLRender, outWidth, outHeight);
        }
    }

    public void setKeyColor(float[] color) {
        checkPreparedState();
        if(mVLRender != 0) {
            // The array goes to the native side unchanged; its length and range are not checked
            // here.
            VirtualLiveLog.log(mVLKitId, "set key color to " + Arrays.toString(color));
            nativeSetKeyColor(mVLRender, color);
        }
    }

    public void setAutoCalculateKeyColor(boolean autoCalculate) {
        checkPreparedState();
        if(mVLRender != 0) {
            VirtualLiveLog.log(mVLKitId, "enable auto calculate " + autoCalculate);
            nativeSetAutoCalculate(mVLRender, autoCalculate);
        }
    }

    @Deprecated
    public Surface getInputSurface() {
        return null;
    }

    @CalledByNative
    public void nativeUpdateTexImage() {
        // Latches the newest frame into the texture, passes its transform to the renderer and
        // restarts the frame timer.
        if(mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
            float[] matrix = new float[16];
            mSurfaceTexture.getTransformMatrix(matrix);
            mSurfaceRenderStartTimeMs = SystemClock.elapsedRealtime();
            nativeSetFrameMatrix(mVLRender, matrix);
        }
    }
    @CalledByNative
    public void nativeOnFrameRender() {
        // Reports the time from the last start stamp to now, covering frames timed by either the
        // listener or nativeUpdateTexImage.
        if(mOnRenderFrameListener != null) {
            mSurfaceRenderEndTimeMs = SystemClock.elapsedRealtime();
            mOnRenderFrameListener.onRenderFrame(mSurfaceRenderEndTimeMs - mSurfaceRenderStartTimeMs);
        }
    }

    @Override
    public void prepareWithInputTexId(int inputTexId) {
        // Any state of 0 or higher means init succeeded; a never-inited or released object throws.
        if(mState >= 0) {
            // A zero handle marks no renderer yet; the first call creates it (and a later call
            // tries again if creation failed), later calls with a different id only retarget it.
            if(mVLRender == 0) {
                VirtualLiveLog.log(mVLKitId, "Prepare with InputTexId " + inputTexId);
                mInputTexId = inputTexId;
                mVLRender = nativeInit(null, inputTexId, this, mVLKitId);
            } else if(inputTexId != mInputTexId) {
                if(mVLRender != 0) {
                    VirtualLiveLog.log(mVLKitId, "Change InputTexId to " + inputTexId);
                    nativeSetInputTexId(mVLRender, inputTexId);
                    mInputTexId = inputTexId;
                }
            }
            // State 1 means prepared; it is set even when native init returns zero, and the next
            // prepare call then tries again.
            mState = 1;
        } else {
            throw new IllegalStateException("BDVLKit not inited");
        }
    }

    @Override
    public void setOutputTexId(int outputTexId) {
        checkPreparedState();
        // Negative ids are rejected with a log line, while zero passes through.
        if(outputTexId < 0) {
            Log.d("BDVLKit", "[" + this.mVLKitId + "] " + "Invalid output texid!");
            return;
        }
        if((mOutputTexId != outputTexId) && (mVLRender != 0)) {
            mOutputTexId = outputTexId;
            VirtualLiveLog.log(this.mVLKitId, "set OutputTexId to " + mOutputTexId);
            nativeSetOutputTexId(mVLRender, mOutputTexId);
        }
    }

    @Override
    @Deprecated
    public void startRenderFromSurface() {
    }

    @Override
    public void drawFrameFromTexId() {
        checkPreparedState();
        if(mVLRender != 0) {
            // The reported time covers only the native draw call; the identity matrix means the
            // input texture is drawn with no transform.
            long startTime = SystemClock.elapsedRealtime();
            float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            nativeDrawFrameFromTexId(mVLRender, matrix);
            if(mOnRenderFrameListener != null) {
                long endTime = SystemClock.elapsedRealtime();
                mOnRenderFrameListener.onRenderFrame(endTime - startTime);
            }
            // Reaches state 2 only when a renderer exists; if there is none, the call changes
            // nothing.
            mState = 2;
        }
    }
}
