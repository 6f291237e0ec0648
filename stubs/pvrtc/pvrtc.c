/* Stand-in replacement for an outside PVRTC codec (PowerVR texture compression, PVRTC1), which no
 * served package holds. Written for TXDTool from the format: every 64-bit block word holds 32 bits
 * of modulation (low) and 32 bits of colour data (high). The colours A and B of all blocks are
 * upscaled bilinearly, with the block centres as sample points and wrapping at the edges, and each
 * pixel blends A and B by its modulation value. It decodes 4bpp (4x4 blocks) and 2bpp (8x4
 * blocks) and encodes 4bpp with a plain fit: the end colours of each block from the pixels it
 * reaches, then the best of the four modulation steps for each pixel. */

#include <math.h>
#include <stdlib.h>
#include "pvrtc.h"

typedef struct { int bw, bh, cw; } grid; /* blocks across and down, block width (height is 4) */

static const signed char STEPS[4] = {0, 3, 5, 8};      /* eighths of B */
static const signed char PUNCH[4] = {0, 4, 9, 8};      /* 9: half way and transparent */

static grid make_grid(int width, int height, int two_bit) {
    grid g;
    g.cw = two_bit ? 8 : 4;
    g.bw = (width + g.cw - 1) / g.cw;
    g.bh = (height + 3) / 4;
    if (g.bw < 1) g.bw = 1;
    if (g.bh < 1) g.bh = 1;
    return g;
}

unsigned pvrtc_size(int width, int height, int two_bit) {
    grid g = make_grid(width, height, two_bit);
    return (unsigned) g.bw * g.bh * 8;
}

/* Blocks lie in Morton order (the y bit below the x bit) while both sides are powers of two, the
 * longer side's remaining bits on top; other grids lie row by row. */
static unsigned block_index(unsigned x, unsigned y, const grid *g) {
    unsigned bw = g->bw, bh = g->bh, idx = 0, m = 1, shift = 0;
    if ((bw & (bw - 1)) || (bh & (bh - 1))) return y * bw + x;
    for (; m < bw && m < bh; m <<= 1, shift += 2) {
        if (y & m) idx |= 1u << shift;
        if (x & m) idx |= 2u << shift;
    }
    return idx | ((bw > bh ? x : y) / m) << shift;
}

static unsigned get32(const unsigned char *d, unsigned len, unsigned off) {
    unsigned v = 0;
    int i;
    for (i = 3; i >= 0; i--) v = v << 8 | (off + i < len ? d[off + i] : 0);
    return v;
}

/* Widens a channel of the given bit count to 8 bits by repeating its bits. */
static int widen(unsigned v, int bits) {
    int out = 0, n = 0;
    for (; n < 8; n += bits) out = out << bits | v;
    return out >> (n - 8);
}

static int narrow(int v, int bits) { return (v * ((1 << bits) - 1) + 127) / 255; }

/* A colour half word: opaque (top bit) RGB 5:5:5, else ARGB 3:4:4:4. Colour A (is_b 0) has
 * one bit less of blue, its lowest bit being the block's mode flag. */
static void unpack(unsigned c, int is_b, int *px) {
    if (c & 0x8000) {
        px[0] = widen(c >> 10 & 31, 5);
        px[1] = widen(c >> 5 & 31, 5);
        px[2] = is_b ? widen(c & 31, 5) : widen(c >> 1 & 15, 4);
        px[3] = 255;
    } else {
        px[0] = widen(c >> 8 & 15, 4);
        px[1] = widen(c >> 4 & 15, 4);
        px[2] = is_b ? widen(c & 15, 4) : widen(c >> 1 & 7, 3);
        px[3] = (c >> 12 & 7) * 34;
    }
}

static unsigned pack(const int *px, int is_b) {
    if (px[3] >= 247)
        return 0x8000u | narrow(px[0], 5) << 10 | narrow(px[1], 5) << 5
               | (is_b ? narrow(px[2], 5) : narrow(px[2], 4) << 1);
    return (unsigned) (px[3] + 17) / 34 << 12 | narrow(px[0], 4) << 8 | narrow(px[1], 4) << 4
           | (is_b ? narrow(px[2], 4) : narrow(px[2], 3) << 1);
}

/* The upscaled colours A and B at pixel (x, y), times cw*4. cols holds A and B of each block,
 * row by row. */
static void upscale(const grid *g, const int *cols, int x, int y, int *a, int *b) {
    int h = g->cw / 2, fx = (x + h) % g->cw, fy = (y + 2) % 4;
    int bx0 = ((x + h) / g->cw - 1 + g->bw) % g->bw, bx1 = (bx0 + 1) % g->bw;
    int by0 = ((y + 2) / 4 - 1 + g->bh) % g->bh, by1 = (by0 + 1) % g->bh;
    const int *p00 = cols + (by0 * g->bw + bx0) * 8, *p01 = cols + (by0 * g->bw + bx1) * 8;
    const int *p10 = cols + (by1 * g->bw + bx0) * 8, *p11 = cols + (by1 * g->bw + bx1) * 8;
    int c;
    for (c = 0; c < 8; c++) {
        int v = (p00[c] * (g->cw - fx) + p01[c] * fx) * (4 - fy) + (p10[c] * (g->cw - fx) + p11[c] * fx) * fy;
        if (c < 4) a[c] = v; else b[c - 4] = v;
    }
}

static int blend(int a, int b, int m, int den) { return (a * (8 - m) + b * m + 4 * den) / (8 * den); }

void pvrtc_decode(const unsigned char *data, unsigned len, int width, int height, int two_bit,
                  unsigned char *rgba) {
    grid g = make_grid(width, height, two_bit);
    int W = g.bw * g.cw, H = g.bh * 4, bx, by, x, y;
    int *cols = malloc(sizeof(int) * 8 * g.bw * g.bh);
    signed char *mod = malloc((size_t) W * H); /* 0..8, PUNCH's 9, or -1..-3 still to average */
    for (by = 0; by < g.bh; by++)
        for (bx = 0; bx < g.bw; bx++) {
            unsigned off = block_index(bx, by, &g) * 8, m = get32(data, len, off), c = get32(data, len, off + 4);
            int sub = 0, k = 0;
            unpack(c & 0xFFFF, 0, cols + (by * g.bw + bx) * 8);
            unpack(c >> 16, 1, cols + (by * g.bw + bx) * 8 + 4);
            if (two_bit && (c & 1)) {
                /* Half the pixels (a chequer) hold 2 bits; the lowest bits of the first and the
                 * eleventh tell how the others are averaged, then take their neighbour bit. */
                if (m & 1) sub = (m >> 20 & 1) ? 2 : 1;
                m = (m & ~0x100001u) | (m >> 1 & 0x100001u);
            }
            for (y = 0; y < 4; y++)
                for (x = 0; x < g.cw; x++) {
                    signed char *p = mod + (by * 4 + y) * W + bx * g.cw + x;
                    if (!two_bit) *p = ((c & 1) ? PUNCH : STEPS)[m >> 2 * (y * 4 + x) & 3];
                    else if (!(c & 1)) *p = (m >> (y * 8 + x) & 1) ? 8 : 0;
                    else if ((x ^ y) & 1) *p = (signed char) (-1 - sub);
                    else *p = STEPS[m >> 2 * k++ & 3];
                }
        }
    for (y = 0; y < H; y++)
        for (x = 0; x < W; x++) {
            signed char *p = mod + y * W + x;
            int l = mod[y * W + (x + W - 1) % W], r = mod[y * W + (x + 1) % W];
            int u = mod[(y + H - 1) % H * W + x], d = mod[(y + 1) % H * W + x];
            if (*p == -1) *p = (signed char) ((l + r + u + d + 2) / 4);
            else if (*p == -2) *p = (signed char) ((l + r + 1) / 2);
            else if (*p == -3) *p = (signed char) ((u + d + 1) / 2);
        }
    for (y = 0; y < height; y++)
        for (x = 0; x < width; x++) {
            int a[4], b[4], c, m = mod[y * W + x], den = g.cw * 4;
            unsigned char *o = rgba + ((size_t) y * width + x) * 4;
            upscale(&g, cols, x, y, a, b);
            for (c = 0; c < 4; c++) o[c] = (unsigned char) blend(a[c], b[c], m == 9 ? 4 : m, den);
            if (m == 9) o[3] = 0;
        }
    free(mod);
    free(cols);
}

void pvrtc_encode4(const unsigned char *rgba, int width, int height, int x0, int x1, int y0, int y1,
                   unsigned char *out) {
    grid g = make_grid(width, height, 0);
    int W = g.bw * 4, H = g.bh * 4, bx, by, x, y, c, i;
    int *cols = malloc(sizeof(int) * 8 * g.bw * g.bh);
    unsigned *words = calloc((size_t) g.bw * g.bh * 2, sizeof(unsigned));
    const unsigned char *src[49];
    if (x0 < 0) x0 = 0;
    if (x1 > width) x1 = width;
    if (x1 <= x0) x0 = 0, x1 = width;
    if (y0 < 0) y0 = 0;
    if (y1 > height) y1 = height;
    if (y1 <= y0) y0 = 0, y1 = height;
#define PIXEL(X, Y) (rgba + ((size_t) ((Y) < y0 ? y0 : (Y) >= y1 ? y1 - 1 : (Y)) * width \
                             + ((X) < x0 ? x0 : (X) >= x1 ? x1 - 1 : (X))) * 4)
    for (by = 0; by < g.bh; by++)
        for (bx = 0; bx < g.bw; bx++) {
            /* The 7x7 pixels this block's colours reach; the end colours are the extremes of
             * their spread along its main axis, the brighter one as B. */
            double mean[4] = {0}, cov[16] = {0}, v[4] = {1, 1, 1, 1}, lo = 1e9, hi = -1e9;
            int ends[2][4], n = 0, k;
            for (y = by * 4 - 1; y < by * 4 + 6; y++)
                for (x = bx * 4 - 1; x < bx * 4 + 6; x++) {
                    src[n] = PIXEL((x + W) % W, (y + H) % H);
                    for (c = 0; c < 4; c++) mean[c] += src[n][c] / 49.0;
                    n++;
                }
            for (i = 0; i < 49; i++)
                for (c = 0; c < 16; c++) cov[c] += (src[i][c / 4] - mean[c / 4]) * (src[i][c % 4] - mean[c % 4]);
            for (k = 0; k < 16; k++) {
                double w[4] = {0}, len = 0;
                for (c = 0; c < 16; c++) w[c / 4] += cov[c] * v[c % 4];
                for (c = 0; c < 4; c++) len += w[c] * w[c];
                if (len < 1e-9) break;
                for (c = 0; c < 4; c++) v[c] = w[c] / sqrt(len);
            }
            if (0.3 * v[0] + 0.59 * v[1] + 0.11 * v[2] + v[3] < 0)
                for (c = 0; c < 4; c++) v[c] = -v[c];
            for (i = 0; i < 49; i++) {
                double t = 0;
                for (c = 0; c < 4; c++) t += (src[i][c] - mean[c]) * v[c];
                if (t < lo) lo = t;
                if (t > hi) hi = t;
            }
            for (c = 0; c < 4; c++) {
                double e0 = mean[c] + lo * v[c], e1 = mean[c] + hi * v[c];
                ends[0][c] = e0 < 0 ? 0 : e0 > 255 ? 255 : (int) (e0 + 0.5);
                ends[1][c] = e1 < 0 ? 0 : e1 > 255 ? 255 : (int) (e1 + 0.5);
            }
            k = by * g.bw + bx;
            words[k * 2 + 1] = pack(ends[0], 0) | pack(ends[1], 1) << 16;
            unpack(words[k * 2 + 1] & 0xFFFF, 0, cols + k * 8);
            unpack(words[k * 2 + 1] >> 16, 1, cols + k * 8 + 4);
        }
    for (y = 0; y < H; y++)
        for (x = 0; x < W; x++) {
            const unsigned char *p = PIXEL(x, y);
            int a[4], b[4], best = 0, bestErr = -1;
            upscale(&g, cols, x, y, a, b);
            for (i = 0; i < 4; i++) {
                int err = 0;
                for (c = 0; c < 4; c++) {
                    int d = blend(a[c], b[c], STEPS[i], 16) - p[c];
                    err += d * d;
                }
                if (bestErr < 0 || err < bestErr) best = i, bestErr = err;
            }
            words[((y / 4) * g.bw + x / 4) * 2] |= (unsigned) best << 2 * (y % 4 * 4 + x % 4);
        }
#undef PIXEL
    for (by = 0; by < g.bh; by++)
        for (bx = 0; bx < g.bw; bx++) {
            unsigned char *o = out + block_index(bx, by, &g) * 8;
            for (i = 0; i < 8; i++) o[i] = (unsigned char) (words[(by * g.bw + bx) * 2 + i / 4] >> 8 * (i % 4));
        }
    free(words);
    free(cols);
}
