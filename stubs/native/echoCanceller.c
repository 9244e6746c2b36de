// LIBS: -lspeexdsp
/*
 * Stand-in for the media library's native "echoCanceller" (JNI of
 * com.zalmemex.tblock.poa.core.EchoCanceller): acoustic echo cancellation through Debian's
 * libspeexdsp. Frames are 16-bit little-endian PCM; frameSize is in samples.
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex_echo.h>

#define MAX_CANCELLERS 16

typedef struct {
    SpeexEchoState *state;
    int frameSize;
} Canceller;

static Canceller *cancellers[MAX_CANCELLERS];

static Canceller *get_canceller(jint handle) {
    if (handle < 1 || handle > MAX_CANCELLERS) return NULL;
    return cancellers[handle - 1];
}

static void to_samples(const jbyte *in, spx_int16_t *out, int n) {
    int i;
    for (i = 0; i < n; i++)
        out[i] = (spx_int16_t) (((unsigned char) in[2 * i]) | (((unsigned char) in[2 * i + 1]) << 8));
}

static void from_samples(const spx_int16_t *in, jbyte *out, int n) {
    int i;
    for (i = 0; i < n; i++) {
        out[2 * i] = (jbyte) (in[i] & 0xff);
        out[2 * i + 1] = (jbyte) ((in[i] >> 8) & 0xff);
    }
}

/* Returns a handle > 0, or 0 on failure. */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_core_EchoCanceller_prepare(JNIEnv *env, jobject thiz,
        jint frameSize, jint filterLength, jint sampleRate) {
    int i, rate = sampleRate;
    Canceller *c;
    if (frameSize <= 0 || frameSize > 1024 || filterLength <= 0) return 0;
    for (i = 0; i < MAX_CANCELLERS && cancellers[i] != NULL; i++);
    if (i == MAX_CANCELLERS) return 0;
    c = (Canceller *) calloc(1, sizeof(Canceller));
    if (c == NULL) return 0;
    c->state = speex_echo_state_init(frameSize, filterLength);
    c->frameSize = frameSize;
    speex_echo_ctl(c->state, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
    cancellers[i] = c;
    return i + 1;
}

/* Cancels with an explicit far-end frame (cancel2) or with the frames handed in through
 * setEchoFrame (far == NULL). Whole frames are processed; a trailing partial frame is copied. */
static jbyteArray run_cancel(JNIEnv *env, jbyteArray nearArr, jbyteArray farArr, jint handle) {
    Canceller *c = get_canceller(handle);
    spx_int16_t nearS[1024], farS[1024], outS[1024];
    jbyteArray result;
    jbyte *nearB, *farB = NULL, *outB;
    int len, farLen = 0, frameBytes, off;
    if (nearArr == NULL) return NULL;
    if (c == NULL) return nearArr;
    len = (*env)->GetArrayLength(env, nearArr);
    frameBytes = c->frameSize * 2;
    result = (*env)->NewByteArray(env, len);
    if (result == NULL) return NULL;
    nearB = (*env)->GetByteArrayElements(env, nearArr, NULL);
    if (farArr != NULL) {
        farLen = (*env)->GetArrayLength(env, farArr);
        farB = (*env)->GetByteArrayElements(env, farArr, NULL);
    }
    outB = (*env)->GetByteArrayElements(env, result, NULL);
    for (off = 0; off < len; off += frameBytes) {
        int i;
        if (off + frameBytes > len) {
            for (i = off; i < len; i++) outB[i] = nearB[i];
            break;
        }
        to_samples(nearB + off, nearS, c->frameSize);
        if (farB != NULL) {
            if (off + frameBytes <= farLen) to_samples(farB + off, farS, c->frameSize);
            else for (i = 0; i < c->frameSize; i++) farS[i] = 0;
            speex_echo_cancellation(c->state, nearS, farS, outS);
        } else {
            speex_echo_capture(c->state, nearS, outS);
        }
        from_samples(outS, outB + off, c->frameSize);
    }
    (*env)->ReleaseByteArrayElements(env, nearArr, nearB, JNI_ABORT);
    if (farB != NULL) (*env)->ReleaseByteArrayElements(env, farArr, farB, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, result, outB, 0);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalmemex_tblock_poa_core_EchoCanceller_cancel(JNIEnv *env, jobject thiz,
        jbyteArray nearEnd, jint handle) {
    return run_cancel(env, nearEnd, NULL, handle);
}

JNIEXPORT jbyteArray JNICALL Java_com_zalmemex_tblock_poa_core_EchoCanceller_cancel2(JNIEnv *env, jobject thiz,
        jbyteArray nearEnd, jbyteArray farEnd, jint handle) {
    return run_cancel(env, nearEnd, farEnd, handle);
}

/* Hands a played (far-end) frame to the canceller for a later cancel(). */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_core_EchoCanceller_setEchoFrame(JNIEnv *env, jobject thiz,
        jbyteArray farEnd, jint handle) {
    Canceller *c = get_canceller(handle);
    spx_int16_t farS[1024];
    jbyte *farB;
    int len, off;
    if (c == NULL || farEnd == NULL) return -1;
    len = (*env)->GetArrayLength(env, farEnd);
    farB = (*env)->GetByteArrayElements(env, farEnd, NULL);
    for (off = 0; off + c->frameSize * 2 <= len; off += c->frameSize * 2) {
        to_samples(farB + off, farS, c->frameSize);
        speex_echo_playback(c->state, farS);
    }
    (*env)->ReleaseByteArrayElements(env, farEnd, farB, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_core_EchoCanceller_release(JNIEnv *env, jobject thiz, jint handle) {
    Canceller *c = get_canceller(handle);
    if (c == NULL) return -1;
    speex_echo_state_destroy(c->state);
    free(c);
    cancellers[handle - 1] = NULL;
    return 0;
}
