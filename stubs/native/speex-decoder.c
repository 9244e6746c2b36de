// LIBS: -lspeex
/*
 * Stand-in for the media library's native "speex-decoder" (JNI of
 * com.zalmemex.tblock.poa.codec.SpeexDecoder). Decodes through Debian's libspeex:
 * narrow-band (or wide-band for a 16 kHz sample rate); each 20-byte mode-3 frame gives
 * 320 bytes of 16-bit little-endian PCM. An empty frame is decoded as a lost one.
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex.h>

#define MAX_DECODERS 32

typedef struct {
    void *state;
    SpeexBits bits;
    int frameSize;
} Decoder;

static Decoder *decoders[MAX_DECODERS];

static Decoder *get_decoder(jint handle) {
    if (handle < 1 || handle > MAX_DECODERS) return NULL;
    return decoders[handle - 1];
}

/* The first two arguments (codec parameter bytes) are unused by Speex. Returns a handle > 0,
 * or 0 on failure. */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_codec_SpeexDecoder_prepareDecoder(JNIEnv *env, jobject thiz,
        jbyteArray info, jlong infoLength, jlong sampleRate, jbyte channels) {
    int i, enhance = 1;
    Decoder *dec;
    for (i = 0; i < MAX_DECODERS && decoders[i] != NULL; i++);
    if (i == MAX_DECODERS) return 0;
    dec = (Decoder *) calloc(1, sizeof(Decoder));
    if (dec == NULL) return 0;
    dec->state = speex_decoder_init(sampleRate == 16000 ? &speex_wb_mode : &speex_nb_mode);
    speex_decoder_ctl(dec->state, SPEEX_SET_ENH, &enhance);
    speex_decoder_ctl(dec->state, SPEEX_GET_FRAME_SIZE, &dec->frameSize);
    speex_bits_init(&dec->bits);
    decoders[i] = dec;
    return i + 1;
}

/* Decodes the frames in data[offset, offset+size) into pcm; returns the PCM bytes written,
 * or -1 on a bad handle, a too small output buffer or a corrupt stream. */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_codec_SpeexDecoder_decode(JNIEnv *env, jobject thiz,
        jbyteArray data, jint offset, jint size, jbyteArray pcm, jint pcmSize, jint handle) {
    Decoder *dec = get_decoder(handle);
    spx_int16_t samples[640];
    jbyte *out;
    int written = 0, i;
    if (dec == NULL || pcm == NULL) return -1;
    if (pcmSize > (*env)->GetArrayLength(env, pcm)) pcmSize = (*env)->GetArrayLength(env, pcm);
    if (data == NULL || size <= 0) {
        if (pcmSize < dec->frameSize * 2) return -1;
        speex_decode_int(dec->state, NULL, samples);
        written = dec->frameSize * 2;
    } else {
        jbyte *in;
        if (offset < 0 || offset + size > (*env)->GetArrayLength(env, data)) return -1;
        in = (*env)->GetByteArrayElements(env, data, NULL);
        speex_bits_read_from(&dec->bits, (char *) in + offset, size);
        (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    }
    out = (*env)->GetByteArrayElements(env, pcm, NULL);
    if (written > 0) {
        for (i = 0; i < dec->frameSize; i++) {
            out[2 * i] = (jbyte) (samples[i] & 0xff);
            out[2 * i + 1] = (jbyte) ((samples[i] >> 8) & 0xff);
        }
    } else {
        while (speex_bits_remaining(&dec->bits) >= 5 && written + dec->frameSize * 2 <= pcmSize) {
            int ret = speex_decode_int(dec->state, &dec->bits, samples);
            if (ret == -1) break;          /* end of stream */
            if (ret == -2) { written = -1; break; }  /* corrupt */
            for (i = 0; i < dec->frameSize; i++) {
                out[written + 2 * i] = (jbyte) (samples[i] & 0xff);
                out[written + 2 * i + 1] = (jbyte) ((samples[i] >> 8) & 0xff);
            }
            written += dec->frameSize * 2;
        }
    }
    (*env)->ReleaseByteArrayElements(env, pcm, out, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_codec_SpeexDecoder_releaseDecoder(JNIEnv *env, jobject thiz, jint handle) {
    Decoder *dec = get_decoder(handle);
    if (dec == NULL) return -1;
    speex_bits_destroy(&dec->bits);
    speex_decoder_destroy(dec->state);
    free(dec);
    decoders[handle - 1] = NULL;
    return 0;
}
