/* Stand-in for the native speech engine's Android binding, libello-speech-android (see README): binds
 * ElloSpeech's native methods to the engine stand-in (ellospeech.c) and calls its results back into
 * ElloSpeech.cksCallback and ElloSpeech.amplitudeCallback. The microphone file is named by the
 * system property ellospeech.mic. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#include "com_tordevel_ElloSpeech.h"
#include "ellospeech.h"

static JavaVM *vm;
static pthread_key_t attached;
/* taken from the instance during a call from Java: FindClass on the listener thread would find
 * ElloSpeech through another class loader */
static jclass speech_class;
static jmethodID cks_callback, amplitude_callback;

static void detach(void *env) {
    (*vm)->DetachCurrentThread(vm);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *java_vm, void *reserved) {
    vm = java_vm;
    pthread_key_create(&attached, detach);
    return JNI_VERSION_1_6;
}

static JNIEnv *listener_env(void) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
        pthread_setspecific(attached, env);
    }
    return env;
}

static void report_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void on_amplitude(float amplitude) {
    JNIEnv *env = listener_env();
    (*env)->CallStaticVoidMethod(env, speech_class, amplitude_callback, amplitude);
    report_exception(env);
}

static void on_result(int position, int finalized_position, const float *probs, int count) {
    JNIEnv *env = listener_env();
    jfloatArray array = (*env)->NewFloatArray(env, count);
    (*env)->SetFloatArrayRegion(env, array, 0, count, probs);
    (*env)->CallStaticVoidMethod(env, speech_class, cks_callback, position, finalized_position, array);
    report_exception(env);
    (*env)->DeleteLocalRef(env, array);
}

static es_engine *engine_of(jlong ptr) {
    return (es_engine *) (intptr_t) ptr;
}

static void throw_no_model(JNIEnv *env, const char *path) {
    char message[1024];
    snprintf(message, sizeof message, "No speech model at %s", path);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

JNIEXPORT jlong JNICALL Java_com_tordevel_ElloSpeech_nativeSetupModel(
        JNIEnv *env, jobject self, jstring model_dir, jfloat threshold, jfloat fst_weight) {
    if (!speech_class) {
        speech_class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
        cks_callback = (*env)->GetStaticMethodID(env, speech_class, "cksCallback", "(II[F)V");
        amplitude_callback = (*env)->GetStaticMethodID(env, speech_class, "amplitudeCallback", "(F)V");
    }
    const char *path = (*env)->GetStringUTFChars(env, model_dir, NULL);
    es_callbacks callbacks = {on_amplitude, on_result};
    es_engine *engine = es_create(path, threshold, fst_weight, callbacks);
    if (!engine) throw_no_model(env, path);
    (*env)->ReleaseStringUTFChars(env, model_dir, path);
    return (jlong) (intptr_t) engine;
}

JNIEXPORT void JNICALL Java_com_tordevel_ElloSpeech_nativeResetParams(
        JNIEnv *env, jobject self, jlong ptr, jstring model_dir, jfloat threshold, jfloat fst_weight) {
    const char *path = (*env)->GetStringUTFChars(env, model_dir, NULL);
    if (es_reset(engine_of(ptr), path, threshold, fst_weight) != 0) throw_no_model(env, path);
    (*env)->ReleaseStringUTFChars(env, model_dir, path);
}

JNIEXPORT void JNICALL Java_com_tordevel_ElloSpeech_nativeSetTargets(
        JNIEnv *env, jobject self, jlong ptr, jobjectArray targets) {
    int count = (*env)->GetArrayLength(env, targets);
    jstring *strings = calloc(count ? count : 1, sizeof *strings);
    const char **words = calloc(count ? count : 1, sizeof *words);
    for (int i = 0; i < count; i++) {
        strings[i] = (*env)->GetObjectArrayElement(env, targets, i);
        words[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    es_set_targets(engine_of(ptr), words, count);
    for (int i = 0; i < count; i++) {
        (*env)->ReleaseStringUTFChars(env, strings[i], words[i]);
        (*env)->DeleteLocalRef(env, strings[i]);
    }
    free(words);
    free(strings);
}

JNIEXPORT void JNICALL Java_com_tordevel_ElloSpeech_nativeStart(
        JNIEnv *env, jobject self, jlong ptr, jint delay_tune_thresh) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                       "(Ljava/lang/String;)Ljava/lang/String;");
    jstring mic = (*env)->CallStaticObjectMethod(env, system, get_property,
                                                 (*env)->NewStringUTF(env, "ellospeech.mic"));
    const char *path = mic ? (*env)->GetStringUTFChars(env, mic, NULL) : NULL;
    es_start(engine_of(ptr), path);
    if (path) (*env)->ReleaseStringUTFChars(env, mic, path);
}

JNIEXPORT void JNICALL Java_com_tordevel_ElloSpeech_nativePause(JNIEnv *env, jobject self, jlong ptr) {
    es_pause(engine_of(ptr));
}

JNIEXPORT void JNICALL Java_com_tordevel_ElloSpeech_nativeStop(JNIEnv *env, jobject self, jlong ptr) {
    es_stop(engine_of(ptr));
}

JNIEXPORT void JNICALL Java_com_tordevel_ElloSpeech_nativeCleanup(JNIEnv *env, jobject self, jlong ptr) {
    es_free(engine_of(ptr));
}
