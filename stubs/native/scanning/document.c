/* Stand-in for the scanning SDK's native library: Document and DocumentManager. */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "scanning.h"

/* What each Document object (by its mNativeId) stands for. */
typedef struct doc_entry {
    int id;
    docmeta_t meta;
    struct doc_entry *next;
} doc_entry;

static doc_entry *g_docs;

static doc_entry *find_entry(int id) {
    for (doc_entry *e = g_docs; e; e = e->next)
        if (e->id == id)
            return e;
    return NULL;
}

static void set_meta(docmeta_t *to, const docmeta_t *from) {
    free(to->name);
    free(to->path);
    to->name = strdup(from->name ? from->name : "");
    to->path = strdup(from->path ? from->path : "");
    to->type = from->type;
    to->pages = from->pages;
    to->created = from->created;
}

/* A new Java Document standing for m. */
jobject document_new(JNIEnv *env, const docmeta_t *m) {
    jclass c = (*env)->FindClass(env, PKG_APP "Document");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "()V");
    jobject doc = (*env)->NewObject(env, c, ctor);
    (*env)->DeleteLocalRef(env, c);
    if (!doc)
        return NULL;
    scan_lock();
    doc_entry *e = calloc(1, sizeof *e);
    e->id = jint_field(env, doc, "mNativeId");
    set_meta(&e->meta, m);
    e->next = g_docs;
    g_docs = e;
    scan_unlock();
    return doc;
}

/* The description of a Java Document (a copy), or NULL. */
docmeta_t *document_meta(JNIEnv *env, jobject document) {
    if (!document)
        return NULL;
    int id = jint_field(env, document, "mNativeId");
    docmeta_t *m = NULL;
    scan_lock();
    doc_entry *e = find_entry(id);
    if (e) {
        m = calloc(1, sizeof *m);
        set_meta(m, &e->meta);
    }
    scan_unlock();
    return m;
}

static void update_document(JNIEnv *env, jobject document, const docmeta_t *m) {
    int id = jint_field(env, document, "mNativeId");
    scan_lock();
    doc_entry *e = find_entry(id);
    if (e)
        set_meta(&e->meta, m);
    scan_unlock();
}

static jstring str(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* ---------------- Document ---------------- */

#define DOC_FN(ret, name) JNIEXPORT ret JNICALL Java_com_pellenia_android_appframework_Document_##name

DOC_FN(jstring, documentName_1native)(JNIEnv *env, jobject thiz) {
    docmeta_t *m = document_meta(env, thiz);
    jstring r = str(env, m ? m->name : "");
    docmeta_free(m);
    return r;
}

DOC_FN(jchar, documentType_1native)(JNIEnv *env, jobject thiz) {
    docmeta_t *m = document_meta(env, thiz);
    jchar r = (jchar) (m ? m->type : DOC_PDF);
    docmeta_free(m);
    return r;
}

DOC_FN(jint, fileSize_1native)(JNIEnv *env, jobject thiz) {
    docmeta_t *m = document_meta(env, thiz);
    jint r = m ? (jint) path_size(m->path) : 0;
    docmeta_free(m);
    return r;
}

DOC_FN(jstring, filename_1native)(JNIEnv *env, jobject thiz) {
    docmeta_t *m = document_meta(env, thiz);
    jstring r = str(env, m ? m->path : NULL);
    docmeta_free(m);
    return r;
}

DOC_FN(jint, pageCount_1native)(JNIEnv *env, jobject thiz) {
    docmeta_t *m = document_meta(env, thiz);
    jint r = m ? m->pages : 0;
    docmeta_free(m);
    return r;
}

DOC_FN(jlong, secondsSinceEpoch_1native)(JNIEnv *env, jobject thiz) {
    docmeta_t *m = document_meta(env, thiz);
    jlong r = m ? m->created : 0;
    docmeta_free(m);
    return r;
}

/* Image series keep a thumbnail of their first page; a PDF has none. */
DOC_FN(jstring, thumbnailFilename_1native)(JNIEnv *env, jobject thiz) {
    docmeta_t *m = document_meta(env, thiz);
    jstring r = NULL;
    if (m && m->type != DOC_PDF) {
        char *t = series_thumb_path(m->path);
        r = str(env, t);
        free(t);
    }
    docmeta_free(m);
    return r;
}

DOC_FN(void, unregister_1native)(JNIEnv *env, jobject thiz) {
    int id = jint_field(env, thiz, "mNativeId");
    scan_lock();
    for (doc_entry **pp = &g_docs; *pp; pp = &(*pp)->next) {
        if ((*pp)->id == id) {
            doc_entry *e = *pp;
            *pp = e->next;
            free(e->meta.name);
            free(e->meta.path);
            free(e);
            break;
        }
    }
    scan_unlock();
}

/* ---------------- DocumentManager ---------------- */

#define MGR_FN(ret, name) JNIEXPORT ret JNICALL Java_com_pellenia_android_appframework_DocumentManager_##name

static char *stored_dir(const char *name) {
    return path_join(scan_store_dir(), name);
}

/* A Document for the kept document called name, or NULL. */
static jobject find_stored(JNIEnv *env, const char *name) {
    if (!name || !*name || strchr(name, '/'))
        return NULL;
    char *dir = stored_dir(name);
    docmeta_t m;
    jobject doc = NULL;
    if (store_read_meta(dir, &m) == 0) {
        doc = document_new(env, &m);
        free(m.name);
        free(m.path);
    }
    free(dir);
    return doc;
}

MGR_FN(void, init_1native)(JNIEnv *env, jobject thiz) {
    mkdirs(scan_store_dir());
}

/*
 * Keeps the document: a document written by a session (an image series folder or a PDF file) is
 * moved into the store, replacing a kept one of the same name. Then its thumbnail is announced.
 */
MGR_FN(void, addDocument_1native)(JNIEnv *env, jobject thiz, jobject document) {
    docmeta_t *m = document_meta(env, document);
    if (!m)
        return;
    char *dir = stored_dir(m->name);
    size_t n = strlen(dir);
    int kept = strncmp(m->path, dir, n) == 0 && (m->path[n] == 0 || m->path[n] == '/');
    if (!kept) {
        remove_tree(dir);
        int moved;
        if (m->type == DOC_PDF) {
            mkdirs(dir);
            char *target = path_join(dir, "document.pdf");
            moved = rename(m->path, target) == 0;
            free(target);
            if (moved)
                store_write_meta(dir, m);
        } else {
            moved = rename(m->path, dir) == 0;
        }
        if (moved) {
            docmeta_t kept;
            if (store_read_meta(dir, &kept) == 0) {
                update_document(env, document, &kept);
                free(kept.name);
                free(kept.path);
            }
        }
    }
    free(dir);
    docmeta_free(m);
    call_void(env, thiz, "jni_DoneGeneratingThumbnail", "(L" PKG_APP "Document;)V", document);
}

MGR_FN(void, deleteDocument_1native)(JNIEnv *env, jobject thiz, jobject document) {
    docmeta_t *m = document_meta(env, document);
    if (!m)
        return;
    char *dir = stored_dir(m->name);
    remove_tree(dir);
    free(dir);
    docmeta_free(m);
}

MGR_FN(jobject, findDocument_1native)(JNIEnv *env, jobject thiz, jstring fileName) {
    char *name = jstring_dup(env, fileName);
    jobject doc = find_stored(env, name);
    free(name);
    return doc;
}

/* Every kept document, as a java.util.ArrayList. */
MGR_FN(jobject, getDocument_1native)(JNIEnv *env, jobject thiz) {
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID ctor = (*env)->GetMethodID(env, lc, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    jobject list = (*env)->NewObject(env, lc, ctor);
    DIR *d = opendir(scan_store_dir());
    if (d) {
        struct dirent *e;
        while ((e = readdir(d)) != NULL) {
            if (e->d_name[0] == '.')
                continue;
            jobject doc = find_stored(env, e->d_name);
            if (doc) {
                (*env)->CallBooleanMethod(env, list, add, doc);
                (*env)->DeleteLocalRef(env, doc);
            }
        }
        closedir(d);
    }
    (*env)->DeleteLocalRef(env, lc);
    return list;
}

MGR_FN(void, renameDocument_1native)(JNIEnv *env, jobject thiz, jobject document, jstring newFileName) {
    docmeta_t *m = document_meta(env, document);
    char *name = jstring_dup(env, newFileName);
    if (m && name && *name && !strchr(name, '/')) {
        char *from = stored_dir(m->name), *to = stored_dir(name);
        if (rename(from, to) == 0) {
            docmeta_t kept;
            if (store_read_meta(to, &kept) == 0) {
                update_document(env, document, &kept);
                free(kept.name);
                free(kept.path);
            }
        }
        free(from);
        free(to);
    }
    free(name);
    docmeta_free(m);
}
