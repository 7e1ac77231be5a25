/*
 * Stand-in for the light show's native engine libsellelor.so, which is absent: plain C behind the
 * JNI methods of com.sellelor.lib.FFTEngine and com.sellelor.lib.DataStreamer, written from their
 * Java callers. It keeps the bridges it is given, the score folder (<persistent path>/scores), the
 * last microphone samples and their FFT (computed by FFTEngine.doJTransformFFT), a frame counter
 * with times, and the registered songs. A score (a JS file naming its audio and duration) plays
 * against the clock: the page is loaded, handed the score and updated on each SCupdateEverything,
 * which also asks the bridge to continue the song. checkForUpdates copies the bundled page, scores
 * and audio into the score folder, one file per update, through UpdateCheckBridge. It understands a
 * few commands from the page (vibrate, quit, brightness:<0..1>, accelerometer:on|off), synthesizes
 * no sound of its own and starts no threads. Built by the Maven build with gcc.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define FFT_SIZE 2048
#define BINS 1024
#define HISTORY 128
#define MAX_SONGS 32
#define MAX_FILES 64
#define PATH_LEN 1024
#define CURVE_POINTS 256
#define ASSET_PREFIX "file:///android_asset/"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jobject updateBridge, showBridge;
static char scoreFolder[PATH_LEN];

/* microphone */
static float ring[FFT_SIZE];
static int ringPos, newSamples, audioRunning;
static float lastFft[BINS];
static float history[HISTORY][BINS];
static long long frameTimes[HISTORY];
static int lastFrame = -1;
static FILE *recording;

/* songs and the score playing */
static struct { int number; char path[PATH_LEN]; } songs[MAX_SONGS];
static int songCount;
static int playing, paused;
static long long startMillis, pausedAt;
static double duration;
static char audioUrl[PATH_LEN], songFolder[PATH_LEN];

/* update check */
static char files[MAX_FILES][256];
static int fileCount, checking;

/* sensors and page */
static int accelerometerOn;
static float accel[3];
static int hintPixel;

static long long nowMillis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void mkdirs(const char *path) {
    char buf[PATH_LEN];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(buf, 0777);
            *p = '/';
        }
    }
    mkdir(buf, 0777);
}

/* Logs and clears an exception thrown by a call into Java, so it never reaches the caller's thread. */
static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

static jobject bridge(JNIEnv *env) {
    pthread_mutex_lock(&lock);
    jobject b = showBridge ? (*env)->NewLocalRef(env, showBridge) : NULL;
    pthread_mutex_unlock(&lock);
    return b;
}

/* Calls a void ShowControllerBridge method with the given arguments (strings as jstring). */
static void callBridge(JNIEnv *env, const char *name, const char *sig, ...) {
    jobject b = bridge(env);
    if (b == NULL) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, b, method(env, b, name, sig), args);
    va_end(args);
    failed(env);
    (*env)->DeleteLocalRef(env, b);
}

static void evalJs(JNIEnv *env, const char *js) {
    jobject b = bridge(env);
    if (b == NULL) return;
    jstring s = (*env)->NewStringUTF(env, js);
    jobject rc = (*env)->CallObjectMethod(env, b,
            method(env, b, "evalJs", "(Ljava/lang/String;Z)Ljava/lang/String;"), s, JNI_FALSE);
    failed(env);
    if (rc) (*env)->DeleteLocalRef(env, rc);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, b);
}

static void loadPage(JNIEnv *env) {
    char page[PATH_LEN];
    snprintf(page, sizeof page, "%s/lightshow.html", scoreFolder);
    callBridge(env, "loadLightshowHtml", "(Ljava/lang/String;Z)V", str(env, page), JNI_FALSE);
}

static void dirName(char *out, const char *path) {
    snprintf(out, PATH_LEN, "%s", path);
    char *slash = strrchr(out, '/');
    if (slash) *slash = 0; else out[0] = 0;
}

/* The score names its audio as audio: "name" and its length as duration: seconds. */
static void parseScore(const char *text, char *audio, double *seconds) {
    const char *a = strstr(text, "audio");
    audio[0] = 0;
    if (a && (a = strchr(a, '"')) != NULL) {
        const char *end = strchr(a + 1, '"');
        if (end && end - a - 1 < 256) {
            memcpy(audio, a + 1, end - a - 1);
            audio[end - a - 1] = 0;
        }
    }
    const char *d = strstr(text, "duration");
    *seconds = d && (d = strchr(d, ':')) != NULL ? strtod(d + 1, NULL) : 0;
}

static void queueFile(const char *name) {
    for (int i = 0; i < fileCount; i++) if (strcmp(files[i], name) == 0) return;
    if (fileCount < MAX_FILES) snprintf(files[fileCount++], sizeof files[0], "%s", name);
}

static jfloatArray floats(JNIEnv *env, const float *values, int n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, values);
    return a;
}

/* the last FFT_SIZE samples, oldest first; the caller holds the lock */
static void orderedSamples(float *out) {
    for (int i = 0; i < FFT_SIZE; i++) out[i] = ring[(ringPos + i) % FFT_SIZE];
}

/* ---- FFTEngine: lifecycle ---- */

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_initNative(JNIEnv *env, jobject thiz,
        jobject updateCheckBridge, jstring persistentPath) {
    const char *p = (*env)->GetStringUTFChars(env, persistentPath, NULL);
    pthread_mutex_lock(&lock);
    updateBridge = (*env)->NewGlobalRef(env, updateCheckBridge);
    snprintf(scoreFolder, sizeof scoreFolder, "%s/scores", p);
    mkdirs(scoreFolder);
    for (int i = 0; i < BINS; i++) lastFft[i] = -128;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, persistentPath, p);
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_finalizeNative(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (updateBridge) (*env)->DeleteGlobalRef(env, updateBridge);
    if (showBridge) (*env)->DeleteGlobalRef(env, showBridge);
    updateBridge = showBridge = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_sellelor_lib_FFTEngine_getScoreFolder(JNIEnv *env, jobject thiz) {
    return str(env, scoreFolder);
}

/* ---- FFTEngine: microphone, FFT and frames ---- */

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_reset(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    memset(ring, 0, sizeof ring);
    ringPos = newSamples = 0;
    lastFrame = -1;
    for (int i = 0; i < BINS; i++) lastFft[i] = -128;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_startAudio(JNIEnv *env, jobject thiz) {
    audioRunning = 1;
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_stopAudio(JNIEnv *env, jobject thiz) {
    audioRunning = 0;
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_copyData(JNIEnv *env, jobject thiz,
        jfloatArray samples, jint length, jlong timestamp, jdouble latencySec) {
    float *s = (*env)->GetFloatArrayElements(env, samples, NULL);
    float frame[FFT_SIZE];
    int due = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < length; i++) {
        ring[ringPos] = s[i];
        ringPos = (ringPos + 1) % FFT_SIZE;
        if (recording) {
            short pcm = (short) (fmaxf(-1, fminf(1, s[i])) * 32767);
            fwrite(&pcm, sizeof pcm, 1, recording);
        }
    }
    newSamples += length;
    if (newSamples >= FFT_SIZE) {
        newSamples = 0;
        orderedSamples(frame);
        due = 1;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseFloatArrayElements(env, samples, s, JNI_ABORT);
    if (!due) return;

    /* a new frame: its spectrum in dB from the Java FFT */
    jfloatArray in = floats(env, frame, FFT_SIZE);
    jfloatArray out = (jfloatArray) (*env)->CallObjectMethod(env, thiz,
            method(env, thiz, "doJTransformFFT", "([FI)[F"), in, 44100);
    if (!failed(env) && out != NULL) {
        float db[BINS];
        (*env)->GetFloatArrayRegion(env, out, 0, BINS, db);
        pthread_mutex_lock(&lock);
        lastFrame++;
        memcpy(lastFft, db, sizeof db);
        memcpy(history[lastFrame % HISTORY], db, sizeof db);
        frameTimes[lastFrame % HISTORY] = nowMillis();
        pthread_mutex_unlock(&lock);
    }
    (*env)->DeleteLocalRef(env, in);
    if (out) (*env)->DeleteLocalRef(env, out);
}

JNIEXPORT jint JNICALL Java_com_sellelor_lib_FFTEngine_getLastFiredFrame(JNIEnv *env, jobject thiz) {
    return lastFrame;
}

JNIEXPORT jlong JNICALL Java_com_sellelor_lib_FFTEngine_getMillisSinceFrame(JNIEnv *env, jobject thiz, jint frame) {
    pthread_mutex_lock(&lock);
    long long since = frame >= 0 && frame <= lastFrame && frame > lastFrame - HISTORY
            ? nowMillis() - frameTimes[frame % HISTORY] : 0;
    pthread_mutex_unlock(&lock);
    return since;
}

JNIEXPORT jfloatArray JNICALL Java_com_sellelor_lib_FFTEngine_getLastSamples(JNIEnv *env, jobject thiz) {
    float s[FFT_SIZE];
    pthread_mutex_lock(&lock);
    orderedSamples(s);
    pthread_mutex_unlock(&lock);
    return floats(env, s, FFT_SIZE);
}

JNIEXPORT jfloatArray JNICALL Java_com_sellelor_lib_FFTEngine_getLastFft(JNIEnv *env, jobject thiz) {
    float f[BINS];
    pthread_mutex_lock(&lock);
    memcpy(f, lastFft, sizeof f);
    pthread_mutex_unlock(&lock);
    return floats(env, f, BINS);
}

/* the spectrum of frame lastFrame - back, silence (-128 dB) before the first frame */
static float historyDb(int back, int bin) {
    int f = lastFrame - back;
    return back < HISTORY && f >= 0 ? history[f % HISTORY][bin] : -128;
}

JNIEXPORT jfloatArray JNICALL Java_com_sellelor_lib_FFTEngine_getFftHistory(JNIEnv *env, jobject thiz, jint frameCount) {
    if (frameCount <= 0) return (*env)->NewFloatArray(env, 0);
    float *h = malloc(sizeof(float) * frameCount * BINS);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < frameCount; i++)
        for (int k = 0; k < BINS; k++) h[i * BINS + k] = historyDb(frameCount - 1 - i, k);
    pthread_mutex_unlock(&lock);
    jfloatArray a = floats(env, h, frameCount * BINS);
    free(h);
    return a;
}

/* Spectrogram: time from left (oldest) to right, frequency from bottom to top, louder is brighter. */
JNIEXPORT jintArray JNICALL Java_com_sellelor_lib_FFTEngine_renderSpectrumImage(JNIEnv *env, jobject thiz,
        jint width, jint height, jintArray output) {
    if (width <= 0 || height <= 0) return output;
    jintArray out = output != NULL && (*env)->GetArrayLength(env, output) == width * height
            ? output : (*env)->NewIntArray(env, width * height);
    jint *px = (*env)->GetIntArrayElements(env, out, NULL);
    pthread_mutex_lock(&lock);
    for (int x = 0; x < width; x++) {
        int back = (width - 1 - x) * HISTORY / width;
        for (int y = 0; y < height; y++) {
            float s = (historyDb(back, (height - 1 - y) * (BINS / 2) / height) + 128) / 128;
            int c = (int) (255 * fmaxf(0, fminf(1, s)));
            px[y * width + x] = (jint) (0xFF000000u | (c << 16) | (c / 2 << 8) | (255 - c) / 3);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseIntArrayElements(env, out, px, 0);
    return out;
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_spectrumViewWillAppear(JNIEnv *env, jobject thiz) {
    /* the stand-in keeps its spectrum history all the time */
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_spectrumViewWillDisappear(JNIEnv *env, jobject thiz) {
}

/*
 * A 3:2 Lissajous figure centred on (centerX, centerY) within width x height, its radius swelling
 * with the microphone samples; interleaved x, y pairs.
 */
JNIEXPORT jfloatArray JNICALL Java_com_sellelor_lib_FFTEngine_renderLissajousCurve(JNIEnv *env, jobject thiz,
        jfloat centerX, jfloat centerY, jfloat width, jfloat height) {
    float s[FFT_SIZE], pts[2 * (CURVE_POINTS + 1)];
    float r = 0.35f * fminf(width, height);
    pthread_mutex_lock(&lock);
    orderedSamples(s);
    pthread_mutex_unlock(&lock);
    for (int i = 0; i <= CURVE_POINTS; i++) {
        double t = 2 * M_PI * i / CURVE_POINTS;
        float k = 0.7f + 0.3f * fmaxf(-1, fminf(1, 2 * s[(i % CURVE_POINTS) * FFT_SIZE / CURVE_POINTS]));
        pts[2 * i] = centerX + r * k * (float) sin(3 * t + M_PI / 2);
        pts[2 * i + 1] = centerY + r * k * (float) sin(2 * t);
    }
    return floats(env, pts, 2 * (CURVE_POINTS + 1));
}

/* The stand-in synthesizes no sound of its own: silence, and false for nothing to play. */
JNIEXPORT jboolean JNICALL Java_com_sellelor_lib_FFTEngine_getNextOutputBuffer(JNIEnv *env, jobject thiz,
        jshortArray buffer, jlong timeMillis) {
    jsize n = (*env)->GetArrayLength(env, buffer);
    jshort *b = (*env)->GetShortArrayElements(env, buffer, NULL);
    memset(b, 0, n * sizeof(jshort));
    (*env)->ReleaseShortArrayElements(env, buffer, b, 0);
    return JNI_FALSE;
}

/* Records the microphone as raw 16-bit mono PCM into the given file. */
JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_startRecording(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    if (recording) fclose(recording);
    recording = fopen(p, "wb");
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_stopRecording(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (recording) fclose(recording);
    recording = NULL;
    pthread_mutex_unlock(&lock);
}

/* ---- FFTEngine: update check ---- */

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_checkForUpdates(JNIEnv *env, jobject thiz) {
    size_t n = strlen(scoreFolder);
    pthread_mutex_lock(&lock);
    mkdirs(scoreFolder);
    fileCount = 0;
    queueFile("lightshow.html");
    for (int i = 0; i < songCount; i++)
        if (strncmp(songs[i].path, scoreFolder, n) == 0 && songs[i].path[n] == '/') queueFile(songs[i].path + n + 1);
    checking = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_sellelor_lib_FFTEngine_isCheckingForUpdates(JNIEnv *env, jobject thiz) {
    return checking ? JNI_TRUE : JNI_FALSE;
}

/* Copies the next bundled file into the score folder; a copied score queues its audio. */
static void continueUpdateCheck(JNIEnv *env) {
    char name[256], path[PATH_LEN];
    pthread_mutex_lock(&lock);
    if (!checking || updateBridge == NULL) {
        pthread_mutex_unlock(&lock);
        return;
    }
    if (fileCount == 0) {
        checking = 0;
        pthread_mutex_unlock(&lock);
        loadPage(env);
        return;
    }
    snprintf(name, sizeof name, "%s", files[0]);
    memmove(files[0], files[1], sizeof files[0] * --fileCount);
    jobject b = (*env)->NewLocalRef(env, updateBridge);
    pthread_mutex_unlock(&lock);

    jobjectArray names = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), str(env, name));
    (*env)->CallVoidMethod(env, b, method(env, b, "copyFilesFromResourcesToScoreFolderIfNewer",
            "(Ljava/lang/String;[Ljava/lang/String;)V"), str(env, scoreFolder), names);
    failed(env);
    (*env)->DeleteLocalRef(env, b);

    snprintf(path, sizeof path, "%s/%s", scoreFolder, name);
    size_t len = strlen(name);
    FILE *f = len > 3 && strcmp(name + len - 3, ".js") == 0 ? fopen(path, "rb") : NULL;
    if (f) {
        char text[4096], audio[256];
        double seconds;
        size_t n = fread(text, 1, sizeof text - 1, f);
        fclose(f);
        text[n] = 0;
        parseScore(text, audio, &seconds);
        pthread_mutex_lock(&lock);
        if (audio[0]) queueFile(audio);
        pthread_mutex_unlock(&lock);
    }
}

/* ---- FFTEngine: show controller ---- */

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SCinitShowController(JNIEnv *env, jobject thiz, jobject b) {
    pthread_mutex_lock(&lock);
    if (showBridge) (*env)->DeleteGlobalRef(env, showBridge);
    showBridge = (*env)->NewGlobalRef(env, b);
    playing = paused = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SCaddJsSong(JNIEnv *env, jobject thiz,
        jint number, jstring jsPath, jstring checkpoint) {
    const char *p = (*env)->GetStringUTFChars(env, jsPath, NULL);
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < songCount && songs[i].number != number) i++;
    if (i < MAX_SONGS) {
        songs[i].number = number;
        snprintf(songs[i].path, PATH_LEN, "%s", p);
        if (i == songCount) songCount++;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jsPath, p);
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SCplayScore(JNIEnv *env, jobject thiz,
        jint number, jdouble seconds) {
    char path[PATH_LEN] = "", audio[256], text[4096];
    double length;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < songCount; i++) if (songs[i].number == number) snprintf(path, sizeof path, "%s", songs[i].path);
    pthread_mutex_unlock(&lock);
    jobject b = bridge(env);
    if (path[0] == 0 || b == NULL) return;

    jbyteArray data = (jbyteArray) (*env)->CallObjectMethod(env, b,
            method(env, b, "loadFile", "(Ljava/lang/String;)[B"), str(env, path));
    (*env)->DeleteLocalRef(env, b);
    if (failed(env) || data == NULL) return;
    jsize n = (*env)->GetArrayLength(env, data);
    if (n > (jsize) sizeof text - 1) n = sizeof text - 1;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) text);
    text[n] = 0;
    parseScore(text, audio, &length);

    pthread_mutex_lock(&lock);
    /* audio beside a bundled score is named by its asset path, beside a score file by its name */
    if (strncmp(path, ASSET_PREFIX, strlen(ASSET_PREFIX)) == 0) {
        dirName(songFolder, path + strlen(ASSET_PREFIX));
        snprintf(audioUrl, sizeof audioUrl, audio[0] ? "%s/%s" : "", songFolder, audio);
        songFolder[0] = 0;
    } else {
        dirName(songFolder, path);
        snprintf(audioUrl, sizeof audioUrl, "%s", audio);
    }
    duration = length;
    startMillis = nowMillis() - (long long) (seconds * 1000);
    playing = 1;
    paused = 0;
    pthread_mutex_unlock(&lock);

    loadPage(env);
    evalJs(env, text);
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SCupdateEverything(JNIEnv *env, jobject thiz) {
    char js[256], url[PATH_LEN];
    continueUpdateCheck(env);

    pthread_mutex_lock(&lock);
    int play = playing && !paused, ended = 0;
    double position = (nowMillis() - startMillis) / 1000.0;
    if (play && position >= duration) {
        playing = play = 0;
        ended = 1;
    }
    snprintf(url, sizeof url, "%s", audioUrl);
    int shake = accelerometerOn;
    float a[3] = {accel[0], accel[1], accel[2]};
    pthread_mutex_unlock(&lock);

    if (ended) {
        callBridge(env, "stopSong", "()V");
        evalJs(env, "lightShow.update(-1)");
    } else if (play && position >= 0) {
        if (url[0]) callBridge(env, "continuePlayingSong", "(Ljava/lang/String;D)V", str(env, url), position);
        snprintf(js, sizeof js, "lightShow.update(%.2f)", position);
        evalJs(env, js);
    }
    if (shake) {
        snprintf(js, sizeof js, "lightShow.accelerometer(%.3f, %.3f, %.3f)", a[0], a[1], a[2]);
        evalJs(env, js);
    }
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SChandleAccelerometer(JNIEnv *env, jobject thiz,
        jfloat x, jfloat y, jfloat z) {
    pthread_mutex_lock(&lock);
    accel[0] = x;
    accel[1] = y;
    accel[2] = z;
    pthread_mutex_unlock(&lock);
}

/* Holds the score's position while paused; the song pauses with it. */
JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SCpause(JNIEnv *env, jobject thiz, jboolean pause) {
    pthread_mutex_lock(&lock);
    int change = playing && paused != (pause != 0);
    if (change) {
        if (pause) pausedAt = nowMillis();
        else startMillis += nowMillis() - pausedAt;
    }
    paused = pause != 0;
    pthread_mutex_unlock(&lock);
    if (change) callBridge(env, "pauseSong", "(Z)V", pause);
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SCpauseAudio(JNIEnv *env, jobject thiz, jboolean pause) {
    audioRunning = !pause;
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SCreset(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int was = playing;
    playing = 0;
    audioUrl[0] = songFolder[0] = 0;
    pthread_mutex_unlock(&lock);
    if (was) evalJs(env, "lightShow.update(-1)");
}

JNIEXPORT jboolean JNICALL Java_com_sellelor_lib_FFTEngine_SCisPlayingScore(JNIEnv *env, jobject thiz) {
    return playing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_sellelor_lib_FFTEngine_SCgetFolderForCurrentSongOrPreview(JNIEnv *env, jobject thiz) {
    char folder[PATH_LEN];
    pthread_mutex_lock(&lock);
    snprintf(folder, sizeof folder, "%s", songFolder);
    pthread_mutex_unlock(&lock);
    return str(env, folder);
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SCprocessHintPixel(JNIEnv *env, jobject thiz, jint pixel) {
    hintPixel = pixel;
}

/* Commands from the page: vibrate, quit, brightness:<0..1>, accelerometer:on|off; others are ignored. */
JNIEXPORT void JNICALL Java_com_sellelor_lib_FFTEngine_SCprocessCommand(JNIEnv *env, jobject thiz, jstring command) {
    const char *c = (*env)->GetStringUTFChars(env, command, NULL);
    char cmd[256];
    snprintf(cmd, sizeof cmd, "%s", c);
    (*env)->ReleaseStringUTFChars(env, command, c);
    if (strcmp(cmd, "vibrate") == 0) {
        callBridge(env, "vibratePhone", "()V");
    } else if (strcmp(cmd, "quit") == 0) {
        callBridge(env, "quitShowMode", "()V");
    } else if (strncmp(cmd, "brightness:", 11) == 0) {
        callBridge(env, "updateBrightness", "(D)V", strtod(cmd + 11, NULL));
    } else if (strncmp(cmd, "accelerometer:", 14) == 0) {
        accelerometerOn = strcmp(cmd + 14, "on") == 0;
        if (accelerometerOn) callBridge(env, "startAccelerometer", "()V");
        else callBridge(env, "stopAccelerometer", "()V");
    }
}

/* ---- DataStreamer: a response streamed into the consumer at ptr (a growing buffer) ---- */

struct stream {
    char *data;
    size_t length;
    int done;
};

JNIEXPORT void JNICALL Java_com_sellelor_lib_DataStreamer_processDataChunk(JNIEnv *env, jclass cls,
        jlong ptr, jbyteArray buffer, jint numRead) {
    struct stream *s = (struct stream *) (intptr_t) ptr;
    if (s == NULL || numRead <= 0) return;
    char *grown = realloc(s->data, s->length + numRead);
    if (grown == NULL) return;
    s->data = grown;
    (*env)->GetByteArrayRegion(env, buffer, 0, numRead, (jbyte *) s->data + s->length);
    s->length += numRead;
}

JNIEXPORT void JNICALL Java_com_sellelor_lib_DataStreamer_processEof(JNIEnv *env, jclass cls, jlong ptr) {
    struct stream *s = (struct stream *) (intptr_t) ptr;
    if (s != NULL) s->done = 1;
}
