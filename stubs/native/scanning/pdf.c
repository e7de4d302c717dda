/* Stand-in for the scanning SDK's native library: a small PDF writer, one image per page. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "scanning.h"

/* Pages without a resolution are laid out at this many dots per inch. */
#define DEFAULT_DPI 150
#define STORED_BLOCK 65535

/* Writes data as a zlib stream made of stored (uncompressed) deflate blocks. */
typedef struct {
    FILE *f;
    uint32_t a, b;      /* Adler-32 */
    unsigned char *buf;
    size_t used;
} zout_t;

static void z_flush(zout_t *z, int last) {
    unsigned char head[5];
    head[0] = last ? 1 : 0;
    head[1] = z->used & 255;
    head[2] = (z->used >> 8) & 255;
    head[3] = ~head[1];
    head[4] = ~head[2];
    fwrite(head, 1, 5, z->f);
    fwrite(z->buf, 1, z->used, z->f);
    z->used = 0;
}

static void z_put(zout_t *z, const unsigned char *d, size_t n) {
    for (size_t i = 0; i < n; i++) {
        z->a = (z->a + d[i]) % 65521;
        z->b = (z->b + z->a) % 65521;
        z->buf[z->used++] = d[i];
        if (z->used == STORED_BLOCK)
            z_flush(z, 0);
    }
}

static size_t z_length(size_t raw) {
    size_t blocks = raw / STORED_BLOCK + 1;   /* the last block may be short or empty */
    return 2 + raw + 5 * blocks + 4;
}

typedef struct {
    int channels;   /* 1 grey, 3 RGB */
    int bits;       /* 8, or 1 for black and white */
    size_t row_bytes;
} layout_t;

static layout_t layout_of(const page_t *p) {
    layout_t l;
    if (p->colorspace == CS_BITONAL) {
        l.channels = 1; l.bits = 1; l.row_bytes = ((size_t) p->w + 7) / 8;
    } else if (p->colorspace == CS_GRAYSCALE) {
        l.channels = 1; l.bits = 8; l.row_bytes = (size_t) p->w;
    } else {
        l.channels = 3; l.bits = 8; l.row_bytes = (size_t) p->w * 3;
    }
    return l;
}

static void write_image_stream(FILE *f, const page_t *p, layout_t l) {
    zout_t z = {f, 1, 0, malloc(STORED_BLOCK), 0};
    unsigned char zhead[2] = {0x78, 0x01};
    fwrite(zhead, 1, 2, f);
    unsigned char *row = malloc(l.row_bytes);
    for (int y = 0; y < p->h; y++) {
        const uint32_t *src = p->px + (size_t) y * p->w;
        if (l.bits == 1) {
            memset(row, 0, l.row_bytes);
            for (int x = 0; x < p->w; x++)
                if (gray_of(src[x]) >= 128)
                    row[x >> 3] |= (unsigned char) (0x80 >> (x & 7));
        } else if (l.channels == 1) {
            for (int x = 0; x < p->w; x++)
                row[x] = (unsigned char) gray_of(src[x]);
        } else {
            for (int x = 0; x < p->w; x++) {
                row[3 * x] = (src[x] >> 16) & 255;
                row[3 * x + 1] = (src[x] >> 8) & 255;
                row[3 * x + 2] = src[x] & 255;
            }
        }
        z_put(&z, row, l.row_bytes);
    }
    z_flush(&z, 1);
    uint32_t adler = (z.b << 16) | z.a;
    unsigned char tail[4] = {adler >> 24, (adler >> 16) & 255, (adler >> 8) & 255, adler & 255};
    fwrite(tail, 1, 4, f);
    free(row);
    free(z.buf);
}

/*
 * Objects: 1 catalog, 2 page tree, 3 info, then for page i: 4+3i page, 5+3i content, 6+3i image.
 * Page size follows the image's resolution; a page's rotation becomes /Rotate.
 */
int pdf_write(const char *path, page_t **pages, int count, JNIEnv *env, jobject progress_target) {
    FILE *f = fopen(path, "wb");
    if (!f)
        return -1;
    int nobj = 3 + 3 * count;
    long *offsets = calloc((size_t) nobj + 1, sizeof(long));
    fputs("%PDF-1.4\n%\xE2\xE3\xCF\xD3\n", f);

    offsets[1] = ftell(f);
    fputs("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n", f);
    offsets[2] = ftell(f);
    fprintf(f, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", count);
    for (int i = 0; i < count; i++)
        fprintf(f, " %d 0 R", 4 + 3 * i);
    fputs(" ] >>\nendobj\n", f);
    offsets[3] = ftell(f);
    fputs("3 0 obj\n<< /Producer (Mobile Scanning RDK stand-in, demo) >>\nendobj\n", f);

    for (int i = 0; i < count; i++) {
        const page_t *p = pages[i];
        int page_obj = 4 + 3 * i, content_obj = page_obj + 1, image_obj = page_obj + 2;
        double dx = p->hres > 0 ? p->hres : (p->vres > 0 ? p->vres : DEFAULT_DPI);
        double dy = p->vres > 0 ? p->vres : dx;
        double pw = p->w * 72.0 / dx, ph = p->h * 72.0 / dy;
        int rotate = ((p->rotation % 360) + 360) % 360;

        offsets[page_obj] = ftell(f);
        fprintf(f, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f]", page_obj, pw, ph);
        if (rotate == 90 || rotate == 180 || rotate == 270)
            fprintf(f, " /Rotate %d", rotate);
        fprintf(f, " /Resources << /XObject << /Im0 %d 0 R >> >> /Contents %d 0 R >>\nendobj\n",
                image_obj, content_obj);

        char content[128];
        int clen = snprintf(content, sizeof content, "q %.2f 0 0 %.2f 0 0 cm /Im0 Do Q\n", pw, ph);
        offsets[content_obj] = ftell(f);
        fprintf(f, "%d 0 obj\n<< /Length %d >>\nstream\n%s\nendstream\nendobj\n", content_obj, clen, content);

        layout_t l = layout_of(p);
        offsets[image_obj] = ftell(f);
        fprintf(f, "%d 0 obj\n<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace %s"
                   " /BitsPerComponent %d /Filter /FlateDecode /Length %zu >>\nstream\n",
                image_obj, p->w, p->h, l.channels == 1 ? "/DeviceGray" : "/DeviceRGB", l.bits,
                z_length(l.row_bytes * (size_t) p->h));
        write_image_stream(f, p, l);
        fputs("\nendstream\nendobj\n", f);

        if (progress_target)
            call_void(env, progress_target, "jni_notifyProgress", "(II)V", i + 1, count);
    }

    long xref = ftell(f);
    fprintf(f, "xref\n0 %d\n0000000000 65535 f \n", nobj + 1);
    for (int i = 1; i <= nobj; i++)
        fprintf(f, "%010ld 00000 n \n", offsets[i]);
    fprintf(f, "trailer\n<< /Size %d /Root 1 0 R /Info 3 0 R >>\nstartxref\n%ld\n%%%%EOF\n", nobj + 1, xref);
    free(offsets);
    return fclose(f) == 0 ? 0 : -1;
}
