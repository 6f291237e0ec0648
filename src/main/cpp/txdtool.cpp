// The native side of com.ixrorix.txdw.engine.A_2 (library TXDTool): texture codecs, the image and
// name hashes, and the licence check. DXT goes through libsquish, ETC1 through libETC1, PVRTC and
// ATC through the stand-ins under stubs/. Every function takes the signing-certificate key and a
// Context last; neither changes what it computes. Results are new arrays of the length asked for
// (outLen), cut or zero-filled; input shorter than its format needs reads as zeros.

#include <jni.h>
#include <squish.h>
#include <etc1.h>
#include <string.h>
#include <vector>

#include "pvrtc.h"
#include "atc.h"

typedef std::vector<unsigned char> Bytes;

// The array's bytes, zero-filled up to at least min bytes.
static Bytes bytesOf(JNIEnv *env, jbyteArray array, size_t min) {
    size_t len = array ? env->GetArrayLength(array) : 0;
    Bytes out(len > min ? len : min);
    if (len) env->GetByteArrayRegion(array, 0, (jsize) len, (jbyte *) out.data());
    return out;
}

static jbyteArray arrayOf(JNIEnv *env, const Bytes &data, jint outLen) {
    if (outLen < 0) outLen = 0;
    jbyteArray out = env->NewByteArray(outLen);
    if (out) env->SetByteArrayRegion(out, 0, data.size() < (size_t) outLen ? (jsize) data.size() : outLen,
                                     (const jbyte *) data.data());
    return out;
}

static size_t pixels(jint width, jint height) { return width > 0 && height > 0 ? (size_t) width * height : 0; }

// Callers give DXT flags in squish's first numbering: 1/2/4 DXT1/3/5, 8 cluster fit (default),
// 16 range fit, 32 perceptual metric (default), 64 uniform metric, 128 weight by alpha,
// 256 iterative cluster fit. They are turned into the installed libsquish's flags and metric.
static int squishFlags(jint flags, float **metric) {
    static float perceptual[3] = {0.2126f, 0.7152f, 0.0722f};
    int out = flags & 7;
    out |= (flags & 16) ? squish::kColourRangeFit : (flags & 256) ? squish::kColourIterativeClusterFit
                                                                   : squish::kColourClusterFit;
    if (flags & 128) out |= squish::kWeightColourByAlpha;
    *metric = (flags & 64) ? NULL : perceptual;
    return out;
}

extern "C" {

// Licence check: always refuses.
JNIEXPORT jint JNICALL Java_com_ixrorix_txdw_engine_A_12_e(JNIEnv *, jobject, jstring, jobject) {
    return 0;
}

// Image hash of RGBA bytes, as TextureEncoder's low-memory path computes it: h = h*33 + byte
// over 32 bits, then h + (h >> 5).
JNIEXPORT jlong JNICALL Java_com_ixrorix_txdw_engine_A_12_c(JNIEnv *env, jobject, jbyteArray data, jstring,
                                                             jobject) {
    Bytes in = bytesOf(env, data, 0);
    unsigned int h = 0;
    for (size_t i = 0; i < in.size(); i++) h = h * 33 + in[i];
    return (jlong) h + (h >> 5);
}

// Name key, as CacheRepository.hashName: h = h*33 + signed byte over 32 bits, then
// (h + (h >> 5)) & 0xFFFF; returned high byte first.
JNIEXPORT jbyteArray JNICALL Java_com_ixrorix_txdw_engine_A_12_t(JNIEnv *env, jobject, jbyteArray name,
                                                                  jstring, jobject) {
    Bytes in = bytesOf(env, name, 0);
    unsigned int h = 0;
    for (size_t i = 0; i < in.size(); i++) h = h * 33 + (unsigned int) (signed char) in[i];
    unsigned int key = (h + (unsigned int) ((int) h >> 5)) & 0xFFFF;
    Bytes out = {(unsigned char) (key >> 8), (unsigned char) key};
    return arrayOf(env, out, 2);
}

// RGBA to DXT1/3/5 by the flags above.
JNIEXPORT jbyteArray JNICALL Java_com_ixrorix_txdw_engine_A_12_cs(JNIEnv *env, jobject, jbyteArray rgba,
                                                                   jint width, jint height, jint flags,
                                                                   jstring, jint outLen, jobject) {
    Bytes in = bytesOf(env, rgba, pixels(width, height) * 4);
    float *metric;
    int sf = squishFlags(flags, &metric);
    Bytes out(pixels(width, height) ? squish::GetStorageRequirements(width, height, sf) : 0);
    if (!out.empty()) squish::CompressImage(in.data(), width, height, out.data(), sf, metric);
    return arrayOf(env, out, outLen);
}

// DXT to RGBA; type 1 DXT1, 2 DXT3, 4 DXT5.
JNIEXPORT jbyteArray JNICALL Java_com_ixrorix_txdw_engine_A_12_ds(JNIEnv *env, jobject, jbyteArray data,
                                                                   jint width, jint height, jint type,
                                                                   jstring, jint outLen, jobject) {
    Bytes out(pixels(width, height) * 4);
    if (!out.empty()) {
        Bytes in = bytesOf(env, data, squish::GetStorageRequirements(width, height, type & 7));
        squish::DecompressImage(out.data(), width, height, in.data(), type & 7);
    }
    return arrayOf(env, out, outLen);
}

// RGBA to ETC1 (alpha dropped). libETC1 has one quality, so level (1-3) picks nothing; dither
// spreads a 4x4 ordered pattern of +-4 over the colours first.
JNIEXPORT jbyteArray JNICALL Java_com_ixrorix_txdw_engine_A_12_cr(JNIEnv *env, jobject, jbyteArray rgba,
                                                                   jint width, jint height, jint /* level */,
                                                                   jboolean dither, jstring, jint outLen,
                                                                   jobject) {
    static const int bayer[16] = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    size_t n = pixels(width, height);
    Bytes in = bytesOf(env, rgba, n * 4), rgb(n * 3), out(n ? etc1_get_encoded_data_size(width, height) : 0);
    for (size_t i = 0; i < n * 3; i++) {
        int v = in[i / 3 * 4 + i % 3];
        if (dither) v += bayer[(i / 3 / width % 4) * 4 + i / 3 % width % 4] / 2 - 4;
        rgb[i] = (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
    }
    if (n) etc1_encode_image(rgb.data(), width, height, 3, width * 3, out.data());
    return arrayOf(env, out, outLen);
}

// ETC1 to RGBA (alpha 255).
JNIEXPORT jbyteArray JNICALL Java_com_ixrorix_txdw_engine_A_12_dr(JNIEnv *env, jobject, jbyteArray data,
                                                                   jint width, jint height, jstring,
                                                                   jint outLen, jobject) {
    size_t n = pixels(width, height);
    Bytes in = bytesOf(env, data, n ? etc1_get_encoded_data_size(width, height) : 0), rgb(n * 3), out(n * 4);
    if (n) etc1_decode_image(in.data(), rgb.data(), width, height, 3, width * 3);
    for (size_t i = 0; i < n * 4; i++) out[i] = i % 4 == 3 ? 255 : rgb[i / 4 * 3 + i % 4];
    return arrayOf(env, out, outLen);
}

// RGBA to PVRTC 4bpp, reading only columns x0..x1-1 and rows y0..y1-1 (clamped to the image).
JNIEXPORT jbyteArray JNICALL Java_com_ixrorix_txdw_engine_A_12_cf(JNIEnv *env, jobject, jbyteArray rgba,
                                                                   jint width, jint height, jint x0, jint x1,
                                                                   jint y0, jint y1, jstring, jint outLen,
                                                                   jobject) {
    Bytes in = bytesOf(env, rgba, pixels(width, height) * 4);
    Bytes out(pixels(width, height) ? pvrtc_size(width, height, 0) : 0);
    if (!out.empty()) pvrtc_encode4(in.data(), width, height, x0, x1, y0, y1, out.data());
    return arrayOf(env, out, outLen);
}

// PVRTC 2bpp (twoBit) or 4bpp to RGBA; the second flag (callers pass false) is not used.
JNIEXPORT jbyteArray JNICALL Java_com_ixrorix_txdw_engine_A_12_df(JNIEnv *env, jobject, jbyteArray data,
                                                                   jint width, jint height, jboolean twoBit,
                                                                   jboolean, jstring, jint outLen, jobject) {
    Bytes in = bytesOf(env, data, 0), out(pixels(width, height) * 4);
    if (!out.empty()) pvrtc_decode(in.data(), in.size(), width, height, twoBit, out.data());
    return arrayOf(env, out, outLen);
}

// ATC to B, G, R, A bytes, written into out (when it holds outLen bytes) and returned; format is
// the GL code of ATC RGB, RGBA explicit or RGBA interpolated.
JNIEXPORT jbyteArray JNICALL Java_com_ixrorix_txdw_engine_A_12_dc(JNIEnv *env, jobject, jbyteArray data,
                                                                   jbyteArray out, jint width, jint height,
                                                                   jint format, jstring, jint outLen, jobject) {
    Bytes in = bytesOf(env, data, 0), bgra(pixels(width, height) * 4);
    if (!bgra.empty()) atc_decode(in.data(), in.size(), width, height, format, bgra.data());
    if (!out || env->GetArrayLength(out) < outLen) return arrayOf(env, bgra, outLen);
    env->SetByteArrayRegion(out, 0, bgra.size() < (size_t) outLen ? (jsize) bgra.size() : outLen,
                            (const jbyte *) bgra.data());
    return out;
}

}
