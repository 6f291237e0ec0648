/* Stand-in replacement for an outside ATC decoder, which no served package holds. See atc.c. */
#ifndef TXDTOOL_ATC_H
#define TXDTOOL_ATC_H

#ifdef __cplusplus
extern "C" {
#endif

/* GL codes of the three ATC formats. */
#define ATC_RGB 0x8C92
#define ATC_RGBA_EXPLICIT 0x8C93
#define ATC_RGBA_INTERPOLATED 0x87EE

/* Decodes len bytes of ATC data (format is one of the codes above) into width*height pixels in
 * B, G, R, A byte order; missing bytes read as zero. */
void atc_decode(const unsigned char *data, unsigned len, int width, int height, int format,
                unsigned char *bgra);

#ifdef __cplusplus
}
#endif

#endif
