/* Stand-in for the scanning SDK's native library (MobileScanningRDK): shared declarations. */
#ifndef SCANNING_H
#define SCANNING_H

#include <jni.h>
#include <stdint.h>

#define PKG_APP "com/pellenia/android/appframework/"
#define PKG_RDK "com/lorronor/mobile/scanning/"

/* Document types, as Document.getDocumentType() maps them. */
#define DOC_PDF 0
#define DOC_IMAGE 1
#define DOC_IMAGE_SERIES 2

/* Colour spaces, as ImageProcessor.Colorspace numbers them. */
#define CS_UNDEFINED 0
#define CS_BITONAL 1
#define CS_GRAYSCALE 2
#define CS_RGB 3
#define CS_RGBA 4

/* An opaque image: pixels are 0xFFRRGGBB, row by row. */
typedef struct {
    int w, h;
    uint32_t *px;
    int hres, vres;   /* dpi, 0 when unknown */
    int rotation;     /* degrees */
    int colorspace;
} page_t;

/* ---- lock (recursive; every table is guarded by it) ---- */
void scan_lock(void);
void scan_unlock(void);

/* ---- library state (library.c) ---- */
int scan_licensed_or_demo(void);
const char *scan_store_dir(void);    /* kept documents, one folder each */
const char *scan_staging_dir(void);  /* documents written by a session and not yet added */

/* ---- pages and images (image.c) ---- */
page_t *page_new(int w, int h);
page_t *page_copy(const page_t *p);
void page_free(page_t *p);
page_t *page_scaled(const page_t *p, int w, int h);
page_t *page_fit(const page_t *p, int max_side);
page_t *page_rotated(const page_t *p, int degrees);
page_t *page_warp_quad(const page_t *p, const float quad[8]);
void page_white_balance(page_t *p);
void page_brightness_contrast(page_t *p, int brightness, int contrast);
void page_to_gray(page_t *p);
void page_to_bitonal(page_t *p);
int gray_of(uint32_t c);

/* ---- JNI helpers (jni_util.c) ---- */
int jint_field(JNIEnv *env, jobject obj, const char *name);
void set_jint_field(JNIEnv *env, jobject obj, const char *name, int value);
char *jstring_dup(JNIEnv *env, jstring s);
page_t *page_from_bitmap(JNIEnv *env, jobject bitmap);
page_t *page_from_bwm(JNIEnv *env, jobject bwm);
jobject bitmap_from_page(JNIEnv *env, const page_t *p);
jobject bwm_from_page(JNIEnv *env, const page_t *p);
jobject detection_result(JNIEnv *env, int w, int h, const float *pts, int npts);
int detection_points(JNIEnv *env, jobject result, float quad[8], int *w, int *h);
void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);

/* ---- files (store.c) ---- */
int mkdirs(const char *path);
int remove_tree(const char *path);
int path_exists(const char *path);
char *path_join(const char *dir, const char *name);
int page_write_raw(const char *path, const page_t *p);
page_t *page_read_raw(const char *path);
int write_bmp(const char *path, const page_t *p);
typedef struct {
    char *name;
    char *path;       /* folder of an image series, file of a PDF */
    int type;
    int pages;
    long long created;
} docmeta_t;
void docmeta_free(docmeta_t *m);
int store_write_series(const char *dir, const char *name, page_t **pages, int count,
                       JNIEnv *env, jobject progress_target);
int store_read_meta(const char *dir, docmeta_t *out);
int store_write_meta(const char *dir, const docmeta_t *m);
char *series_page_path(const char *dir, int index);
char *series_thumb_path(const char *dir);
long long path_size(const char *path);

/* ---- PDF (pdf.c) ---- */
int pdf_write(const char *path, page_t **pages, int count, JNIEnv *env, jobject progress_target);

/* ---- documents (document.c) ---- */
jobject document_new(JNIEnv *env, const docmeta_t *m);
docmeta_t *document_meta(JNIEnv *env, jobject document);

#endif
