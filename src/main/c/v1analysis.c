/*
 * libV1Analysis: the native movie calls of AnalyzeActivity, on FFmpeg.
 *
 * A movie handle (the Java long "block") holds an open video stream, its decoder and an index of
 * every frame (presentation time and key-frame flag) read once when the movie is opened. The
 * current frame is kept decoded; getBitmapBuffer writes it in the memory order of an ARGB_8888
 * bitmap (RGBA bytes on Android; BGRA where Skia runs on a desktop host, as under Robolectric),
 * turned by the orientation given to openMovie:
 * 1 = 90 degrees clockwise, 2 = 90 degrees counter-clockwise, 4 = upside down, others as coded.
 * Seek offsets are thousandths of the duration (the analyzer's seek bar units).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#ifdef __ANDROID__
#define BITMAP_FORMAT AV_PIX_FMT_RGBA
#else
#define BITMAP_FORMAT AV_PIX_FMT_BGRA
#endif

typedef struct {
    pthread_mutex_t lock;
    AVFormatContext *fmt;
    AVCodecContext *dec;
    AVPacket *pkt;
    AVFrame *frame;        /* frame being decoded */
    AVFrame *cur;          /* frame shown */
    struct SwsContext *sws;
    int stream;
    AVRational tb;
    int64_t *pts;          /* index, sorted by presentation time */
    uint8_t *key;
    int nframes;
    int64_t span;          /* duration in stream time base */
    int curIndex;          /* index of cur, -1 before the first frame */
    int eofSent;
    int width, height, orientation, outW, outH;
    uint8_t *rgba;         /* cur in BITMAP_FORMAT, width x height */
} Movie;

static Movie *M(jlong h) { return (Movie *) (intptr_t) h; }

/* Last index whose time is at or before t (0 when t is before the first frame). */
static int index_at(const Movie *m, int64_t t) {
    int lo = 0, hi = m->nframes - 1;
    if (t <= m->pts[0]) return 0;
    while (lo < hi) {
        int mid = (lo + hi + 1) / 2;
        if (m->pts[mid] <= t) lo = mid; else hi = mid - 1;
    }
    return lo;
}

static int key_at_or_before(const Movie *m, int i) {
    while (i > 0 && !m->key[i]) i--;
    return i;
}

static int64_t offset_to_time(const Movie *m, int offset) {
    return m->pts[0] + (int64_t) ((double) m->span * offset / 1000.0);
}

static int cmp_entry(const void *a, const void *b) {
    int64_t x = ((const int64_t *) a)[0], y = ((const int64_t *) b)[0];
    return x < y ? -1 : x > y;
}

/* Reads every packet of the stream once: frame times and key flags. */
static int build_index(Movie *m) {
    int cap = 256, n = 0;
    int64_t *e = malloc(sizeof(int64_t) * 2 * cap), lastDur = 0;
    if (!e) return -1;
    while (av_read_frame(m->fmt, m->pkt) >= 0) {
        if (m->pkt->stream_index == m->stream) {
            int64_t t = m->pkt->pts != AV_NOPTS_VALUE ? m->pkt->pts : m->pkt->dts;
            if (t == AV_NOPTS_VALUE) t = n > 0 ? e[2 * (n - 1)] + (lastDur > 0 ? lastDur : 1) : 0;
            if (n == cap) {
                int64_t *g = realloc(e, sizeof(int64_t) * 4 * cap);
                if (!g) { free(e); av_packet_unref(m->pkt); return -1; }
                e = g; cap *= 2;
            }
            e[2 * n] = t;
            e[2 * n + 1] = (m->pkt->flags & AV_PKT_FLAG_KEY) != 0;
            if (m->pkt->duration > 0) lastDur = m->pkt->duration;
            n++;
        }
        av_packet_unref(m->pkt);
    }
    if (n == 0) { free(e); return -1; }
    qsort(e, n, sizeof(int64_t) * 2, cmp_entry);
    m->pts = malloc(sizeof(int64_t) * n);
    m->key = malloc(n);
    if (!m->pts || !m->key) { free(e); return -1; }
    for (int i = 0; i < n; i++) { m->pts[i] = e[2 * i]; m->key[i] = (uint8_t) e[2 * i + 1]; }
    m->key[0] = 1; /* decoding always starts from the first frame's packet */
    free(e);
    m->nframes = n;
    if (lastDur <= 0) lastDur = n > 1 ? (m->pts[n - 1] - m->pts[0]) / (n - 1) : 1;
    m->span = m->pts[n - 1] - m->pts[0] + (lastDur > 0 ? lastDur : 1);
    return 0;
}

/* Decodes the next frame into m->frame: 0 done, 1 end of stream, <0 error. */
static int decode_next(Movie *m) {
    for (;;) {
        int r = avcodec_receive_frame(m->dec, m->frame);
        if (r == 0) return 0;
        if (r == AVERROR_EOF) return 1;
        if (r != AVERROR(EAGAIN)) return r;
        if (m->eofSent) return 1;
        for (;;) {
            if (av_read_frame(m->fmt, m->pkt) < 0) {
                avcodec_send_packet(m->dec, NULL);
                m->eofSent = 1;
                break;
            }
            if (m->pkt->stream_index == m->stream) {
                r = avcodec_send_packet(m->dec, m->pkt);
                av_packet_unref(m->pkt);
                if (r >= 0) break;
            } else {
                av_packet_unref(m->pkt);
            }
        }
    }
}

static void take_frame(Movie *m) {
    int64_t t = m->frame->best_effort_timestamp;
    if (t == AV_NOPTS_VALUE) t = m->frame->pts;
    av_frame_unref(m->cur);
    av_frame_move_ref(m->cur, m->frame);
    m->curIndex = t == AV_NOPTS_VALUE ? (m->curIndex < m->nframes - 1 ? m->curIndex + 1 : m->curIndex)
                                      : index_at(m, t);
}

static void seek_to_key(Movie *m, int k) {
    av_seek_frame(m->fmt, m->stream, m->pts[k], AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(m->dec);
    m->eofSent = 0;
    m->curIndex = -1;
}

/* Makes frame j (or, when !exact, the key frame before it) the current frame. */
static int goto_frame(Movie *m, int j, int exact) {
    if (j < 0) j = 0;
    if (j >= m->nframes) j = m->nframes - 1;
    int k = key_at_or_before(m, j);
    if (!exact) j = k;
    if (j == m->curIndex) return 0;
    /* Decoding on from the current frame is right unless a key frame past the next one is nearer. */
    int first = m->curIndex < 0 || j < m->curIndex || k > m->curIndex + 1;
    if (first) seek_to_key(m, k);
    for (;;) {
        int r = decode_next(m);
        if (r != 0) return m->curIndex >= 0 ? 1 : -1;
        take_frame(m);
        if (first && m->curIndex > j && k > 0) {
            /* the demuxer landed past the key frame: start from the one before */
            k = key_at_or_before(m, k - 1);
            seek_to_key(m, k);
            continue;
        }
        first = 0;
        if (m->curIndex >= j) return 0;
    }
}

static void close_movie(Movie *m) {
    if (!m) return;
    sws_freeContext(m->sws);
    av_frame_free(&m->frame);
    av_frame_free(&m->cur);
    av_packet_free(&m->pkt);
    avcodec_free_context(&m->dec);
    avformat_close_input(&m->fmt);
    free(m->pts);
    free(m->key);
    free(m->rgba);
    pthread_mutex_destroy(&m->lock);
    free(m);
}

static Movie *open_movie(const char *path, int orientation, float startOffset) {
    Movie *m = calloc(1, sizeof(Movie));
    if (!m) return NULL;
    pthread_mutex_init(&m->lock, NULL);
    m->curIndex = -1;
    m->orientation = orientation;
    const AVCodec *codec = NULL;
    if (avformat_open_input(&m->fmt, path, NULL, NULL) < 0) goto fail;
    if (avformat_find_stream_info(m->fmt, NULL) < 0) goto fail;
    m->stream = av_find_best_stream(m->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
    if (m->stream < 0 || !codec) goto fail;
    AVStream *st = m->fmt->streams[m->stream];
    m->tb = st->time_base;
    if (!(m->dec = avcodec_alloc_context3(codec))) goto fail;
    if (avcodec_parameters_to_context(m->dec, st->codecpar) < 0) goto fail;
    m->dec->thread_count = 0;
    m->dec->thread_type = FF_THREAD_SLICE;
    if (avcodec_open2(m->dec, codec, NULL) < 0) goto fail;
    m->width = m->dec->width;
    m->height = m->dec->height;
    if (m->width <= 0 || m->height <= 0) goto fail;
    if (!(m->pkt = av_packet_alloc()) || !(m->frame = av_frame_alloc()) || !(m->cur = av_frame_alloc())) goto fail;
    if (build_index(m) < 0) goto fail;
    if (orientation == 1 || orientation == 2) { m->outW = m->height; m->outH = m->width; }
    else { m->outW = m->width; m->outH = m->height; }
    if (!(m->rgba = malloc((size_t) m->width * m->height * 4))) goto fail;
    seek_to_key(m, 0);
    if (goto_frame(m, index_at(m, offset_to_time(m, (int) startOffset)), 1) < 0) goto fail;
    return m;
fail:
    close_movie(m);
    return NULL;
}

/* Converts the current frame to BITMAP_FORMAT and writes it turned into dst, rows of linesize bytes. */
static int write_frame(Movie *m, uint8_t *dst, int64_t capacity) {
    int W = m->width, H = m->height, ls = m->outW * 4;
    if (m->curIndex < 0 || (int64_t) ls * m->outH > capacity) return -1;
    AVFrame *f = m->cur;
    m->sws = sws_getCachedContext(m->sws, f->width, f->height, f->format, W, H, BITMAP_FORMAT,
                                  SWS_BILINEAR, NULL, NULL, NULL);
    if (!m->sws) return -1;
    uint8_t *planes[4] = {m->rgba, NULL, NULL, NULL};
    int strides[4] = {W * 4, 0, 0, 0};
    sws_scale(m->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, planes, strides);
    const uint32_t *src = (const uint32_t *) m->rgba;
    for (int y = 0; y < m->outH; y++) {
        uint32_t *row = (uint32_t *) (dst + (int64_t) y * ls);
        switch (m->orientation) {
        case 1: for (int x = 0; x < m->outW; x++) row[x] = src[(H - 1 - x) * W + y]; break;
        case 2: for (int x = 0; x < m->outW; x++) row[x] = src[x * W + (W - 1 - y)]; break;
        case 4: for (int x = 0; x < m->outW; x++) row[x] = src[(H - 1 - y) * W + (W - 1 - x)]; break;
        default: memcpy(row, src + (int64_t) y * W, (size_t) ls);
        }
    }
    return 0;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_v1_v1golf2_library_AnalyzeActivity_##name

JNI(jlong, openMovie)(JNIEnv *env, jclass cls, jstring path, jint orientation, jfloat startOffset) {
    if (!path) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return 0;
    av_log_set_level(AV_LOG_ERROR);
    Movie *m = open_movie(p, orientation, startOffset);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong) (intptr_t) m;
}

JNI(void, closeMovie)(JNIEnv *env, jclass cls, jlong h) {
    close_movie(M(h));
}

JNI(jfloat, getDuration)(JNIEnv *env, jclass cls, jlong h) {
    Movie *m = M(h);
    return m ? (jfloat) (m->span * av_q2d(m->tb)) : 0.0f;
}

JNI(jint, getMovieWidth)(JNIEnv *env, jclass cls, jlong h) { return M(h) ? M(h)->width : 0; }

JNI(jint, getMovieHeight)(JNIEnv *env, jclass cls, jlong h) { return M(h) ? M(h)->height : 0; }

JNI(jint, getOutputLinesize)(JNIEnv *env, jclass cls, jlong h) { return M(h) ? M(h)->outW * 4 : 0; }

/* The flag argument is unused. Returns 0, or -1 when the buffer is not direct or too small. */
JNI(jint, getBitmapBuffer)(JNIEnv *env, jclass cls, jlong h, jobject buffer, jbyte flag) {
    Movie *m = M(h);
    if (!m || !buffer) return -1;
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (!dst || capacity < 0) return -1;
    jclass intBuffer = (*env)->FindClass(env, "java/nio/IntBuffer");
    if (intBuffer && (*env)->IsInstanceOf(env, buffer, intBuffer)) capacity *= 4; /* counted in ints */
    pthread_mutex_lock(&m->lock);
    int r = write_frame(m, dst, (int64_t) capacity);
    pthread_mutex_unlock(&m->lock);
    return r;
}

/* Seconds from the first frame to the current one. */
JNI(jfloat, getPosition)(JNIEnv *env, jclass cls, jlong h) {
    Movie *m = M(h);
    if (!m) return -1.0f;
    pthread_mutex_lock(&m->lock);
    float pos = m->curIndex < 0 ? 0.0f : (float) ((m->pts[m->curIndex] - m->pts[0]) * av_q2d(m->tb));
    pthread_mutex_unlock(&m->lock);
    return pos;
}

/* keyFrameOnly 1 stops at the key frame before the offset (fast), 0 finds the exact frame. */
JNI(jint, seekMovie)(JNIEnv *env, jclass cls, jlong h, jint offset, jint keyFrameOnly) {
    Movie *m = M(h);
    if (!m) return -1;
    pthread_mutex_lock(&m->lock);
    int r = goto_frame(m, index_at(m, offset_to_time(m, offset)), keyFrameOnly == 0);
    pthread_mutex_unlock(&m->lock);
    return r;
}

/* One frame on. Returns 1 at the end of the movie (the frame stays), else 0. */
JNI(jint, stepMovie)(JNIEnv *env, jclass cls, jlong h) {
    Movie *m = M(h);
    if (!m) return 1;
    pthread_mutex_lock(&m->lock);
    int r = 1;
    if (m->curIndex >= 0 && m->curIndex < m->nframes - 1) {
        int want = m->curIndex + 1;
        r = goto_frame(m, want, 1) == 0 ? 0 : 1;
    }
    pthread_mutex_unlock(&m->lock);
    return r;
}

static jint step_back(jlong h, int frames) {
    Movie *m = M(h);
    if (!m) return 1;
    pthread_mutex_lock(&m->lock);
    int r = 1;
    if (m->curIndex > 0) r = goto_frame(m, m->curIndex - (frames > 0 ? frames : 1), 1) == 0 ? 0 : 1;
    pthread_mutex_unlock(&m->lock);
    return r;
}

/* One frame back. Returns 1 at the first frame, else 0. */
JNI(jint, stepRMovie)(JNIEnv *env, jclass cls, jlong h) { return step_back(h, 1); }

/* interval frames back (at least one). */
JNI(jint, stepRMovieTeach)(JNIEnv *env, jclass cls, jlong h, jint interval) { return step_back(h, interval); }

/* The offset (thousandths of the duration) of the key frame at or before the given offset. */
JNI(jint, detectKeyFrame)(JNIEnv *env, jclass cls, jlong h, jint offset) {
    Movie *m = M(h);
    if (!m) return 0;
    int k = key_at_or_before(m, index_at(m, offset_to_time(m, offset)));
    return (jint) ((m->pts[k] - m->pts[0]) * 1000 / m->span);
}
