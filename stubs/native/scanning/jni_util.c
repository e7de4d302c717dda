/* Stand-in for the scanning SDK's native library: JNI helpers (fields, bitmaps, result objects). */
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include "scanning.h"

static pthread_mutex_t g_lock;
static pthread_once_t g_lock_once = PTHREAD_ONCE_INIT;

static void lock_init(void) {
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&g_lock, &a);
}

void scan_lock(void) {
    pthread_once(&g_lock_once, lock_init);
    pthread_mutex_lock(&g_lock);
}

void scan_unlock(void) {
    pthread_mutex_unlock(&g_lock);
}

int jint_field(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, "I");
    (*env)->DeleteLocalRef(env, c);
    return f ? (*env)->GetIntField(env, obj, f) : 0;
}

void set_jint_field(JNIEnv *env, jobject obj, const char *name, int value) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, "I");
    (*env)->DeleteLocalRef(env, c);
    if (f)
        (*env)->SetIntField(env, obj, f, value);
}

char *jstring_dup(JNIEnv *env, jstring s) {
    if (!s)
        return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(u ? u : "");
    if (u)
        (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!m)
        return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, m, ap);
    va_end(ap);
}

/* Reads the pixels of an android.graphics.Bitmap; transparent parts are laid over white. */
page_t *page_from_bitmap(JNIEnv *env, jobject bitmap) {
    if (!bitmap)
        return NULL;
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jmethodID gw = (*env)->GetMethodID(env, c, "getWidth", "()I");
    jmethodID gh = (*env)->GetMethodID(env, c, "getHeight", "()I");
    jmethodID gp = (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, c);
    int w = (*env)->CallIntMethod(env, bitmap, gw);
    int h = (*env)->CallIntMethod(env, bitmap, gh);
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0)
        return NULL;
    page_t *p = page_new(w, h);
    if (!p)
        return NULL;
    jintArray row = (*env)->NewIntArray(env, w);
    for (int y = 0; y < h; y++) {
        (*env)->CallVoidMethod(env, bitmap, gp, row, 0, w, 0, y, w, 1);
        if ((*env)->ExceptionCheck(env)) {
            page_free(p);
            (*env)->DeleteLocalRef(env, row);
            return NULL;
        }
        (*env)->GetIntArrayRegion(env, row, 0, w, (jint *) (p->px + (size_t) y * w));
    }
    (*env)->DeleteLocalRef(env, row);
    size_t n = (size_t) w * h;
    for (size_t i = 0; i < n; i++) {
        uint32_t v = p->px[i];
        uint32_t a = v >> 24;
        if (a != 255) {
            uint32_t r = ((v >> 16) & 255) * a / 255 + 255 - a;
            uint32_t g = ((v >> 8) & 255) * a / 255 + 255 - a;
            uint32_t b = (v & 255) * a / 255 + 255 - a;
            p->px[i] = 0xFF000000u | (r << 16) | (g << 8) | b;
        }
    }
    return p;
}

/* Reads a BitmapWithMetadata: its bitmap with resolution, rotation and colour space. */
page_t *page_from_bwm(JNIEnv *env, jobject bwm) {
    if (!bwm)
        return NULL;
    jclass c = (*env)->GetObjectClass(env, bwm);
    jfieldID fb = (*env)->GetFieldID(env, c, "m_bitmap", "Landroid/graphics/Bitmap;");
    (*env)->DeleteLocalRef(env, c);
    jobject bitmap = (*env)->GetObjectField(env, bwm, fb);
    page_t *p = page_from_bitmap(env, bitmap);
    (*env)->DeleteLocalRef(env, bitmap);
    if (!p)
        return NULL;
    p->hres = jint_field(env, bwm, "m_horizontalResolution");
    p->vres = jint_field(env, bwm, "m_verticalResolution");
    p->rotation = jint_field(env, bwm, "m_rotation");
    p->colorspace = jint_field(env, bwm, "m_colorspace");
    return p;
}

/* A new ARGB_8888 android.graphics.Bitmap with the page's pixels. */
jobject bitmap_from_page(JNIEnv *env, const page_t *p) {
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jfieldID fa = (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    jobject config = (*env)->GetStaticObjectField(env, cc, fa);
    jmethodID create = (*env)->GetStaticMethodID(env, bc, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jintArray colors = (*env)->NewIntArray(env, p->w * p->h);
    if (!colors)
        return NULL;
    (*env)->SetIntArrayRegion(env, colors, 0, p->w * p->h, (const jint *) p->px);
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bc, create, colors, p->w, p->h, config);
    (*env)->DeleteLocalRef(env, colors);
    (*env)->DeleteLocalRef(env, config);
    (*env)->DeleteLocalRef(env, cc);
    (*env)->DeleteLocalRef(env, bc);
    return bitmap;
}

/* A new BitmapWithMetadata holding the page. */
jobject bwm_from_page(JNIEnv *env, const page_t *p) {
    jclass c = (*env)->FindClass(env, PKG_APP "BitmapWithMetadata");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "()V");
    jobject bwm = (*env)->NewObject(env, c, ctor);
    (*env)->DeleteLocalRef(env, c);
    if (!bwm)
        return NULL;
    jobject bitmap = bitmap_from_page(env, p);
    if (!bitmap)
        return NULL;
    call_void(env, bwm, "setBitmap", "(Landroid/graphics/Bitmap;)V", bitmap);
    call_void(env, bwm, "setResolution", "(II)V", p->hres, p->vres);
    call_void(env, bwm, "setRotation", "(I)V", p->rotation);
    call_void(env, bwm, "setColorspace", "(I)V", p->colorspace);
    (*env)->DeleteLocalRef(env, bitmap);
    return bwm;
}

/* A DetectionResult for an image of w x h with the given corner points (x, y pairs). */
jobject detection_result(JNIEnv *env, int w, int h, const float *pts, int npts) {
    jclass rc = (*env)->FindClass(env, PKG_APP "DetectionResult");
    jclass pc = (*env)->FindClass(env, "android/graphics/PointF");
    jmethodID rctor = (*env)->GetMethodID(env, rc, "<init>", "(II)V");
    jmethodID pctor = (*env)->GetMethodID(env, pc, "<init>", "(FF)V");
    jobject result = (*env)->NewObject(env, rc, rctor, w, h);
    jobjectArray points = (*env)->NewObjectArray(env, npts, pc, NULL);
    for (int i = 0; i < npts; i++) {
        jobject pt = (*env)->NewObject(env, pc, pctor, (jfloat) pts[2 * i], (jfloat) pts[2 * i + 1]);
        (*env)->SetObjectArrayElement(env, points, i, pt);
        (*env)->DeleteLocalRef(env, pt);
    }
    call_void(env, result, "setPoints", "([Landroid/graphics/PointF;)V", points);
    /* The found document is the whole picture, so it is large enough and shows no glare. */
    jfieldID fl = (*env)->GetFieldID(env, rc, "mLargeEnough", "Z");
    jfieldID fg = (*env)->GetFieldID(env, rc, "mGlare", "Z");
    (*env)->SetBooleanField(env, result, fl, JNI_TRUE);
    (*env)->SetBooleanField(env, result, fg, JNI_FALSE);
    (*env)->DeleteLocalRef(env, points);
    (*env)->DeleteLocalRef(env, pc);
    (*env)->DeleteLocalRef(env, rc);
    return result;
}

/* Reads four corner points and the image size of a DetectionResult; 0 when it has none. */
int detection_points(JNIEnv *env, jobject result, float quad[8], int *w, int *h) {
    if (!result)
        return 0;
    jclass rc = (*env)->GetObjectClass(env, result);
    jfieldID fp = (*env)->GetFieldID(env, rc, "mPoints", "[Landroid/graphics/PointF;");
    (*env)->DeleteLocalRef(env, rc);
    jobjectArray points = (jobjectArray) (*env)->GetObjectField(env, result, fp);
    if (!points || (*env)->GetArrayLength(env, points) < 4)
        return 0;
    jclass pc = (*env)->FindClass(env, "android/graphics/PointF");
    jfieldID fx = (*env)->GetFieldID(env, pc, "x", "F");
    jfieldID fy = (*env)->GetFieldID(env, pc, "y", "F");
    for (int i = 0; i < 4; i++) {
        jobject pt = (*env)->GetObjectArrayElement(env, points, i);
        if (!pt)
            return 0;
        quad[2 * i] = (*env)->GetFloatField(env, pt, fx);
        quad[2 * i + 1] = (*env)->GetFloatField(env, pt, fy);
        (*env)->DeleteLocalRef(env, pt);
    }
    (*env)->DeleteLocalRef(env, pc);
    (*env)->DeleteLocalRef(env, points);
    *w = jint_field(env, result, "mImageWidth");
    *h = jint_field(env, result, "mImageHeight");
    return 1;
}
