// LIBS: -lspeex
/*
 * Stand-in for the media library's native "speex-encoder" (JNI of
 * com.zalmemex.tblock.poa.codec.SpeexEncoder). Encodes through Debian's libspeex:
 * narrow-band, 8 kHz, mode 3 (8 kbit/s), so each 320-byte frame of 16-bit
 * little-endian PCM (160 samples) becomes exactly 20 bytes.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>

#define MAX_ENCODERS 32

typedef struct {
    void *state;
    SpeexBits bits;
    int frameSize;
} Encoder;

static Encoder *encoders[MAX_ENCODERS];

static Encoder *get_encoder(jint handle) {
    if (handle < 1 || handle > MAX_ENCODERS) return NULL;
    return encoders[handle - 1];
}

/* The CodecConfig argument may be null (the encoder is set up before the config exists);
 * the settings are fixed to the PTT profile above. Returns a handle > 0, or 0 on failure. */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_codec_SpeexEncoder_prepareEncoder(JNIEnv *env, jobject thiz, jobject config) {
    int i, mode = 3, complexity = 3;
    Encoder *enc;
    for (i = 0; i < MAX_ENCODERS && encoders[i] != NULL; i++);
    if (i == MAX_ENCODERS) return 0;
    enc = (Encoder *) calloc(1, sizeof(Encoder));
    if (enc == NULL) return 0;
    enc->state = speex_encoder_init(&speex_nb_mode);
    speex_encoder_ctl(enc->state, SPEEX_SET_MODE, &mode);
    speex_encoder_ctl(enc->state, SPEEX_SET_COMPLEXITY, &complexity);
    speex_encoder_ctl(enc->state, SPEEX_GET_FRAME_SIZE, &enc->frameSize);
    speex_bits_init(&enc->bits);
    encoders[i] = enc;
    return i + 1;
}

/* Encodes whole frames of pcm (frameSize samples each) into encoded; returns the bytes written,
 * or -1 on a bad handle or a too small output buffer. */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_codec_SpeexEncoder_encode(JNIEnv *env, jobject thiz,
        jbyteArray pcm, jint pcmSize, jbyteArray encoded, jint encodedSize, jint handle) {
    Encoder *enc = get_encoder(handle);
    spx_int16_t samples[640];
    jbyte *in, *out;
    int frameBytes, offset, written = 0, i;
    if (enc == NULL || pcm == NULL || encoded == NULL) return -1;
    frameBytes = enc->frameSize * 2;
    if (pcmSize > (*env)->GetArrayLength(env, pcm)) pcmSize = (*env)->GetArrayLength(env, pcm);
    if (encodedSize > (*env)->GetArrayLength(env, encoded)) encodedSize = (*env)->GetArrayLength(env, encoded);
    in = (*env)->GetByteArrayElements(env, pcm, NULL);
    out = (*env)->GetByteArrayElements(env, encoded, NULL);
    for (offset = 0; offset + frameBytes <= pcmSize; offset += frameBytes) {
        int nbytes;
        for (i = 0; i < enc->frameSize; i++) {
            unsigned char lo = (unsigned char) in[offset + 2 * i], hi = (unsigned char) in[offset + 2 * i + 1];
            samples[i] = (spx_int16_t) (lo | (hi << 8));
        }
        speex_bits_reset(&enc->bits);
        speex_encode_int(enc->state, samples, &enc->bits);
        nbytes = speex_bits_nbytes(&enc->bits);
        if (written + nbytes > encodedSize) { written = -1; break; }
        written += speex_bits_write(&enc->bits, (char *) out + written, encodedSize - written);
    }
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_codec_SpeexEncoder_releaseEncoder(JNIEnv *env, jobject thiz, jint handle) {
    Encoder *enc = get_encoder(handle);
    if (enc == NULL) return -1;
    speex_bits_destroy(&enc->bits);
    speex_encoder_destroy(enc->state);
    free(enc);
    encoders[handle - 1] = NULL;
    return 0;
}
