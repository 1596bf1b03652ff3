/* JNI glue between the project's Java class
 * org.jitsi.impl.neomedia.codec.audio.opus.Opus and Debian's libopus.
 * Built as libopx64.so. PCM is byte[] of 16-bit little-endian samples
 * (host order; x86/arm64), offsets are byte offsets, frame sizes are
 * samples per channel. States carry a 16-byte header holding the
 * channel count so array bounds can be checked. */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus.h>

#define FN(name) JNICALL Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name
#define HDR 16
#define CHANNELS(p) (*(int *)((char *)(intptr_t)(p) - HDR))
#define ENC(p) ((OpusEncoder *)(intptr_t)(p))
#define DEC(p) ((OpusDecoder *)(intptr_t)(p))

static jlong create(int enc, jint fs, jint ch)
{
    int size = enc ? opus_encoder_get_size(ch) : opus_decoder_get_size(ch);
    char *m = size > 0 ? malloc(HDR + size) : NULL;
    if (!m)
        return 0;
    *(int *)m = ch;
    if ((enc ? opus_encoder_init((OpusEncoder *)(m + HDR), fs, ch, OPUS_APPLICATION_VOIP)
             : opus_decoder_init((OpusDecoder *)(m + HDR), fs, ch)) != OPUS_OK) {
        free(m);
        return 0;
    }
    return (jlong)(intptr_t)(m + HDR);
}

static void destroy(jlong p)
{
    if (p)
        free((char *)(intptr_t)p - HDR);
}

JNIEXPORT jint FN(encoder_1get_1size)(JNIEnv *e, jclass c, jint ch) { return opus_encoder_get_size(ch); }
JNIEXPORT jlong FN(encoder_1create)(JNIEnv *e, jclass c, jint fs, jint ch) { return create(1, fs, ch); }
JNIEXPORT void FN(encoder_1destroy)(JNIEnv *e, jclass c, jlong p) { destroy(p); }

#define SET(name, req) \
    JNIEXPORT jint FN(encoder_1set_1##name)(JNIEnv *e, jclass c, jlong p, jint v) \
    { return opus_encoder_ctl(ENC(p), req(v)); }
#define GET(name, req) \
    JNIEXPORT jint FN(encoder_1get_1##name)(JNIEnv *e, jclass c, jlong p) \
    { opus_int32 v; int r = opus_encoder_ctl(ENC(p), req(&v)); return r == OPUS_OK ? v : r; }

SET(bitrate, OPUS_SET_BITRATE)
GET(bitrate, OPUS_GET_BITRATE)
SET(bandwidth, OPUS_SET_BANDWIDTH)
GET(bandwidth, OPUS_GET_BANDWIDTH)
SET(vbr, OPUS_SET_VBR)
GET(vbr, OPUS_GET_VBR)
SET(vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
GET(vbr_1constraint, OPUS_GET_VBR_CONSTRAINT)
SET(complexity, OPUS_SET_COMPLEXITY)
SET(inband_1fec, OPUS_SET_INBAND_FEC)
SET(force_1channels, OPUS_SET_FORCE_CHANNELS)
SET(dtx, OPUS_SET_DTX)
GET(dtx, OPUS_GET_DTX)
SET(packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
SET(max_1bandwidth, OPUS_SET_MAX_BANDWIDTH)

JNIEXPORT jint FN(encode)(JNIEnv *e, jclass c, jlong p, jbyteArray pcm, jint off,
                          jint frame, jbyteArray data, jint max)
{
    if (!p || !pcm || !data || off < 0 || frame <= 0 || max < 0
        || (jlong)off + (jlong)frame * CHANNELS(p) * 2 > (*e)->GetArrayLength(e, pcm))
        return OPUS_BAD_ARG;
    if (max > (*e)->GetArrayLength(e, data))
        max = (*e)->GetArrayLength(e, data);
    jbyte *in = (*e)->GetPrimitiveArrayCritical(e, pcm, NULL);
    jbyte *out = in ? (*e)->GetPrimitiveArrayCritical(e, data, NULL) : NULL;
    int r = out ? opus_encode(ENC(p), (opus_int16 *)(in + off), frame, (unsigned char *)out, max)
                : OPUS_ALLOC_FAIL;
    if (out)
        (*e)->ReleasePrimitiveArrayCritical(e, data, out, 0);
    if (in)
        (*e)->ReleasePrimitiveArrayCritical(e, pcm, in, JNI_ABORT);
    return r;
}

JNIEXPORT jint FN(decoder_1get_1size)(JNIEnv *e, jclass c, jint ch) { return opus_decoder_get_size(ch); }
JNIEXPORT jlong FN(decoder_1create)(JNIEnv *e, jclass c, jint fs, jint ch) { return create(0, fs, ch); }
JNIEXPORT void FN(decoder_1destroy)(JNIEnv *e, jclass c, jlong p) { destroy(p); }

/* Checks data[off, off+len) lies in the array; returns 0 if not. */
static int in_range(JNIEnv *e, jbyteArray data, jint off, jint len)
{
    return data && off >= 0 && len >= 0 && (jlong)off + len <= (*e)->GetArrayLength(e, data);
}

JNIEXPORT jint FN(decode)(JNIEnv *e, jclass c, jlong p, jbyteArray data, jint off, jint len,
                          jbyteArray pcm, jint frame, jint fec)
{
    if (!p || !pcm || !in_range(e, data, off, len))
        return OPUS_BAD_ARG;
    jint cap = (*e)->GetArrayLength(e, pcm) / (2 * CHANNELS(p));
    if (frame > cap)
        frame = cap;
    jbyte *in = (*e)->GetPrimitiveArrayCritical(e, data, NULL);
    jbyte *out = in ? (*e)->GetPrimitiveArrayCritical(e, pcm, NULL) : NULL;
    int r = out ? opus_decode(DEC(p), len ? (unsigned char *)in + off : NULL, len,
                              (opus_int16 *)out, frame, fec)
                : OPUS_ALLOC_FAIL;
    if (out)
        (*e)->ReleasePrimitiveArrayCritical(e, pcm, out, 0);
    if (in)
        (*e)->ReleasePrimitiveArrayCritical(e, data, in, JNI_ABORT);
    return r;
}

/* Packet query on data[off, off+len): 0 bandwidth, 1 channels, 2 frames, 3 samples. */
static jint packet_query(JNIEnv *e, jbyteArray data, jint off, jint len, int what, OpusDecoder *d)
{
    if (!in_range(e, data, off, len) || len < 1)
        return OPUS_BAD_ARG;
    jbyte *b = (*e)->GetPrimitiveArrayCritical(e, data, NULL);
    if (!b)
        return OPUS_ALLOC_FAIL;
    const unsigned char *q = (unsigned char *)b + off;
    int r = what == 0 ? opus_packet_get_bandwidth(q)
          : what == 1 ? opus_packet_get_nb_channels(q)
          : what == 2 ? opus_packet_get_nb_frames(q, len)
          : opus_decoder_get_nb_samples(d, q, len);
    (*e)->ReleasePrimitiveArrayCritical(e, data, b, JNI_ABORT);
    return r;
}

JNIEXPORT jint FN(packet_1get_1bandwidth)(JNIEnv *e, jclass c, jbyteArray d, jint len) { return packet_query(e, d, 0, len, 0, NULL); }
JNIEXPORT jint FN(packet_1get_1nb_1channels)(JNIEnv *e, jclass c, jbyteArray d, jint len) { return packet_query(e, d, 0, len, 1, NULL); }
JNIEXPORT jint FN(packet_1get_1nb_1frames)(JNIEnv *e, jclass c, jbyteArray d, jint off, jint len) { return packet_query(e, d, off, len, 2, NULL); }

JNIEXPORT jint FN(decoder_1get_1nb_1samples)(JNIEnv *e, jclass c, jlong p, jbyteArray d, jint off, jint len)
{
    return p ? packet_query(e, d, off, len, 3, DEC(p)) : OPUS_BAD_ARG;
}

/* "libopus 1.3.1" -> 10301 (major*10000 + minor*100 + patch). */
JNIEXPORT jint FN(get_1version)(JNIEnv *e, jclass c)
{
    int a = 0, b = 0, v = 0;
    sscanf(opus_get_version_string(), "libopus %d.%d.%d", &a, &b, &v);
    return a * 10000 + b * 100 + v;
}
