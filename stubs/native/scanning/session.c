/*
 * Stand-in for the scanning SDK's native library: document sessions (DocumentSession and
 * DefaultDocumentSession). A session keeps its pages in memory, moves and removes them, makes
 * thumbnails, loads a kept document and saves its pages as an image series or as a PDF. Loading
 * and saving finish before the call returns; the listeners hear of it through the session's
 * jni_notify* methods, which post to the main thread.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "scanning.h"

#define THUMB_SIZE 300

enum { KIND_APP = 0, KIND_RDK = 1 };

typedef struct session {
    int kind;
    long long key;
    page_t **pages;
    int count, cap;
    int is_new;
    int has_changes;
    char *doc_name;     /* the kept document it was loaded from, or NULL */
    struct session *next;
} session_t;

static session_t *g_sessions;
static long long g_next_rdk_key = 1;

static session_t *find_session(int kind, long long key) {
    for (session_t *s = g_sessions; s; s = s->next)
        if (s->kind == kind && s->key == key)
            return s;
    return NULL;
}

static session_t *new_session(int kind, long long key, int is_new) {
    session_t *s = calloc(1, sizeof *s);
    s->kind = kind;
    s->key = key;
    s->is_new = is_new;
    s->next = g_sessions;
    g_sessions = s;
    return s;
}

static void clear_pages(session_t *s) {
    for (int i = 0; i < s->count; i++)
        page_free(s->pages[i]);
    s->count = 0;
}

static void free_session(int kind, long long key) {
    for (session_t **pp = &g_sessions; *pp; pp = &(*pp)->next) {
        if ((*pp)->kind == kind && (*pp)->key == key) {
            session_t *s = *pp;
            *pp = s->next;
            clear_pages(s);
            free(s->pages);
            free(s->doc_name);
            free(s);
            return;
        }
    }
}

static void insert_page(session_t *s, int index, page_t *p) {
    if (s->count == s->cap) {
        s->cap = s->cap ? s->cap * 2 : 8;
        s->pages = realloc(s->pages, sizeof(page_t *) * s->cap);
    }
    if (index < 0 || index > s->count)
        index = s->count;
    memmove(s->pages + index + 1, s->pages + index, sizeof(page_t *) * (s->count - index));
    s->pages[index] = p;
    s->count++;
}

static page_t *take_page(session_t *s, int index) {
    page_t *p = s->pages[index];
    memmove(s->pages + index, s->pages + index + 1, sizeof(page_t *) * (s->count - index - 1));
    s->count--;
    return p;
}

static int valid_index(JNIEnv *env, session_t *s, int index) {
    if (s && index >= 0 && index < s->count)
        return 1;
    jclass c = (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException");
    char msg[64];
    snprintf(msg, sizeof msg, "page %d of %d", index, s ? s->count : 0);
    (*env)->ThrowNew(env, c, msg);
    return 0;
}

/* ---- the work, shared by both session classes ---- */

static void do_add(JNIEnv *env, session_t *s, jobject bwm) {
    page_t *p = page_from_bwm(env, bwm);
    if (!p)
        return;
    scan_lock();
    insert_page(s, s->count, p);
    s->has_changes = 1;
    scan_unlock();
}

static void do_replace(JNIEnv *env, session_t *s, int index, jobject bwm) {
    if (!valid_index(env, s, index))
        return;
    page_t *p = page_from_bwm(env, bwm);
    if (!p)
        return;
    scan_lock();
    page_free(s->pages[index]);
    s->pages[index] = p;
    s->has_changes = 1;
    scan_unlock();
}

static void do_move(JNIEnv *env, session_t *s, int from, int to) {
    if (!valid_index(env, s, from) || !valid_index(env, s, to))
        return;
    scan_lock();
    insert_page(s, to, take_page(s, from));
    s->has_changes = 1;
    scan_unlock();
}

static void do_remove(JNIEnv *env, session_t *s, int index) {
    if (!valid_index(env, s, index))
        return;
    scan_lock();
    page_free(take_page(s, index));
    s->has_changes = 1;
    scan_unlock();
}

static jobject do_page_image(JNIEnv *env, session_t *s, int index) {
    if (!valid_index(env, s, index))
        return NULL;
    return bwm_from_page(env, s->pages[index]);
}

static jobject do_thumbnail(JNIEnv *env, session_t *s, int index) {
    if (!valid_index(env, s, index))
        return NULL;
    page_t *t = page_fit(s->pages[index], THUMB_SIZE);
    jobject bitmap = t ? bitmap_from_page(env, t) : NULL;
    page_free(t);
    return bitmap;
}

static jobject do_edited_document(JNIEnv *env, session_t *s) {
    if (!s || !s->doc_name)
        return NULL;
    jclass c = (*env)->FindClass(env, PKG_APP "DocumentManager");
    jmethodID get = (*env)->GetStaticMethodID(env, c, "get", "()L" PKG_APP "DocumentManager;");
    jmethodID find = (*env)->GetMethodID(env, c, "findDocument", "(Ljava/lang/String;)L" PKG_APP "Document;");
    jobject mgr = (*env)->CallStaticObjectMethod(env, c, get);
    jobject doc = NULL;
    if (mgr) {
        jstring name = (*env)->NewStringUTF(env, s->doc_name);
        doc = (*env)->CallObjectMethod(env, mgr, find, name);
        (*env)->DeleteLocalRef(env, name);
    }
    (*env)->DeleteLocalRef(env, c);
    return doc;
}

static void notify_finished(JNIEnv *env, jobject thiz, jobject document) {
    call_void(env, thiz, "jni_notifyFinished", "(L" PKG_APP "Document;)V", document);
}

/* Reads every page of a kept image series into the session. */
static void do_load(JNIEnv *env, jobject thiz, session_t *s, jobject document) {
    docmeta_t *m = document_meta(env, document);
    if (!m || m->type == DOC_PDF) {
        docmeta_free(m);
        call_void(env, thiz, "jni_notifyCanceled", "()V");
        return;
    }
    scan_lock();
    clear_pages(s);
    free(s->doc_name);
    s->doc_name = strdup(m->name);
    s->is_new = 0;
    s->has_changes = 0;
    scan_unlock();
    for (int i = 0; i < m->pages; i++) {
        char *path = series_page_path(m->path, i);
        page_t *p = page_read_raw(path);
        free(path);
        if (p) {
            scan_lock();
            insert_page(s, s->count, p);
            scan_unlock();
        }
        call_void(env, thiz, "jni_notifyProgress", "(II)V", i + 1, m->pages);
    }
    docmeta_free(m);
    notify_finished(env, thiz, document);
}

/* The output place of a save: an absolute path as given, else a name below the staging folder. */
static char *output_path(const char *name, const char *ext) {
    if (name[0] == '/')
        return strdup(name);
    size_t n = strlen(name) + strlen(ext) + 1;
    char *file = malloc(n);
    snprintf(file, n, "%s%s", name, ext);
    char *r = path_join(scan_staging_dir(), file);
    free(file);
    return r;
}

static char *base_name(const char *path, const char *ext) {
    const char *slash = strrchr(path, '/');
    char *r = strdup(slash ? slash + 1 : path);
    size_t n = strlen(r), e = strlen(ext);
    if (e && n > e && !strcmp(r + n - e, ext))
        r[n - e] = 0;
    return r;
}

static void do_save(JNIEnv *env, jobject thiz, session_t *s, jstring target, int as_pdf) {
    char *name = jstring_dup(env, target);
    if (!name || !*name) {
        free(name);
        call_void(env, thiz, "jni_notifyCanceled", "()V");
        return;
    }
    char *path = output_path(name, as_pdf ? ".pdf" : "");
    char *parent = strdup(path);
    char *slash = strrchr(parent, '/');
    if (slash && slash != parent) {
        *slash = 0;
        mkdirs(parent);
    }
    free(parent);
    scan_lock();
    int r = as_pdf ? pdf_write(path, s->pages, s->count, env, thiz)
                   : store_write_series(path, name, s->pages, s->count, env, thiz);
    int count = s->count;
    scan_unlock();
    if (r != 0) {
        call_void(env, thiz, "jni_notifyCanceled", "()V");
    } else {
        docmeta_t m;
        m.name = base_name(path, as_pdf ? ".pdf" : "");
        m.path = path;
        m.type = as_pdf ? DOC_PDF : DOC_IMAGE_SERIES;
        m.pages = count;
        m.created = 0;
        docmeta_t stored;
        if (!as_pdf && store_read_meta(path, &stored) == 0) {
            m.created = stored.created;
            free(stored.name);
            free(stored.path);
        }
        jobject doc = document_new(env, &m);
        free(m.name);
        if (doc)
            notify_finished(env, thiz, doc);
    }
    free(path);
    free(name);
}

/* ---------------- com.pellenia.android.appframework.DocumentSession ---------------- */

#define APP_FN(ret, name) JNIEXPORT ret JNICALL Java_com_pellenia_android_appframework_DocumentSession_##name

static session_t *app_session(JNIEnv *env, jobject thiz) {
    scan_lock();
    session_t *s = find_session(KIND_APP, jint_field(env, thiz, "mSessionId"));
    scan_unlock();
    return s;
}

APP_FN(void, createNew_1native)(JNIEnv *env, jobject thiz) {
    scan_lock();
    new_session(KIND_APP, jint_field(env, thiz, "mSessionId"), 1);
    scan_unlock();
}

APP_FN(void, createEditing_1native)(JNIEnv *env, jobject thiz) {
    scan_lock();
    new_session(KIND_APP, jint_field(env, thiz, "mSessionId"), 0);
    scan_unlock();
}

APP_FN(void, destroyNativeObject)(JNIEnv *env, jobject thiz) {
    scan_lock();
    free_session(KIND_APP, jint_field(env, thiz, "mSessionId"));
    scan_unlock();
}

APP_FN(void, addPage_1native)(JNIEnv *env, jobject thiz, jobject image, jobject param) {
    session_t *s = app_session(env, thiz);
    if (s)
        do_add(env, s, image);
}

APP_FN(jobject, getEditedDocument_1native)(JNIEnv *env, jobject thiz) {
    return do_edited_document(env, app_session(env, thiz));
}

APP_FN(jobject, getPageImage_1native)(JNIEnv *env, jobject thiz, jint index) {
    return do_page_image(env, app_session(env, thiz), index);
}

APP_FN(jobject, getThumbnail_1native)(JNIEnv *env, jobject thiz, jint index) {
    return do_thumbnail(env, app_session(env, thiz), index);
}

APP_FN(jboolean, hasChanges_1native)(JNIEnv *env, jobject thiz) {
    session_t *s = app_session(env, thiz);
    return s && s->has_changes ? JNI_TRUE : JNI_FALSE;
}

APP_FN(jboolean, isNewDocument_1native)(JNIEnv *env, jobject thiz) {
    session_t *s = app_session(env, thiz);
    return s && s->is_new ? JNI_TRUE : JNI_FALSE;
}

APP_FN(void, loadDocument_1native)(JNIEnv *env, jobject thiz, jobject document) {
    session_t *s = app_session(env, thiz);
    if (s)
        do_load(env, thiz, s, document);
}

APP_FN(void, movePage_1native)(JNIEnv *env, jobject thiz, jint from, jint to) {
    do_move(env, app_session(env, thiz), from, to);
}

APP_FN(jint, pageCount_1native)(JNIEnv *env, jobject thiz) {
    session_t *s = app_session(env, thiz);
    return s ? s->count : 0;
}

APP_FN(void, removePage_1native)(JNIEnv *env, jobject thiz, jint index) {
    do_remove(env, app_session(env, thiz), index);
}

APP_FN(void, replacePage_1native)(JNIEnv *env, jobject thiz, jint index, jobject image) {
    do_replace(env, app_session(env, thiz), index, image);
}

APP_FN(void, saveAsImages_1native)(JNIEnv *env, jobject thiz, jstring fileName) {
    session_t *s = app_session(env, thiz);
    if (s)
        do_save(env, thiz, s, fileName, 0);
}

APP_FN(void, saveAsPdf_1native)(JNIEnv *env, jobject thiz, jstring fileName) {
    session_t *s = app_session(env, thiz);
    if (s)
        do_save(env, thiz, s, fileName, 1);
}

/* ---------------- com.lorronor.mobile.scanning.DefaultDocumentSession ---------------- */

#define RDK_FN(ret, name) JNIEXPORT ret JNICALL Java_com_lorronor_mobile_scanning_DefaultDocumentSession_##name

/* The session's key is kept in the handle of its LinkedNativeObject. */
static jobject rdk_link(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, c, "linkedNativeObject", "L" PKG_RDK "LinkedNativeObject;");
    (*env)->DeleteLocalRef(env, c);
    return (*env)->GetObjectField(env, thiz, f);
}

static long long rdk_key(JNIEnv *env, jobject thiz) {
    jobject link = rdk_link(env, thiz);
    if (!link)
        return 0;
    jclass c = (*env)->GetObjectClass(env, link);
    jfieldID f = (*env)->GetFieldID(env, c, "handle", "J");
    long long key = (*env)->GetLongField(env, link, f);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, link);
    return key;
}

static session_t *rdk_new(JNIEnv *env, jobject thiz, int is_new) {
    jobject link = rdk_link(env, thiz);
    if (!link)
        return NULL;
    scan_lock();
    long long key = g_next_rdk_key++;
    session_t *s = new_session(KIND_RDK, key, is_new);
    scan_unlock();
    jclass c = (*env)->GetObjectClass(env, link);
    jfieldID f = (*env)->GetFieldID(env, c, "handle", "J");
    (*env)->SetLongField(env, link, f, (jlong) key);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, link);
    return s;
}

static session_t *rdk_session(JNIEnv *env, jobject thiz) {
    long long key = rdk_key(env, thiz);
    scan_lock();
    session_t *s = find_session(KIND_RDK, key);
    scan_unlock();
    return s;
}

RDK_FN(void, createNew_1native)(JNIEnv *env, jobject thiz) {
    rdk_new(env, thiz, 1);
}

RDK_FN(void, createEditing_1native)(JNIEnv *env, jobject thiz) {
    rdk_new(env, thiz, 0);
}

/* A copy of the original session's pages and state. */
RDK_FN(void, createEditingSession_1native)(JNIEnv *env, jobject thiz, jobject original) {
    session_t *from = rdk_session(env, original);
    session_t *s = rdk_new(env, thiz, from ? from->is_new : 0);
    if (!s || !from)
        return;
    scan_lock();
    for (int i = 0; i < from->count; i++)
        insert_page(s, s->count, page_copy(from->pages[i]));
    s->doc_name = from->doc_name ? strdup(from->doc_name) : NULL;
    s->has_changes = from->has_changes;
    scan_unlock();
}

RDK_FN(void, addPage_1native)(JNIEnv *env, jobject thiz, jobject image, jobject param) {
    session_t *s = rdk_session(env, thiz);
    if (s)
        do_add(env, s, image);
}

/* Loading finishes within loadDocument_native, so there is never a load left to cancel. */
RDK_FN(void, cancelLoading_1native)(JNIEnv *env, jobject thiz) {
}

RDK_FN(jobject, getEditedDocument_1native)(JNIEnv *env, jobject thiz) {
    return do_edited_document(env, rdk_session(env, thiz));
}

RDK_FN(jobject, getPageImage_1native)(JNIEnv *env, jobject thiz, jint index) {
    return do_page_image(env, rdk_session(env, thiz), index);
}

RDK_FN(jobject, getThumbnail_1native)(JNIEnv *env, jobject thiz, jint index) {
    return do_thumbnail(env, rdk_session(env, thiz), index);
}

RDK_FN(jboolean, hasChanges_1native)(JNIEnv *env, jobject thiz) {
    session_t *s = rdk_session(env, thiz);
    return s && s->has_changes ? JNI_TRUE : JNI_FALSE;
}

RDK_FN(jboolean, isNewDocument_1native)(JNIEnv *env, jobject thiz) {
    session_t *s = rdk_session(env, thiz);
    return s && s->is_new ? JNI_TRUE : JNI_FALSE;
}

RDK_FN(void, loadDocument_1native)(JNIEnv *env, jobject thiz, jobject document) {
    session_t *s = rdk_session(env, thiz);
    if (s)
        do_load(env, thiz, s, document);
}

RDK_FN(void, movePage_1native)(JNIEnv *env, jobject thiz, jint from, jint to) {
    do_move(env, rdk_session(env, thiz), from, to);
}

RDK_FN(jint, pageCount_1native)(JNIEnv *env, jobject thiz) {
    session_t *s = rdk_session(env, thiz);
    return s ? s->count : 0;
}

RDK_FN(void, removePage_1native)(JNIEnv *env, jobject thiz, jint index) {
    do_remove(env, rdk_session(env, thiz), index);
}

RDK_FN(void, replacePage_1native)(JNIEnv *env, jobject thiz, jint index, jobject image) {
    do_replace(env, rdk_session(env, thiz), index, image);
}

RDK_FN(void, saveAsImages_1native)(JNIEnv *env, jobject thiz, jstring targetPath) {
    session_t *s = rdk_session(env, thiz);
    if (s)
        do_save(env, thiz, s, targetPath, 0);
}

RDK_FN(void, saveAsPdf_1native)(JNIEnv *env, jobject thiz, jstring targetPath) {
    session_t *s = rdk_session(env, thiz);
    if (s)
        do_save(env, thiz, s, targetPath, 1);
}
