/* Stand-in replacement for an outside PVRTC codec, which no served package holds.
 * See pvrtc.c. */
#ifndef TXDTOOL_PVRTC_H
#define TXDTOOL_PVRTC_H

#ifdef __cplusplus
extern "C" {
#endif

/* Bytes of PVRTC data for a width x height image: one 8-byte word per block of 4x4 (4bpp) or 8x4
 * (2bpp) pixels, partial blocks rounded up. */
unsigned pvrtc_size(int width, int height, int two_bit);

/* Decodes len bytes of PVRTC 4bpp or 2bpp data into width*height RGBA pixels; missing bytes read
 * as zero. */
void pvrtc_decode(const unsigned char *data, unsigned len, int width, int height, int two_bit,
                  unsigned char *rgba);

/* Encodes width*height RGBA pixels to PVRTC 4bpp (pvrtc_size(width, height, 0) bytes). Only the
 * pixels in columns x0..x1-1 and rows y0..y1-1 are read (clamped to the image); the rest repeat
 * that rectangle's edge. */
void pvrtc_encode4(const unsigned char *rgba, int width, int height, int x0, int x1, int y0, int y1,
                   unsigned char *out);

#ifdef __cplusplus
}
#endif

#endif
