/* Stand-in for the scanning SDK's native library: the image work (crop, rotate, scale, colour modes). */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "scanning.h"

page_t *page_new(int w, int h) {
    if (w <= 0 || h <= 0)
        return NULL;
    page_t *p = calloc(1, sizeof(page_t));
    if (!p)
        return NULL;
    p->w = w;
    p->h = h;
    p->px = malloc((size_t) w * h * 4);
    if (!p->px) {
        free(p);
        return NULL;
    }
    return p;
}

static void copy_meta(page_t *to, const page_t *from) {
    to->hres = from->hres;
    to->vres = from->vres;
    to->rotation = from->rotation;
    to->colorspace = from->colorspace;
}

page_t *page_copy(const page_t *p) {
    page_t *c = page_new(p->w, p->h);
    if (!c)
        return NULL;
    memcpy(c->px, p->px, (size_t) p->w * p->h * 4);
    copy_meta(c, p);
    return c;
}

void page_free(page_t *p) {
    if (p) {
        free(p->px);
        free(p);
    }
}

int gray_of(uint32_t c) {
    int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
    return (r * 299 + g * 587 + b * 114) / 1000;
}

/* Bilinear sample at (x, y); coordinates outside the image are clamped to its border. */
static uint32_t sample(const page_t *p, float x, float y) {
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x > p->w - 1) x = (float) (p->w - 1);
    if (y > p->h - 1) y = (float) (p->h - 1);
    int x0 = (int) x, y0 = (int) y;
    int x1 = x0 + 1 < p->w ? x0 + 1 : x0;
    int y1 = y0 + 1 < p->h ? y0 + 1 : y0;
    float fx = x - x0, fy = y - y0;
    uint32_t c00 = p->px[(size_t) y0 * p->w + x0], c10 = p->px[(size_t) y0 * p->w + x1];
    uint32_t c01 = p->px[(size_t) y1 * p->w + x0], c11 = p->px[(size_t) y1 * p->w + x1];
    uint32_t out = 0xFF000000u;
    for (int s = 0; s < 24; s += 8) {
        float a = ((c00 >> s) & 255) * (1 - fx) + ((c10 >> s) & 255) * fx;
        float b = ((c01 >> s) & 255) * (1 - fx) + ((c11 >> s) & 255) * fx;
        int v = (int) (a * (1 - fy) + b * fy + 0.5f);
        out |= (uint32_t) (v > 255 ? 255 : v) << s;
    }
    return out;
}

page_t *page_scaled(const page_t *p, int w, int h) {
    page_t *s = page_new(w, h);
    if (!s)
        return NULL;
    copy_meta(s, p);
    float sx = (float) p->w / w, sy = (float) p->h / h;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            s->px[(size_t) y * w + x] = sample(p, (x + 0.5f) * sx - 0.5f, (y + 0.5f) * sy - 0.5f);
    return s;
}

/* A copy whose longer side is at most max_side pixels. */
page_t *page_fit(const page_t *p, int max_side) {
    int longer = p->w > p->h ? p->w : p->h;
    if (longer <= max_side)
        return page_copy(p);
    int w = (int) ((long long) p->w * max_side / longer);
    int h = (int) ((long long) p->h * max_side / longer);
    return page_scaled(p, w < 1 ? 1 : w, h < 1 ? 1 : h);
}

/* Turned clockwise by 0, 90, 180 or 270 degrees. */
page_t *page_rotated(const page_t *p, int degrees) {
    degrees = ((degrees % 360) + 360) % 360;
    if (degrees == 0)
        return page_copy(p);
    int w = degrees == 180 ? p->w : p->h;
    int h = degrees == 180 ? p->h : p->w;
    page_t *r = page_new(w, h);
    if (!r)
        return NULL;
    copy_meta(r, p);
    if (degrees != 180) {
        r->hres = p->vres;
        r->vres = p->hres;
    }
    for (int y = 0; y < p->h; y++) {
        for (int x = 0; x < p->w; x++) {
            int nx, ny;
            if (degrees == 90) {
                nx = p->h - 1 - y;
                ny = x;
            } else if (degrees == 180) {
                nx = p->w - 1 - x;
                ny = p->h - 1 - y;
            } else {
                nx = y;
                ny = p->w - 1 - x;
            }
            r->px[(size_t) ny * w + nx] = p->px[(size_t) y * p->w + x];
        }
    }
    return r;
}

static float dist(float x0, float y0, float x1, float y1) {
    return sqrtf((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
}

/*
 * Cuts out the quadrilateral quad (top left, top right, bottom right, bottom left, in pixels) and
 * straightens it into a rectangle as wide as its longer horizontal edge and as high as its longer
 * vertical edge. Each output point is the bilinear blend of the four corners.
 */
page_t *page_warp_quad(const page_t *p, const float q[8]) {
    float top = dist(q[0], q[1], q[2], q[3]), bottom = dist(q[6], q[7], q[4], q[5]);
    float left = dist(q[0], q[1], q[6], q[7]), right = dist(q[2], q[3], q[4], q[5]);
    int w = (int) ((top > bottom ? top : bottom) + 0.5f);
    int h = (int) ((left > right ? left : right) + 0.5f);
    if (w < 1) w = 1;
    if (h < 1) h = 1;
    page_t *r = page_new(w, h);
    if (!r)
        return NULL;
    copy_meta(r, p);
    for (int y = 0; y < h; y++) {
        float v = h > 1 ? (float) y / (h - 1) : 0;
        for (int x = 0; x < w; x++) {
            float u = w > 1 ? (float) x / (w - 1) : 0;
            float sx = (1 - v) * ((1 - u) * q[0] + u * q[2]) + v * ((1 - u) * q[6] + u * q[4]);
            float sy = (1 - v) * ((1 - u) * q[1] + u * q[3]) + v * ((1 - u) * q[7] + u * q[5]);
            r->px[(size_t) y * w + x] = sample(p, sx, sy);
        }
    }
    return r;
}

/* Stretches each channel so its 99th percentile becomes white. */
void page_white_balance(page_t *p) {
    size_t n = (size_t) p->w * p->h;
    int scale[3];
    for (int c = 0; c < 3; c++) {
        size_t hist[256] = {0};
        for (size_t i = 0; i < n; i++)
            hist[(p->px[i] >> (16 - 8 * c)) & 255]++;
        size_t acc = 0, limit = n - n / 100;
        int top = 255;
        for (int v = 0; v < 256; v++) {
            acc += hist[v];
            if (acc >= limit) {
                top = v;
                break;
            }
        }
        scale[c] = top > 0 ? 255 * 256 / top : 256;
    }
    for (size_t i = 0; i < n; i++) {
        uint32_t v = p->px[i], out = 0xFF000000u;
        for (int c = 0; c < 3; c++) {
            int s = 16 - 8 * c;
            int x = (int) (((v >> s) & 255) * scale[c] / 256);
            out |= (uint32_t) (x > 255 ? 255 : x) << s;
        }
        p->px[i] = out;
    }
}

/* brightness and contrast are levels from -100 to 100; 0 leaves the image as it is. */
void page_brightness_contrast(page_t *p, int brightness, int contrast) {
    if (brightness == 0 && contrast == 0)
        return;
    float offset = brightness * 255.0f / 100.0f;
    float factor = (100.0f + contrast) / 100.0f;
    size_t n = (size_t) p->w * p->h;
    for (size_t i = 0; i < n; i++) {
        uint32_t v = p->px[i], out = 0xFF000000u;
        for (int s = 0; s < 24; s += 8) {
            float x = (((v >> s) & 255) - 128.0f) * factor + 128.0f + offset;
            int k = (int) (x + 0.5f);
            out |= (uint32_t) (k < 0 ? 0 : k > 255 ? 255 : k) << s;
        }
        p->px[i] = out;
    }
}

void page_to_gray(page_t *p) {
    size_t n = (size_t) p->w * p->h;
    for (size_t i = 0; i < n; i++) {
        uint32_t g = (uint32_t) gray_of(p->px[i]);
        p->px[i] = 0xFF000000u | (g << 16) | (g << 8) | g;
    }
}

/* Black and white, split at the threshold that best separates the grey levels (Otsu). */
void page_to_bitonal(page_t *p) {
    size_t n = (size_t) p->w * p->h;
    double hist[256] = {0};
    for (size_t i = 0; i < n; i++)
        hist[gray_of(p->px[i])]++;
    double sum = 0;
    for (int v = 0; v < 256; v++)
        sum += v * hist[v];
    double sum_b = 0, w_b = 0, best = -1;
    int threshold = 128;
    for (int t = 0; t < 256; t++) {
        w_b += hist[t];
        if (w_b == 0)
            continue;
        double w_f = (double) n - w_b;
        if (w_f == 0)
            break;
        sum_b += t * hist[t];
        double m_b = sum_b / w_b, m_f = (sum - sum_b) / w_f;
        double between = w_b * w_f * (m_b - m_f) * (m_b - m_f);
        if (between > best) {
            best = between;
            threshold = t;
        }
    }
    for (size_t i = 0; i < n; i++)
        p->px[i] = gray_of(p->px[i]) > threshold ? 0xFFFFFFFFu : 0xFF000000u;
}
