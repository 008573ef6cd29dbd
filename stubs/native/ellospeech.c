/* Stand-in for the native speech engine, libellospeech (see README and ellospeech.h). */
#include "ellospeech.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

/* the pause between two heard lines, as a microphone's */
#define LINE_PAUSE_US 20000

struct es_engine {
    float threshold, fst_weight;
    es_callbacks callbacks;
    pthread_mutex_t lock;
    char **targets;
    int count, position, listening;
    FILE *mic;
    pthread_t listener;
};

static int is_folder(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int still_listening(es_engine *engine) {
    pthread_mutex_lock(&engine->lock);
    int listening = engine->listening;
    pthread_mutex_unlock(&engine->lock);
    return listening;
}

static void hear(es_engine *engine, const char *word, float amplitude) {
    engine->callbacks.amplitude(amplitude);
    pthread_mutex_lock(&engine->lock);
    int count = engine->count, finalized = engine->position;
    float *probs = calloc(count ? count : 1, sizeof *probs);
    for (int i = 0; i < count; i++) {
        probs[i] = strcasecmp(word, engine->targets[i]) == 0;
    }
    if (engine->position < count && probs[engine->position] > 0) {
        engine->position++;
    }
    int position = engine->position;
    pthread_mutex_unlock(&engine->lock);
    engine->callbacks.result(position, finalized, probs, count);
    free(probs);
}

static void *listen_to_mic(void *arg) {
    es_engine *engine = arg;
    char line[512], word[256];
    for (;;) {
        usleep(LINE_PAUSE_US);
        if (!still_listening(engine)) break;
        if (!engine->mic || !fgets(line, sizeof line, engine->mic)) {
            if (engine->mic) clearerr(engine->mic); /* silence: wait for more words */
            continue;
        }
        float amplitude = 0;
        if (sscanf(line, "%255s %f", word, &amplitude) >= 1) {
            hear(engine, word, amplitude);
        }
    }
    return NULL;
}

es_engine *es_create(const char *model_dir, float threshold, float fst_weight, es_callbacks callbacks) {
    if (!is_folder(model_dir)) return NULL;
    es_engine *engine = calloc(1, sizeof *engine);
    engine->threshold = threshold;
    engine->fst_weight = fst_weight;
    engine->callbacks = callbacks;
    pthread_mutex_init(&engine->lock, NULL);
    return engine;
}

int es_reset(es_engine *engine, const char *model_dir, float threshold, float fst_weight) {
    if (!is_folder(model_dir)) return -1;
    pthread_mutex_lock(&engine->lock);
    engine->threshold = threshold;
    engine->fst_weight = fst_weight;
    pthread_mutex_unlock(&engine->lock);
    return 0;
}

static void free_targets(es_engine *engine) {
    for (int i = 0; i < engine->count; i++) free(engine->targets[i]);
    free(engine->targets);
}

void es_set_targets(es_engine *engine, const char *const *targets, int count) {
    pthread_mutex_lock(&engine->lock);
    free_targets(engine);
    engine->targets = calloc(count ? count : 1, sizeof *engine->targets);
    for (int i = 0; i < count; i++) engine->targets[i] = strdup(targets[i]);
    engine->count = count;
    engine->position = 0;
    pthread_mutex_unlock(&engine->lock);
}

void es_start(es_engine *engine, const char *mic_path) {
    pthread_mutex_lock(&engine->lock);
    if (!engine->listening) {
        if (!engine->mic && mic_path) engine->mic = fopen(mic_path, "r");
        engine->listening = 1;
        pthread_create(&engine->listener, NULL, listen_to_mic, engine);
    }
    pthread_mutex_unlock(&engine->lock);
}

void es_pause(es_engine *engine) {
    pthread_mutex_lock(&engine->lock);
    int listening = engine->listening;
    engine->listening = 0;
    pthread_mutex_unlock(&engine->lock);
    if (listening) pthread_join(engine->listener, NULL);
}

void es_stop(es_engine *engine) {
    es_pause(engine);
    pthread_mutex_lock(&engine->lock);
    engine->position = 0;
    if (engine->mic) fclose(engine->mic);
    engine->mic = NULL;
    pthread_mutex_unlock(&engine->lock);
}

void es_free(es_engine *engine) {
    es_stop(engine);
    free_targets(engine);
    pthread_mutex_destroy(&engine->lock);
    free(engine);
}
