/*
 * native-audio-jni: the native methods of com.pridevia.audio.Engine.
 *
 * An MP3 decoder handle is an mpg123 handle opened in feed mode (libmpg123 does the decoding).
 * decode() feeds it from a direct ByteBuffer and reads interleaved 16-bit signed samples into a
 * heap ShortBuffer, moving both buffers' positions on.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <mpg123.h>

/* input is handed to mpg123 in pieces of at most this many bytes, only as decoding needs them */
#define FEED_CHUNK 4096

typedef struct {
    mpg123_handle *mh;
    long rate;
    int channels;
} Decoder;

static jmethodID getPosition, setPosition, getLimit, getArray, getArrayOffset;

JNIEXPORT jboolean JNICALL Java_com_pridevia_audio_Engine_nativeEngine_1init(JNIEnv *env, jclass cls)
{
    jclass buffer = (*env)->FindClass(env, "java/nio/Buffer");
    jclass shortBuffer = (*env)->FindClass(env, "java/nio/ShortBuffer");

    getPosition = (*env)->GetMethodID(env, buffer, "position", "()I");
    setPosition = (*env)->GetMethodID(env, buffer, "position", "(I)Ljava/nio/Buffer;");
    getLimit = (*env)->GetMethodID(env, buffer, "limit", "()I");
    getArray = (*env)->GetMethodID(env, shortBuffer, "array", "()[S");
    getArrayOffset = (*env)->GetMethodID(env, shortBuffer, "arrayOffset", "()I");
    return mpg123_init() == MPG123_OK;
}

JNIEXPORT jboolean JNICALL Java_com_pridevia_audio_Engine_nativeEngine_1shutdown(JNIEnv *env, jclass cls)
{
    mpg123_exit();
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_pridevia_audio_Engine_nativeMP3Decoder_1create(JNIEnv *env, jclass cls)
{
    Decoder *d = calloc(1, sizeof(Decoder));
    const long *rates;
    size_t i, count;

    d->mh = mpg123_new(NULL, NULL);
    /* 16-bit signed output only, at any rate, mono or stereo */
    mpg123_format_none(d->mh);
    mpg123_rates(&rates, &count);
    for (i = 0; i < count; i++) {
        mpg123_format(d->mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
    }
    mpg123_open_feed(d->mh);
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_pridevia_audio_Engine_nativeMP3Decoder_1destroy(JNIEnv *env, jclass cls, jlong handle)
{
    Decoder *d = (Decoder *) (intptr_t) handle;

    mpg123_delete(d->mh);
    free(d);
}

JNIEXPORT void JNICALL Java_com_pridevia_audio_Engine_nativeMP3Decoder_1reset(JNIEnv *env, jclass cls, jlong handle)
{
    Decoder *d = (Decoder *) (intptr_t) handle;

    /* drops buffered input and output; mpg123 reports NEW_FORMAT again only if the format differs */
    mpg123_close(d->mh);
    mpg123_open_feed(d->mh);
}

/*
 * Returns the number of shorts written to pcm; 0 means more input is needed.
 */
JNIEXPORT jint JNICALL Java_com_pridevia_audio_Engine_nativeMP3Decoder_1decode(JNIEnv *env, jclass cls, jlong handle,
        jobject raw, jobject pcm)
{
    Decoder *d = (Decoder *) (intptr_t) handle;
    unsigned char *in = (*env)->GetDirectBufferAddress(env, raw);
    jint inPos = (*env)->CallIntMethod(env, raw, getPosition);
    jint inEnd = (*env)->CallIntMethod(env, raw, getLimit);
    jshortArray array = (*env)->CallObjectMethod(env, pcm, getArray);
    jint offset = (*env)->CallIntMethod(env, pcm, getArrayOffset);
    jint outStart = (*env)->CallIntMethod(env, pcm, getPosition);
    jint outEnd = (*env)->CallIntMethod(env, pcm, getLimit);
    jint outPos = outStart;
    jshort *out = (*env)->GetShortArrayElements(env, array, NULL);
    int ret = MPG123_OK;
    int encoding;
    size_t done, size;

    while (outPos < outEnd) {
        ret = mpg123_read(d->mh, out + offset + outPos, (outEnd - outPos) * sizeof(jshort), &done);
        outPos += done / sizeof(jshort);
        if (ret == MPG123_NEW_FORMAT) {
            mpg123_getformat(d->mh, &d->rate, &d->channels, &encoding);
        } else if (ret == MPG123_NEED_MORE && inPos < inEnd) {
            size = inEnd - inPos < FEED_CHUNK ? inEnd - inPos : FEED_CHUNK;
            ret = mpg123_feed(d->mh, in + inPos, size);
            inPos += size;
        }
        if (ret != MPG123_OK && ret != MPG123_NEW_FORMAT) {
            break;
        }
    }
    (*env)->ReleaseShortArrayElements(env, array, out, 0);
    (*env)->CallObjectMethod(env, raw, setPosition, inPos);
    (*env)->CallObjectMethod(env, pcm, setPosition, outPos);

    if (ret != MPG123_OK && ret != MPG123_NEW_FORMAT && ret != MPG123_NEED_MORE) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), mpg123_strerror(d->mh));
    }
    return outPos - outStart;
}

JNIEXPORT jint JNICALL Java_com_pridevia_audio_Engine_nativeMP3Decoder_1getSampleRate(JNIEnv *env, jclass cls, jlong handle)
{
    return ((Decoder *) (intptr_t) handle)->rate;
}

JNIEXPORT jint JNICALL Java_com_pridevia_audio_Engine_nativeMP3Decoder_1getNumChannels(JNIEnv *env, jclass cls, jlong handle)
{
    return ((Decoder *) (intptr_t) handle)->channels;
}
