/*
 * Stand-in for the scanning SDK's native library: ImageProcessor. On computeResult the input image
 * is cut to the detected corners, turned, fitted to the chosen page format and put into the chosen
 * colour mode; the result goes to the processor's jni_ResultReady.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "scanning.h"

#define PREVIEW_SIZE 1024
#define MM_PER_INCH 25.4f

typedef struct proc {
    int id;
    page_t *input;
    int has_quad;
    float quad[8];
    int det_w, det_h;
    int rotation;
    int colorspace, white_balance;
    int brightness, contrast;
    int format_w, format_h;   /* mm; 0 keeps the original size */
    float threshold;          /* percent of aspect difference still matched to the format */
    int lowres;
    struct proc *next;
} proc_t;

static proc_t *g_procs;

static proc_t *find_proc(JNIEnv *env, jobject thiz) {
    int id = jint_field(env, thiz, "mNativeId");
    scan_lock();
    proc_t *p = g_procs;
    while (p && p->id != id)
        p = p->next;
    scan_unlock();
    return p;
}

#define PROC_FN(ret, name) JNIEXPORT ret JNICALL Java_com_pellenia_android_appframework_ImageProcessor_##name

PROC_FN(void, register_1native)(JNIEnv *env, jobject thiz) {
    proc_t *p = calloc(1, sizeof *p);
    p->id = jint_field(env, thiz, "mNativeId");
    scan_lock();
    p->next = g_procs;
    g_procs = p;
    scan_unlock();
}

PROC_FN(void, unregister_1native)(JNIEnv *env, jobject thiz) {
    int id = jint_field(env, thiz, "mNativeId");
    scan_lock();
    for (proc_t **pp = &g_procs; *pp; pp = &(*pp)->next) {
        if ((*pp)->id == id) {
            proc_t *p = *pp;
            *pp = p->next;
            page_free(p->input);
            free(p);
            break;
        }
    }
    scan_unlock();
}

PROC_FN(void, setInputImage_1native)(JNIEnv *env, jobject thiz, jobject bitmap) {
    proc_t *p = find_proc(env, thiz);
    page_t *in = page_from_bwm(env, bitmap);
    if (!p || !in) {
        page_free(in);
        return;
    }
    scan_lock();
    page_free(p->input);
    p->input = in;
    scan_unlock();
}

PROC_FN(void, setDetectionResult_1native)(JNIEnv *env, jobject thiz, jobject result) {
    proc_t *p = find_proc(env, thiz);
    if (p)
        p->has_quad = detection_points(env, result, p->quad, &p->det_w, &p->det_h);
}

/* 0 turns clockwise, anything else counter-clockwise, a quarter turn each call. */
PROC_FN(void, rotate_1native)(JNIEnv *env, jobject thiz, jint direction) {
    proc_t *p = find_proc(env, thiz);
    if (p)
        p->rotation = (p->rotation + (direction == 0 ? 90 : 270)) % 360;
}

PROC_FN(void, setColorspace_1native)(JNIEnv *env, jobject thiz, jint colorspace, jboolean whiteBalance) {
    proc_t *p = find_proc(env, thiz);
    if (p) {
        p->colorspace = colorspace;
        p->white_balance = whiteBalance;
    }
}

PROC_FN(void, setBrightnessLevel_1native)(JNIEnv *env, jobject thiz, jint level) {
    proc_t *p = find_proc(env, thiz);
    if (p)
        p->brightness = level;
}

PROC_FN(void, setContrastLevel_1native)(JNIEnv *env, jobject thiz, jint level) {
    proc_t *p = find_proc(env, thiz);
    if (p)
        p->contrast = level;
}

PROC_FN(void, setComputeLowResPreview_1native)(JNIEnv *env, jobject thiz, jboolean lowres) {
    proc_t *p = find_proc(env, thiz);
    if (p)
        p->lowres = lowres;
}

/* The page format as width and height in mm (the scanner passes its stored format size). */
PROC_FN(void, setPageFormat_1native)(JNIEnv *env, jobject thiz, jint width, jint height) {
    proc_t *p = find_proc(env, thiz);
    if (p) {
        p->format_w = width;
        p->format_h = height;
    }
}

PROC_FN(void, setPageFormatMachtingThreshold_1native)(JNIEnv *env, jobject thiz, jfloat threshold) {
    proc_t *p = find_proc(env, thiz);
    if (p)
        p->threshold = threshold;
}

/*
 * Fits the image to the page format, turned to the image's orientation: an aspect within the
 * threshold is stretched to the format's exactly and fills the page; any other image keeps its
 * aspect and fits inside the page. The resolution makes the page the format's size.
 */
static page_t *fit_format(proc_t *pr, page_t *img) {
    float fw = (float) pr->format_w, fh = (float) pr->format_h;
    if ((img->w > img->h) != (fw > fh)) {
        float t = fw; fw = fh; fh = t;
    }
    float aspect = (float) img->w / img->h, format_aspect = fw / fh;
    float diff = fabsf(aspect / format_aspect - 1.0f) * 100.0f;
    page_t *out = img;
    if (diff <= pr->threshold) {
        int h = (int) (img->w / format_aspect + 0.5f);
        if (h != img->h && h > 0) {
            out = page_scaled(img, img->w, h);
            page_free(img);
            if (!out)
                return NULL;
        }
        out->hres = (int) (out->w * MM_PER_INCH / fw + 0.5f);
        out->vres = (int) (out->h * MM_PER_INCH / fh + 0.5f);
    } else {
        float dpi_w = out->w * MM_PER_INCH / fw, dpi_h = out->h * MM_PER_INCH / fh;
        int dpi = (int) ((dpi_w > dpi_h ? dpi_w : dpi_h) + 0.5f);
        out->hres = out->vres = dpi > 0 ? dpi : 1;
    }
    return out;
}

static page_t *process(proc_t *pr, int preview) {
    page_t *img;
    if (pr->has_quad) {
        float q[8];
        float sx = pr->det_w > 0 ? (float) pr->input->w / pr->det_w : 1;
        float sy = pr->det_h > 0 ? (float) pr->input->h / pr->det_h : 1;
        for (int i = 0; i < 4; i++) {
            q[2 * i] = pr->quad[2 * i] * sx;
            q[2 * i + 1] = pr->quad[2 * i + 1] * sy;
        }
        img = page_warp_quad(pr->input, q);
    } else {
        img = page_copy(pr->input);
    }
    if (!img)
        return NULL;
    if (pr->rotation) {
        page_t *r = page_rotated(img, pr->rotation);
        page_free(img);
        if (!(img = r))
            return NULL;
        img->rotation = 0;
    }
    if (pr->format_w > 0 && pr->format_h > 0 && !(img = fit_format(pr, img)))
        return NULL;
    if (preview && pr->lowres) {
        page_t *small = page_fit(img, PREVIEW_SIZE);
        page_free(img);
        if (!(img = small))
            return NULL;
    }
    if (pr->white_balance)
        page_white_balance(img);
    page_brightness_contrast(img, pr->brightness, pr->contrast);
    if (pr->colorspace == CS_GRAYSCALE)
        page_to_gray(img);
    else if (pr->colorspace == CS_BITONAL)
        page_to_bitonal(img);
    if (pr->colorspace != CS_UNDEFINED)
        img->colorspace = pr->colorspace;
    return img;
}

static void compute(JNIEnv *env, jobject thiz, int preview) {
    proc_t *p = find_proc(env, thiz);
    if (!p || !p->input)
        return;
    call_void(env, thiz, "jni_StartedComputing", "()V");
    scan_lock();
    page_t *result = process(p, preview);
    scan_unlock();
    if (!result)
        return;
    jobject bwm = bwm_from_page(env, result);
    page_free(result);
    if (bwm)
        call_void(env, thiz, "jni_ResultReady", "(L" PKG_APP "BitmapWithMetadata;)V", bwm);
}

PROC_FN(void, computeResult_1native)(JNIEnv *env, jobject thiz) {
    compute(env, thiz, 0);
}

PROC_FN(void, computePreview_1native)(JNIEnv *env, jobject thiz) {
    compute(env, thiz, 1);
}
