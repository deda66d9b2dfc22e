/*
 * Stand-in for the native renderer (GL code built for phones), which is not rebuilt here: it keeps
 * what Java tells it in a small struct and draws nothing. It calls nothing back into Java.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI_FN(name) JNICALL Java_com_baidu_cloud_vlkit_VirtualLiveKit_##name

typedef struct {
    int vlKitId, inputTexId, outputTexId;
    int inputWidth, inputHeight, outWidth, outHeight;
    jboolean autoCalculate;
    float keyColor[4];
    float matrix[16];
    long frames;
} VLRender;

static VLRender *render(jlong handle) {
    return (VLRender *) (intptr_t) handle;
}

static void copyFloats(JNIEnv *env, jfloatArray array, float *to, jsize max) {
    jsize len = (*env)->GetArrayLength(env, array);
    (*env)->GetFloatArrayRegion(env, array, 0, len < max ? len : max, to);
}

JNIEXPORT jlong JNI_FN(nativeInit)(JNIEnv *env, jclass cls, jobject surface, jint inputTexId,
                                   jobject kit, jint vlKitId) {
    if (inputTexId <= 0) {
        return 0; /* 0 and negative ids name no GL texture, so no renderer can be made */
    }
    VLRender *r = calloc(1, sizeof(VLRender));
    r->vlKitId = vlKitId;
    r->inputTexId = inputTexId;
    r->outputTexId = -1;
    return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNI_FN(nativeUninit)(JNIEnv *env, jclass cls, jlong h) {
    free(render(h));
    return 0;
}

JNIEXPORT void JNI_FN(nativeSetAutoCalculate)(JNIEnv *env, jclass cls, jlong h, jboolean on) {
    render(h)->autoCalculate = on;
}

JNIEXPORT jint JNI_FN(nativeFrameAvailable)(JNIEnv *env, jclass cls, jlong h, jfloatArray m) {
    copyFloats(env, m, render(h)->matrix, 16);
    render(h)->frames++;
    return 0;
}

JNIEXPORT jint JNI_FN(nativeSetFrameMatrix)(JNIEnv *env, jclass cls, jlong h, jfloatArray m) {
    copyFloats(env, m, render(h)->matrix, 16);
    return 0;
}

JNIEXPORT jint JNI_FN(nativeSetInputVideoSize)(JNIEnv *env, jclass cls, jlong h, jint w, jint ht) {
    render(h)->inputWidth = w;
    render(h)->inputHeight = ht;
    return 0;
}

JNIEXPORT jint JNI_FN(nativeSetOutputSize)(JNIEnv *env, jclass cls, jlong h, jint w, jint ht) {
    render(h)->outWidth = w;
    render(h)->outHeight = ht;
    return 0;
}

JNIEXPORT jint JNI_FN(nativeSetInputTexId)(JNIEnv *env, jclass cls, jlong h, jint id) {
    render(h)->inputTexId = id;
    return 0;
}

JNIEXPORT jint JNI_FN(nativeSetOutputTexId)(JNIEnv *env, jclass cls, jlong h, jint id) {
    render(h)->outputTexId = id;
    return 0;
}

JNIEXPORT jint JNI_FN(nativeDrawFrameFromTexId)(JNIEnv *env, jclass cls, jlong h, jfloatArray m) {
    return Java_com_baidu_cloud_vlkit_VirtualLiveKit_nativeFrameAvailable(env, cls, h, m);
}

JNIEXPORT void JNI_FN(nativeSetKeyColor)(JNIEnv *env, jclass cls, jlong h, jfloatArray colors) {
    copyFloats(env, colors, render(h)->keyColor, 4);
}
