/*
 * Stand-in for the app's native audio engine (JNI), libdrumssampler.so.
 *
 * It produces no sound output. It keeps real state (sample slots decoded from WAV,
 * a voice pool, settings, levels derived from them) so the app's jobs and tests can
 * run on a JVM host. Every call that changes state prints one line to stderr.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_welnoro_drumssampler_audio_NativeEngine_##name
#define MAX_SAMPLES 256
#define MAX_VOICES 64
#define BURST_FRAMES 192
#define BUFFER_FRAMES (2 * BURST_FRAMES)
#define SILENT_DB -1000.0f

typedef struct { float *pcm; int frames, channels; } Sample;

typedef struct {
    int active;
    unsigned long serial;
    int sampleId, trackId, note, velocity;
    float volumeDb, reverbSendDb, bassEqDb, midEqDb, highEqDb;
    int pitch, chokeGroup, chokeFadeoutMs, chokeSustainMs, isFm;
    float lowCutHz;
    int lowCutSlopeDb;
    float pan;
    int stereoMode;
    float monoGain;
} Voice;

static struct {
    int sampleRate;
    float masterDb, headroomDb, velocityExponent;
    float reverbTime, reverbHf, reverbLf;
    int dynamicEqDepth;
    float fmRatio, fmIndex, fmAttackMs, fmDecayMs, fmSustain, fmReleaseMs;
    float fmCutoffHz, fmResonanceQ, fmEnvOctaves, fmNoteSustainS;
    unsigned long serial;
    Sample samples[MAX_SAMPLES];
    Voice voices[MAX_VOICES];
} E = { .sampleRate = 48000, .velocityExponent = 1.0f };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define LOG(...) \
    do { fprintf(stderr, "engine: " __VA_ARGS__); fputc('\n', stderr); fflush(stderr); } while (0)

/* ---- WAV decoding ---- */

static uint32_t rd16(const uint8_t *p) { return p[0] | (uint32_t)p[1] << 8; }
static uint32_t rd32(const uint8_t *p) { return rd16(p) | rd16(p + 2) << 16; }

/* Tail of KSDATAFORMAT_SUBTYPE_PCM after its leading 16-bit format code. */
static const uint8_t PCM_GUID_TAIL[14] = {
    0, 0, 0, 0, 0x10, 0, 0x80, 0, 0, 0xAA, 0, 0x38, 0x9B, 0x71 };

/* Parses a RIFF/WAVE PCM file into out (which receives a malloc'd buffer). Returns 1 on success. */
static int parse_wav(const uint8_t *b, size_t n, Sample *out)
{
    const uint8_t *fmt = NULL, *data = NULL;
    size_t fmtLen = 0, dataLen = 0, pos = 12;
    if (n < 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) return 0;
    while (pos + 8 <= n) {
        size_t len = rd32(b + pos + 4), avail = n - pos - 8;
        const uint8_t *body = b + pos + 8;
        if (!memcmp(b + pos, "fmt ", 4)) {
            if (len > avail) return 0;
            fmt = body;
            fmtLen = len;
        } else if (!memcmp(b + pos, "data", 4)) {
            data = body;
            dataLen = len < avail ? len : avail; /* tolerate a truncated data chunk */
        }
        if (len >= avail || (fmt && data)) break;
        pos += 8 + len + (len & 1);
    }
    if (!fmt || !data || fmtLen < 16) return 0;
    uint32_t format = rd16(fmt), channels = rd16(fmt + 2), bits = rd16(fmt + 14);
    if (format == 0xFFFE) {
        if (fmtLen < 40 || rd16(fmt + 24) != 1 || memcmp(fmt + 26, PCM_GUID_TAIL, 14)) return 0;
    } else if (format != 1) {
        return 0;
    }
    if (channels < 1 || channels > 2) return 0;
    if (bits != 8 && bits != 16 && bits != 24 && bits != 32) return 0;
    size_t bytes = bits / 8, frames = dataLen / (bytes * channels);
    if (frames == 0 || frames > INT32_MAX) return 0;
    float *pcm = malloc(frames * channels * sizeof(float));
    if (!pcm) return 0;
    for (size_t i = 0; i < frames * channels; i++) {
        const uint8_t *p = data + i * bytes;
        int64_t v;
        switch (bits) {
        case 8: pcm[i] = (float)((int)p[0] - 128) / 128.0f; break;
        case 16: v = rd16(p); if (v >= 0x8000) v -= 0x10000; pcm[i] = (float)v / 32768.0f; break;
        case 24: v = rd16(p) | (uint32_t)p[2] << 16; if (v >= 0x800000) v -= 0x1000000;
                 pcm[i] = (float)v / 8388608.0f; break;
        default: v = rd32(p); if (v >= 0x80000000LL) v -= 0x100000000LL;
                 pcm[i] = (float)((double)v / 2147483648.0); break;
        }
    }
    out->pcm = pcm;
    out->frames = (int)frames;
    out->channels = (int)channels;
    return 1;
}

/* Copies a Java byte array into a malloc'd buffer; returns NULL for null or on failure. */
static uint8_t *copy_bytes(JNIEnv *env, jbyteArray arr, size_t *n)
{
    if (!arr) return NULL;
    jsize len = (*env)->GetArrayLength(env, arr);
    uint8_t *buf = malloc(len > 0 ? (size_t)len : 1);
    if (!buf) return NULL;
    (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *)buf);
    *n = (size_t)len;
    return buf;
}

/* ---- voices and levels (call with lock held) ---- */

static int end_voices(int (*match)(const Voice *, int, int), int a, int b)
{
    int count = 0;
    for (int i = 0; i < MAX_VOICES; i++)
        if (E.voices[i].active && match(&E.voices[i], a, b)) { E.voices[i].active = 0; count++; }
    return count;
}

static int m_all(const Voice *v, int a, int b) { (void)v; (void)a; (void)b; return 1; }
static int m_track(const Voice *v, int a, int b) { (void)b; return v->trackId == a; }
static int m_note(const Voice *v, int a, int b) { return v->trackId == a && v->note == b; }
static int m_choke(const Voice *v, int a, int b) { (void)b; return v->chokeGroup == a; }
static int m_sample(const Voice *v, int a, int b) { (void)b; return !v->isFm && v->sampleId == a; }

static void free_sample(int id)
{
    free(E.samples[id].pcm);
    memset(&E.samples[id], 0, sizeof(Sample));
}

static float peak_db(void)
{
    float peak = SILENT_DB;
    for (int i = 0; i < MAX_VOICES; i++) {
        const Voice *v = &E.voices[i];
        if (!v->active) continue;
        double g = pow(v->velocity / 127.0, E.velocityExponent);
        double db = 20.0 * log10(g) + v->volumeDb + E.masterDb;
        if (isfinite(db) && db > peak) peak = (float)db;
    }
    return peak;
}

/* ---- JNI entry points ---- */

FN(jboolean, nativeInit)(JNIEnv *env, jobject thiz, jint sampleRate)
{
    pthread_mutex_lock(&lock);
    if (sampleRate > 0) E.sampleRate = sampleRate;
    LOG("init rate=%d%s", E.sampleRate, sampleRate > 0 ? "" : " (invalid rate ignored)");
    pthread_mutex_unlock(&lock);
    return sampleRate > 0 ? JNI_TRUE : JNI_FALSE;
}

FN(void, nativeShutdown)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int ended = end_voices(m_all, 0, 0);
    for (int i = 0; i < MAX_SAMPLES; i++) free_sample(i);
    LOG("shutdown voicesEnded=%d", ended);
    pthread_mutex_unlock(&lock);
}

FN(jboolean, nativeLoadSample)(JNIEnv *env, jobject thiz, jint id, jbyteArray data)
{
    size_t n = 0;
    Sample s = { 0 };
    uint8_t *buf = (id >= 0 && id < MAX_SAMPLES) ? copy_bytes(env, data, &n) : NULL;
    int ok = buf && parse_wav(buf, n, &s);
    free(buf);
    pthread_mutex_lock(&lock);
    if (ok) {
        free_sample(id);
        E.samples[id] = s;
        LOG("loadSample id=%d ok frames=%d ch=%d", id, s.frames, s.channels);
    } else {
        LOG("loadSample id=%d rejected (%s)", id,
            id < 0 || id >= MAX_SAMPLES ? "id out of range" : "not a PCM WAV");
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

FN(void, nativeUnloadSample)(JNIEnv *env, jobject thiz, jint id)
{
    pthread_mutex_lock(&lock);
    if (id >= 0 && id < MAX_SAMPLES) {
        int ended = end_voices(m_sample, id, 0);
        free_sample(id);
        LOG("unloadSample id=%d voicesEnded=%d", id, ended);
    } else {
        LOG("unloadSample id=%d out of range", id);
    }
    pthread_mutex_unlock(&lock);
}

FN(void, nativeNoteOn)(JNIEnv *env, jobject thiz, jint sampleId, jint trackId, jint midiNote,
                       jint velocity, jfloat volumeDb, jfloat reverbSendDb, jfloat bassEqDb,
                       jfloat midEqDb, jfloat highEqDb, jint pitchSemitones, jint chokeGroup,
                       jint chokeFadeoutMs, jint chokeSustainMs, jboolean isFmBass,
                       jfloat lowCutHz, jint lowCutSlopeDb, jfloat pan, jint stereoMode,
                       jfloat monoGain)
{
    pthread_mutex_lock(&lock);
    int loaded = sampleId >= 0 && sampleId < MAX_SAMPLES && E.samples[sampleId].pcm;
    if (!loaded && !isFmBass) {
        LOG("noteOn track=%d note=%d vel=%d ignored (no sample %d)",
            trackId, midiNote, velocity, sampleId);
        pthread_mutex_unlock(&lock);
        return;
    }
    int choked = chokeGroup > 0 ? end_voices(m_choke, chokeGroup, 0) : 0;
    Voice *v = NULL;
    for (int i = 0; i < MAX_VOICES && !v; i++)
        if (!E.voices[i].active) v = &E.voices[i];
    int stolen = !v;
    if (stolen) { /* pool full: reuse the oldest voice */
        v = &E.voices[0];
        for (int i = 1; i < MAX_VOICES; i++)
            if (E.voices[i].serial < v->serial) v = &E.voices[i];
    }
    *v = (Voice){
        .active = 1, .serial = ++E.serial, .sampleId = sampleId, .trackId = trackId,
        .note = midiNote, .velocity = velocity < 0 ? 0 : velocity > 127 ? 127 : velocity,
        .volumeDb = volumeDb, .reverbSendDb = reverbSendDb, .bassEqDb = bassEqDb,
        .midEqDb = midEqDb, .highEqDb = highEqDb, .pitch = pitchSemitones,
        .chokeGroup = chokeGroup, .chokeFadeoutMs = chokeFadeoutMs,
        .chokeSustainMs = chokeSustainMs, .isFm = isFmBass ? 1 : 0, .lowCutHz = lowCutHz,
        .lowCutSlopeDb = lowCutSlopeDb, .pan = pan, .stereoMode = stereoMode, .monoGain = monoGain,
    };
    LOG("noteOn track=%d note=%d vel=%d sample=%d%s vol=%.1f choke=%d choked=%d%s", trackId,
        midiNote, velocity, sampleId, isFmBass ? " fm" : "", volumeDb, chokeGroup, choked,
        stolen ? " stolen" : "");
    pthread_mutex_unlock(&lock);
}

FN(void, nativeNoteOff)(JNIEnv *env, jobject thiz, jint trackId, jint midiNote)
{
    pthread_mutex_lock(&lock);
    int ended = end_voices(m_note, trackId, midiNote);
    LOG("noteOff track=%d note=%d ended=%d", trackId, midiNote, ended);
    pthread_mutex_unlock(&lock);
}

FN(void, nativeAllNotesOff)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    LOG("allNotesOff ended=%d", end_voices(m_all, 0, 0));
    pthread_mutex_unlock(&lock);
}

FN(void, nativeKillVoicesForTrack)(JNIEnv *env, jobject thiz, jint trackId)
{
    pthread_mutex_lock(&lock);
    LOG("killVoicesForTrack track=%d ended=%d", trackId, end_voices(m_track, trackId, 0));
    pthread_mutex_unlock(&lock);
}

FN(jfloat, nativeGetPeakDb)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    float peak = peak_db();
    pthread_mutex_unlock(&lock);
    return peak;
}

FN(jfloat, nativeGetGainReductionDb)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    float peak = peak_db(), gr = peak > E.headroomDb ? peak - E.headroomDb : 0.0f;
    pthread_mutex_unlock(&lock);
    return gr;
}

/* Setters: store the value and log it. */
#define SETTER(name, label, field, jtype, fmt)             \
    FN(void, name)(JNIEnv *env, jobject thiz, jtype value) \
    {                                                      \
        pthread_mutex_lock(&lock);                         \
        E.field = value;                                   \
        LOG(label " " fmt, E.field);                       \
        pthread_mutex_unlock(&lock);                       \
    }

SETTER(nativeSetMasterVolumeDb, "setMasterVolumeDb", masterDb, jfloat, "%.1f")
SETTER(nativeSetHeadroomDb, "setHeadroomDb", headroomDb, jfloat, "%.1f")
SETTER(nativeSetReverbTime, "setReverbTime", reverbTime, jfloat, "%.3f")
SETTER(nativeSetReverbHfDamping, "setReverbHfDamping", reverbHf, jfloat, "%.3f")
SETTER(nativeSetReverbLfDamping, "setReverbLfDamping", reverbLf, jfloat, "%.3f")
SETTER(nativeSetVelocityCurveExponent, "setVelocityCurveExponent", velocityExponent, jfloat, "%.3f")
SETTER(nativeSetDynamicEqDepth, "setDynamicEqDepth", dynamicEqDepth, jint, "%d")
SETTER(nativeSetFmModulatorRatio, "setFmModulatorRatio", fmRatio, jfloat, "%.3f")
SETTER(nativeSetFmModulationIndex, "setFmModulationIndex", fmIndex, jfloat, "%.3f")
SETTER(nativeSetFmAttackMs, "setFmAttackMs", fmAttackMs, jfloat, "%.1f")
SETTER(nativeSetFmDecayMs, "setFmDecayMs", fmDecayMs, jfloat, "%.1f")
SETTER(nativeSetFmSustainLevel, "setFmSustainLevel", fmSustain, jfloat, "%.3f")
SETTER(nativeSetFmReleaseMs, "setFmReleaseMs", fmReleaseMs, jfloat, "%.1f")
SETTER(nativeSetFmFilterCutoffHz, "setFmFilterCutoffHz", fmCutoffHz, jfloat, "%.1f")
SETTER(nativeSetFmFilterResonanceQ, "setFmFilterResonanceQ", fmResonanceQ, jfloat, "%.3f")
SETTER(nativeSetFmFilterEnvAmountOctaves, "setFmFilterEnvAmountOctaves", fmEnvOctaves, jfloat,
       "%.3f")
SETTER(nativeSetFmNoteSustainSeconds, "setFmNoteSustainSeconds", fmNoteSustainS, jfloat, "%.3f")

/* Stream figures come from the stand-in's own buffer and the sample rate. */
FN(jint, nativeGetBufferSizeFrames)(JNIEnv *env, jobject thiz) { return BUFFER_FRAMES; }
FN(jint, nativeGetFramesPerBurst)(JNIEnv *env, jobject thiz) { return BURST_FRAMES; }
FN(jboolean, nativeIsLowLatencyStream)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }

FN(jfloat, nativeGetLatencyMillis)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    float ms = BUFFER_FRAMES * 1000.0f / E.sampleRate;
    pthread_mutex_unlock(&lock);
    return ms;
}

FN(jfloat, nativeGetMeasuredLatencyMillis)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    float ms = (BUFFER_FRAMES + BURST_FRAMES) * 1000.0f / E.sampleRate;
    pthread_mutex_unlock(&lock);
    return ms;
}

/* Returns [stereoKind, monoGain]; [0, 1] for bytes that do not parse. */
FN(jfloatArray, nativeAnalyzeSample)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    size_t n = 0;
    Sample s = { 0 };
    float result[2] = { 0.0f, 1.0f };
    uint8_t *buf = copy_bytes(env, data, &n);
    if (buf && parse_wav(buf, n, &s)) {
        result[0] = 1.0f;
        if (s.channels == 2) {
            double sumLr = 0.0, sumAvg = 0.0;
            int identical = 1;
            for (int i = 0; i < s.frames; i++) {
                double l = s.pcm[2 * i], r = s.pcm[2 * i + 1], avg = (l + r) / 2.0;
                if (l != r) identical = 0;
                sumLr += l * l + r * r;
                sumAvg += avg * avg;
            }
            if (!identical) {
                result[0] = 2.0f;
                if (sumAvg > 0.0)
                    result[1] = (float)(sqrt(sumLr / (2.0 * s.frames)) / sqrt(sumAvg / s.frames));
                else
                    result[1] = 2.0f; /* channels cancel out exactly */
            }
        }
        free(s.pcm);
    }
    free(buf);
    jfloatArray out = (*env)->NewFloatArray(env, 2);
    if (out) (*env)->SetFloatArrayRegion(env, out, 0, 2, result);
    return out;
}
