/* Stand-in for the native speech engine, libellospeech (see README): a device and a model that no
 * served package has. Its microphone is a text file of heard words, one a line with the amplitude
 * measured for it ("cat 0.002"), read one line at a time while it listens. */
#ifndef ELLOSPEECH_H
#define ELLOSPEECH_H

typedef struct es_engine es_engine;

typedef struct {
    void (*amplitude)(float amplitude);
    /* one prob per target: 1 where the heard word is that target, 0 elsewhere */
    void (*result)(int position, int finalized_position, const float *probs, int count);
} es_callbacks;

/* NULL when model_dir is no folder. */
es_engine *es_create(const char *model_dir, float threshold, float fst_weight, es_callbacks callbacks);
/* 0, or -1 when model_dir is no folder. */
int es_reset(es_engine *engine, const char *model_dir, float threshold, float fst_weight);
/* Copies the targets and starts again from the first. */
void es_set_targets(es_engine *engine, const char *const *targets, int count);
/* Listens to mic_path (NULL: hears nothing), going on from where a pause left it. */
void es_start(es_engine *engine, const char *mic_path);
/* Stops listening and keeps the position. */
void es_pause(es_engine *engine);
/* Stops listening and forgets the position. */
void es_stop(es_engine *engine);
void es_free(es_engine *engine);

#endif
