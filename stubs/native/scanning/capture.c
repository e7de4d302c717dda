/*
 * Stand-in for the scanning SDK's native library: CaptureService and DocumentDetection. Detection
 * answers the corners of the whole image. While auto trigger is on, every preview frame counts
 * towards the trigger; after AUTO_TRIGGER_FRAMES frames a picture is taken.
 */
#include <stdlib.h>
#include "scanning.h"

#define AUTO_TRIGGER_FRAMES 10

typedef struct capture {
    int id;
    int auto_trigger;
    int frames;
    struct capture *next;
} capture_t;

static capture_t *g_captures;

static capture_t *find_capture(JNIEnv *env, jobject thiz, int create) {
    int id = jint_field(env, thiz, "mNativeId");
    scan_lock();
    capture_t *c = g_captures;
    while (c && c->id != id)
        c = c->next;
    if (!c && create) {
        c = calloc(1, sizeof *c);
        c->id = id;
        c->next = g_captures;
        g_captures = c;
    }
    scan_unlock();
    return c;
}

static jobject whole_image(JNIEnv *env, int w, int h) {
    float pts[8] = {0, 0, (float) w, 0, (float) w, (float) h, 0, (float) h};
    return detection_result(env, w, h, pts, 4);
}

#define CAP_FN(ret, name) JNIEXPORT ret JNICALL Java_com_pellenia_android_appframework_CaptureService_##name

CAP_FN(jobject, processFrameNative)(JNIEnv *env, jobject thiz, jbyteArray yuv, jint width, jint height, jint level) {
    jobject result = whole_image(env, width, height);
    capture_t *c = find_capture(env, thiz, 1);
    int progress = 0, fire = 0;
    scan_lock();
    if (c->auto_trigger) {
        progress = ++c->frames;
        if (c->frames >= AUTO_TRIGGER_FRAMES) {
            c->frames = 0;
            fire = 1;
        }
    }
    scan_unlock();
    if (progress)
        call_void(env, thiz, "jni_UpdateAutoTriggerProgress", "(II)V", progress, AUTO_TRIGGER_FRAMES);
    if (fire)
        call_void(env, thiz, "jni_AutoTrigger", "()V");
    return result;
}

/* The corners are those of the bitmap as taken, before its rotation is applied. */
CAP_FN(jobject, processBitmap_1native)(JNIEnv *env, jobject thiz, jobject bitmap, jint rotation) {
    if (!bitmap)
        return NULL;
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jmethodID gw = (*env)->GetMethodID(env, bc, "getWidth", "()I");
    jmethodID gh = (*env)->GetMethodID(env, bc, "getHeight", "()I");
    (*env)->DeleteLocalRef(env, bc);
    int w = (*env)->CallIntMethod(env, bitmap, gw), h = (*env)->CallIntMethod(env, bitmap, gh);
    return whole_image(env, w, h);
}

CAP_FN(void, enableAutoTrigger_1native)(JNIEnv *env, jobject thiz, jboolean enable) {
    capture_t *c = find_capture(env, thiz, 1);
    scan_lock();
    c->auto_trigger = enable;
    c->frames = 0;
    scan_unlock();
}

CAP_FN(void, removeNativeCaptureService)(JNIEnv *env, jobject thiz) {
    int id = jint_field(env, thiz, "mNativeId");
    scan_lock();
    for (capture_t **pp = &g_captures; *pp; pp = &(*pp)->next) {
        if ((*pp)->id == id) {
            capture_t *c = *pp;
            *pp = c->next;
            free(c);
            break;
        }
    }
    scan_unlock();
}

#define DET_FN(ret, name) JNIEXPORT ret JNICALL Java_com_pellenia_android_appframework_DocumentDetection_##name

DET_FN(jobject, detect_1native)(JNIEnv *env, jobject thiz, jobject image) {
    if (!image)
        return NULL;
    jclass c = (*env)->GetObjectClass(env, image);
    jmethodID gw = (*env)->GetMethodID(env, c, "getWidth", "()I");
    jmethodID gh = (*env)->GetMethodID(env, c, "getHeight", "()I");
    (*env)->DeleteLocalRef(env, c);
    int w = (*env)->CallIntMethod(env, image, gw), h = (*env)->CallIntMethod(env, image, gh);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    return whole_image(env, w, h);
}

/* Detection keeps no native state. */
DET_FN(void, removeNativeDocumentDetection)(JNIEnv *env, jobject thiz) {
}
