/*
 * Stand-in for the native mcss-chrome library (the embedded Chromium that plays the video panels), which can't be
 * had here. It implements the JNI functions of MCSSChrome and does the browser's part plainly: browsers by handle,
 * each with its URL and size; a plain BGRA frame painted on each change (a background from the URL, a progress bar
 * that runs while playing, two bars while paused); the JavaScript and the URLs it gets printed to standard output.
 * No video is decoded and no network is used.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ABI_VERSION 2
#define LOOP_SECONDS 600.0 /* the progress bar spans ten minutes, then starts again */

typedef struct Browser {
    jlong handle;
    char *url;
    int w, h;
    int playing;
    double position;      /* seconds played */
    double clock;         /* when position was last brought up to date */
    long long content;    /* what the last paint showed */
    int paint;            /* the number of the last paint */
    unsigned char *frame; /* the last paint, BGRA */
    int frame_w, frame_h;
    int mouse_x, mouse_y;
    jlong stats[5];       /* paints, bytes copied, frame calls, dirty pixels, dirty rectangles */
    struct Browser *next;
} Browser;

typedef struct Resource {
    char *path;
    unsigned char *data;
    jsize length;
    struct Resource *next;
} Resource;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Browser *browsers;
static Resource *resources;
static jlong next_handle = 1;

/* Prints a line through the JVM's System.out, so it keeps its place among the game's own output. */
static void say(JNIEnv *env, const char *format, ...) {
    char line[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static Browser *find(jlong handle) {
    for (Browser *b = browsers; b != NULL; b = b->next)
        if (b->handle == handle) return b;
    return NULL;
}

static void advance(Browser *b) {
    double t = now();
    if (b->playing) b->position += t - b->clock;
    b->clock = t;
}

static unsigned int url_hash(const char *url) {
    unsigned int h = 2166136261u;
    for (const char *p = url; *p; p++) h = (h ^ (unsigned char) *p) * 16777619u;
    return h;
}

static void fill(unsigned char *frame, int w, int h, int x0, int y0, int x1, int y1, unsigned int rgb) {
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x1 > w) x1 = w;
    if (y1 > h) y1 = h;
    for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++) {
            unsigned char *p = frame + ((size_t) y * w + x) * 4;
            p[0] = rgb & 0xFF;
            p[1] = (rgb >> 8) & 0xFF;
            p[2] = (rgb >> 16) & 0xFF;
            p[3] = 0xFF;
        }
}

/* Paints the browser's frame when what it shows changed since its last paint, counting the pixels that changed. */
static void paint(Browser *b) {
    advance(b);
    int w = b->w, h = b->h;
    double loop = b->position - LOOP_SECONDS * (long long) (b->position / LOOP_SECONDS);
    int played = (int) (w * loop / LOOP_SECONDS);
    unsigned int hash = url_hash(b->url);
    /* a new paint each second played, as the page's clock ticks */
    long long content = ((long long) hash << 32) ^ ((long long) w << 20) ^ ((long long) h << 8)
            ^ ((long long) b->position << 1) ^ b->playing;
    if (b->paint != 0 && content == b->content) return;

    unsigned char *frame = malloc((size_t) w * h * 4);
    unsigned int background = ((0x20 + (hash & 0x3F)) << 16) | ((0x20 + ((hash >> 6) & 0x3F)) << 8)
            | (0x40 + ((hash >> 12) & 0x3F));
    fill(frame, w, h, 0, 0, w, h, background);
    int bar = h / 25 > 2 ? h / 25 : 2;
    fill(frame, w, h, 0, h - bar, w, h, 0x404040);
    fill(frame, w, h, 0, h - bar, played, h, 0xFF0000);
    if (!b->playing) {
        int bw = w / 20 > 1 ? w / 20 : 1, bh = h / 4;
        fill(frame, w, h, w / 2 - bw * 3 / 2, h / 2 - bh / 2, w / 2 - bw / 2, h / 2 + bh / 2, 0xFFFFFF);
        fill(frame, w, h, w / 2 + bw / 2, h / 2 - bh / 2, w / 2 + bw * 3 / 2, h / 2 + bh / 2, 0xFFFFFF);
    }

    long long dirty = 0;
    if (b->frame == NULL || b->frame_w != w || b->frame_h != h) {
        dirty = (long long) w * h;
    } else {
        for (size_t i = 0; i < (size_t) w * h; i++)
            if (memcmp(frame + i * 4, b->frame + i * 4, 4) != 0) dirty++;
    }
    free(b->frame);
    b->frame = frame;
    b->frame_w = w;
    b->frame_h = h;
    b->content = content;
    b->paint++;
    b->stats[0]++;
    b->stats[3] += dirty;
    if (dirty > 0) b->stats[4]++;
}

static void free_browser(Browser *b) {
    free(b->url);
    free(b->frame);
    free(b);
}

JNIEXPORT jint JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeAbiVersion(
        JNIEnv *env, jclass cls) {
    return ABI_VERSION;
}

JNIEXPORT jboolean JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeInit(
        JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeCreateBrowser(
        JNIEnv *env, jclass cls, jstring url, jint w, jint h) {
    Browser *b = calloc(1, sizeof(Browser));
    b->url = copy_string(env, url);
    b->w = w > 0 ? w : 1;
    b->h = h > 0 ? h : 1;
    b->playing = 1;
    b->clock = now();
    pthread_mutex_lock(&lock);
    b->handle = next_handle++;
    b->next = browsers;
    browsers = b;
    pthread_mutex_unlock(&lock);
    say(env, "[mcss-chrome] browser %lld: created %dx%d, load %s", (long long) b->handle, b->w, b->h, b->url);
    return b->handle;
}

JNIEXPORT void JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeLoadUrl(
        JNIEnv *env, jclass cls, jlong handle, jstring url) {
    char *copy = copy_string(env, url);
    pthread_mutex_lock(&lock);
    Browser *b = find(handle);
    if (b != NULL) {
        free(b->url);
        b->url = strdup(copy);
        b->position = 0;
        b->playing = 1;
        b->clock = now();
    }
    pthread_mutex_unlock(&lock);
    if (b != NULL) say(env, "[mcss-chrome] browser %lld: load %s", (long long) handle, copy);
    free(copy);
}

JNIEXPORT void JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeSetBounds(
        JNIEnv *env, jclass cls, jlong handle, jint x, jint y, jint w, jint h) {
    pthread_mutex_lock(&lock);
    Browser *b = find(handle);
    if (b != NULL) {
        b->w = w > 0 ? w : 1;
        b->h = h > 0 ? h : 1;
    }
    pthread_mutex_unlock(&lock);
}

/* Runs what the page's mcssCmd would do with the command the script names: togglePlay, seekForward, seekBack. */
JNIEXPORT void JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeExecuteJavaScript(
        JNIEnv *env, jclass cls, jlong handle, jstring js) {
    char *script = copy_string(env, js);
    pthread_mutex_lock(&lock);
    Browser *b = find(handle);
    const char *call = strstr(script, "mcssCmd('");
    if (b != NULL && call != NULL) {
        char command[64] = {0};
        double arg = 0;
        sscanf(call + 9, "%63[^']',%lf", command, &arg);
        advance(b);
        if (strcmp(command, "togglePlay") == 0) b->playing = !b->playing;
        else if (strcmp(command, "seekForward") == 0) b->position += arg;
        else if (strcmp(command, "seekBack") == 0) b->position = b->position > arg ? b->position - arg : 0;
    }
    pthread_mutex_unlock(&lock);
    if (b != NULL) say(env, "[mcss-chrome] browser %lld: js %s", (long long) handle, script);
    free(script);
}

JNIEXPORT void JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeSendMouse(
        JNIEnv *env, jclass cls, jlong handle, jint x, jint y, jint button, jboolean pressed) {
    pthread_mutex_lock(&lock);
    Browser *b = find(handle);
    if (b != NULL) {
        b->mouse_x = x;
        b->mouse_y = y;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeSendMouseMove(
        JNIEnv *env, jclass cls, jlong handle, jint x, jint y) {
    pthread_mutex_lock(&lock);
    Browser *b = find(handle);
    if (b != NULL) {
        b->mouse_x = x;
        b->mouse_y = y;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeDispose(
        JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&lock);
    Browser *found = NULL;
    for (Browser **p = &browsers; *p != NULL; p = &(*p)->next)
        if ((*p)->handle == handle) {
            found = *p;
            *p = found->next;
            break;
        }
    pthread_mutex_unlock(&lock);
    if (found == NULL) return;
    free_browser(found);
    say(env, "[mcss-chrome] browser %lld: disposed", (long long) handle);
}

JNIEXPORT void JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeShutdown(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    while (browsers != NULL) {
        Browser *b = browsers;
        browsers = b->next;
        free_browser(b);
    }
    while (resources != NULL) {
        Resource *r = resources;
        resources = r->next;
        free(r->path);
        free(r->data);
        free(r);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeRegisterResource(
        JNIEnv *env, jclass cls, jstring path, jbyteArray data) {
    Resource *r = calloc(1, sizeof(Resource));
    r->path = copy_string(env, path);
    r->length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    r->data = malloc(r->length > 0 ? r->length : 1);
    if (r->length > 0) (*env)->GetByteArrayRegion(env, data, 0, r->length, (jbyte *) r->data);
    pthread_mutex_lock(&lock);
    r->next = resources;
    resources = r;
    pthread_mutex_unlock(&lock);
}

/* The frame's size as (width << 32) | height; 0 for an unknown handle. */
JNIEXPORT jlong JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeFrameSize(
        JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&lock);
    Browser *b = find(handle);
    jlong size = b == NULL ? 0 : ((jlong) b->w << 32) | (jlong) b->h;
    pthread_mutex_unlock(&lock);
    return size;
}

/* Copies the current frame into the buffer when its paint is newer than the caller's last one; returns the paint
 * number (the caller's own when nothing changed), or 0 when there is no frame or the buffer is too small. */
JNIEXPORT jint JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativeAcquireFrame(
        JNIEnv *env, jclass cls, jlong handle, jint last_paint, jobject buffer) {
    unsigned char *target = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    pthread_mutex_lock(&lock);
    Browser *b = find(handle);
    int result = 0;
    if (b != NULL) {
        paint(b);
        b->stats[2]++;
        size_t bytes = (size_t) b->frame_w * b->frame_h * 4;
        if (b->paint == last_paint) {
            result = last_paint;
        } else if (target != NULL && capacity >= (jlong) bytes) {
            memcpy(target, b->frame, bytes);
            b->stats[1] += bytes;
            result = b->paint;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* The counters of what was done for this browser: paints, bytes copied, frame calls, dirty pixels, dirty
 * rectangles. The browser paints as it plays, whether or not its frames are taken. False for an unknown handle. */
JNIEXPORT jboolean JNICALL Java_ralraren_mcss3_video_youtube_runtime_mcsschrome_MCSSChrome_nativePaintStats(
        JNIEnv *env, jclass cls, jlong handle, jlongArray out) {
    pthread_mutex_lock(&lock);
    Browser *b = find(handle);
    jlong stats[5];
    if (b != NULL) {
        paint(b);
        memcpy(stats, b->stats, sizeof stats);
    }
    pthread_mutex_unlock(&lock);
    if (b == NULL || out == NULL) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetLongArrayRegion(env, out, 0, n < 5 ? n : 5, stats);
    return JNI_TRUE;
}
