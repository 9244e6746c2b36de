// LIBS: -lm
/*
 * Stand-in for the media library's native "amp" (JNI of com.zalmemex.tblock.poa.core.Amp):
 * volume level and gain on 16-bit little-endian PCM, in plain C.
 */
#include <jni.h>
#include <math.h>

JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_core_Amp_initialize(JNIEnv *env, jobject thiz) {
    return 0;
}

/* RMS level of the buffer from 0.0 (silence) to 1.0 (full scale); 0.0 when muted. */
JNIEXPORT jdouble JNICALL Java_com_zalmemex_tblock_poa_core_Amp_getVolumeLevel(JNIEnv *env, jobject thiz,
        jbyteArray buf, jint size, jint isMute) {
    jbyte *b;
    double sum = 0.0;
    int i, n;
    if (buf == NULL || size <= 0 || isMute) return 0.0;
    if (size > (*env)->GetArrayLength(env, buf)) size = (*env)->GetArrayLength(env, buf);
    n = size / 2;
    if (n == 0) return 0.0;
    b = (*env)->GetByteArrayElements(env, buf, NULL);
    for (i = 0; i < n; i++) {
        short s = (short) (((unsigned char) b[2 * i]) | (((unsigned char) b[2 * i + 1]) << 8));
        sum += (double) s * s;
    }
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return sqrt(sum / n) / 32768.0;
}

/* Multiplies every sample by gain in place, clipping to the 16-bit range. Returns the bytes done. */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_poa_core_Amp_amplify(JNIEnv *env, jobject thiz,
        jbyteArray buf, jint size, jint gain) {
    jbyte *b;
    int i, n;
    if (buf == NULL || size <= 0) return 0;
    if (size > (*env)->GetArrayLength(env, buf)) size = (*env)->GetArrayLength(env, buf);
    n = size / 2;
    b = (*env)->GetByteArrayElements(env, buf, NULL);
    for (i = 0; i < n; i++) {
        int s = (short) (((unsigned char) b[2 * i]) | (((unsigned char) b[2 * i + 1]) << 8));
        s *= gain;
        if (s > 32767) s = 32767;
        if (s < -32768) s = -32768;
        b[2 * i] = (jbyte) (s & 0xff);
        b[2 * i + 1] = (jbyte) ((s >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    return n * 2;
}
