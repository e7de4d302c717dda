/* Stand-in for the scanning SDK's native library: files of the kept documents (pages, thumbnail, info). */
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include "scanning.h"

#define THUMB_SIZE 300

int mkdirs(const char *path) {
    char *tmp = strdup(path);
    for (char *s = tmp + 1; *s; s++) {
        if (*s == '/') {
            *s = 0;
            mkdir(tmp, 0777);
            *s = '/';
        }
    }
    int r = mkdir(tmp, 0777);
    free(tmp);
    return r == 0 || errno == EEXIST ? 0 : -1;
}

int path_exists(const char *path) {
    struct stat st;
    return stat(path, &st) == 0;
}

int remove_tree(const char *path) {
    struct stat st;
    if (lstat(path, &st) != 0)
        return 0;
    if (S_ISDIR(st.st_mode)) {
        DIR *d = opendir(path);
        if (d) {
            struct dirent *e;
            while ((e = readdir(d)) != NULL) {
                if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
                    continue;
                char *child = path_join(path, e->d_name);
                remove_tree(child);
                free(child);
            }
            closedir(d);
        }
        return rmdir(path);
    }
    return unlink(path);
}

char *path_join(const char *dir, const char *name) {
    size_t n = strlen(dir) + strlen(name) + 2;
    char *r = malloc(n);
    snprintf(r, n, "%s/%s", dir, name);
    return r;
}

long long path_size(const char *path) {
    struct stat st;
    if (stat(path, &st) != 0)
        return 0;
    if (!S_ISDIR(st.st_mode))
        return st.st_size;
    long long total = 0;
    DIR *d = opendir(path);
    if (d) {
        struct dirent *e;
        while ((e = readdir(d)) != NULL) {
            if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
                continue;
            char *child = path_join(path, e->d_name);
            total += path_size(child);
            free(child);
        }
        closedir(d);
    }
    return total;
}

static void put32(unsigned char *b, uint32_t v) {
    b[0] = v & 255; b[1] = (v >> 8) & 255; b[2] = (v >> 16) & 255; b[3] = v >> 24;
}

static uint32_t get32(const unsigned char *b) {
    return b[0] | (b[1] << 8) | (b[2] << 16) | ((uint32_t) b[3] << 24);
}

/*
 * A page file: "SCNP", then width, height, horizontal and vertical dpi, rotation, colour space and
 * channel count as 32-bit little-endian numbers, then the rows (grey: 1 byte a pixel, else RGB).
 */
int page_write_raw(const char *path, const page_t *p) {
    FILE *f = fopen(path, "wb");
    if (!f)
        return -1;
    int channels = (p->colorspace == CS_BITONAL || p->colorspace == CS_GRAYSCALE) ? 1 : 3;
    unsigned char head[32];
    memcpy(head, "SCNP", 4);
    put32(head + 4, p->w); put32(head + 8, p->h);
    put32(head + 12, p->hres); put32(head + 16, p->vres);
    put32(head + 20, p->rotation); put32(head + 24, p->colorspace);
    put32(head + 28, channels);
    fwrite(head, 1, 32, f);
    unsigned char *row = malloc((size_t) p->w * 3);
    for (int y = 0; y < p->h; y++) {
        const uint32_t *src = p->px + (size_t) y * p->w;
        for (int x = 0; x < p->w; x++) {
            if (channels == 1) {
                row[x] = (unsigned char) gray_of(src[x]);
            } else {
                row[3 * x] = (src[x] >> 16) & 255;
                row[3 * x + 1] = (src[x] >> 8) & 255;
                row[3 * x + 2] = src[x] & 255;
            }
        }
        fwrite(row, 1, (size_t) p->w * channels, f);
    }
    free(row);
    return fclose(f) == 0 ? 0 : -1;
}

page_t *page_read_raw(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f)
        return NULL;
    unsigned char head[32];
    page_t *p = NULL;
    if (fread(head, 1, 32, f) == 32 && !memcmp(head, "SCNP", 4)) {
        p = page_new((int) get32(head + 4), (int) get32(head + 8));
        int channels = (int) get32(head + 28);
        if (p && (channels == 1 || channels == 3)) {
            p->hres = (int) get32(head + 12);
            p->vres = (int) get32(head + 16);
            p->rotation = (int) get32(head + 20);
            p->colorspace = (int) get32(head + 24);
            unsigned char *row = malloc((size_t) p->w * 3);
            for (int y = 0; y < p->h; y++) {
                if (fread(row, 1, (size_t) p->w * channels, f) != (size_t) p->w * channels) {
                    page_free(p);
                    p = NULL;
                    break;
                }
                uint32_t *dst = p->px + (size_t) y * p->w;
                for (int x = 0; x < p->w; x++) {
                    uint32_t r, g, b;
                    if (channels == 1) {
                        r = g = b = row[x];
                    } else {
                        r = row[3 * x]; g = row[3 * x + 1]; b = row[3 * x + 2];
                    }
                    dst[x] = 0xFF000000u | (r << 16) | (g << 8) | b;
                }
            }
            free(row);
        } else if (p) {
            page_free(p);
            p = NULL;
        }
    }
    fclose(f);
    return p;
}

/* A 24-bit BMP, which the platform's BitmapFactory decodes. */
int write_bmp(const char *path, const page_t *p) {
    FILE *f = fopen(path, "wb");
    if (!f)
        return -1;
    uint32_t stride = ((uint32_t) p->w * 3 + 3) & ~3u;
    uint32_t data = stride * (uint32_t) p->h;
    unsigned char head[54] = {0};
    head[0] = 'B'; head[1] = 'M';
    put32(head + 2, 54 + data);
    put32(head + 10, 54);
    put32(head + 14, 40);
    put32(head + 18, (uint32_t) p->w);
    put32(head + 22, (uint32_t) p->h);
    head[26] = 1; head[28] = 24;
    put32(head + 34, data);
    put32(head + 38, 2835); put32(head + 42, 2835);
    fwrite(head, 1, 54, f);
    unsigned char *row = calloc(stride, 1);
    for (int y = p->h - 1; y >= 0; y--) {
        const uint32_t *src = p->px + (size_t) y * p->w;
        for (int x = 0; x < p->w; x++) {
            row[3 * x] = src[x] & 255;
            row[3 * x + 1] = (src[x] >> 8) & 255;
            row[3 * x + 2] = (src[x] >> 16) & 255;
        }
        fwrite(row, 1, stride, f);
    }
    free(row);
    return fclose(f) == 0 ? 0 : -1;
}

void docmeta_free(docmeta_t *m) {
    if (m) {
        free(m->name);
        free(m->path);
        free(m);
    }
}

char *series_page_path(const char *dir, int index) {
    char name[32];
    snprintf(name, sizeof name, "page_%04d.raw", index);
    return path_join(dir, name);
}

char *series_thumb_path(const char *dir) {
    return path_join(dir, "thumb.bmp");
}

/* The info file of a document folder: type, page count and creation time, one a line. */
int store_write_meta(const char *dir, const docmeta_t *m) {
    char *path = path_join(dir, "info");
    FILE *f = fopen(path, "w");
    free(path);
    if (!f)
        return -1;
    fprintf(f, "type=%d\npages=%d\ncreated=%lld\n", m->type, m->pages, m->created);
    return fclose(f) == 0 ? 0 : -1;
}

/* Reads the info of the document folder dir; the name is the folder's own name. */
int store_read_meta(const char *dir, docmeta_t *out) {
    char *path = path_join(dir, "info");
    FILE *f = fopen(path, "r");
    free(path);
    if (!f)
        return -1;
    memset(out, 0, sizeof *out);
    char line[4096];
    while (fgets(line, sizeof line, f)) {
        sscanf(line, "type=%d", &out->type);
        sscanf(line, "pages=%d", &out->pages);
        sscanf(line, "created=%lld", &out->created);
    }
    fclose(f);
    const char *slash = strrchr(dir, '/');
    out->name = strdup(slash ? slash + 1 : dir);
    out->path = out->type == DOC_PDF ? path_join(dir, "document.pdf") : strdup(dir);
    return 0;
}

/* Writes the pages as an image series into the folder dir (replacing it), with thumbnail and info. */
int store_write_series(const char *dir, const char *name, page_t **pages, int count,
                       JNIEnv *env, jobject progress_target) {
    remove_tree(dir);
    if (mkdirs(dir) != 0)
        return -1;
    for (int i = 0; i < count; i++) {
        char *path = series_page_path(dir, i);
        int r = page_write_raw(path, pages[i]);
        free(path);
        if (r != 0)
            return -1;
        if (progress_target)
            call_void(env, progress_target, "jni_notifyProgress", "(II)V", i + 1, count);
    }
    if (count > 0) {
        page_t *thumb = page_fit(pages[0], THUMB_SIZE);
        char *path = series_thumb_path(dir);
        if (thumb)
            write_bmp(path, thumb);
        free(path);
        page_free(thumb);
    }
    docmeta_t m = {(char *) name, (char *) dir, DOC_IMAGE_SERIES, count, (long long) time(NULL)};
    return store_write_meta(dir, &m);
}
