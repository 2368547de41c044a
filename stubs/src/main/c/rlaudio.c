/*
 * Stand-in for the device's AAudio output stream behind AAudioLine: no sound is made, but the
 * stream consumes its queued frames in real time while started, reports queued and read frames,
 * blocks a write at most its timeout while full, and, as AAudio does, flushes only a stream
 * that is not running.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

typedef struct
{
	pthread_mutex_t lock;
	int rate;
	long capacity;
	long queued;
	long read;
	int running;
	double consumed; /* frames played since the last update, not yet whole */
	long long last;  /* ns of the last update */
} stream_t;

static long long now_ns(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* Plays what the time since the last update allows; call with the lock held. */
static void update(stream_t *s)
{
	long long t = now_ns();
	if (s->running)
	{
		s->consumed += (t - s->last) * (double) s->rate / 1e9;
		long n = (long) s->consumed;
		if (n > s->queued)
		{
			n = s->queued;
			s->consumed = 0;
		}
		else
		{
			s->consumed -= n;
		}
		s->queued -= n;
		s->read += n;
	}
	s->last = t;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_obsavan_runelitemobile_shim_sound_AAudioLine_##name
#define S ((stream_t *) (intptr_t) stream)

FN(jboolean, nInit)(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

FN(jlong, nOpen)(JNIEnv *env, jclass cls, jint rate, jint channels, jint capacity)
{
	if (rate <= 0 || channels < 1 || channels > 2 || capacity <= 0)
	{
		return 0;
	}
	stream_t *s = calloc(1, sizeof(stream_t));
	pthread_mutex_init(&s->lock, NULL);
	s->rate = rate;
	s->capacity = capacity;
	s->last = now_ns();
	return (jlong) (intptr_t) s;
}

FN(jint, nWrite)(JNIEnv *env, jclass cls, jlong stream, jbyteArray data, jint offset, jint frames, jint frameSize, jlong timeout)
{
	long long deadline = now_ns() + timeout;
	if (offset < 0 || frames < 0 || (long long) offset + (long long) frames * frameSize > (*env)->GetArrayLength(env, data))
	{
		return -1;
	}
	for (;;)
	{
		pthread_mutex_lock(&S->lock);
		update(S);
		long space = S->capacity - S->queued;
		long n = frames < space ? frames : space;
		S->queued += n;
		pthread_mutex_unlock(&S->lock);
		if (n > 0 || frames == 0 || now_ns() >= deadline)
		{
			return (jint) n;
		}
		struct timespec pause = {0, 1000000};
		nanosleep(&pause, NULL);
	}
}

FN(jlong, nQueued)(JNIEnv *env, jclass cls, jlong stream)
{
	pthread_mutex_lock(&S->lock);
	update(S);
	long n = S->queued;
	pthread_mutex_unlock(&S->lock);
	return n;
}

FN(jlong, nFramesRead)(JNIEnv *env, jclass cls, jlong stream)
{
	pthread_mutex_lock(&S->lock);
	update(S);
	long n = S->read;
	pthread_mutex_unlock(&S->lock);
	return n;
}

FN(void, nStart)(JNIEnv *env, jclass cls, jlong stream)
{
	pthread_mutex_lock(&S->lock);
	update(S);
	S->running = 1;
	pthread_mutex_unlock(&S->lock);
}

FN(void, nPause)(JNIEnv *env, jclass cls, jlong stream)
{
	pthread_mutex_lock(&S->lock);
	update(S);
	S->running = 0;
	pthread_mutex_unlock(&S->lock);
}

FN(void, nFlush)(JNIEnv *env, jclass cls, jlong stream)
{
	pthread_mutex_lock(&S->lock);
	update(S);
	/* AAudio refuses to flush a running stream */
	if (!S->running)
	{
		S->queued = 0;
		S->consumed = 0;
	}
	pthread_mutex_unlock(&S->lock);
}

FN(void, nClose)(JNIEnv *env, jclass cls, jlong stream)
{
	pthread_mutex_destroy(&S->lock);
	free(S);
}
