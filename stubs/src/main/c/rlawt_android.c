/*
 * Stand-in for the GL renderer behind net.runelite.rlawt.AWTContext. nInit loads the library
 * named by runelite.android.mgLib; nSwap "reads back" a frame from an offscreen framebuffer of
 * the size nFramebuffer gave, one that changes with every swap.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

static void *mg;
static int created;
static int width, height;
static unsigned frame;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_net_runelite_rlawt_AWTContext_##name

static long long now_us(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

FN(jboolean, nInit)(JNIEnv *env, jclass cls, jstring lib)
{
	if (lib == NULL)
	{
		return JNI_FALSE;
	}
	const char *name = (*env)->GetStringUTFChars(env, lib, NULL);
	mg = dlopen(name, RTLD_NOW | RTLD_GLOBAL);
	(*env)->ReleaseStringUTFChars(env, lib, name);
	return mg != NULL;
}

FN(jstring, nProbe)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, dlsym(mg, "glGetString") ? "glGetString found" : "no GL entry points (stand-in)");
}

FN(jstring, nCreate)(JNIEnv *env, jclass cls)
{
	created = 1;
	frame = 0;
	return (*env)->NewStringUTF(env, "OK stand-in GL context");
}

FN(void, nMakeCurrent)(JNIEnv *env, jclass cls, jboolean attach)
{
}

FN(jint, nSwapInterval)(JNIEnv *env, jclass cls, jint interval)
{
	return 0;
}

FN(jint, nFramebuffer)(JNIEnv *env, jclass cls, jint w, jint h)
{
	width = w;
	height = h;
	return created && w > 0 && h > 0 ? 1 : 0;
}

FN(jint, nSwap)(JNIEnv *env, jclass cls, jintArray pixels, jintArray wh)
{
	long long t0 = now_us();
	jint info[4] = {width, height, 0, 0};
	if (!created || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, pixels) < (jsize) width * height)
	{
		(*env)->SetIntArrayRegion(env, wh, 0, 4, info);
		return 0;
	}
	frame++;
	jint *px = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
	/* a diagonal gradient that scrolls one step each swap */
	for (int y = 0; y < height; y++)
	{
		for (int x = 0; x < width; x++)
		{
			unsigned v = (unsigned) (x + y + frame * 4);
			px[y * width + x] = (int) (((v & 0xff) << 16) | (((v >> 1) & 0xff) << 8) | 0x40);
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, pixels, px, 0);
	info[3] = (jint) (now_us() - t0);
	(*env)->SetIntArrayRegion(env, wh, 0, 4, info);
	return 1;
}

FN(void, nDestroy)(JNIEnv *env, jclass cls)
{
	created = 0;
	printf("rlawt: context destroyed\n");
	fflush(stdout);
}
