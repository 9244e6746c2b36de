/*
 * Stand-in for the media library's native "tft" (JNI of com.zalmemex.tblock.tools.TFT), in plain C.
 * Tool modes: 1 colour conversion (colour spaces 1 = YUV 4:2:0 planar, 4 = NV21, 5 = NV12,
 * 1000 = RGB565, as TFT's constants name them), 3 PCM mixing of several 16-bit frames into one,
 * 4 amplifier (gain from configure), 6 voice activity detection (energy with hangover):
 * transform returns the input length for voice and 0 for silence.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TOOLS 32
#define CS_I420 1
#define CS_NV21 4
#define CS_NV12 5
#define CS_RGB565 1000
#define VAD_THRESHOLD 400   /* RMS of 16-bit samples, about -38 dBFS */
#define VAD_HANGOVER 10     /* frames kept after the voice ends */

typedef struct {
    int mode;
    int width, height, inSpace, outSpace;
    int gain;
    int hangover;
} Tool;

static Tool *tools[MAX_TOOLS];

static Tool *get_tool(jint handle) {
    if (handle < 1 || handle > MAX_TOOLS) return NULL;
    return tools[handle - 1];
}

JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_tools_TFT_createTool(JNIEnv *env, jobject thiz, jint mode) {
    int i;
    Tool *t;
    if (mode != 1 && mode != 3 && mode != 4 && mode != 6) return -1;
    for (i = 0; i < MAX_TOOLS && tools[i] != NULL; i++);
    if (i == MAX_TOOLS) return -1;
    t = (Tool *) calloc(1, sizeof(Tool));
    if (t == NULL) return -1;
    t->mode = mode;
    t->gain = 1;
    tools[i] = t;
    return i + 1;
}

JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_tools_TFT_initialize(JNIEnv *env, jobject thiz, jint handle) {
    Tool *t = get_tool(handle);
    if (t == NULL) return 1;
    t->hangover = 0;
    return 0;
}

/* Mode 1: inputs = {width, height, inColorSpace, ...}, outputs = {outColorSpace};
 * mode 4: inputs = {gain}. Returns 0, or 1 for bad arguments. */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_tools_TFT_configure(JNIEnv *env, jobject thiz, jint handle,
        jintArray inputs, jint inLen, jintArray outputs, jint outLen) {
    Tool *t = get_tool(handle);
    jint in[4] = {0, 0, 0, 0}, out[1] = {0};
    if (t == NULL || inputs == NULL) return 1;
    if (inLen > 4) inLen = 4;
    (*env)->GetIntArrayRegion(env, inputs, 0, inLen, in);
    if (outputs != NULL && outLen > 0) (*env)->GetIntArrayRegion(env, outputs, 0, 1, out);
    if (t->mode == 1) {
        if (in[0] <= 0 || in[1] <= 0) return 1;
        t->width = in[0]; t->height = in[1]; t->inSpace = in[2]; t->outSpace = out[0];
    } else if (t->mode == 4) {
        t->gain = in[0];
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_tools_TFT_uninitialize(JNIEnv *env, jobject thiz, jint handle) {
    return get_tool(handle) == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_tools_TFT_releaseTool(JNIEnv *env, jobject thiz, jint handle) {
    Tool *t = get_tool(handle);
    if (t == NULL) return -1;
    free(t);
    tools[handle - 1] = NULL;
    return 0;
}

static int clip(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

/* Reads pixel (x, y) of a 4:2:0 frame in colour space cs as Y, U, V. */
static void read_yuv(const unsigned char *p, int cs, int w, int h, int x, int y, int *Y, int *U, int *V) {
    int cw = (w + 1) / 2, ch = (h + 1) / 2, ci = (y / 2) * cw + (x / 2);
    *Y = p[y * w + x];
    if (cs == CS_I420) {
        *U = p[w * h + ci];
        *V = p[w * h + cw * ch + ci];
    } else {
        const unsigned char *uv = p + w * h + (y / 2) * cw * 2 + (x / 2) * 2;
        if (cs == CS_NV21) { *V = uv[0]; *U = uv[1]; } else { *U = uv[0]; *V = uv[1]; }
    }
}

static int frame_size(int cs, int w, int h) {
    if (cs == CS_RGB565) return w * h * 2;
    return w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
}

/* Converts one frame between the configured colour spaces; returns the bytes written or -1. */
static int convert(Tool *t, const unsigned char *in, int inLen, unsigned char *out, int outLen) {
    int w = t->width, h = t->height, x, y, Y, U, V;
    int cw = (w + 1) / 2, ch = (h + 1) / 2;
    if (inLen < frame_size(t->inSpace, w, h) || outLen < frame_size(t->outSpace, w, h)) return -1;
    if (t->inSpace == CS_RGB565) return -1;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            read_yuv(in, t->inSpace, w, h, x, y, &Y, &U, &V);
            if (t->outSpace == CS_RGB565) {
                int c = Y - 16, d = U - 128, e = V - 128;
                int r = clip((298 * c + 409 * e + 128) >> 8);
                int g = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clip((298 * c + 516 * d + 128) >> 8);
                int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                out[2 * (y * w + x)] = (unsigned char) (px & 0xff);
                out[2 * (y * w + x) + 1] = (unsigned char) (px >> 8);
            } else {
                out[y * w + x] = (unsigned char) Y;
                if ((x % 2) == 0 && (y % 2) == 0) {
                    int ci = (y / 2) * cw + (x / 2);
                    if (t->outSpace == CS_I420) {
                        out[w * h + ci] = (unsigned char) U;
                        out[w * h + cw * ch + ci] = (unsigned char) V;
                    } else if (t->outSpace == CS_NV21) {
                        out[w * h + 2 * ci] = (unsigned char) V;
                        out[w * h + 2 * ci + 1] = (unsigned char) U;
                    } else {
                        out[w * h + 2 * ci] = (unsigned char) U;
                        out[w * h + 2 * ci + 1] = (unsigned char) V;
                    }
                }
            }
        }
    }
    return frame_size(t->outSpace, w, h);
}

static int sample_at(const unsigned char *p, int i) {
    return (short) (p[2 * i] | (p[2 * i + 1] << 8));
}

static void put_sample(unsigned char *p, int i, int s) {
    if (s > 32767) s = 32767;
    if (s < -32768) s = -32768;
    p[2 * i] = (unsigned char) (s & 0xff);
    p[2 * i + 1] = (unsigned char) ((s >> 8) & 0xff);
}

/* Shared by transform and transform_with_bytebuffer. */
static int run_transform(Tool *t, unsigned char *in, int inLen, unsigned char *out, int outLen) {
    int i, n;
    if (t->mode == 1) return convert(t, in, inLen, out, outLen);
    if (t->mode == 4) {
        unsigned char *dst = out != NULL ? out : in;
        n = inLen / 2;
        if (out != NULL && outLen < n * 2) n = outLen / 2;
        for (i = 0; i < n; i++) put_sample(dst, i, sample_at(in, i) * t->gain);
        return n * 2;
    }
    if (t->mode == 6) {
        double sum = 0.0;
        n = inLen / 2;
        for (i = 0; i < n; i++) { double s = sample_at(in, i); sum += s * s; }
        if (n > 0 && sum / n >= (double) VAD_THRESHOLD * VAD_THRESHOLD) t->hangover = VAD_HANGOVER;
        else if (t->hangover > 0) t->hangover--;
        else return 0;
        return inLen;
    }
    return -1;
}

/* For VAD the third argument is the input length and out may be null; for conversion and
 * gain it is the input length as well. Returns the bytes produced (VAD: input length for voice,
 * 0 for silence) or -1. */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_tools_TFT_transform(JNIEnv *env, jobject thiz, jint handle,
        jbyteArray inputs, jint inLen, jbyteArray outputs, jint outLen) {
    Tool *t = get_tool(handle);
    jbyte *in, *out = NULL;
    int ret;
    if (t == NULL || inputs == NULL) return -1;
    if (inLen > (*env)->GetArrayLength(env, inputs)) inLen = (*env)->GetArrayLength(env, inputs);
    if (outputs != NULL && outLen > (*env)->GetArrayLength(env, outputs)) outLen = (*env)->GetArrayLength(env, outputs);
    in = (*env)->GetByteArrayElements(env, inputs, NULL);
    if (outputs != NULL) out = (*env)->GetByteArrayElements(env, outputs, NULL);
    ret = run_transform(t, (unsigned char *) in, inLen, (unsigned char *) out, outputs != NULL ? outLen : 0);
    (*env)->ReleaseByteArrayElements(env, inputs, in, (t->mode == 4 && out == NULL) ? 0 : JNI_ABORT);
    if (out != NULL) (*env)->ReleaseByteArrayElements(env, outputs, out, 0);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_tools_TFT_transform_1with_1bytebuffer(JNIEnv *env, jobject thiz, jint handle,
        jobject inputs, jint inLen, jobject outputs, jint outLen) {
    Tool *t = get_tool(handle);
    unsigned char *in, *out = NULL;
    if (t == NULL || inputs == NULL) return -1;
    in = (unsigned char *) (*env)->GetDirectBufferAddress(env, inputs);
    if (outputs != NULL) out = (unsigned char *) (*env)->GetDirectBufferAddress(env, outputs);
    if (in == NULL || (outputs != NULL && out == NULL)) return -1;
    if (inLen > (*env)->GetDirectBufferCapacity(env, inputs)) inLen = (int) (*env)->GetDirectBufferCapacity(env, inputs);
    if (out != NULL && outLen > (*env)->GetDirectBufferCapacity(env, outputs)) outLen = (int) (*env)->GetDirectBufferCapacity(env, outputs);
    return run_transform(t, in, inLen, out, out != NULL ? outLen : 0);
}

/* Mode 3: mixes count input frames (sizes[i] bytes each) into planes[0]; size[0] holds the
 * capacity on entry and the mixed length on return. Returns the mixed length or -1. */
JNIEXPORT jint JNICALL Java_com_zalmemex_tblock_tools_TFT_transform2(JNIEnv *env, jobject thiz, jint handle,
        jobjectArray inputs, jintArray inSizes, jint count, jobjectArray planes, jintArray sizes, jint planeCount) {
    Tool *t = get_tool(handle);
    jint inSz[16], outSz;
    jbyteArray outArr;
    unsigned char *out;
    int i, k, mixLen = 0;
    if (t == NULL || t->mode != 3 || inputs == NULL || planes == NULL || count <= 0 || planeCount <= 0) return -1;
    if (count > 16) count = 16;
    (*env)->GetIntArrayRegion(env, inSizes, 0, count, inSz);
    (*env)->GetIntArrayRegion(env, sizes, 0, 1, &outSz);
    outArr = (jbyteArray) (*env)->GetObjectArrayElement(env, planes, 0);
    if (outArr == NULL) return -1;
    if (outSz > (*env)->GetArrayLength(env, outArr)) outSz = (*env)->GetArrayLength(env, outArr);
    for (k = 0; k < count; k++) if (inSz[k] > mixLen) mixLen = inSz[k];
    if (mixLen > outSz) mixLen = outSz;
    mixLen &= ~1;
    out = (unsigned char *) (*env)->GetByteArrayElements(env, outArr, NULL);
    memset(out, 0, mixLen);
    for (k = 0; k < count; k++) {
        jbyteArray inArr = (jbyteArray) (*env)->GetObjectArrayElement(env, inputs, k);
        unsigned char *in;
        int n;
        if (inArr == NULL) continue;
        n = inSz[k];
        if (n > (*env)->GetArrayLength(env, inArr)) n = (*env)->GetArrayLength(env, inArr);
        if (n > mixLen) n = mixLen;
        in = (unsigned char *) (*env)->GetByteArrayElements(env, inArr, NULL);
        for (i = 0; i < n / 2; i++) put_sample(out, i, sample_at(out, i) + sample_at(in, i));
        (*env)->ReleaseByteArrayElements(env, inArr, (jbyte *) in, JNI_ABORT);
        (*env)->DeleteLocalRef(env, inArr);
    }
    (*env)->ReleaseByteArrayElements(env, outArr, (jbyte *) out, 0);
    (*env)->SetIntArrayRegion(env, sizes, 0, 1, (jint *) &mixLen);
    return mixLen;
}
