/* Stand-in replacement for an outside ATC (ATI/AMD texture compression) decoder, which no served
 * package holds. Written for TXDTool from the format: 4x4 blocks row by row; a colour block is
 * colour 0 (RGB 5:5:5, its top bit choosing the palette), colour 1 (RGB 5:6:5) and 2-bit indices;
 * the RGBA formats put an alpha block before it, explicit (4 bits a pixel) or interpolated (two
 * alphas and 3-bit indices). */

#include "atc.h"

static unsigned byte_at(const unsigned char *d, unsigned len, unsigned off) { return off < len ? d[off] : 0; }

static int widen(unsigned v, int bits) {
    int out = 0, n = 0;
    for (; n < 8; n += bits) out = out << bits | v;
    return out >> (n - 8);
}

static void colours(const unsigned char *d, unsigned len, unsigned off, int pal[4][3]) {
    unsigned c0 = byte_at(d, len, off) | byte_at(d, len, off + 1) << 8;
    unsigned c1 = byte_at(d, len, off + 2) | byte_at(d, len, off + 3) << 8;
    int a[3] = {widen(c0 >> 10 & 31, 5), widen(c0 >> 5 & 31, 5), widen(c0 & 31, 5)};
    int b[3] = {widen(c1 >> 11, 5), widen(c1 >> 5 & 63, 6), widen(c1 & 31, 5)};
    int c;
    for (c = 0; c < 3; c++) {
        if (c0 & 0x8000) {
            int v = a[c] - b[c] / 4;
            pal[0][c] = 0;
            pal[1][c] = v < 0 ? 0 : v;
            pal[2][c] = a[c];
        } else {
            pal[0][c] = a[c];
            pal[1][c] = (5 * a[c] + 3 * b[c]) / 8;
            pal[2][c] = (3 * a[c] + 5 * b[c]) / 8;
        }
        pal[3][c] = b[c];
    }
}

void atc_decode(const unsigned char *data, unsigned len, int width, int height, int format,
                unsigned char *bgra) {
    int bw = (width + 3) / 4, bh = (height + 3) / 4, bx, by, i;
    unsigned size = format == ATC_RGB ? 8 : 16, off = 0;
    for (by = 0; by < bh; by++)
        for (bx = 0; bx < bw; bx++, off += size) {
            int pal[4][3], alpha[16];
            unsigned cb = off + size - 8, bits = 0;
            colours(data, len, cb, pal);
            for (i = 0; i < 4; i++) bits |= byte_at(data, len, cb + 4 + i) << 8 * i;
            if (format == ATC_RGBA_EXPLICIT) {
                for (i = 0; i < 16; i++) alpha[i] = (byte_at(data, len, off + i / 2) >> 4 * (i & 1) & 15) * 17;
            } else if (format == ATC_RGBA_INTERPOLATED) {
                int a0 = byte_at(data, len, off), a1 = byte_at(data, len, off + 1), lv[8];
                unsigned long long idx = 0;
                lv[0] = a0;
                lv[1] = a1;
                for (i = 1; i < 7; i++) {
                    if (a0 > a1) lv[i + 1] = ((7 - i) * a0 + i * a1) / 7;
                    else if (i < 5) lv[i + 1] = ((5 - i) * a0 + i * a1) / 5;
                }
                if (a0 <= a1) lv[6] = 0, lv[7] = 255;
                for (i = 0; i < 6; i++) idx |= (unsigned long long) byte_at(data, len, off + 2 + i) << 8 * i;
                for (i = 0; i < 16; i++) alpha[i] = lv[idx >> 3 * i & 7];
            } else {
                for (i = 0; i < 16; i++) alpha[i] = 255;
            }
            for (i = 0; i < 16; i++) {
                int x = bx * 4 + i % 4, y = by * 4 + i / 4, *p = pal[bits >> 2 * i & 3];
                unsigned char *o = bgra + ((unsigned long) y * width + x) * 4;
                if (x >= width || y >= height) continue;
                o[0] = (unsigned char) p[2];
                o[1] = (unsigned char) p[1];
                o[2] = (unsigned char) p[0];
                o[3] = (unsigned char) alpha[i];
            }
        }
}
